/*
 * Camera screen with three capture modes held in flag. A tap on the shutter takes a photo, then
 * either opens the recorder activity through goBroadcast (modes 0 and 1) or posts the photo path
 * in a StoryCameraResultEvent (mode 2). A hold in mode 0 records a clip through a
 * MediaMuxerWrapper with a video and an audio encoder, and posts its path one second after
 * release. A hold in mode 1 shows the voice popup and forwards its result to mCallback. The
 * encoder listener links the video encoder to the GL view, onDestroy cancels a hold still
 * recording, and when postStyle is 1 a gram entry replaces the back and settings buttons.
 */
package com.garmeren.android.fragments.story;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.garmeren.android.fragments.helper.RoomChatBarHelper;
import com.garmeren.android.media.record.CameraFrameLayout;
import com.garmeren.android.media.record.CameraGLView;
import com.garmeren.android.media.record.MediaAudioEncoder;
import com.garmeren.android.media.record.MediaEncoder;
import com.garmeren.android.media.record.MediaMuxerWrapper;
import com.garmeren.android.media.record.MediaVideoEncoder;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.view.AddContentDialog;
import com.garmeren.android.view.VoiceRecordPopup;
import com.garmeren.android.widget.HoldProgressButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.module.gram.Gram2Event;
import com.garmeren.module.gram.GramEvent;

import java.io.File;
import java.io.IOException;

public class StoryCameraFragment extends Fragment {
    private CameraFrameLayout cameraLayout;
    private CameraGLView cameraGLView;
    private View backBtn, settingBtn, switchCameraBtn, livevideoBtn, storyBtn, liveaudioBtn, storyButtomView, liveVideoBottomView, liveAudioBottomView;
    private HoldProgressButton shutterBtn;
    /**
     * Passed through to the recorder activity by goBroadcast.
     */
    private Long mEventId, followId;
    private File videoFile;
    private File photoFile;
    /**
     * Capture mode: 0 live video, 1 live audio (the default), 2 story. It is set by the three mode
     * buttons and read on every shutter tap, hold start and delayed hold end.
     */
    private int flag = 1;
    private Handler uiHandler = new Handler();
    /**
     * FROM_MAP or FROM_CHAT; chooses the gram event and the recorder arguments.
     */
    private int from;
    /**
     * Receives recorded voice clips; it is not assigned in this class, so voice results are
     * dropped while it is null.
     */
    private RoomChatBarHelper.MessageCallback mCallback;
    private static final int FROM_MAP = 0;
    private static final int FROM_CHAT = 1;

    public static StoryCameraFragment newInstance(Long eventId, int from, long followId) {
        StoryCameraFragment fragment = new StoryCameraFragment();
        fragment.mEventId = eventId;
        fragment.from = from;
        fragment.followId = followId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_story_camera, container, false);
        storyButtomView = view.findViewById(R.id.story_bottom_view);
        liveVideoBottomView = view.findViewById(R.id.liveVideo_bottom_view);
        liveAudioBottomView = view.findViewById(R.id.center_bottom_view);

