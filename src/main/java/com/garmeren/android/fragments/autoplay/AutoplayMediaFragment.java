/*
 * Autoplay page for a broadcast or video item. It resolves which chat to show, fills a header with
 * viewer count, title, author, age and a live or replay badge, and embeds a player child fragment
 * chosen from the stream URL over a blurred background image. For type 11 items the chat is
 * fetched by ReferenceID and binding runs on the UI thread when it arrives; other items bind at
 * once. The host then drives the page through start, pause and dispose. The player's status
 * listener reports readiness, start and completion back through mCallback and mTimer.
 */
package com.garmeren.android.fragments.autoplay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.player.DefaultPlayerFragment;
import com.garmeren.android.common.player.IjkPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.nag.NagDao;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class AutoplayMediaFragment extends AbstractAutoplayFragment {
    private View contentView;
    private TextView viewerCountView;
    private TextView titleView;
    private TextView usernameView;
    private ImageView userHeadView;
    private TextView timeView;
    private TextView actionTextView;
    private View enterBtn;
    private View actionBtn;
    private ImageView viewerCountIcon;

    /**
     * Created in configPlayer, so it stays null until bindData has run.
     */
    private PlayerFragment playerFragment;
    private Chat mItem;
    private Long mNagId;
    /**
     * The chat actually displayed: the fetched chat for type 11 items, otherwise mItem itself.
     */
    private Chat mChat;

    public static AutoplayMediaFragment newInstance(Long mNagId, Chat item) {
        AutoplayMediaFragment fragment = new AutoplayMediaFragment();
        fragment.mItem= item;
        fragment.mNagId = mNagId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_autoplay_media, container, false);
        actionTextView = (TextView) contentView.findViewById(R.id.action_text_view);
        viewerCountView = (TextView) contentView.findViewById(R.id.viewer_count_view);
        titleView = (TextView) contentView.findViewById(R.id.title_view);
        usernameView = (TextView) contentView.findViewById(R.id.username_view);
        timeView = (TextView) contentView.findViewById(R.id.time_view);
        userHeadView = (ImageView) contentView.findViewById(R.id.head_icon_view);
        viewerCountIcon = (ImageView) contentView.findViewById(R.id.viewer_count_icon);
        actionBtn = contentView.findViewById(R.id.action_layout);
        enterBtn = contentView.findViewById(R.id.enter_btn);

        // Type 11 items point to another chat by ReferenceID, which is loaded before anything is
        // bound.
        if(mItem != null && mItem.Type.intValue() == 11){
            ChatProxy.getInstance().getChat(mItem.ReferenceID, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> commentList) {
                    // Falls back to the original item when the fetch does not report success or
                    // returns no chat, so the page still binds.
                    if(ret == 1 && chat != null){
                        mChat = chat;
                    }else{
                        mChat = mItem;
                    }
                    // If the fragment is detached by the time the callback arrives, getActivity is
                    // null and binding is skipped.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bindData();
                            }
                        });
                    }
                }
            });
        }else{
            mChat = mItem;
            bindData();
        }

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // playerFragment exists here only when bindData ran synchronously in onCreateView. A still
        // picture has no player start event, so it counts as ready at once.
        if(playerFragment instanceof PicturePlayerFragment){
            isReady = true;
        }
    }

    private void bindData(){
        // A live playlist ending in -.m3u8 whose chat was modified more than five minutes ago
        // switches to its event variant, so abc-.m3u8 becomes abc-event.m3u8. replaceAll takes a
        // regex, in which the dot matches any character.
        if(mChat != null && !TextUtils.isEmpty(mChat.PageUrl) && mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES){
            mChat.PageUrl = mChat.PageUrl.replaceAll("-.m3u8","-event.m3u8");
        }

        // Badge choice: with no URL (a picture) it shows replay; a URL still ending in -.m3u8, or
        // an rtsp or rtmp stream, shows live; anything else shows replay.
        if(mChat != null && TextUtils.isEmpty(mChat.PageUrl)){
            viewerCountView.setTextColor(getResources().getColor(R.color.pink_2_blue));
            viewerCountIcon.setColorFilter(getResources().getColor(R.color.pink_2_blue));
            actionBtn.setBackgroundResource(R.drawable.rounder_dark_pink);
            actionTextView.setText(R.string.broadcast_state_replay);
        }else if(mChat != null && (mChat.PageUrl.endsWith("-.m3u8") || mChat.PageUrl.startsWith("rtsp://") || mChat.PageUrl.startsWith("rtmp://"))){
            viewerCountView.setTextColor(getResources().getColor(R.color.pink_2_red));
            viewerCountIcon.setColorFilter(getResources().getColor(R.color.pink_2_red));
            actionBtn.setBackgroundResource(R.drawable.rounder_dark_red);
            actionTextView.setText(R.string.broadcast_state_living);
        }else{
            viewerCountView.setTextColor(getResources().getColor(R.color.pink_2_blue));
            viewerCountIcon.setColorFilter(getResources().getColor(R.color.pink_2_blue));
            actionBtn.setBackgroundResource(R.drawable.rounder_dark_pink);
            actionTextView.setText(R.string.broadcast_state_replay);
        }

        // These reads sit outside the null guards above, so mChat must already be set, which both
        // paths in onCreateView ensure.
        viewerCountView.setText(mChat.ViewerCount + "");
        usernameView.setText(mChat.getAccountName());
        titleView.setText(mChat.Title);
        timeView.setText("(" + DateUtil.getDateTimeAgo(getContext(), mChat.ModifyTime) + getResources().getString(R.string.ago) + ")");

        // The avatar is keyed by the absolute account id, and the fallback initials and colour are
        // derived from that id.
        FaceLoader.load(userHeadView.getContext(), Math.abs(mChat.AccountID), Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(Math.abs(mChat.AccountID)), userHeadView.getLayoutParams().width, userHeadView);
        userHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goProfile(getContext(), mChat.AccountID);
            }
        });

        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full player on the absolute ReferenceID when it is non-zero, otherwise
                // on this chat's own ID.
                HLSPlayerActivity.play(getContext(), null,
                        mChat.ReferenceID != 0 ? Math.abs(mChat.ReferenceID) : mChat.ID
                        , null, null, null);
            }
        });
        // Player setup reads PageUrl, which may have just been rewritten above.
        configPlayer();
    }

    /**
     * Chooses the player. An empty PageUrl means a still picture from FileUrl, a YouTube link uses
     * DefaultPlayerFragment, and anything else uses the ijk player. The resolved URL is written
     * back to mChat.PageUrl, and start hands mChat to the player through setEntry.
     */
    private void configPlayer() {
        String url = mChat.PageUrl;
        if (TextUtils.isEmpty(url)) {
            playerFragment = PicturePlayerFragment.newInstance();
            // A picture has no loading phase, so it is marked ready immediately.
            isReady = true;
            url = mChat.FileUrl;
        } else if (url.contains("://youtu.be/") || url.contains("youtube.com/watch?v=")) {
            playerFragment = DefaultPlayerFragment.newInstance();
        } else {
            if (SystemUtil.checkCpuArchInfo()) {
                // The native ijk libraries are loaded only when the CPU architecture check passes.
                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            }
            playerFragment = IjkPlayerFragment.newInstance();
            if (mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
                url = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
            if (url.endsWith("vod.m3u8")) {
                // Appends the current time in milliseconds, so each vod.m3u8 play gets a distinct
                // URL, such as vod.m3u8?photoid=<current millis>.
                url = url + "?photoid=" + System.currentTimeMillis();
            }
        }
        mChat.PageUrl = url;

        playerFragment.setOnStatusListener(new PlayerFragment.OnStatusListener() {
            @Override
            public void onInitial() {
                // Readiness, the host's onStarted and the timer all follow the player's initial
                // event, and only when a host callback is set.
                if (mCallback != null) {
                    isReady = true;
                    mCallback.onStarted();
                    mTimer.start();
                }
            }

            @Override
            public void onCompletion() {
                if (mCallback != null) {
                    mCallback.onFinished();
                }
            }

            @Override
            public void onViewed() {

            }
        });
        // The player is added as a child fragment in fragment_player, so it follows this
        // fragment's lifecycle.
        getChildFragmentManager().beginTransaction().add(R.id.fragment_player, playerFragment).show(playerFragment).commit();

        // A FileUrl containing "sc" plus the chat ID is signed, loaded at 300x300 and blurred into
        // the background. Otherwise the author's face image is blurred instead.
        if(!TextUtils.isEmpty(mChat.FileUrl) && mChat.FileUrl.contains("sc" + mChat.ID)){
            Picasso.with(getActivity()).load(TransferMgr.signUrl(mChat.FileUrl)).resize(300, 300).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap bp = ImageUtil.blurImage(bitmap, 70, false);
                    // Picasso delivers asynchronously. If the fragment has been detached by then,
                    // no resources are available to build the drawable, so the bitmap is dropped.
                    if(getActivity() != null){
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), bp));
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    contentView.setBackgroundColor(Color.RED);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    if(placeHolderDrawable != null){
                        contentView.setBackground(placeHolderDrawable);
                    }
                }
            });
        }else{
            // The face is rendered at 200 dp in pixels before it is blurred.
            FaceLoader.load(getContext(),Math.abs(mChat.AccountID),Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(Math.abs(mChat.AccountID)),Util.dip2px(getContext(), 200), new FaceLoader.FaceHandler() {
                @Override
                public void handleBitmap(Bitmap bitmap) {
                    Bitmap bp = ImageUtil.blurImage(bitmap, 70, false);
                    if(getActivity() != null){
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), bp));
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
        // If binding never happened, configPlayer did not run and playerFragment is null here.
        dispose();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void dispose() {
        // Also runs from onDestroy, so if the host has already called dispose, the player is
        // stopped and released a second time.
        if (playerFragment != null) {
            playerFragment.stopPlayback();
            playerFragment.release(true);
        }
    }

    @Override
    public void pause() {
        if (playerFragment != null) {
            playerFragment.pause();
        }
        // The timer is paused only once isReady is set, since onInitial sets that flag when it
        // starts the timer.
        if (isReady) {
            mTimer.pause();
        }
    }

    @Override
    public void start() {
        // Depends on configPlayer having run. The chat, with its resolved PageUrl, is handed to
        // the player before playback starts.
        playerFragment.setEntry(mChat);
        playerFragment.start();
        if(mNagId > 0){
            // The cache entry is removed using the original item's ID, not the fetched chat's ID.
            NagDao.removeCacheItem(getContext(), mNagId, mItem.ID);
        }
    }
}
