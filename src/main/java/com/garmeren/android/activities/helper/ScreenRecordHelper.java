/*
 * Shows a floating overlay over other apps while a screen share or live audio stream runs, with a
 * blinking indicator, a stop-confirmation panel, a togglable front-camera preview window and a
 * list of incoming chat comments. One shared instance comes from getHelper. showFloat adds the
 * overlay, registers for bus events and joins the chat's IM channel, and dismissFloat undoes all
 * of that and drops the instance. Incoming IM events are parsed into comments and appended to the
 * list held by FloatWrapper's adapter. The preview window owns the camera: it is opened when the
 * preview surface is created and released when that surface is destroyed.
 */
package com.garmeren.android.activities.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.service.IMService;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.AdvanceRecyclerView;
import com.garmeren.android.widget.FloatLayoutWindow;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Held as a single static instance so the overlay, the bus subscription and the camera are shared
 * by every caller until dismissFloat clears it.
 */
public class ScreenRecordHelper {

    private Context                       mContext;
    private Chat                          mChat;

    /**
     * Main overlay; null means it is not currently attached, which showFloat uses as its guard
     * against adding it twice.
     */
    private FloatLayoutWindow             floatView;
    /**
     * Separate overlay window holding the camera SurfaceView; null while the preview is hidden.
     */
    private FloatLayoutWindow             previewLayout;

    private static ScreenRecordHelper     mHelper;

    private WindowManager                 mWindowManager = null;
    private WindowManager.LayoutParams    windowParams;
    /**
     * Chooses the texts set in FloatWrapper.configView: screen-cast wording when true, live-audio
     * wording when false.
     */
    private boolean                       screensharering;
    private TextView                      titleStopStreamLayout;
    private Gson                          gson           = new Gson();

    private FloatWrapper                  mWrapper;

    /**
     * Set by the surface callbacks of the preview window and cleared to null again when the
     * surface is destroyed.
     */
    private Camera                        mCamera;

    private ScreenRecordHelper(Context context, Chat chat) {
        this.mContext = context;
        this.mChat = chat;
        this.mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The context and chat are used only when the instance is first built; later calls reuse them
     * and only update the sharing flag, until dismissFloat sets the instance back to null.
     */
    public static ScreenRecordHelper getHelper(Context context, Chat chat, boolean screensharering) {
        if (mHelper == null) {
            mHelper = new ScreenRecordHelper(context, chat);
        }
        mHelper.setScreenSharing(screensharering);
        return mHelper;
    }

    private void setScreenSharing(boolean screensharering) {
        this.screensharering = screensharering;
    }

    /**
     * Returns at once if the overlay is already attached, so repeated calls add at most one
     * window.
     */
    public void showFloat() {
        if (floatView != null) {
            return;
        }

        EventBus.getBus().register(this);
        // On API 23 and above without overlay permission, opens the system permission screen and
        // returns without adding the window; floatView stays null, so a later call tries again.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(mContext)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                mContext.startActivity(intent);
                return;
            }
        }

        // The wrapper must bind all child views before the anchor and click listener are set,
        // because the anchor is one of the views it finds.
        floatView = (FloatLayoutWindow) LayoutInflater.from(mContext).inflate(R.layout.screen_record_float_layout, null);
        mWrapper = new FloatWrapper();
        mWrapper.configView(floatView);
        floatView.setAnchorView(mWrapper.animationView);
        floatView.setOnClickListener(mWrapper);

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowParams = new WindowManager.LayoutParams();

        // TYPE_PHONE lets the window sit above other apps; NOT_FOCUSABLE with NOT_TOUCH_MODAL
        // passes key input and touches outside the window to whatever app is underneath.
        windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;

        windowParams.x = 0;
        windowParams.y = 0;

        // Full width, pinned to the top-left corner, and only as tall as its content.
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        mWindowManager.addView(floatView, windowParams);
        // The window manager and params are handed to the view after addView.
        floatView.setWindow(mWindowManager, windowParams);

