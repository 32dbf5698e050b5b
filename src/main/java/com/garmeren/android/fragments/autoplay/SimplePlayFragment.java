/*
 * Plays one URL as a step of an autoplay sequence, choosing a child player by the kind of URL.
 * onCreateView stores the URL on a new Chat, as FileUrl if it looks like a picture or as PageUrl
 * otherwise. bindData and configPlayer then build a picture, ExoPlayer or Ijk player fragment,
 * attach it as a child fragment and paint a blurred background behind it. Player status callbacks
 * drive the inherited isReady, mCallback and mTimer. start, pause and dispose pass through to the
 * child player, so they rely on configPlayer having set playerFragment first.
 */
package com.garmeren.android.fragments.autoplay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.common.player.DefaultExoplayerFragment;
import com.garmeren.android.common.player.IjkPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class SimplePlayFragment extends AbstractAutoplayFragment {
    private ImageView ivClose;
    private PlayerFragment playerFragment;
    private String playUrl;
    private Chat mChat;
    private View contentView;

    /**
     * The URL is held in a field and also in the arguments bundle, so a fragment rebuilt by the
     * system gets its playUrl back in onCreate.
     */
    public static Fragment newInstance(String url) {
        SimplePlayFragment simplePlayFragment = new SimplePlayFragment();
        simplePlayFragment.playUrl = url;
        Bundle args = new Bundle();
        args.putString("play_url", url);
        simplePlayFragment.setArguments(args);
        return simplePlayFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The arguments bundle takes priority over the field set in newInstance, so a
            // recreated fragment still has a URL here.
            playUrl = getArguments().getString("play_url");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        contentView = inflater.inflate(R.layout.fragment_simpler_player, container, false);
        ivClose = (ImageView) contentView.findViewById(R.id.iv_close);
        mChat = new Chat();
        if (playUrl.endsWith("jpg") || playUrl.endsWith("png") || playUrl.endsWith("img") || playUrl.contains(".png") || playUrl.contains(".jpg")) {
            mChat.FileUrl = playUrl;
        } else {
            mChat.PageUrl = playUrl;
        }
        // bindData needs ivClose and mChat, so it must stay after both are set.
        bindData();
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreateView, so configPlayer has already chosen the player. A picture
        // player is marked ready at once because only the status listener's onInitial would
        // otherwise set isReady.
        if (playerFragment instanceof PicturePlayerFragment) {
            isReady = true;
        }
    }

    private void bindData() {
        if (mChat != null && !TextUtils.isEmpty(mChat.PageUrl)) {
            if (mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
                mChat.PageUrl = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
        }
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        configPlayer();
    }

    private void configPlayer() {
        // videoUrl ends up as the URL for whichever branch runs, and the line after the if/else
        // writes it back to PageUrl.
        String videoUrl = mChat.PageUrl;
        if (TextUtils.isEmpty(videoUrl)) {
            playerFragment = PicturePlayerFragment.newInstance();
            // In the picture branch PageUrl is empty, so the write-back below copies FileUrl into
            // PageUrl.
            videoUrl = mChat.FileUrl;
            playerFragment.setVideoPath(videoUrl);
        } else if (videoUrl.contains("://youtu.be/") || videoUrl.contains("youtube.com/watch?v=")) {
            videoUrl = mChat.PageUrl;
            playerFragment = DefaultExoplayerFragment.newInstance(mChat.PageUrl);
        } else {
            // The Ijk native libraries are loaded only when checkCpuArchInfo returns true; the Ijk
            // fragment is created either way.
            if (SystemUtil.checkCpuArchInfo()) {
                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            }
            playerFragment = IjkPlayerFragment.newInstance();
            // A URL already rewritten by bindData ends in "-event.m3u8", not "-.m3u8". This check
            // therefore fires only if bindData did not rewrite it.
            if (mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
                videoUrl = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
            if (videoUrl.endsWith("vod.m3u8")) {
                // Each play appends the current millisecond time, giving a URL like
                // ".../vod.m3u8?photoid=<millis>" that differs every time.
                videoUrl += "?photoid=" + System.currentTimeMillis();
            }
        }
        // start() hands mChat to the player through setEntry, so the final URL must be stored
        // here.
        mChat.PageUrl = videoUrl;

        playerFragment.setOnStatusListener(new PlayerFragment.OnStatusListener() {
            @Override
            public void onInitial() {
                // Readiness, the started callback and the timer all depend on mCallback being set.
                // With no callback attached, onInitial changes nothing.
                if (mCallback != null) {
                    isReady = true;
                    mCallback.onStarted();
                    mTimer.start();
                }
            }

            @Override
            public void onViewed() {

            }

            @Override
            public void onCompletion() {
                if (mCallback != null) {
                    mCallback.onFinished();
                }
            }
        });
        // commit() is asynchronous, so the child player's view is attached on a later frame, not
        // within this call.
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_player, playerFragment)
                .show(playerFragment)
                .commit();

        // A custom background is used when FileUrl contains "sc" plus the chat ID. For ID 42, that
        // is "sc42". The image is loaded through the signed URL at 300x300 and blurred with radius
        // 70.
        if (!TextUtils.isEmpty(mChat.FileUrl) && mChat.FileUrl.contains("sc" + mChat.ID)) {
            Picasso.with(getActivity()).load(TransferMgr.signUrl(mChat.FileUrl)).resize(300, 300).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap bmp = ImageUtil.blurImage(bitmap, 70, false);
                    // The bitmap arrives asynchronously and the fragment may be detached by then.
                    // The resources come from getActivity(), so it is checked first.
                    if (getActivity() != null) {
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), bmp));
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // red
                    contentView.setBackgroundColor(0xFFFF0000);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    // Nothing is set when Picasso supplies no placeholder, which leaves the
                    // current background in place.
                    if (placeHolderDrawable != null) {
                        contentView.setBackground(placeHolderDrawable);
                    }
                }
            });

        } else {
            // Otherwise an avatar is built from the absolute AccountID, initials and a color at
            // 200dp, then blurred the same way. A negative and a positive ID therefore give the
            // same face.
            FaceLoader.load(getContext(), Math.abs(mChat.AccountID), Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(Math.abs(mChat.AccountID)), Util.dip2px(getContext(), 200f), new FaceLoader.FaceHandler() {
                @Override
                public void handleBitmap(Bitmap bitmap) {
                    Bitmap bmp = ImageUtil.blurImage(bitmap, 70, false);
                    if (getActivity() != null) {
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), bmp));
                    }
                }
            });
        }

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The child player is stopped and released before the fragment tears down. dispose does
        // the same work for the autoplay container.
        playerFragment.stopPlayback();
        playerFragment.release(true);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void dispose() {
        playerFragment.stopPlayback();
        playerFragment.release(true);
    }

    @Override
    public void pause() {
        playerFragment.pause();
        // The timer is paused only once isReady is true, because it starts only from onInitial.
        if (isReady) {
            mTimer.pause();
        }
    }

    @Override
    public void start() {
        // The entry is set before start so the player sees the final URL chosen in configPlayer.
        playerFragment.setEntry(mChat);
        playerFragment.start();
    }
}
