package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

import java.util.Locale;

/**
 * The card at the top of a live screen: the host's face and name (a tap opens the profile), how
 * many watch, how long it has been on, and the coins the host has been given.
 */
public class BroadcastInfoCardHelper {
    private final Activity mActivity;
    private final View mContentView;
    private ImageView headView;
    private TextView nameView;
    private TextView viewerCountView;
    private TextView timeView;
    private TextView coinsView;
    private Chat mChat;

    public BroadcastInfoCardHelper(Activity activity, View contentView) {
        mActivity = activity;
        mContentView = contentView;
    }

    public void initView() {
        headView = (ImageView) mContentView.findViewById(R.id.user_head_view);
        nameView = (TextView) mContentView.findViewById(R.id.user_name_view);
        viewerCountView = (TextView) mContentView.findViewById(R.id.viewer_count_view);
        timeView = (TextView) mContentView.findViewById(R.id.duration_time_view);
        coinsView = (TextView) mContentView.findViewById(R.id.coins_num);
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChat != null) {
                    ActivityHelper.goProfile(mActivity, Math.abs(mChat.AccountID));
                }
            }
        });
    }

    public void bindData(Chat chat) {
        // Read before mChat is replaced. After a null bind, the next chat counts as first again.
        boolean first = mChat == null;
        mChat = chat;
        if (chat == null) {
            return;
        }
        nameView.setText(chat.getAccountName());
        // A null count leaves the last shown number.
        if (chat.ViewerCount != null) {
            viewerCountView.setText(String.valueOf(chat.ViewerCount));
        }
        // The face and coins load only on the first chat bound. Later binds update only the name
        // and viewer count.
        if (first) {
            long host = Math.abs(chat.AccountID);
            FaceLoader.load(mActivity, host, Util.getShortName(chat.m_FirstName, chat.m_LastName),
                    Util.getBackgroundColor(host), headView.getLayoutParams().width, headView);
            syncHostCoins();
        }
    }

    public void liveCountChanged(int count) {
        // Negative counts show as 0.
        viewerCountView.setText(String.valueOf(Math.max(0, count)));
    }

    /**
     * seconds since the broadcast began.
     */
    public void refreshTime(int seconds) {
        // For example, 3725 gives "01:02:05". Hours do not wrap, so 360000 gives "100:00:00".
        timeView.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    /**
     * Reloads the host's coins (after a gift).
     */
    public void syncHostCoins() {
        if (mChat == null) {
            return;
        }
        // Accounts are looked up by absolute id.
        UserProxy.getInstance().getProfile(Math.abs(mChat.AccountID), true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Nothing changes unless ret is 1 and a profile came back.
                if (ret != 1 || event == null || mActivity == null) {
                    return;
                }
                // The callback may not be on the UI thread, and coinsView must be set there.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        coinsView.setText(String.valueOf(event.m_Coins));
                    }
                });
            }
        });
    }
}
