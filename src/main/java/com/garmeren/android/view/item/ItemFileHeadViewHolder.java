package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;

/**
 * The top of a file's page (chat type 4): the item's head, where a tap on the file opens it.
 */
public class ItemFileHeadViewHolder extends ItemFullHeadViewHolder {

    public ItemFileHeadViewHolder(View itemView) {
        super(itemView);
        // Besides the picture, the title also opens the file.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMedia();
            }
        });
    }

    private String fileUrl() {
        if (!(item instanceof Chat)) {
            return null;
        }
        Chat chat = (Chat) item;
        // Order is PageUrl, then AudioUrl, then FileUrl.
        if (!TextUtils.isEmpty(chat.PageUrl)) {
            return chat.PageUrl;
        }
        return !TextUtils.isEmpty(chat.AudioUrl) ? chat.AudioUrl : chat.FileUrl;
    }

    @Override
    protected void openMedia() {
        String url = fileUrl();
        if (!TextUtils.isEmpty(url)) {
            BrowserActivity.goActivity(itemView.getContext(), item.getTitle(), TransferMgr.signUrl(url));
        }
    }

    @Override
    protected String pictureUrl() {
        String url = super.pictureUrl();
        // The file itself may sit in FileUrl; only a picture is shown as one.
        if (url != null && (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".gif"))) {
            return url;
        }
        return null;
    }

    @Override
    protected String videoUrl() {
        return null;
    }
}
