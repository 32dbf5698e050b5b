/*
 * Hosts an ItemVideoView playback surface whose media controller uses a PlayerUI picked by app
 * configuration: OrientPlayerUI for "poollive", DefaultPlayerUI otherwise. onCreateView builds the
 * controller and view, forwards prepared and completion callbacks to the inherited statusListener,
 * and registers on the event bus; onDestroy unregisters and posts the last saved playback
 * position. setEntry needs mVideoView, so it must run after onCreateView; it loads the cover
 * image, and for audio with a numeric "prerollpos" it starts a polling thread that reveals the
 * cover near that position. stopPlayback saves currentPosition, which onDestroy later publishes.
 */
package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.events.PlayerSeekToEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import tv.danmaku.ijk.media.widget.AndroidMediaController;

public class IjkPlayerFragment extends PlayerFragment {
    private static final String TAG = "IjkPlayerFragment";
    private SystemBarTintManager mTintManager;

    private PlayerUI mPlayerUI;

    private AndroidMediaController mMediaController;

    private ItemVideoView mVideoView;
    private Chat mChat;
    /**
     * Defaults to "Test" unless newInstance(String) set it; in "poollive" setEntry replaces it
     * with the chat title, and each PlayerUI rebuild reuses it.
     */
    private String title = "Test";

    /**
     * Becomes true only when the prepared callback fires while statusListener is set; onResume
     * restarts playback only once this is true.
     */
    boolean isPrepared = false;

    /**
     * The polling thread loops only while this field still refers to it, so assigning null or a
     * new thread ends the old loop; volatile makes that write visible to the loop.
     */
    private volatile Thread mPreRollThread;