        gramLayout = (LinearLayout) view.findViewById(R.id.layout_chat);
        gramImage = (ImageView) view.findViewById(R.id.image_gram);
        cameraLayout = (CameraFrameLayout) view.findViewById(R.id.camera_layout);
        cameraGLView = (CameraGLView) view.findViewById(R.id.camera_view);
        // 360 by 640 matches the size given to the video encoder in startRecording.
        cameraGLView.setCameraSize(360, 640);
        cameraLayout.setCameraView(cameraGLView);
        backBtn = view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity's hashCode tells listeners which screen asked to close.
                EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
            }
        });
        settingBtn = view.findViewById(R.id.setting_btn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        shutterBtn = (HoldProgressButton) view.findViewById(R.id.shutter_btn);
        shutterBtn.setOnHoldListener(new OnHoldListener() {
            @Override
            public void onClick(View view) {
                // Named by the current time in milliseconds with an .img suffix, in the picture
                // directory.
                photoFile = new File(FileUtil.getDirectory("picture"), System.currentTimeMillis() + ".img");
                cameraGLView.takePhoto(photoFile.getAbsolutePath(), new CameraGLView.TakePhotoCallback() {
                    @Override
                    public void photoCallback() {
                        // The photo callback may arrive after the fragment leaves its activity.
                        // The activity is checked here and again on the UI thread, since the
                        // fragment can detach in between.
                        final FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                // Modes 0 and 1 pass their mode number to goBroadcast; mode 2
                                // hands the photo path to listeners.
                                if (flag == 0) {
                                    goBroadcast(0);
                                } else if (flag == 1) {
                                    goBroadcast(1);
                                } else if (flag == 2) {
                                    EventBus.getBus().post(new StoryCameraResultEvent(photoFile.getAbsolutePath()));
                                }
                            }
                        });
                    }
                });
            }


            @Override
            public void onHoldStart(View view) {
                // In mode 2 a hold starts nothing.
                if (flag == 1) {
                    VoiceRecordPopup.show(getActivity(), shutterBtn, new VoiceRecordPopup.VoiceCallback() {
                        @Override
                        public void callback(String key, long second) {
                            if (mCallback != null) {
                                mCallback.voiceCallback(key, second);
                            }
                        }
                    });
                } else if (flag == 0) {
                    startRecording();
                }
            }

            @Override
            public void onHoldEnd(View view) {
                // When no video hold started, mMuxer is null and this does nothing.
                stopRecording();
                shutterBtn.setProgress(0);
                // In mode 0 the clip is the one this hold recorded; it is null if startRecording
                // failed, and then no result is posted.
                final File clip = videoFile;
                // Because videoFile is copied first, a new hold within the one-second delay does
                // not change which path is posted.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (flag == 0) {
                            if (clip != null)
                                EventBus.getBus().post(new StoryCameraResultEvent(clip.getAbsolutePath()));
                        } else if (flag == 1) {
                            // In mode 1 the popup closes one second after release.
                            VoiceRecordPopup.dismiss();
                        }
                    }
                }, 1000);
            }

            @Override
            public void onHoldMove(View view, float progress) {

            }
        });

        switchCameraBtn = view.findViewById(R.id.switch_camera_btn);
        switchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraGLView.switchCamera();
            }
        });
        livevideoBtn = view.findViewById(R.id.livevideo_btn);
        livevideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each mode button sets flag and shows only its own bottom view.
                flag = 0;
                liveVideoBottomView.setVisibility(View.VISIBLE);
                storyButtomView.setVisibility(View.GONE);
                liveAudioBottomView.setVisibility(View.GONE);
            }
        });
        storyBtn = view.findViewById(R.id.story_btn);
        storyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = 2;
                liveVideoBottomView.setVisibility(View.GONE);
                storyButtomView.setVisibility(View.VISIBLE);
                liveAudioBottomView.setVisibility(View.GONE);
            }
        });
        liveaudioBtn = view.findViewById(R.id.liveaudio_btn);
        liveaudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = 1;
                liveAudioBottomView.setVisibility(View.VISIBLE);
                liveVideoBottomView.setVisibility(View.GONE);
                storyButtomView.setVisibility(View.GONE);
            }
        });

        // postStyle must be empty or a whole number, since parseInt throws on anything else. The
        // value 1 shows the gram entry and hides the settings and back buttons.
        if (!TextUtils.isEmpty(AppConfiguration.get().postStyle) && Integer.parseInt(AppConfiguration.get().postStyle) == 1) {
            gramLayout.setVisibility(View.VISIBLE);
            gramImage.setVisibility(View.GONE);
            settingBtn.setVisibility(View.GONE);
            backBtn.setVisibility(View.GONE);
            gramLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From the map, a plain GramEvent goes out; from chat, Gram2Event(true) goes
                    // out; any other from value does nothing.
                    if (from == FROM_MAP) {
                        EventBus.getBus().post(new GramEvent());
                    } else if (from == FROM_CHAT) {
                        EventBus.getBus().post(new Gram2Event(true));
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * Asks ActivityHelper whether the configured post can take content, then 200 ms later opens
     * the recorder with mode. If allowed and opened from chat, it passes followId and the event
     * ID; if allowed otherwise, the event ID alone; if not allowed, the configured postId.
     */
    private void goBroadcast(final int mode) {
        // The application context outlives the fragment, so the delayed start still works after
        // detaching. getContext must be non-null here, which holds because the only caller checks
        // getActivity first.
        final Context context = getContext().getApplicationContext();
        ActivityHelper.checkEventCanPost(getActivity(), AppConfiguration.get().postId, new AddContentDialog.AddCallback() {
            @Override
            public void callback(final boolean value, Event event) {
                // A detached fragment starts nothing.
                if (getActivity() != null) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (value) {
                                if (from == FROM_CHAT) {
                                    HLSRecorderActivity.goActivity(context, followId, mEventId, mode);
                                } else {
                                    HLSRecorderActivity.goActivity(context, mEventId, null, mode);
                                }
                            } else {
                                HLSRecorderActivity.goActivity(context, AppConfiguration.get().postId, null, mode);
                            }
                        }
                    }, 200);
                }
            }
        });
    }

    private LinearLayout gramLayout;
    private ImageView gramImage;

    @Override
    public void onPause() {
        super.onPause();
        // Camera preview stops and restarts with the fragment.
        cameraGLView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraGLView.onResume();
    }

    @Override
    public void onDestroy() {
        // A video hold still recording when the screen goes ends as a cancelled touch ends it:
        // the muxer and encoders stop.
        if (mMuxer != null) {
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            shutterBtn.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        super.onDestroy();
    }

    /**
     * Non-null from the start of a video hold until stopRecording; onDestroy uses it to tell that
     * a hold is in progress.
     */
    private MediaMuxerWrapper mMuxer;

    /**
     * An IOException during setup leaves mMuxer possibly set but not recording, and no clip.
     */
    private void startRecording() {
        try {
            videoFile = new File(FileUtil.getDirectory("video"), System.currentTimeMillis() + ".vod");
            mMuxer = new MediaMuxerWrapper(videoFile.getAbsolutePath());
            // The fragment keeps no reference to the encoders; each gets the muxer and the
            // listener.
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, 0, 360, 640);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (final IOException e) {
            videoFile = null;
        }
    }

    private void stopRecording() {
        if (mMuxer != null) {
            mMuxer.stopRecording();
            // Clearing it makes later stop calls and the onDestroy check do nothing.
            mMuxer = null;
        }
    }

    /**
     * Gives the GL view the video encoder once it is prepared and takes it away once it stops;
     * audio encoder events are ignored.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {

        @Override
        public void onPrepared(MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                cameraGLView.setVideoEncoder((MediaVideoEncoder) encoder);
            }
        }

        @Override
        public void onStopped(MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                cameraGLView.setVideoEncoder(null);
            }
        }
    };
}
