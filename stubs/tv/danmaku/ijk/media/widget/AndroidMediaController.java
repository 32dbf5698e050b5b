// Stand-in for ijkplayer's (forked) tv.danmaku.ijk.media.widget.AndroidMediaController: carries the
// player UI view that IjkVideoView.setMediaController lays over the video (the UI's parent is then
// the IjkVideoView, a MediaController.MediaPlayerControl).
package tv.danmaku.ijk.media.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AndroidMediaController {
    private final Context mContext;
    private View mPlayerUI;
    private IjkVideoView mAnchor;

    public AndroidMediaController(Context context, Activity activity) {
        mContext = context;
    }

    public void setPlayerUI(View playerUI) {
        IjkVideoView anchor = mAnchor;
        detach();
        mPlayerUI = playerUI;
        if (anchor != null) {
            attach(anchor);
        }
    }

    void attach(IjkVideoView anchor) {
        detach();
        mAnchor = anchor;
        if (mPlayerUI != null) {
            if (mPlayerUI.getParent() instanceof ViewGroup) {
                ((ViewGroup) mPlayerUI.getParent()).removeView(mPlayerUI);
            }
            anchor.addView(mPlayerUI, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    void detach() {
        if (mAnchor != null && mPlayerUI != null && mPlayerUI.getParent() == mAnchor) {
            mAnchor.removeView(mPlayerUI);
        }
        mAnchor = null;
    }
}