    public IjkPlayerFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ijk_player, container, false);
        mMediaController = new AndroidMediaController(getActivity(), getActivity());

        if ("poollive".equals(AppConfiguration.get().APP)) {
            mPlayerUI = new OrientPlayerUI(getContext());
        } else {
            mPlayerUI = new DefaultPlayerUI(getContext());
        }
        // The UI is initialised with the title before being attached, so the controller sees a
        // ready UI.
        mPlayerUI.init(title);
        mMediaController.setPlayerUI(mPlayerUI);

        mVideoView = (ItemVideoView) view.findViewById(R.id.video_view);
        mVideoView.setMediaController(mMediaController);

        // Returning true reports the error as handled; what 200 gets a specific message, and every
        // other code shows "Unknown".
        mVideoView.setOnErrorListener((iMediaPlayer, what, extra) -> {
            // 200: not valid for progressive playback
            String errorInfo = what == 200 ? "Invalid progressive playback" : "Unknown";

            // Snackbar.make throws when it finds no suitable parent, so the catch keeps a failed
            // message from escaping the callback.
            try {
                Snackbar.make(mVideoView, errorInfo, Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        });

        mVideoView.setOnCompletionListener(iMediaPlayer -> {
            if (statusListener != null) {
                statusListener.onCompletion();
            }
        });

        mVideoView.setOnPreparedListener(iMediaPlayer -> {
            if (statusListener != null) {
                statusListener.onInitial();
                isPrepared = true;
            }
        });

         // Only children that exist at this moment get the full-screen click listener; children
         // added later are not clickable this way.
         if (getActivity() instanceof AutoPlayActivity) {
             //设置屏幕可点击
             View.OnClickListener listener = v -> EventBus.getBus().post(new FullScreenEvent());
             for (int i = 0; i < mVideoView.getChildCount(); i++) {
                 mVideoView.getChildAt(i).setOnClickListener(listener);
             }
        }

        // onCreateView can run again for the same fragment, so the flag prevents registering the
        // bus twice.
        if (!hasRegisterBus) EventBus.getBus().register(this);
        hasRegisterBus = true;

        configOrient(mVideoView,getActivity().getResources().getConfiguration(),"poollive");

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        /**视图的PlayerUI重设*/
        configOrient(mVideoView,newConfig,"poollive");
        // On each rotation the PlayerUI is rebuilt; in "poollive" the controller is detached first
        // and the seek bar is hidden again for SubType 21 chats, because the new UI starts without
        // that state.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            // In portrait the video gets a 24dp top margin; in landscape the existing margin is
            // left as is.
            if(!SystemUtil.isLandscape(getContext())){
                ((RelativeLayout.LayoutParams)mVideoView.getLayoutParams()).topMargin= Util.dip2px(getContext(),24);
            }
            mVideoView.setMediaController(null);
            mPlayerUI = new OrientPlayerUI(getContext());
            if (mChat != null && mChat.SubType == 21) {
                mPlayerUI.hideSeekBar();
            }
        }else
            mPlayerUI = new DefaultPlayerUI(getContext());
        mPlayerUI.init(title);
        // Reattaching the controller after swapping its UI makes the video view use the new UI.
        mMediaController.setPlayerUI(mPlayerUI);
        mVideoView.setMediaController(mMediaController);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (statusListener != null) {
            statusListener.onViewed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback restarts only if an entry was set and the player had prepared before.
        if (mVideoView != null && mChat != null && isPrepared) {
            mVideoView.startPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pausePlay();
        }
    }

    @Override
    public void onDestroy() {
        if(hasRegisterBus) EventBus.getBus().unregister(this);
        hasRegisterBus = false;
        // Nulling the field ends any running preroll polling loop.
        mPreRollThread = null;

        if (mChat != null && mVideoView != null) {
            // Publishes the position saved by the last stopPlayback, keyed by chat ID; it stays at
            // its inherited value if stopPlayback never ran.
            EventBus.getBus().post(new PlayerSeekToEvent(mChat.ID, currentPosition));
        }
        super.onDestroy();
    }

    @Override
    public void resume() {
        // Unlike onResume, this does not require isPrepared.
        if (mVideoView != null && mChat != null) {
            mVideoView.startPlay();
        }
    }

    @Override
    public void pause() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pausePlay();
        }
    }

    @Override
    public void setTitle(String title) {

    }

    @Subscribe
    public void whenHostPhotoComment(HostPhotoCommentEvent event) {
        if (!TextUtils.isEmpty(event.coverUrl)) {
            Picasso.with(getContext())
                    .load(event.coverUrl)
                    .centerInside()
                    .resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenHeight(getActivity()))
                    .into(mVideoView.getCoverView());
        }
    }

    @Override
    public void setEntry(Entry entry) {
        super.setEntry(entry);
        // The entry must be a Chat, or the cast fails.
        Chat chat = (Chat) entry;
        mChat = chat;
        // Clearing the field stops a preroll loop left over from a previous entry before a new one
        // may start.
        mPreRollThread = null;
        mVideoView.setItem(chat);
        if ("poollive".equals(AppConfiguration.get().APP) && chat != null) {
            title = chat.Title;
            if (mPlayerUI != null) {
                mPlayerUI.setTitle(title);
                if (chat.SubType == 21) {
                    mPlayerUI.hideSeekBar();
                }
            }
        }

        // Cover work runs on the UI thread and is skipped when the fragment has no activity.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                /*如果是音频就显示背景图*/
                if (chat.hasExtraInfo("audio")) {
                    // Audio: the cover shows FileUrl when present, or else a generated face image
                    // at 512 px.
                    mVideoView.getCoverView().setScaleType(ImageView.ScaleType.FIT_CENTER);

                    if (!TextUtils.isEmpty(chat.FileUrl)) {
                        Picasso.with(getContext())
                                .load(chat.FileUrl)
                                .centerInside()
                                .resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenHeight(getActivity()))
                                .into(mVideoView.getCoverView());
                    } else {
                        FaceLoader.load(getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), 512, mVideoView.getCoverView());
                    }

                    // With a numeric "prerollpos", showing the cover is left to the polling
                    // thread; a missing or non-numeric value shows the cover at once.
                    if (chat.hasExtraInfo("prerollpos")) {
                        String momentStr = chat.getExtraInfo("prerollpos");
                        if (Util.isInteger(momentStr)) {
                            int moment = Integer.parseInt(momentStr);
                            loopPreRollTime(moment);
                        } else {
                            mVideoView.getCoverView().setVisibility(View.VISIBLE);
                        }
                    } else {
                        mVideoView.getCoverView().setVisibility(View.VISIBLE);
                    }
                } else {
                    // Video: the cover is shown right away and later filled with a face image
                    // blurred at strength 30.
                    mVideoView.getCoverView().setScaleType(ImageView.ScaleType.CENTER_CROP);

                    mVideoView.setCoverForBackground();
                    mVideoView.getCoverView().setVisibility(View.VISIBLE);

                    FaceLoader.load(getActivity(), chat.AccountID, Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), 640, bitmap -> {
                        ImageView cover = mVideoView.getCoverView();
                        cover.setImageBitmap(ImageUtil.blurImage(bitmap, 30, false));
                    });
                }
            });
    }

    /**
     * Polls every 50 ms and shows the cover once the position passes preRollPos - 50; for example,
     * with preRollPos 3000 it shows at 2951 ms or later. After that it keeps posting showCover on
     * every pass until the field changes.
     */
    private void loopPreRollTime(final int preRollPos) {
        mPreRollThread = new Thread() {
            public void run() {
                while (mPreRollThread == this) {
                    try {
                        sleep(50);
                        int playPos = mVideoView.getCurrentPosition();
                        if (playPos > preRollPos - 50) {
                            showCover();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mPreRollThread.start();
    }

    private void showCover() {
        // Posting to the view moves the visibility change onto the UI thread, because the caller
        // is the polling thread.
        mVideoView.post(() -> mVideoView.getCoverView().setVisibility(View.VISIBLE));
    }

    @Override
    public void enableController() {
        // In "poollive" the controller stays attached; onConfigurationChanged alone manages it
        // there.
        if (!"poollive".equals(AppConfiguration.get().APP)) {
            mVideoView.setMediaController(mMediaController);
        }
    }

    @Override
    public void disableController() {
        if (!"poollive".equals(AppConfiguration.get().APP)) {
            mVideoView.setMediaController(null);
        }
    }

    @Override
    public void start() {
        // The inherited startPosition must be set before this call; the player is then set up and
        // started from that offset.
        mVideoView.setStartPosition(startPosition);
        mVideoView.setIjkPlayer();
        mVideoView.startPlay();
    }

    @Override
    public void stopPlayback() {
        // Saved before stopping so onDestroy can publish it.
        currentPosition = mVideoView.getCurrentPosition();

        mVideoView.stopPlayback();
    }

    @Override
    public void release(boolean clear) {
        mVideoView.release(clear);
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 until the view exists.
        if (mVideoView != null) {
            return mVideoView.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void setVideoPath(String videoPath) {
        // Writes into the current chat, so setEntry must have run first.
        mChat.PageUrl = videoPath;
    }

    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new IjkPlayerFragment();
        Bundle args = new Bundle();
        // The arguments bundle is empty; title stays "Test".
        fragment.setArguments(args);
        return fragment;
    }

    public static PlayerFragment newInstance(String title) {
        IjkPlayerFragment fragment = new IjkPlayerFragment();
        // The title goes straight into the field and takes effect at onCreateView.
        fragment.title = title;
        return fragment;
    }
}
