package com.garmeren.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's web view: reports page start, finish, errors, downloads and links it can't open to a
 * Listener, sends extra HTTP headers with every page it loads, lets a page pick a file (the
 * host hands the picker's result back through onActivityResult), and switches geolocation,
 * mixed content and cookies. A WebViewClient or WebChromeClient the caller sets still gets every
 * call.
 */
public class AdvancedWebView extends WebView {
    /**
     * The host must pass results under this code to onActivityResult, or a page waiting for a file
     * never gets its answer.
     */
    public static final int REQUEST_CODE_FILE_PICKER = 51426;

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        /**
         * A link whose scheme a web view can't open (mailto:, tel:, market:...).
         */
        void onExternalPageRequest(String url);
    }

    private Activity mActivity;
    private Fragment mFragment;
    private Listener mListener;
    private WebViewClient mCustomWebViewClient;
    private WebChromeClient mCustomWebChromeClient;
    private boolean mGeolocationEnabled;
    private final Map<String, String> mHttpHeaders = new HashMap<>();
    private ValueCallback<Uri[]> mFileUploadCallback;

    public AdvancedWebView(Context context) {
        super(context);
        init(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * File pickers start from this activity; any fragment set earlier is dropped.
     */
    public void setListener(Activity activity, Listener listener) {
        mActivity = activity;
        mFragment = null;
        mListener = listener;
    }

    /**
     * Pickers start from the fragment while it is added, else from its activity. The activity is
     * read now, so a fragment not yet attached leaves none.
     */
    public void setListener(Fragment fragment, Listener listener) {
        mFragment = fragment;
        mActivity = fragment.getActivity();
        mListener = listener;
    }

    /**
     * The inner client stays in place; the caller's client is only stored and is called after the
     * listener. Only the methods forwarded in init reach it.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        mCustomWebViewClient = client;
    }

    /**
     * Only progress, title and console messages reach the caller's chrome client; geolocation
     * prompts and file choosing stay here.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        mCustomWebChromeClient = client;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setGeolocationEnabled(boolean enabled) {
        // Geolocation needs JavaScript, so enabling turns it on; disabling leaves JavaScript as it
        // was.
        if (enabled) {
            getSettings().setJavaScriptEnabled(true);
        }
        getSettings().setGeolocationEnabled(enabled);
        // Read when a page asks for location: the prompt is answered with this value and the user
        // isn't asked.
        mGeolocationEnabled = enabled;
    }

    public void setMixedContentAllowed(boolean allowed) {
        // Before Lollipop there is no such setting and the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    public void setCookiesEnabled(boolean enabled) {
        // CookieManager is shared by the whole app, so this changes cookies for every web view,
        // not just this one.
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
        }
    }

    public void addHttpHeader(String name, String value) {
        // A later value for the same name replaces the earlier one; the headers go with every page
        // loaded.
        mHttpHeaders.put(name, value);
    }

    @Override
    public void loadUrl(String url) {
        // javascript: urls run script instead of fetching a page, so they go without headers; with
        // no headers the plain call is used.
        if (mHttpHeaders.isEmpty() || url == null || url.startsWith("javascript:")) {
            super.loadUrl(url);
        } else {
            super.loadUrl(url, mHttpHeaders);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // A copy, so the stored headers stay as they were; a per-call header wins over a stored
        // one of the same name.
        Map<String, String> headers = new HashMap<>(mHttpHeaders);
        if (additionalHttpHeaders != null) {
            headers.putAll(additionalHttpHeaders);
        }
        super.loadUrl(url, headers);
    }

    public void onResume() {
        // resumeTimers and pauseTimers act on every web view in the process, not only this one.
        super.onResume();
        resumeTimers();
    }

    public void onPause() {
        // Timers are paused before the view itself.
        pauseTimers();
        super.onPause();
    }

    /**
     * Detaches from its parent and drops its children before destroy; the view can't be used
     * afterwards.
     */
    public void onDestroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        destroy();
    }

    /**
     * Hands the result of the file picker a page opened back to that page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes, or no page waiting for a file, are left alone.
        if (requestCode != REQUEST_CODE_FILE_PICKER || mFileUploadCallback == null) {
            return;
        }
        Uri[] result = null;
        // A cancel or an empty result answers the page with null, which it reads as no file
        // chosen.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            // Several files come as clip data, a single one as the intent's data.
            if (intent.getClipData() != null) {
                result = new Uri[intent.getClipData().getItemCount()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = intent.getClipData().getItemAt(i).getUri();
                }
            } else if (intent.getData() != null) {
                result = new Uri[]{intent.getData()};
            }
        }
        mFileUploadCallback.onReceiveValue(result);
        // A callback answers once; cleared so a late result doesn't call it again.
        mFileUploadCallback = null;
    }

    /**
     * Schemes the web view loads itself; anything else, such as mailto: or tel:, goes to the
     * listener.
     */
    private static boolean isOpenable(String url) {
        return URLUtil.isNetworkUrl(url) || URLUtil.isFileUrl(url) || URLUtil.isAssetUrl(url)
                || URLUtil.isJavaScriptUrl(url) || URLUtil.isAboutUrl(url) || URLUtil.isDataUrl(url);
    }

    private void init(Context context) {
        // Pickers can start from this activity even if setListener is never called.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        WebSettings settings = getSettings();
        // Pages that use localStorage need DOM storage on.
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        // Set on super, so the caller's setWebViewClient, overridden above, can't replace this
        // client.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The listener hears first, then the caller's client.
                if (mListener != null) {
                    mListener.onPageStarted(url, favicon);
                }
                if (mCustomWebViewClient != null) {
                    mCustomWebViewClient.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mListener != null) {
                    mListener.onPageFinished(url);
                }
                if (mCustomWebViewClient != null) {
                    mCustomWebViewClient.onPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mListener != null) {
                    mListener.onPageError(errorCode, description, failingUrl);
                }
                if (mCustomWebViewClient != null) {
                    mCustomWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // From Android M the platform calls this variant. Only main-frame errors go on
                // through the older signature, so a failed image or script doesn't report the page
                // as failed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
                    onReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()),
                            request.getUrl().toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links the web view can't open go to the listener and are never loaded; returning
                // true stops the load even with no listener.
                if (!isOpenable(url)) {
                    if (mListener != null) {
                        mListener.onExternalPageRequest(url);
                    }
                    return true;
                }
                if (mCustomWebViewClient != null) {
                    // Openable links leave the decision to the caller's client; without one the
                    // web view loads them.
                    return mCustomWebViewClient.shouldOverrideUrlLoading(view, url);
                }
                return false;
            }
        });
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mCustomWebChromeClient != null) {
                    mCustomWebChromeClient.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (mCustomWebChromeClient != null) {
                    mCustomWebChromeClient.onReceivedTitle(view, title);
                }
            }

            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
                if (mCustomWebChromeClient != null) {
                    return mCustomWebChromeClient.onConsoleMessage(consoleMessage);
                }
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // false: the answer isn't remembered, so each request asks again.
                callback.invoke(origin, mGeolocationEnabled, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // One pick at a time: a pending one is answered with null, as cancelled, before
                // the new one takes its place.
                if (mFileUploadCallback != null) {
                    mFileUploadCallback.onReceiveValue(null);
                }
                mFileUploadCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any file type.
                intent.setType("*/*");
                Intent chooser = Intent.createChooser(intent, null);
                // A fragment gets the result in its own onActivityResult only while added;
                // otherwise the activity starts the picker.
                if (mFragment != null && mFragment.isAdded()) {
                    mFragment.startActivityForResult(chooser, REQUEST_CODE_FILE_PICKER);
                } else if (mActivity != null) {
                    mActivity.startActivityForResult(chooser, REQUEST_CODE_FILE_PICKER);
                } else {
                    // With nowhere to start the picker, returning false leaves the callback to the
                    // web view's default handling.
                    mFileUploadCallback = null;
                    return false;
                }
                return true;
            }
        });
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Without a listener downloads are ignored.
                if (mListener != null) {
                    // A file name is guessed from the url, the Content-Disposition and the MIME
                    // type.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    mListener.onDownloadRequested(url, fileName, mimeType, contentLength, contentDisposition, userAgent);
                }
            }
        });
    }
}
