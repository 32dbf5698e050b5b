/*
 * Lets the user decorate a captured photo or video with stickers, movable text and freehand
 * drawing, then flattens that decoration onto the media and reports the result over the event bus.
 * The media path comes from newInstance or the arguments Bundle, and onViewCreated uses its suffix
 * to choose looping video playback or a still image. Save calls generateResultFile, which
 * snapshots editLayout on the UI thread and then writes a scaled image or composes a new video on
 * a worker thread. That work ends by posting StoryEditResultEvent on the UI thread, carrying the
 * text and the location and private toggle states. Submit and close only post events and do
 * nothing else here.
 */
package com.garmeren.android.fragments.story;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.story.StoryEditResultEvent;
import com.garmeren.android.events.story.StoryProgressEvent;
import com.garmeren.android.events.story.StoryToSendEvent;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.DrawControlView;
import com.garmeren.android.widget.DrawableView;
import com.garmeren.android.widget.NoResizeLayout;
import com.garmeren.android.widget.TextDraggerView;
import com.garmeren.android.widget.ViewDragLayout;
import com.garmeren.android.widget.tooltips.ToolTip;
import com.garmeren.android.widget.tooltips.ToolTipsManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.m4m.ComposeWrapper;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class StoryEditFragment extends Fragment {

    /**
     * Media file being edited; a suffix of "vod" means video and "img" means image, and the same
     * suffix decides how generateResultFile builds the result.
     */
    private String path;

    private View mContentView;
    private IjkVideoView videoView;
    private ImageView photoView;

    private ImageView locationIconView;
    private View locationBtn;
    private ImageView privateIconView;
    private View privateBtn;

    private View saveBtn;

    private ImageView stickerBtn;
    private View textBtn;
    private View submitBtn;

    private View closeBtn;

    /**
     * Single text overlay shared by the text button, the keyboard listener and both result events,
     * which read its text.
     */
    private TextDraggerView textDraggerView;    //当前编辑的TextView
    private ViewDragLayout dragLayout;

    private DrawControlView drawControlView;
    private DrawableView drawableView;

    private RelativeLayout editLayout;

    /**
     * path is also written to the arguments Bundle, so a fragment recreated by the system reads it
     * back in onViewCreated.
     */
    public static StoryEditFragment newInstance(String path) {
        StoryEditFragment fragment = new StoryEditFragment();
        fragment.path = path;
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_story_edit, container, false);

        videoView = mContentView.findViewById(R.id.video_view);
        videoView.setAndroidPlayer();
        // Restarting on completion makes the video loop for as long as the editor is shown.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                videoView.start();
            }
        });

        editLayout = mContentView.findViewById(R.id.edit_layout);
        stickerBtn = mContentView.findViewById(R.id.sticker_btn);
        stickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup grid is built on every tap, three columns wide, holding one cell per
                // entry of ResConstant.EMOJI_RES.
                final GridLayout gridLayout = new GridLayout(getContext());
                gridLayout.setColumnCount(3);

                gridLayout.setBackgroundResource(R.drawable.rounder_corners_rectangle_black);
                int padding = Util.dip2px(getContext(), 8);
                gridLayout.setPadding(padding, padding, padding, padding);

                final PopupWindow popupWindow = new PopupWindow(gridLayout, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // One listener serves every cell: each cell's view id is set to its drawable
                // resource id, so v.getId() recreates the same sticker inside dragLayout before
                // the popup closes.
                View.OnClickListener itemClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView imageView = new ImageView(getContext());
                        imageView.setImageResource(v.getId());
                        dragLayout.addView(imageView);
                        popupWindow.dismiss();
                    }
                };
                for (int each : ResConstant.EMOJI_RES) {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setId(each);
                    imageView.setImageResource(each);
                    // A column weight of 1.0 with FILL_HORIZONTAL shares the popup width evenly
                    // among the three columns.
                    GridLayout.Spec spec = GridLayout.spec(GridLayout.UNDEFINED, 1.0f);
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams(spec, spec);
                    params.setGravity(Gravity.FILL_HORIZONTAL);
                    int margin = Util.dip2px(getContext(), 4);
                    params.setMargins(margin, margin, margin, margin);
                    gridLayout.addView(imageView, params);

                    imageView.setOnClickListener(itemClickListener);
                }
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                // A background drawable is set together with focusable and outside-touchable, so a
                // tap outside the popup dismisses it.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, Util.dip2px(getContext(), 80));
                return;
            }
        });
        dragLayout = mContentView.findViewById(R.id.drag_layout);
        // While a sticker is dragged, the sticker button shows a delete icon and serves as a drop
        // target; on drop its icon goes back to the emoji picker.
        dragLayout.setOnDragListener(new ViewDragLayout.OnDragListener() {
            @Override
            public void onPress(View childView, int x, int y) {
                stickerBtn.setImageResource(R.mipmap.delete_white);
            }

            @Override
            public void onDrop(View childView, int x, int y) {
                stickerBtn.setImageResource(R.mipmap.room_emotion);
                Rect rect = new Rect();
                stickerBtn.getHitRect(rect);
                // The drop point is tested against the sticker button's hit rectangle, and a
                // sticker released inside it is removed from dragLayout.
                if (rect.contains(x, y)) {
                    dragLayout.removeView(childView);
                }
            }
        });

        // The photo view is created in code and placed in a NoResizeLayout; the draw layer below
        // is placed the same way.
        photoView = new ImageView(getContext());
        NoResizeLayout photoContainer = mContentView.findViewById(R.id.photo_container);
        photoContainer.addView(photoView);

        textBtn = mContentView.findViewById(R.id.text_btn);
        textBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text button only reveals the overlay when it is GONE, so repeated
                // taps do nothing while it is visible.
                if (textDraggerView.getVisibility() == View.GONE) {
                    textDraggerView.show();
                }
            }
        });

        // The keyboard-watching listener is attached only while the text has focus and is detached
        // when focus is lost.
        TextDraggerView.onTextFocusListener textFocusListener=new TextDraggerView.onTextFocusListener() {
            @Override
            public void onTextFocus(boolean focus) {
                if(focus) {
                    mContentView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
                } else {
                    mContentView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
            }
        };
        textDraggerView = TextDraggerView.createView(getContext(), editLayout, textFocusListener);

        drawableView = new DrawableView(getContext());
        NoResizeLayout drawContainer = mContentView.findViewById(R.id.draw_container);
        drawContainer.addView(drawableView);
        // Drawing starts switched off; drawControlView receives the DrawableView so it can work
        // with it from there.
        drawableView.setTouchable(false);

        drawControlView = mContentView.findViewById(R.id.draw_control_view);
        drawControlView.init();
        drawControlView.setDrawableView(drawableView);

        closeBtn = mContentView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hash code of the host activity goes into the event, which ties the close
                // request to this activity.
                EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
            }
        });

        saveBtn = mContentView.findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action 0 is passed through unchanged to the StoryEditResultEvent that
                // generateResultFile posts.
                generateResultFile(0);

            }
        });

        privateBtn = mContentView.findViewById(R.id.private_switch_btn);
        privateIconView = mContentView.findViewById(R.id.private_icon_view);
        // Private starts off and location starts on; each tap flips the selected state, sets the
        // icon tint to white when on, and shows a short tooltip.
        privateIconView.setSelected(false);
        privateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state of these icons is what the result events later report as the
                // private and location flags.
                privateIconView.setSelected(!privateIconView.isSelected());

                if (privateIconView.isSelected()) {
                    privateIconView.setColorFilter(Color.WHITE);
                } else {
                    privateIconView.setColorFilter(getResources().getColor(R.color.black_black_small));
                }

                popTip(getString(R.string.tag_private) + " " + getString(privateIconView.isSelected() ? R.string.on : R.string.off), privateBtn);
            }
        });
        locationBtn = mContentView.findViewById(R.id.location_switch_btn);
        locationIconView = mContentView.findViewById(R.id.location_icon_view);
        locationIconView.setSelected(true);
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationIconView.setSelected(!locationIconView.isSelected());

                if (locationIconView.isSelected()) {
                    locationIconView.setColorFilter(Color.WHITE);
                } else {
                    locationIconView.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
                popTip(getString(R.string.location) + " " + getString(locationIconView.isSelected() ? R.string.on : R.string.off), locationBtn);
            }
        });
        submitBtn = mContentView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new StoryToSendEvent());

            }
        });
        return mContentView;
    }

    /**
     * Treats a gap of more than 300 pixels between the root view height and the content height as
     * the soft keyboard being open, and reacts only when that state changes.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener=new ViewTreeObserver.OnGlobalLayoutListener() {
        // Kept in the listener instance, so the last known keyboard state survives while the
        // listener is detached and reattached on focus changes.
        boolean isOpened = false;

        @Override public void onGlobalLayout() {
            View rootView = mContentView.getRootView();
            int heightDiff = rootView.getHeight()-mContentView.getHeight();
            boolean isOpenedTemp=heightDiff>300;
            if(isOpenedTemp==isOpened){
                return;
            }
            isOpened=isOpenedTemp;
            // When the keyboard closes, a visible text overlay is hidden unless
            // whenSoftKeyboardHide() returns true.
            if(!isOpened&&textDraggerView.getVisibility()==View.VISIBLE&& !textDraggerView.whenSoftKeyboardHide()){
                textDraggerView.setVisibility(View.GONE);
            }
        }};

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The field is set only when the fragment comes from newInstance, so the argument is read
        // as a fallback.
        if (path == null && getArguments() != null) {
            path = getArguments().getString("path");
        }
        if (path != null) {
            // A path with any other suffix shows neither video nor image.
            if (path.endsWith("vod")) {
                File videoFile = new File(path);

                videoView.setVideoPath(path);
                videoView.start();
            } else if (path.endsWith("img")) {
                Picasso.with(getContext()).load(new File(path)).into(photoView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts playback that onPause paused; onPause pauses only when the video is actually
        // playing.
        if (videoView != null) {
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public void onDestroy() {
        // The player is released here whether or not it is still playing.
        if(videoView!=null) {
            videoView.stopPlayback();
            videoView.release(true);
        }

        super.onDestroy();

    }

    /**
     * Runs on a background thread and posts StoryEditResultEvent on the UI thread once the result
     * file is made (none if a video fails to compose); a StoryProgressEvent is posted first so a
     * progress state can be shown.
     */
    public void generateResultFile(final int action) {
        EventBus.getBus().post(new StoryProgressEvent());
        // The overlay is captured from editLayout's drawing cache on the calling thread, so only
        // what that layout draws ends up in the result.
        editLayout.setDrawingCacheEnabled(true);
        // A copy is made of the cached bitmap so the worker thread holds its own overlay.
        final Bitmap overlay = Bitmap.createBitmap(editLayout.getDrawingCache());
        new Thread() {
            @Override
            public void run() {
                final File inputFile = new File(path);
                // The result sits next to the input with "result-" put in front of the file name,
                // for example /dir/a.img becomes /dir/result-a.img.
                String dir = path.replaceAll(inputFile.getName(), "result-" + inputFile.getName());
                final File resultFile = new File(dir);

                if (path.endsWith("img")) {
                    try {
                        resultFile.createNewFile();
                        // The overlay is saved at height 640 with its aspect ratio kept; a 1080 by
                        // 1920 overlay gives width 1080 / 1920 * 640 = 360, so the result is 360
                        // by 640.
                        ImageUtil.saveScaleImage(overlay, (int) ((float) overlay.getWidth() / overlay.getHeight() * 640), 640, resultFile);
                        // If the fragment is detached by now, getActivity() is null and no
                        // result is posted.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The image event carries no separate cover, because the
                                    // result file is itself the image.
                                    EventBus.getBus().post(new StoryEditResultEvent(action, textDraggerView.getText(), resultFile.getAbsolutePath(), locationIconView.isSelected(), privateIconView.isSelected()));
                                }
                            });
                        }
                    } catch (IOException e) {
                        // On an IOException the stack trace is printed and no result event is
                        // posted.
                        e.printStackTrace();
                    }
                } else {

                    ComposeWrapper.onProgressListener listener= new ComposeWrapper.onProgressListener() {
                        // Stays null when no frame can be read or retrieval throws, and the video
                        // event is then posted with a null cover path.
                        private String coverPath = null;
                        @SneakyThrows
                        @Override
                        public void onCompleted(boolean success, int size) {
                            // A failed composition leaves no video to save or send: no result is posted.
                            if (!success) return;
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(resultFile.getAbsolutePath());  //设置数据源
                                Bitmap frame = retriever.getFrameAtTime();
                                if (frame != null) {
                                    // The cover frame is saved at the result path with every "vod"
                                    // replaced by "img", so result-a.vod gets a cover at
                                    // result-a.img.
                                    File file=new File(resultFile.getAbsolutePath().replaceAll("vod","img"));
                                    FileUtil.saveBitmap(frame,file);
                                    coverPath=file.getAbsolutePath();
                                }
                            } catch (IllegalArgumentException ex) {
                                ex.printStackTrace();
                            } catch (RuntimeException ex) {
                                ex.printStackTrace();
                            } finally {
                                try {
                                    retriever.release();
                                } catch (RuntimeException ex) {
                                    // Ignore failures while cleaning up.
                                }
                            }
                            // As with images, no event is posted once the fragment has no
                            // activity.
                            if(getActivity()!=null){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getBus().post(new StoryEditResultEvent(action, textDraggerView.getText(), coverPath, resultFile.getAbsolutePath(), locationIconView.isSelected(), privateIconView.isSelected()));
                                    }
                                });
                            }

                        }

                        @Override
                        public void onProgress(int size) {
                        }
                    };

                    ComposeWrapper wrapper = new ComposeWrapper(getContext());
                    wrapper.setOnProgressListener(listener);
                    wrapper.setBitrate(-1);
                    wrapper.setPath(inputFile.getAbsolutePath(), resultFile.getAbsolutePath());
                    // The overlay is scaled to the composer's output width and height, which the
                    // wrapper reports only after setPath has been called.
                    wrapper.setBitmap(ImageUtil.scaleImage(overlay, wrapper.getOutWidth(), wrapper.getOutHeight()));
                    // The result is reported through listener.onCompleted; onProgress ignores
                    // progress updates.
                    wrapper.startCompress();
                }
            }
        }.start();
    }



    /**
     * Shows msg as a tooltip anchored on btn inside mContentView and removes it about one second
     * later.
     */
    private void popTip(String msg, View btn){
        final ToolTipsManager toolTipsManager=new ToolTipsManager(new ToolTipsManager.TipListener() {
            @Override
            public void onTipDismissed(View view, int anchorViewId, boolean byUser) {

            }
        });
        toolTipsManager.findAndDismiss(btn);
        ToolTip.Builder builder=new ToolTip.Builder(getContext(),btn, (ViewGroup) mContentView,msg,0);
        builder.setAlign(0);
        // The tag of the shown tooltip is its id, and it becomes the message code of the delayed
        // message.
        Integer tag = (Integer) toolTipsManager.show(builder.build()).getTag();
        // The handler has no looper argument, so it uses the looper of the thread that calls
        // popTip, and handleMessage dismisses the tooltip whose id equals msg.what.
        Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                toolTipsManager.dismiss((Integer)msg.what);
            }
        };
        // A tooltip whose tag is 5 is dismissed by the message with what equal to 5, 1000
        // milliseconds after it was shown.
        handler.sendEmptyMessageDelayed(tag,1000);
    }


}
