package com.garmeren.android.view.item;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A document item (a chat marked "file"): its title and the document shown in the page, a pdf
 * through the pdf viewer and office files through the office viewer, as the lists open them.
 */
public class ItemFilePdfViewHolder extends BaseViewHolder<Entry> {
    protected final WebView webView;
    protected final TextView titleView;
    /**
     * The URL already in the page, so rebinding the same item doesn't reload it.
     */
    private String loaded;

    @SuppressLint("SetJavaScriptEnabled")
    public ItemFilePdfViewHolder(View itemView) {
        super(itemView);
        webView = itemView.findViewById(R.id.data_link_webview);
        titleView = itemView.findViewById(R.id.title_view);
        // The pdf and office viewers need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links followed inside the page stay in this WebView.
        webView.setWebViewClient(new WebViewClient());
    }

    /**
     * The address the page shows for the item.
     */
    protected String viewerUrl(Chat chat) {
        String file = chat.PageUrl;
        if (TextUtils.isEmpty(file)) {
            return null;
        }
        String signed = TransferMgr.signUrl(file);
        if (file.endsWith("pdf")) {
            // The signed file URL is appended as it is.
            return "http://mozilla.github.io/pdf.js/web/viewer.html?file=" + signed;
        } else if (file.endsWith("doc") || file.endsWith("docx") || file.endsWith("xls") || file.endsWith("xlsx")
                || file.endsWith("ppt") || file.endsWith("pptx")) {
            return "https://view.officeapps.live.com/op/view.aspx?src=" + signed;
        }
        // Any other file type is loaded directly.
        return signed;
    }

    @Override
    public void bindData(Entry data) {
        if (!(data instanceof Chat)) {
            // Non-Chat data leaves the view unchanged.
            return;
        }
        Chat chat = (Chat) data;
        if (titleView != null) {
            titleView.setText(chat.Title);
        }
        String url = viewerUrl(chat);
        if (url != null && !url.equals(loaded)) {
            loaded = url;
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        // After this the WebView must not be used.
        webView.destroy();
    }

    @Override
    public void setTileWidth(int width) {
    }
}
