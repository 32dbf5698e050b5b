package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.SystemUtil;

/**
 * A player page for one entry, whichever engine plays it. The host sets the entry and start
 * position, starts, pauses and stops it, and hears from it through OnStatusListener: onViewed
 * once its view exists, onInitial when playing can begin, onCompletion at the end.
 */
public abstract class PlayerFragment extends Fragment {
    protected OnStatusListener statusListener;
    protected boolean hasRegisterBus = false;
    /** Where playback stood when it was stopped (ms). */
    protected int currentPosition = 0;
    /** Where the next start begins (ms). */
    protected int startPosition = 0;
    /** What is shown: the entry's page URL, or its file URL for a picture. */
    protected String videoUrl;
    protected Entry mEntry;

    public interface OnStatusListener {
        void onInitial();

        void onCompletion();

        void onViewed();
    }

    public void setOnStatusListener(OnStatusListener listener) {
        statusListener = listener;
    }

    public void setEntry(Entry entry) {
        mEntry = entry;
        if (entry instanceof Chat) {
            Chat chat = (Chat) entry;
            // The page URL wins over the file URL; an entry that is not a Chat leaves videoUrl as
            // it was.
            videoUrl = !TextUtils.isEmpty(chat.PageUrl) ? chat.PageUrl : chat.FileUrl;
        }
    }

    /**
     * Replaces the URL that setEntry chose; whichever call comes later wins.
     */
    public void setVideoPath(String url) {
        videoUrl = url;
    }

    public void seekTo(int position) {
        // Only records where the next start begins; a video already playing does not jump.
        startPosition = position;
    }

    /**
     * In the given app only: the video fills the screen in landscape and takes a 16:9 band of the
     * width in portrait.
     */
    protected void configOrient(View videoView, Configuration config, String app) {
        // app must not be null, since equals is called on it.
        if (videoView == null || !app.equals(AppConfiguration.get().APP) || getActivity() == null) {
            return;
        }
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        // A view not yet added to a parent may have no layout params; nothing changes then.
        if (params == null) {
            return;
        }
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // Integer division: a screen 1080 pixels wide gives a band 607 pixels high.
            params.height = SystemUtil.getScreenWidth(getActivity()) * 9 / 16;
        }
        videoView.setLayoutParams(params);
    }

    public abstract void setTitle(String title);

    public abstract void start();

    public abstract void resume();

    public abstract void pause();

    public abstract void stopPlayback();

    public abstract void release(boolean clearTargetState);

    public abstract int getCurrentPosition();

    public abstract void enableController();

    public abstract void disableController();
}
