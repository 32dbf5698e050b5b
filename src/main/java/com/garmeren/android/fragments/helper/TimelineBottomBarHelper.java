package com.garmeren.android.fragments.helper;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.ccdn.CCDNService;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.AdvancedWebView;

import java.util.ArrayList;
import java.util.List;

public class TimelineBottomBarHelper implements View.OnClickListener {
    private static final String TAG="TimelineBottomBar";
    public interface OnBottomClickListener {
    }

    /**
     * Serves as the context for dialogs, toasts and service binding.
     */
    public FragmentActivity mActivity;
    private View contentView;
    private TextView overviewBtn;
    private TextView button1;
    private TextView button2;
    private TextView button3;
    private TextView button4;
    private CardView cardView;
    private Event mEvent;
    private AdvancedWebView webView;
    private RecyclerView listView;
    /**
     * Null until the service first connects; once set, later CCDN clicks call open or close on it
     * directly instead of binding again.
     */
    private CCDNService.CCDNBinder mCCDNBinder;
    private ServiceConnection mCCDNConn;
    private OnBottomClickListener mListener;
    private TextView ccdnBtn;
    private ProgressDialog progressDialog;

    public TimelineBottomBarHelper(FragmentActivity activity, View contentView, RecyclerView listView, AdvancedWebView webView, OnBottomClickListener listener) {
        this.mActivity = activity;
        this.contentView = contentView;
        this.listView = listView;
        this.webView = webView;
        this.mListener = listener;

        button1 = (TextView) contentView.findViewById(R.id.bottom_btn_1);
        button2 = (TextView) contentView.findViewById(R.id.bottom_btn_2);
        button3 = (TextView) contentView.findViewById(R.id.bottom_btn_3);
        button4 = (TextView) contentView.findViewById(R.id.bottom_btn_4);
        overviewBtn = (TextView) contentView.findViewById(R.id.overview_btn);
        cardView = (CardView) contentView.findViewById(R.id.card);

        // A homeStyle of 302 rounds the card corners by 20dp converted to pixels; any other value
        // gives the whole bar the accent colour background instead.
        if (AppConfiguration.get().homeStyle == 302)
            cardView.setRadius(Util.dip2px(activity,20));
        else
            contentView.setBackgroundResource(R.color.colorAccent);

        overviewBtn.setOnClickListener(this);

        // The web view is optional, and every later use of it checks for null first.
        if (webView != null) {
            webView.setListener(activity, mWebListener);
            webView.setGeolocationEnabled(false);
            webView.setMixedContentAllowed(true);
            webView.setCookiesEnabled(true);
            webView.setThirdPartyCookiesEnabled(true);
            webView.addHttpHeader("X-Requested-With", "");

            // Returning true cancels the pending navigation, and view.loadUrl restarts it, so
            // followed links load inside this same web view.
            webView.setWebViewClient(new WebViewClient() {
                //在WebView加载网页之前都会调用这个方法，返回true，则阻止加载
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }
            });
        }
    }

    public void setEvent(Event event) {
        this.mEvent = event;
        // A "web" entry shows the page in place of the list and stores its URL as the overview
        // button's tag, so tapping overview reloads it later.
        if (mEvent.hasTransferInfo("web")) {
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(mEvent.getTransferInfo("web"));
            }
            if (listView != null)
                listView.setVisibility(View.GONE);

            overviewBtn.setTag(mEvent.getTransferInfo("web"));
        } else {
            if (webView != null)
                webView.setVisibility(View.GONE);
            if (listView != null)
                listView.setVisibility(View.VISIBLE);
        }

        // Hidden first, then shown again only if some button's action contains an http(s) URL.
        overviewBtn.setVisibility(View.GONE);
        String actions = "";
        actions += setButton(button1, 1);
        actions += setButton(button2, 2);
        actions += setButton(button3, 3);
        actions += setButton(button4, 4);

        // The whole bar is hidden when none of the four slots is configured.
        if (button1.getVisibility() == View.VISIBLE || button2.getVisibility() == View.VISIBLE ||
                button3.getVisibility() == View.VISIBLE || button4.getVisibility() == View.VISIBLE) {
            contentView.setVisibility(View.VISIBLE);
        } else
            contentView.setVisibility(View.GONE);

        if (actions.contains("http://") || actions.contains("https://"))
            overviewBtn.setVisibility(View.VISIBLE);
    }

    private String setButton(TextView button, int i) {
        if (mEvent.hasTransferInfo("btAct" + i)) {
            String action = mEvent.getTransferInfo("btAct" + i);
            // Toggle actions ignore btText: the label is "On" while the stored stat is 0, and
            // "Off" otherwise.
            if (action.equals("setCCDN://")) {
                ccdnBtn = button;
                if (AppConfiguration.get().ccdnStat == 0)
                    button.setText("On");
                else
                    button.setText("Off");
            } else if (action.equals("setPRE://")) {
                if (AppConfiguration.get().preStat == 0)
                    button.setText("On");
                else
                    button.setText("Off");
            } else {
                button.setText(mEvent.getTransferInfo("btText" + i));
            }
            // onClick dispatches on this tag, so it must hold the raw action string.
            button.setTag(mEvent.getTransferInfo("btAct" + i));
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
            return mEvent.getTransferInfo("btAct" + i) + "|";
        } else {
            button.setVisibility(View.GONE);
            return "";
        }
    }

    public void onResume() {
        if (webView != null)
            webView.onResume();
    }

    public void onPause() {
        if (webView != null)
            webView.onPause();
    }

    public void onDestroy() {
        if (webView != null)
            webView.onDestroy();
        if (mCCDNConn != null)
            mActivity.unbindService(mCCDNConn);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (webView != null)
            webView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        // With a tag, the overview button shows its URL in the web view; without one, it returns
        // to the list.
        if (v.getId() == R.id.overview_btn) {
            if (v.getTag() != null) {
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                    webView.loadUrl(v.getTag().toString());
                }
                if (listView != null)
                    listView.setVisibility(View.GONE);
            } else {
                if (webView != null)
                    webView.setVisibility(View.GONE);
                if (listView != null)
                    listView.setVisibility(View.VISIBLE);
            }
        } else {
            String url = v.getTag().toString();
            if (url.startsWith("setCCDN://")) {
                // On the first click the service is bound with BIND_AUTO_CREATE; open or close
                // runs only later, in onServiceConnected, and reads ccdnStat at that moment.
                if (mCCDNBinder == null) {
                    if (AppConfiguration.get().ccdnStat == 0)
                        showProgress("Starting CCDN Service");
                    else
                        showProgress("Stopping CCDN Service");

                    mCCDNConn = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder binder) {
                            mCCDNBinder = (CCDNService.CCDNBinder) binder;
                            mCCDNBinder.setListener(ccdnServiceListener);
                            if (AppConfiguration.get().ccdnStat == 0)
                                mCCDNBinder.open();
                            else
                                mCCDNBinder.close();
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            CLog.i("CCDNService", "onServiceDisconnected");
                        }
                    };
                    Intent intent = new Intent(mActivity, CCDNService.class);
                    mActivity.bindService(intent, mCCDNConn, Context.BIND_AUTO_CREATE);
                } else {
                    // The listener is attached again before each open or close, so the callbacks
                    // below keep reaching this helper.
                    mCCDNBinder.setListener(ccdnServiceListener);
                    if (AppConfiguration.get().ccdnStat == 0) {
                        showProgress("Starting CCDN Service");
                        mCCDNBinder.open();
                    } else {
                        showProgress("Stopping CCDN Service");
                        mCCDNBinder.close();
                    }
                }
            } else if (url.startsWith("http")) {
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                    webView.loadUrl(url);
                }
                if (listView != null)
                    listView.setVisibility(View.GONE);
            } else if (mEvent.StartUp == 83 && url.startsWith("redirect://2064974")) {
                ActivityHelper.goRTCRoom(mActivity, mEvent);
            } else if (mEvent.StartUp == 83 && url.startsWith("redirect://2092619")) {
                ActivityHelper.executeActionCommand(mActivity, mEvent, url);
            } else {
                ActivityHelper.executeActionCommand(mActivity, mEvent, url);
            }
        }
    }

    /**
     * Page, error and download callbacks are received but not acted on here.
     */
    private AdvancedWebView.Listener mWebListener = new AdvancedWebView.Listener() {
        @Override
        public void onPageStarted(String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(String url) {

        }

        @Override
        public void onPageError(int errorCode, String description, String failingUrl) {

        }

        @Override
        public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

        }

        @Override
        public void onExternalPageRequest(String url) {

        }
    };

    /**
     * A new dialog is created only when none is showing; if one is already visible, its message is
     * left unchanged.
     */
    private void showProgress(String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /**
     * The field is cleared after dismissal, so the next showProgress builds a fresh dialog.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * ccdnStat is changed and saved only in these callbacks, so the button label and the stored
     * state follow what the service reports, not the click.
     */
    private CCDNService.ServiceListener ccdnServiceListener = new CCDNService.ServiceListener() {
        @Override
        public void onOpened() {
            hideProgress();
            CLog.i("CCDN", "CCDN start to download video items.");
            Toast.makeText(mActivity, "CCDN start to download video items.", Toast.LENGTH_SHORT).show();

            // Storing 1 means the next click on the CCDN button will stop the service.
            AppConfiguration.get().ccdnStat = 1;
            AppConfiguration.save();
            ccdnBtn.setText("Off");

            // Only Chat entries from a MainListAdapter's shows are passed to start, together with
            // the event; other entry types are skipped, and with no list or a different adapter
            // nothing is started.
            if (listView != null && listView.getAdapter() instanceof MainListAdapter) {
                MainListAdapter adapter = (MainListAdapter) listView.getAdapter();
                List<Chat> items = new ArrayList<>();
                for (Entry entry : adapter.shows) {
                    if (entry instanceof Chat) {
                        items.add((Chat) entry);
                    }
                }
                mCCDNBinder.start(mEvent, items);
            }
        }

        @Override
        public void onClosed() {
            CLog.i("CCDN", "CCDN Service closed");
            Toast.makeText(mActivity, "CCDN Service closed", Toast.LENGTH_SHORT).show();
            hideProgress();
            AppConfiguration.get().ccdnStat = 0;
            AppConfiguration.save();
            ccdnBtn.setText("On");
        }

        @Override
        public void onError(String error) {
            // ccdnStat and the label are left unchanged on error, so the next click tries the same
            // direction again.
            hideProgress();
            CLog.e("CCDN", "error : " + error);
            Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
        }
    };
}
