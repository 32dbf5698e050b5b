/*
 * Shows a terms or policy page in an AdvancedWebView and records the user's choice. Agree or
 * disagree sets AppConfiguration's termsFlag or policyFlag according to the "tag" argument, then
 * leaves the screen. newInstance stores url and tag both in the arguments and in fields, and
 * onCreateView reads them again from the arguments. Certain URLs, any page error and the two
 * buttons all close the screen through the activity's back handling. Downloads go to an external
 * viewer. Resume, pause, destroy and activity results are forwarded to the web view.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.AdvancedWebView;

public class PrivacyFragment extends Fragment implements AdvancedWebView.Listener {

    public static final String TAG     = "PrivacyFragment";
    private             String url;
    private             String tag;

    private AdvancedWebView mWebView;

    private FragmentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pricacy, container, false);

        activity = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("url");
            tag = args.getString("tag");
        }
        mWebView = view.findViewById(R.id.webContainer);
        RelativeLayout rl_bottom_button = view.findViewById(R.id.rl_bottom_button);
        // The agree and disagree bar appears only when agreeEnabled is exactly 1.
        if (AppConfiguration.get().agreeEnabled==1) {
            rl_bottom_button.setVisibility(View.VISIBLE);
        } else {
            rl_bottom_button.setVisibility(View.GONE);
        }
        TextView tv_disagree = view.findViewById(R.id.tv_disagree);
        TextView tv_agree = view.findViewById(R.id.tv_agree);

        tv_disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only "terms" and "policy" change a flag; any other tag still leaves the screen
                // with both flags untouched.
                if (tag.equals("terms")){
                    AppConfiguration.get().termsFlag = false;
                } else if (tag.equals("policy")){
                    AppConfiguration.get().policyFlag = false;
                }
               activity.onBackPressed();
            }
        });

        tv_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tag.equals("terms")){
                    AppConfiguration.get().termsFlag = true;
                } else if (tag.equals("policy")){
                    AppConfiguration.get().policyFlag = true;
                }
                activity.onBackPressed();
            }
        });

        mWebView.setListener(this, this);
        mWebView.setGeolocationEnabled(false);
        mWebView.setMixedContentAllowed(true);
        mWebView.setCookiesEnabled(true);
        mWebView.setThirdPartyCookiesEnabled(true);
        // This header is added with an empty value to the web view's requests.
        mWebView.addHttpHeader("X-Requested-With", "");

        if (url != null && url.startsWith("http") == false) {
            url = "http://" + url;
        }
        loadUrl(url);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        mWebView.onDestroy();
        super.onDestroy();
    }

    private void loadUrl(String url) {
        // The client is installed before the first load so every later navigation passes through
        // it.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CLog.i(TAG, "Open : " + url);
                // For this address the screen goes back, but the code then falls through and still
                // loads the URL in the web view.
                if (url.contains("example://www.app.example")){
                    activity.onBackPressed();
                } else if (url.contains("retcybeye=1")) {
                    activity.onBackPressed();
                    return true;
                }
                // Every other URL loads in this same web view, and returning true stops the system
                // from handling it elsewhere.
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        mWebView.loadUrl(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    public static PrivacyFragment newInstance(String url,String tag) {
        PrivacyFragment fragment = new PrivacyFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("tag", tag);
        fragment.setArguments(args);
        fragment.url = url;
        fragment.tag = tag;
        return fragment;
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // Any load error closes the screen instead of showing an error page.
        activity.onBackPressed();
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        // Download links are not fetched here; the URL is handed to whatever app handles
        // ACTION_VIEW for it.
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void onExternalPageRequest(String url) {

    }
}