        // Keeps the IM service running and joins the chat's live channel, whose messages arrive
        // through whenIMMessage.
        IMService.keepAlive(mContext, true);
        IMService.joinChannel(mContext, "#CYBLIVE" + mChat.ID);
    }

    /**
     * Reverses showFloat in the opposite order: stops receiving bus events, releases the IM
     * keep-alive and leaves the channel, then removes both overlay windows.
     */
    public void dismissFloat() {
        EventBus.getBus().unregister(this);
        IMService.keepAlive(mContext, false);
        IMService.partChannel(mContext);

        if (floatView != null) {
            mWindowManager.removeView(floatView);
            floatView = null;
        }
        dismissHostFloatPreview();
        // Clearing the static instance makes the next getHelper call build a fresh helper with its
        // new context and chat.
        mHelper = null;
    }

    /**
     * Receives IM bus events while registered between showFloat and dismissFloat.
     */
    @Subscribe
    public void whenIMMessage(IMMessageEvent event) {
        try {
            // Each event text is parsed as JSON into a Comment; only types 17 and 1 are listed,
            // matching the two cases MessageHolder.bindData can render.
            Comment comment = new Gson().fromJson(event.text, Comment.class);
            if (comment.CommentType == 17 || comment.CommentType == 1) {
                mWrapper.insertMessage(comment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a second small overlay, a 90 by 120 dp camera preview placed 100 dp above the
     * bottom-left corner, and opens the camera only once its surface exists.
     */
    private void showHostFloatPreview() {
        previewLayout = new FloatLayoutWindow(mContext);
        SurfaceView mSurfaceView = new SurfaceView(mContext);
        previewLayout.addView(mSurfaceView,
            new FrameLayout.LayoutParams(Util.dip2px(mContext, 90), Util.dip2px(mContext, 120)));
        previewLayout.setAnchorView(mSurfaceView);

        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        windowParams.x = 0;
        windowParams.y = Util.dip2px(mContext, 100);
        windowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        previewLayout.setWindow(mWindowManager, windowParams);
        mWindowManager.addView(previewLayout, windowParams);

        // The camera cannot show a preview before the surface exists, so opening and starting the
        // preview is deferred to surfaceCreated.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                int numberOfCameras = Camera.getNumberOfCameras();
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int cameraId;
                // Opens the first front-facing camera found; cameraInfo then still holds that
                // camera's data for setRotation. If there is none, mCamera stays as it was and no
                // preview starts.
                for (cameraId = 0; cameraId < numberOfCameras; cameraId++) {
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        mCamera = Camera.open(cameraId);
                        break;
                    }
                }
                if (mCamera != null) {
                    try {
                        // Rotation, frame rate and size are set on the parameters before
                        // setPreviewDisplay and startPreview, so the preview starts with them.
                        Camera.Parameters parameters = mCamera.getParameters();
                        setRotation(cameraInfo);
                        setCameraFps(parameters);
                        setPreviewSize(parameters);
                        mCamera.setParameters(parameters);
                        mCamera.setPreviewDisplay(holder);
                        mCamera.startPreview();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Removing the callback and releasing the camera here lets the next surfaceCreated
                // open it again; without release the camera would stay locked to this process.
                if (mCamera != null) {
                    holder.removeCallback(this);
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            }
        });
    }

    /**
     * Removing the window detaches the SurfaceView, which destroys its surface and so runs
     * surfaceDestroyed, which releases the camera.
     */
    private void dismissHostFloatPreview() {
        if (previewLayout != null) {
            mWindowManager.removeView(previewLayout);
            previewLayout = null;
        }
    }

    /**
     * Turns the display rotation into degrees, adds the camera sensor orientation and negates the
     * sum modulo 360. Example: sensor 270 with ROTATION_0 gives 270, then (360 - 270) % 360 = 90;
     * sensor 270 with ROTATION_90 gives 360 % 360 = 0, then 0.
     */
    private final void setRotation(Camera.CameraInfo info) {
        int rotation = mWindowManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result = (info.orientation + degrees) % 360;
        result = (360 - result) % 360;
        mCamera.setDisplayOrientation(result);
    }

    /**
     * Picks the smallest supported size at least 320 wide whose ratio is 4:3; if none matches, it
     * uses the preferred video size; if that is also null, the size is left unchanged.
     */
    private void setPreviewSize(Camera.Parameters parameters) {
        Camera.Size preferArg = parameters.getPreferredPreviewSizeForVideo();
        Camera.Size currentarg = parameters.getPreviewSize();
        Camera.Size choose = null;
        for (Camera.Size i : parameters.getSupportedPreviewSizes()) {
            // currentarg serves only as a non-null gate; its value is never compared.
            if (currentarg != null && i.width >= 320) {
                // Integer ratio times 100: 640x480 gives 64000 / 480 = 133, equal to 4 * 100 / 3 =
                // 133, so it matches; 1280x720 gives 177 and is skipped.
                int p = i.width * 100 / i.height;

                if (4 * 100 / 3 == p) {
                    // The >= means a later size of equal width replaces an earlier one.
                    if (choose == null || choose.width >= i.width) {
                        choose = i;
                    }
                }
            }
        }
        if (choose != null) {
            parameters.setPreviewSize(choose.width, choose.height);
            CLog.i("ScreenRecordPreview", "Use the Camera size to " + choose.width + "x" + choose.height);
        } else if (preferArg != null) {
            parameters.setPreviewSize(preferArg.width, preferArg.height);
            CLog.i("ScreenRecordPreview", "Use the Camera size to " + preferArg.width + "x" + preferArg.height);
        }
    }

    /**
     * Uses the last entry of the supported FPS ranges for both bounds; the list must not be empty,
     * or get(size - 1) throws.
     */
    private void setCameraFps(Camera.Parameters parameters) {
        List<int[]> supportedPreviewFpsRanges = parameters.getSupportedPreviewFpsRange();
        int[] minimumRange = supportedPreviewFpsRanges.get(supportedPreviewFpsRanges.size() - 1);
        Log.i("ScreenRecordPreview", String.format("fps:%d-%d", minimumRange[0], minimumRange[1]));

        parameters.setPreviewFpsRange(minimumRange[0], minimumRange[1]);
    }

    /**
     * Binds the views of the main overlay and handles all of its clicks, switching between the
     * compact bar and the full-screen stop-confirmation panel.
     */
    private class FloatWrapper implements View.OnClickListener {

        private View               chatLayout;
        private View               titleLayout;
        private View               homeBtn;
        private View               cancleBtn;

        private View               stopStreamLayout;
        private View               confirmBtn;

        private View               controlLayout;

        private View               arrowBtn;
        private View               quitBtn;
        private View               shareBtn;
        private View               hostBtn;
        private View               chatBtn;

        private TextView           tipsView;
        private View               layout_2;
        private TextView           overView;

        private AdvanceRecyclerView messageListView;

        private Chronometer        chronometerView;

        private MessageListAdapter messageListAdapter;
        private ImageView          animationView;
        private AlphaAnimation     alphaAnimation1;

        /**
         * Rebuilt on every click, so each resize starts from default params rather than the last
         * ones set.
         */
        private WindowManager.LayoutParams windowParams;

        private FloatLayoutWindow          floatView;

        /**
         * Caches every child view, sets the starting visibility (only the title shown) and starts
         * the indicator blink.
         */
        private void configView(View rootView) {
            floatView = (FloatLayoutWindow) rootView;
            titleLayout = rootView.findViewById(R.id.title_layout);
            chatLayout = rootView.findViewById(R.id.chat_layout);
            controlLayout = rootView.findViewById(R.id.control_layout);

            stopStreamLayout = rootView.findViewById(R.id.stop_stream_layout);
            titleStopStreamLayout = (TextView) rootView.findViewById(R.id.title_stop_stream_layout);
            layout_2 = rootView.findViewById(R.id.layout);

            titleLayout.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
            stopStreamLayout.setVisibility(View.GONE);

            overView = (TextView) rootView.findViewById(R.id.over_view);
            overView.setOnClickListener(this);
            animationView = (ImageView) rootView.findViewById(R.id.animation_view);
            // Fades from 0.1 to full opacity over 500 ms and back, repeating forever until the
            // confirm button cancels it.
            alphaAnimation1 = new AlphaAnimation(0.1f, 1.0f);
            alphaAnimation1.setDuration(500);
            alphaAnimation1.setRepeatCount(Animation.INFINITE);
            alphaAnimation1.setRepeatMode(Animation.REVERSE);
            animationView.setAnimation(alphaAnimation1);
            alphaAnimation1.start();

            homeBtn = rootView.findViewById(R.id.home_btn);

            confirmBtn = rootView.findViewById(R.id.confirm_btn);
            confirmBtn.setOnClickListener(this);
            cancleBtn = rootView.findViewById(R.id.cancel_btn);
            cancleBtn.setOnClickListener(this);
            homeBtn.setOnClickListener(this);

            arrowBtn = rootView.findViewById(R.id.arrow_view);
            arrowBtn.setOnClickListener(this);

            hostBtn = rootView.findViewById(R.id.video_toggle_btn);
            hostBtn.setOnClickListener(this);

            chatBtn = rootView.findViewById(R.id.chat_toggle_btn);
            chatBtn.setOnClickListener(this);

            shareBtn = rootView.findViewById(R.id.share_btn);
            shareBtn.setOnClickListener(this);

            quitBtn = rootView.findViewById(R.id.quit_btn);
            quitBtn.setOnClickListener(this);

            messageListView = (AdvanceRecyclerView) rootView.findViewById(R.id.chat_list_view);
            ((LinearLayoutManager) messageListView.getLayoutManager()).setStackFromEnd(true);

            messageListAdapter = new MessageListAdapter();

            messageListView.setAdapter(messageListAdapter);

            tipsView = (TextView) rootView.findViewById(R.id.tips_view);

            // The tip and the stop-panel title depend on the sharing flag set through getHelper
            // before this runs.
            if (screensharering) {
                tipsView.setText(mContext.getString(R.string.garri_screencast) + " "
                        + AppConfiguration.get().APP);
                titleStopStreamLayout.setText(mContext.getString(R.string.stop_record));

            } else {
                tipsView.setText(mContext.getString(R.string.live_audio));
                titleStopStreamLayout.setText(mContext.getString(R.string.tip_stop_live));
            }
            tipsView.setOnClickListener(this);

        }

        /**
         * Each branch changes window size or visibility; after it, the shared background step at
         * the end updates the backdrop, except for quit, which returns first.
         */
        @Override
        public void onClick(View v) {

            windowParams = new WindowManager.LayoutParams();

            // Home and the over view both expand the overlay to full screen and show the stop
            // panel; cancel shrinks it back to wrap content and hides the panel.
            if (v.getId() == R.id.home_btn) {

                windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                floatView.setLayoutParams(windowParams);

                stopStreamLayout.setVisibility(View.VISIBLE);

            } else if (v.getId() == R.id.video_toggle_btn) {
                // The selected state is the single source of truth: selected shows the camera
                // preview window, unselected removes it and so releases the camera.
                hostBtn.setSelected(!hostBtn.isSelected());
                if (hostBtn.isSelected()) {
                    showHostFloatPreview();
                } else {
                    dismissHostFloatPreview();
                }
            } else if (v.getId() == R.id.chat_toggle_btn) {
                chatBtn.setSelected(!chatBtn.isSelected());
                titleLayout.setVisibility(chatBtn.isSelected() ? View.GONE : View.VISIBLE);
            } else if (v.getId() == R.id.share_btn) {

            } else if (v.getId() == R.id.quit_btn) {
                Intent intent = new Intent(mContext, ScreenRecordActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return;
            } else if (v.getId() == R.id.confirm_btn) {
                alphaAnimation1.cancel();
                stopStreamLayout.setVisibility(View.GONE);
                Intent intent = new Intent(mContext, ScreenRecordActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                mContext.startActivity(intent);

            } else if (v.getId() == R.id.cancel_btn) {

                windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                floatView.setLayoutParams(windowParams);

                stopStreamLayout.setVisibility(View.GONE);
            } else if (v.getId() == R.id.over_view) {

                windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                floatView.setLayoutParams(windowParams);

                stopStreamLayout.setVisibility(View.VISIBLE);

            }

            // The overlay goes transparent only when the chat, control and title sections are all
            // hidden; otherwise it gets the 70% black backdrop.
            if (chatLayout.getVisibility() == View.GONE && controlLayout.getVisibility() == View.GONE
                    && titleLayout.getVisibility() == View.GONE) {
                floatView.setBackgroundColor(Color.TRANSPARENT);

            } else {
                floatView.setBackgroundResource(R.color.black_70);

            }

        }

        /**
         * Appends the comment to the adapter, which notifies only the new last row.
         */
        private void insertMessage(Comment comment) {
            messageListAdapter.appendMessage(comment);
            if (!arrowBtn.isSelected()) {
                messageListAdapter.commentList.size();
            }
        }

        private void sendMessage(String text) {
            List<NameValue> nameValueList = NameValue.list();
            nameValueList.add(new NameValue("message", text));
            // The photoid value is the service's totalDuration divided by 4, plus 1, in integer
            // math; for example 10 gives 10 / 4 + 1 = 3.
            nameValueList.add(new NameValue("photoid", (ScreenRecordService.totalDuration / 4) + 1));
            CommentProxy.getInstance().sendComment(mChat.FollowingID, mChat.ID, 6, 1, nameValueList,
                new CommentCallback() {

                    @Override
                    public void callback(Comment comment) {
                        int ret = this.ret;

                    }

                });
        }

    }

    /**
     * Holds the comments in arrival order; items are only appended, never removed.
     */
    private class MessageListAdapter extends RecyclerView.Adapter<MessageHolder> {

        List<Comment> commentList = new ArrayList<>();

        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a plain text view built in code; its colour comes from
            // Util.getBackgroundColor with the creation time.
            FontTextView view = new FontTextView(mContext);
            view.setTextSize(14f);
            view.setTextColor(Util.getBackgroundColor(System.currentTimeMillis()));
            view.setFontTypeFace("MuseoSans-500.otf");
            return new MessageHolder(view);
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, int position) {
            holder.bindData(commentList.get(position));
        }

        @Override
        public int getItemCount() {
            return commentList.size();
        }

        /**
         * Notifying one inserted position instead of the whole data set lets the list animate just
         * the new row.
         */
        public void appendMessage(Comment comment) {
            commentList.add(comment);
            notifyItemInserted(commentList.size() - 1);
        }

    }

    private class MessageHolder extends RecyclerView.ViewHolder {

        private FontTextView textView;
        private Comment      comment;

        public MessageHolder(View itemView) {
            super(itemView);
            textView = (FontTextView) itemView;
        }

        /**
         * Type 17 shows the sender's name and the gift label; type 1 shows the name and message
         * text. Any other type leaves whatever text the reused view already had.
         */
        public void bindData(Comment comment) {
            this.comment = comment;
            if (this.comment.CommentType == 17) {
                textView.setText(this.comment.getAccountName() + ": [" + mContext.getString(R.string.gift) + "]");
            } else if (this.comment.CommentType == 1) {
                textView.setText(this.comment.getAccountName() + ": " + this.comment.Message);
            }

        }

    }

}
