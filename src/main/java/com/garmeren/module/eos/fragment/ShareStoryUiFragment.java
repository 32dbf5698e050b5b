/*
 * Lets the user post a story: it previews the title or message, the link and a local image or
 * video, then uploads that media and sends the story as JSON through ChainUtil.sendStory. When
 * post is tapped, each media upload is started, and two flags record whether the image and the
 * video are done. The upload callbacks swap the local paths in mImageurl and mVideoUrl for remote
 * URLs, set their flag on the UI thread, and call sendStoryToEos once both flags are true. One
 * ProgressDialog is shared across the upload and send steps, and is reused or recreated as needed.
 */
package com.garmeren.module.eos.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.transfer.TransferUploadListener;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ShareStoryUiFragment extends Fragment {

    private View contentView;
    private FragmentActivity activity;

    private EditText edtMessage;
    private String mTitle;
    private String mMessage;
    private TextView shareTitle;
    private TextView shareContext;
    private ImageView ivPost;
    private ImageView ivShareIcon;
    /**
     * Passed unchanged as the first argument to ChainUtil.sendStory.
     */
    private String onChain;
    /**
     * Built into every upload key, so uploads for one event share a common key segment.
     */
    private long eventId;
    private String mlink;
    /**
     * Holds a local file path until the image upload succeeds, then the remote URL that goes into
     * the story.
     */
    private String mImageurl;
    /**
     * Holds a local path until a video upload succeeds, then the remote URL; a value that is never
     * uploaded is sent as given.
     */
    private String mVideoUrl;
    /**
     * Once true it stays true, so a later tap on post does not upload the image again.
     */
    private boolean imageLoaded;
    private boolean videoLoaded;


    private ProgressDialog progress;

    /**
     * Arguments go into the Bundle, so a fragment the system recreates reads them back in
     * onCreate.
     */
    public static ShareStoryUiFragment newInstance(String onChain, long eventId, String mlink, String mTitle, String mMessage, String mImageurl, String mVideoUrl) {
        ShareStoryUiFragment fragment = new ShareStoryUiFragment();
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putLong("eventId", eventId);
        args.putString("mlink", mlink);
        args.putString("mMessage", mMessage);
        args.putString("mTitle", mTitle);
        args.putString("mImageurl", mImageurl);
        args.putString("mVideoUrl", mVideoUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built without newInstance; the fields then stay
        // null or 0, and every preview element except the icon is hidden.
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            eventId = args.getLong("eventId");
            mlink = args.getString("mlink");
            mMessage = args.getString("mMessage");
            mTitle = args.getString("mTitle");
            mImageurl = args.getString("mImageurl");
            mVideoUrl = args.getString("mVideoUrl");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity captured here is reused by the click and upload callbacks later on, not
        // looked up again each time.
        contentView = inflater.inflate(R.layout.share_story_action, container, false);
        activity = getActivity();
        init();
        return contentView;
    }

    /**
     * Views must be found first, because initData and initListener both use the fields that
     * initView fills in.
     */
    private void init() {
        initView();
        initData();
        initListener();
    }

    private void initData() {
        // The message is shown in the title slot only when there is no title.
        if (!TextUtils.isEmpty(mTitle)) {
            shareTitle.setText(mTitle);
            shareTitle.setVisibility(View.VISIBLE);
        } else {
            if (!TextUtils.isEmpty(mMessage)) {
                shareTitle.setText(mMessage);
                shareTitle.setVisibility(View.VISIBLE);
            } else {
                shareTitle.setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(mlink)) {
            shareContext.setVisibility(View.VISIBLE);
            shareContext.setText(mlink);
        } else {
            shareContext.setVisibility(View.GONE);
        }

        // An image path wins over a video; the video is previewed only when the image path is
        // empty. If the image file does not exist, the icon keeps the visibility set in the
        // layout.
        if (!TextUtils.isEmpty(mImageurl)) {
            File file = new File(mImageurl);
            if (file.exists()) {
                ivShareIcon.setTag(mImageurl);
                Picasso.with(activity).load(new File(mImageurl)).
                        resize(ivShareIcon.getLayoutParams().width, ivShareIcon.getLayoutParams().height).
                        centerCrop().
                        into(ivShareIcon);
                ivShareIcon.setVisibility(View.VISIBLE);
            }

        } else {
            if (!TextUtils.isEmpty(mVideoUrl)) {
                ivShareIcon.setTag(mVideoUrl);
                // Paths ending in mp4 or vod get a micro thumbnail taken from the video; any other
                // video path is loaded by Picasso as if it were an image file.
                if (mVideoUrl.endsWith("mp4") || mVideoUrl.endsWith("vod")) {
                    Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(mVideoUrl, MediaStore.Images.Thumbnails.MICRO_KIND);
                    ivShareIcon.setImageBitmap(videoThumbnail);
                } else {
                    Picasso.with(activity).load(new File(mVideoUrl)).
                            resize(ivShareIcon.getLayoutParams().width, ivShareIcon.getLayoutParams().height).
                            centerCrop().
                            into(ivShareIcon);
                }
                ivShareIcon.setVisibility(View.VISIBLE);

            } else {
                ivShareIcon.setVisibility(View.GONE);
            }

        }

    }

    private void initView() {
        ivPost = contentView.findViewById(R.id.iv_post);
        edtMessage = contentView.findViewById(R.id.edt_message);
        ivShareIcon = contentView.findViewById(R.id.iv_share_icon);
        shareTitle = contentView.findViewById(R.id.share_title);
        shareContext = contentView.findViewById(R.id.tv_share_context);

    }

    private void initListener() {

        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        ivPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created only when none is showing, so a second tap does not stack
                // a second dialog.
                if (progress == null || !progress.isShowing()) {
                    progress = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.please_wait));
                    progress.show();
                }

                // Each flag starts false only for media that actually uploads. Anything absent,
                // already uploaded, or in a form that is not uploaded, counts as already done.
                // When both flags are true, the story is sent.
                if (!imageLoaded && !TextUtils.isEmpty(mImageurl)) {
                    imageLoaded = false;
                    postImageResource(mImageurl);
                } else {
                    imageLoaded = true;
                }
                // A path with ".mp4" anywhere in it goes through a direct upload, and a path
                // ending in vod goes through the queued upload. Any other path counts as done at
                // once and is sent as it stands.
                if (!videoLoaded && !TextUtils.isEmpty(mVideoUrl)) {
                    videoLoaded = false;
                    if (mVideoUrl.contains(".mp4")){
                        postVideoResource(mVideoUrl);
                    }else {
                        if (mVideoUrl.endsWith("vod")) {
                            File file = new File(mVideoUrl);
                            String fileName = file.getName();
                            // replaceAll swaps every occurrence, so "clip.vod" becomes "clip.mp4",
                            // and "vodclip.vod" becomes "mp4clip.mp4".
                            String s = fileName.replaceAll("vod", "mp4");
                            postShortVideoResource(s, mVideoUrl);

                        } else {
                            videoLoaded = true;
                        }
                    }
                } else {
                    videoLoaded = true;
                }
                // With no media, or only media that needs no upload, both flags are true here and
                // the story is sent at once; otherwise an upload callback sends it.
                if (imageLoaded && videoLoaded) {
                    sendStoryToEos(onChain, mImageurl, mVideoUrl);

                }
            }
        });

    }

    private void postShortVideoResource(String nameNew, String videourl) {
        TransferMgr transferMgr1 = new TransferMgr(getActivity());
        // With eventId 42, account 7 and name "clip.mp4", the key is "flash/42/7-clip.mp4"; the
        // file is stored under the renamed name, not the local vod name.
        String toKey = "flash" + "/" + eventId + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + nameNew;
        long createDate = System.currentTimeMillis();
        transferMgr1.enqueue(createDate, toKey, videourl, 1);
        transferMgr1.setQueueListener(new TransferQueueListener() {
            int n = 0;

            @Override
            public void onSuccess(String msg, String file, final String toKey, Long createDate) {
                File fileImage = new File(file);
                // The local source file is removed once its upload succeeds, so the path can't be
                // uploaded again from this device.
                if (fileImage.exists()) {
                    fileImage.delete();
                }

                FragmentActivity host = getActivity();
                // If the fragment has been detached, the flag is not set and the story is not
                // sent, even though the local file has already been deleted.
                if (host == null) {
                    return;
                }
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoLoaded = true;
                        // This URL is built from getTrueS3Bucket, while the direct uploads below
                        // use getS3Domain.
                        mVideoUrl = "http://" + TransferConfig.get().getTrueS3Bucket() + "/" + toKey;
                        if (imageLoaded && videoLoaded) {
                            sendStoryToEos(onChain, mImageurl, mVideoUrl);
                        }
                    }
                });
            }

            @Override
            public void onProgress(int i, int i1) {

            }

            @Override
            public void onFailure() {
                // On failure the dialog is closed and the flag stays false, so the story is not
                // sent. Tapping post again restarts the uploads not yet done.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadFailed();
                    }
                });
            }
        });
    }

    private void postImageResource(String imagePath) {
        // With account 7, eventId 42 and time 1000, the key is "flash/7/sc42-1000.jpg"; the
        // timestamp keeps repeated posts from reusing a key.
        String toKey = "flash" + "/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + eventId + "-" + System.currentTimeMillis() + ".jpg";
        new TransferMgr(activity).upload(toKey, imagePath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String localPath, final String key) {
                File file = new File(localPath);
                if (file.exists()) {
                    file.delete();
                }

                FragmentActivity host = getActivity();
                if (host == null) {
                    return;
                }
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageLoaded = true;
                        // From here on, mImageurl is the remote URL, and the TextUtils check on a
                        // later tap sees the flag as true and skips the upload.
                        mImageurl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        if (imageLoaded && videoLoaded) {
                            sendStoryToEos(onChain, mImageurl, mVideoUrl);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Long id) {
                uploadFailed();
            }
        });
    }

    private void postVideoResource(String videourl) {
        TransferMgr transferMgr = new TransferMgr(activity);
        File file = new File(videourl);
        // The original file name is kept under a folder made from eventId and the time, for
        // example "flash/42-1000/movie.mp4".
        String toKey = "flash" + "/" + eventId + "-" + System.currentTimeMillis() + "/" + file.getName();
        transferMgr.upload(toKey, videourl, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String localPath, final String key) {
                File file1 = new File(localPath);
                if (file1.exists()) {
                    file1.delete();
                }
                FragmentActivity host = getActivity();
                if (host == null) {
                    return;
                }
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoLoaded = true;
                        mVideoUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        if (imageLoaded && videoLoaded) {
                            sendStoryToEos(onChain, mImageurl, mVideoUrl);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Long id) {
                uploadFailed();
            }
        });
    }

    /** Closes the progress dialog, so that the user can post again, and says that it failed. */
    private void uploadFailed() {
        // The dialog is dismissed only if it is showing, so a failure that arrives after it was
        // closed just shows the toast.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
    }

    private void sendStoryToEos(final String onChain, final String imageurl, final String videoUrl) {
        EosHotNewsBean hotNewsBean = new EosHotNewsBean();
        // Link, title, video and image are set only when non-empty; the description is always set,
        // and is "" when the text box is blank.
        hotNewsBean.setCreate_time(System.currentTimeMillis());
        if (!TextUtils.isEmpty(mlink)) {
            hotNewsBean.setLink_url(mlink);
        }
        if (!TextUtils.isEmpty(edtMessage.getText().toString())) {
            hotNewsBean.setDescription(edtMessage.getText().toString());
        } else {
            hotNewsBean.setDescription("");
        }
        if (!TextUtils.isEmpty(mTitle)) {
            hotNewsBean.setTitle(mTitle);
        }
        if (!TextUtils.isEmpty(videoUrl)) {
            hotNewsBean.setVideo_url(videoUrl);
        }
        if (!TextUtils.isEmpty(imageurl)) {
            hotNewsBean.setImage_url(imageurl);
        }
        String jsonString = new Gson().toJson(hotNewsBean);
        // A retry comes from the failure dialog after the callback has closed the progress dialog,
        // so it is shown again here.
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(activity, null, getResources().getString(R.string.please_wait));
            progress.show();
        }
        // Reads a stored value from storage named by the app, under a key that ends in the account
        // id; it returns "" when the key is absent.
        String _user_pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        if (!TextUtils.isEmpty(_user_pvk)) {
            // The signed send runs only when the stored value is present; its callback closes the
            // dialog and picks the success or failure dialog.
            ChainUtil.sendStory(onChain, AppConfiguration.get().EOS_ACCOUNT_NAME, jsonString,
                    "", _user_pvk, new StateCallback() {
                        @Override
                        public void callback(boolean isSuccess) {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            if (isSuccess) {
                                // Posts StoryCreateEvent so that other EventBus subscribers learn
                                // a story was created.
                                EventBus.getBus().post(new StoryCreateEvent());

                                new AlertDialog.Builder(activity, R.style.GarmerenDialog).
                                        setMessage(R.string.tip_send_success).
                                        setPositiveButton(R.string.stay_app,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Stay opens MainActivity and finishes this
                                                        // activity, while leave just finishes it.
                                                        activity.startActivity(new Intent(activity, MainActivity.class));
                                                        activity.finish();
                                                    }
                                                }).
                                        setNegativeButton(R.string.leave_app,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        activity.finish();
                                                    }
                                                }).show();
                            } else {

                                new AlertDialog.Builder(activity, R.style.GarmerenDialog).
                                        setMessage(R.string.tip_send_failed).
                                        setPositiveButton(R.string.retry,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Retry reuses the URLs passed into this call, which
                                                        // are already remote after an upload, so nothing is
                                                        // uploaded again.
                                                        sendStoryToEos(onChain, imageurl, videoUrl);
                                                    }
                                                }).
                                        setNegativeButton(R.string.cancel,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        activity.finish();
                                                    }
                                                }).show();
                            }
                        }

                    });

        } else {
            // Without the stored value, the dialog closes and nothing is sent or shown to the
            // user.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
