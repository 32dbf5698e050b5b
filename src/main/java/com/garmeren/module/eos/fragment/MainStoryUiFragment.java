/*
 * Lets the user write a story with text, up to four picked or recorded images and videos and an
 * optional voice clip, then uploads the media and publishes the story to a chain account. Tapping
 * post resets the per-post state and starts one upload per picked item through TransferMgr. Each
 * upload success, on the UI thread, adds its URL to a comma-joined string and raises totalCount.
 * When the count reaches the number of items, an m4a voice clip is uploaded or sendStoryToEos
 * runs. sendStoryToEos serializes an EosHotNewsBean with Gson, signs it with a stored key through
 * ChainUtil, posts an EventBus event and may push an SNS notification before closing the activity.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.TipFailedEosStoryEvent;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.fragments.helper.ImageViewChooseAdapter;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Apns;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.module.eos.activity.ShortVideoAndVoiceActivity;
import com.garmeren.module.sns.SNS;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainStoryUiFragment extends Fragment {
    private View contentView;
    private EditText edtMessage;
    private ImageView ivVoice;
    private ImageView ivChooseImage;
    private TextView tvPost;
    /**
     * Snapshot of the adapter's items taken when post is tapped; its size is how many upload
     * successes the success handlers wait for before moving on.
     */
    private List<Chat> items;
    private ImageViewChooseAdapter mAdapter;
    private RecyclerView rcyListImg;
    /**
     * Holds "photo" or "video" from the option dialog; picker results for request codes 2 and 10
     * are only added when they match it.
     */
    private String currentChoose;
    /**
     * Set only through newInstance and passed unchanged to ChainUtil.sendStory and to the failure
     * event.
     */
    private String onChain;
    /**
     * Number of image and video uploads that succeeded for the current post. It is reset on each
     * post tap and compared with items.size() in every success handler.
     */
    private int totalCount = 0;
    /**
     * mImageurl and mVideoUrl hold comma-joined URLs, one per successful upload, in the order the
     * callbacks arrive rather than the order of the items.
     */
    private String mImageurl;
    private String mVideoUrl;
    /**
     * Single URL of the uploaded voice clip; postShortVoiceResource overwrites it on success.
     */
    private String mVoiceUrl;
    private RelativeLayout rlVoiceControl;
    private ImageView ivDelVoice;
    /**
     * Shared by the post button, uploadFailed and sendStoryToEos, so whichever ends the post
     * closes the same dialog.
     */
    private ProgressDialog progress;
    private FragmentActivity activity;
    private ImageView videoItem;
    private ImageView audioItem;
    private ImageView voiceItem;
    /**
     * Time stamp used in the last image key; postImageResource keeps each new stamp above it.
     */
    private long lastImageStamp;

    /**
     * The values are stored on fields rather than in the arguments Bundle, which is left empty.
     */
    public static MainStoryUiFragment newInstance(String onChain,long eventId) {
        MainStoryUiFragment fgm = new MainStoryUiFragment();
        fgm.onChain = onChain;
        fgm.eventId = eventId;
        fgm.setArguments(new Bundle());
        return fgm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.dialog_add_story_action, container, false);
        EventBus.getBus().register(this);
        activity = getActivity();
        // Runs only after contentView and activity are set, because the views are looked up in
        // contentView and the adapter and layout manager are built with activity.
        init();
        return contentView;
    }

    private void init() {
        // Must run first, since initData and initListener use the view fields it fills.
        initView();
        initData();
        initListener();
    }

    private void initData() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        rcyListImg.setLayoutManager(layoutManager);
        // The adapter lives on the fragment, so if the view is created again the same adapter and
        // its picked items are reused.
        if (mAdapter == null) {
            mAdapter = new ImageViewChooseAdapter(activity);
        }
        rcyListImg.setAdapter(mAdapter);
    }

    private void initView() {
        tvPost = (TextView) contentView.findViewById(R.id.tv_post);
        edtMessage = (EditText) contentView.findViewById(R.id.edt_message);
        ivVoice = (ImageView) contentView.findViewById(R.id.iv_voice);
        ivChooseImage = (ImageView) contentView.findViewById(R.id.iv_choose_image);
        rlVoiceControl = (RelativeLayout) contentView.findViewById(R.id.rl_voice_control);
        ivDelVoice = (ImageView) contentView.findViewById(R.id.iv_del_voice);
        voiceItem = (ImageView) contentView.findViewById(R.id.voice_item);
        videoItem = (ImageView) contentView.findViewById(R.id.video_item);
        audioItem = (ImageView) contentView.findViewById(R.id.audio_item);
        rcyListImg = (RecyclerView) contentView.findViewById(R.id.rcy_list_img);
    }

    private void initListener() {
        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        tvPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is required; media or voice alone cannot be posted and only give the toast
                // below.
                if (!TextUtils.isEmpty(edtMessage.getText().toString())) {
                    // A dialog that is still showing is reused, so a second tap does not stack
                    // another one.
                    if (progress == null || !progress.isShowing()) {
                        progress = ProgressDialog.show(getActivity(), null,
                                getResources().getString(R.string.please_wait));
                        progress.show();
                    }
                    items = mAdapter.getItems();
                    // Clears the counters and URLs from an earlier post so that a retry starts
                    // from zero.
                    totalCount = 0;
                    mImageurl = null;
                    mVideoUrl = null;
                    // Each item starts one upload, and the send happens inside the success
                    // callback that brings totalCount up to items.size(). For example, two images
                    // and one video start three uploads, and the third success to arrive moves on
                    // to the voice clip or the send.
                    if (items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            Chat chat = items.get(i);
                            // Type 1 is set in onActivityResult for photo picks, and type 2 for
                            // picked and recorded videos.
                            if (chat.Type == 1) {
                                postImageResource(chat.PageUrl);
                            } else if (chat.Type == 2) {
                                // Picked files whose path contains ".mp4" go through the direct
                                // upload path. Paths ending in "vod" go through the queued
                                // short-video path. A type 2 item that matches neither also
                                // goes through the direct upload path.
                                if(chat.PageUrl.contains(".mp4")) {
                                    postVideoResource(chat.PageUrl);
                                }else if(chat.PageUrl.endsWith("vod")){
                                    // For example, "clip.vod" becomes "clip.mp4". replaceAll
                                    // changes every "vod" in the name, not only the ending.
                                    String vodName = new File(chat.PageUrl).getName();
                                    vodName = vodName.replaceAll("vod","mp4");
                                    postShortVideoResource(vodName,chat.PageUrl);
                                }else {
                                    postVideoResource(chat.PageUrl);
                                }
                            }
                        }
                    } else {
                        // With no media, the voice clip is the only upload, and it sends the story
                        // on success.
                        if(ivVoice.getTag()!=null) {
                            String path = ivVoice.getTag().toString();
                            // Only a path ending in "m4a" is uploaded. Any other tag value sends
                            // the story with mVoiceUrl as it stands.
                            if(path.endsWith("m4a")){
                                String fileName = new File(path).getName();
                                postShortVoiceResource(fileName,path);
                            }else {
                                sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                            }
                        }else{
                            sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                        }
                    }
                } else {
                    Toast.makeText(activity, "message is null", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ivChooseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit of four counts the adapter's items and is checked before the picker
                // opens, not when the result is added.
                if (mAdapter.getItemCount() < 4) {
                    List<NameValue> actions = new ArrayList<>();
                    NameValue photo = new NameValue(getString(R.string.picture), 1);
                    NameValue video = new NameValue(getString(R.string.video), 2);
                    actions.add(photo);
                    actions.add(video);
                    OptionListDialog.show(activity, actions,
                            new OptionListDialog.OnOptionActionListener() {
                                @Override
                                public void onOptionSelected(int id) {
                                    // The ids match those given to the two NameValue options
                                    // above.
                                    if (id == 1) {
                                        currentChoose = "photo";
                                        PickPhotoActivity.pickPhoto(activity, 1);
                                    } else if (id == 2) {
                                        currentChoose = "video";
                                        PickVideoActivity.pickVideo(activity);
                                    }
                                }
                            });
                }else {
                    Toast.makeText(activity, "Picture and video selection should not exceed four", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ivDelVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All post paths read the ivVoice tag, so clearing it drops the clip from the next
                // post.
                rlVoiceControl.setVisibility(View.GONE);
                ivVoice.setTag(null);
            }
        });
        videoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recorded-video mode 2 is held to the same limit of four. The voice (mode 1)
                // and audio (mode 3) buttons below have no check.
                if (mAdapter.getItemCount() < 4) {
                    ShortVideoAndVoiceActivity.go(getActivity(), eventId, 2);
                }else {
                    Toast.makeText(activity, "Picture and video selection should not exceed four", Toast.LENGTH_SHORT).show();
                }
            }
        });
        voiceItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShortVideoAndVoiceActivity.go(getActivity(),eventId,1);
            }
        });
        audioItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShortVideoAndVoiceActivity.go(getActivity(),eventId,3);
            }
        });
    }

    /**
     * Set only through newInstance; it is passed to ShortVideoAndVoiceActivity and used in every
     * upload key.
     */
    private long eventId;
    private void postShortVideoResource(String name,String urlRoute){
        TransferMgr transferMgr = new TransferMgr(getActivity());
        // For example, eventId 7, ACCOUNT_ID 42 and name "clip.mp4" give the key
        // "flash/7/42-clip.mp4".
        String key = "flash/"+eventId+"/"+AppConfiguration.get().ACCOUNT_ID+"-"+name;
        transferMgr.enqueue(System.currentTimeMillis(),key,urlRoute,1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int count = 0;
            @Override
            public void onSuccess(String name, String urlRoute, String key, Long sendTimestamp) {
                // The file at the path the listener reports is deleted after a successful upload,
                // so the same local file cannot be uploaded again.
                File file = new File(urlRoute);
                if(file.exists()){
                    file.delete();
                }
                // Counters, URL strings and views are touched only on the UI thread, so the
                // success handlers do not update them at the same time.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Adds to the same totalCount as image and direct video uploads, because
                        // all of them make up items.size().
                        totalCount++;
                        if(TextUtils.isEmpty(mVideoUrl)){
                            // Queued uploads build their URL from getTrueS3Bucket(), while the
                            // direct uploads in postImageResource and postVideoResource use
                            // getS3Domain().
                            mVideoUrl = "http://" + TransferConfig.get().getTrueS3Bucket() + "/" + key;
                        }else {
                            mVideoUrl = mVideoUrl+",http://" + TransferConfig.get().getTrueS3Bucket() + "/" + key;
                        }
                        // The same check-voice-then-send tail is repeated in postImageResource and
                        // postVideoResource, so a change to it must be made in all three.
                        if(totalCount==items.size()) {
                            if (ivVoice.getTag() != null) {
                                String path = ivVoice.getTag().toString();
                                if(path.endsWith("m4a")){
                                    String fileName = new File(path).getName();
                                    postShortVoiceResource(fileName,path);
                                }else {
                                    sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                                }
                            } else {
                                 sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                            }
                        }
                    }
                });
            }

            // A failure does not raise totalCount, so the count never reaches items.size() and
            // this post is never sent.
            @Override
            public void onFailure() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadFailed();
                    }
                });
            }

            @Override
            public void onProgress(int id, int progress) {

            }
        });
    }

    /**
     * Runs after all media uploads have succeeded, or directly from the post button when there is
     * no media. Its key uses the same "flash/<eventId>/<account>-<name>" form as queued videos.
     */
    private void postShortVoiceResource(String name,String path){
        TransferMgr transferMgr = new TransferMgr(activity);
        String key = "flash/"+eventId+"/"+AppConfiguration.get().ACCOUNT_ID+"-"+name;
        transferMgr.enqueue(System.currentTimeMillis(),key,path,1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int count = 0;
            @Override
            public void onSuccess(String name, String urlRoute, String key, Long sendTimestamp) {
                File file = new File(urlRoute);
                if(file.exists()){
                    file.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mVoiceUrl = "http://" + TransferConfig.get().getTrueS3Bucket() + "/" + key;
                        // Sends right away without a count check, because the voice clip is always
                        // the last upload of a post.
                        sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                    }
                });
            }

            @Override
            public void onFailure() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadFailed();
                    }
                });
            }

            @Override
            public void onProgress(int id, int progress) {

            }
        });
    }

    private void postImageResource(String filePath) {
        // The image key includes eventId and the current time in milliseconds, raised past the
        // last key's time, so each pick's key stays apart within one post.
        long stamp = Math.max(System.currentTimeMillis(), lastImageStamp + 1);
        lastImageStamp = stamp;
        // For example, ACCOUNT_ID 42, eventId 7 and stamp 1000 give "flash/42/sc7-1000.jpg". Image
        // keys put the account first, unlike video keys.
        String flashPath = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + eventId + "-" + "" + stamp + ".jpg";
        TransferMgr transfer = new TransferMgr(activity);
        transfer.upload(flashPath, filePath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String urlRoute, String key) {
                File file = new File(urlRoute);
                if(file.exists()){
                    file.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        totalCount++;
                        if(TextUtils.isEmpty(mImageurl)){
                            mImageurl = "http://" + TransferConfig.get().getS3Domain() + "/" + key ;
                        }else {
                            mImageurl = mImageurl+",http://" + TransferConfig.get().getS3Domain() + "/" + key ;
                        }
                        // This is the last upload once successes equal the item count, whatever
                        // mix of images and videos came before.
                        if(totalCount==items.size()) {
                            if (ivVoice.getTag() != null) {
                                String path = ivVoice.getTag().toString();
                                if(path.endsWith("m4a")){
                                    String fileName = new File(path).getName();
                                    postShortVoiceResource(fileName,path);
                                }else {
                                    sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                                }
                            } else {
                                sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Long id) {
                // On failure the progress dialog is closed so the user can retry. Nothing is sent,
                // and the next post starts the count again.
                uploadFailed();
            }
        });

    }

    private void postVideoResource(String filePath) {
        TransferMgr transfer = new TransferMgr(activity);
        File file = new File(filePath);
        // For example, eventId 7, a time of 1000 ms and "a.mp4" give "flash/7-1000/a.mp4". The
        // time in the folder keeps two files with the same name apart.
        String flashPath = "flash/" + eventId + "-"
                + System.currentTimeMillis() + "/" + file.getName();
        transfer.upload(flashPath, filePath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String urlRoute, String key) {
                File file = new File(urlRoute);
                if(file.exists()){
                    file.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        totalCount++;
                        if(TextUtils.isEmpty(mVideoUrl)){
                            mVideoUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        }else {
                            mVideoUrl = mVideoUrl+",http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        }
                        if(totalCount==items.size()) {
                            if (ivVoice.getTag() != null) {
                                String path = ivVoice.getTag().toString();
                                if(path.endsWith("m4a")){
                                    String fileName = new File(path).getName();
                                    postShortVoiceResource(fileName,path);
                                }else {
                                    sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                                }
                            } else {
                                sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Long id) {
                // As with images, the count stays short, so the story is not sent for this post.
                uploadFailed();
            }
        });
    }

    /** Closes the progress dialog, so that the user can post again, and says that it failed. */
    private void uploadFailed() {
        // Each failed upload calls this, so two failures in one post show two toasts.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
    }

    private void sendStoryToEos(String onChain, String imageUrl, String videoUrl, String audioUrl) {
        // The dialog is closed first, so it is gone on every path that follows, including a
        // missing key.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
        eosHotNewsBean.setCreate_time(System.currentTimeMillis());
        String msg = edtMessage.getText().toString();
        if (!TextUtils.isEmpty(msg)) {
            // When Util.findUrl returns a non-empty string, that text is cut out of the
            // description and stored as link_url instead.
            String url = Util.findUrl(msg);
            if (TextUtils.isEmpty(url)) {
                eosHotNewsBean.setDescription(msg);
            } else {
                eosHotNewsBean.setDescription(msg.replace(url, ""));
                eosHotNewsBean.setLink_url(url);
            }
        }
        // Kinds of media that were not uploaded stay null; Gson leaves null fields out of the JSON
        // by default.
        eosHotNewsBean.setAudio_url(audioUrl);
        eosHotNewsBean.setVideo_url(videoUrl);
        eosHotNewsBean.setImage_url(imageUrl);
        final Gson gson = new Gson();
        String data = gson.toJson(eosHotNewsBean);

        // The signing key is looked up by app and account id, with "" as the default when nothing
        // is stored.
        String _pb_pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        // With no stored key the story is not sent, only an error toast is shown, and the activity
        // stays open.
        if (!TextUtils.isEmpty(_pb_pvk)) {
            ChainUtil.sendStory(onChain, AppConfiguration.get().EOS_ACCOUNT_NAME, data,
                    "", _pb_pvk, new StateCallback() {
                        @Override
                        public void callback(boolean success) {
                            if (success) {
                                // Posted before the push and before finish, so listeners learn of
                                // the new story even if the push fails.
                                EventBus.getBus().post(new StoryCreateEvent());
                                // The push runs only when both the topic and the app ARN are
                                // configured; otherwise the success toast is shown right away.
                                if (!TextUtils.isEmpty(AppConfiguration.get().awstopic)
                                        && !TextUtils.isEmpty(AppConfiguration.get().snsAndroidAppArn)) {
                                    UserProxy.getInstance()
                                            .getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {

                                                @Override
                                                public void callback(Event event) {
                                                    try {
                                                        String accessKey = AppConfiguration.get().EOS_ACCOUNT_NAME;
                                                        SNS.Account account = new SNS.Account(accessKey,
                                                                AppConfiguration.get().endpoint,
                                                                AppConfiguration.get().awstopic,
                                                                AppConfiguration.get().EOS_ACCOUNT_NAME);
                                                        SNS sns = account.getSNS();
                                                        Apns apns = new Apns();
                                                        Apns.ApsBean apsBean = new Apns.ApsBean();
                                                        // The bean is changed after data was serialized, so
                                                        // account_id, type and title go only into the push
                                                        // payload, not into what was sent to the chain.
                                                        eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                                                        eosHotNewsBean.setType(0);
                                                        if (event != null) {
                                                            eosHotNewsBean.setTitle(event.FirstName);
                                                            apsBean.setFrom(event.FirstName);
                                                        }

                                                        String subtitle = gson.toJson(eosHotNewsBean);
                                                        apsBean.setAccount_id(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                                                        // The alert uses the description with any link
                                                        // already removed.
                                                        apsBean.setAlert(eosHotNewsBean.getDescription());
                                                        apsBean.setBadge("1");
                                                        apsBean.setCategory("myNotificationCategory");
                                                        if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                                                            apsBean.setImage_url(eosHotNewsBean.getImage_url());
                                                        }
                                                        if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                                                            apsBean.setVideo_url(eosHotNewsBean.getVideo_url());
                                                        }
                                                        apsBean.setMutablecontent(1);
                                                        apsBean.setSound("default");
                                                        apns.setAps(apsBean);
                                                        String apnsStr = gson.toJson(apns);
                                                        // The SNS object is created before the push is made
                                                        // through the account.
                                                        sns.create();
                                                        account.push(subtitle, apnsStr, AppConfiguration.get().EOS_ACCOUNT_NAME);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }

                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(activity, "Send complete", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            });
                                } else {
                                    Toast.makeText(activity, "Send complete", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                // The failure event carries the image URL list if there is one,
                                // otherwise the video URL list.
                                EventBus.getBus()
                                        .post(new TipFailedEosStoryEvent(AppConfiguration.get().EOS_ACCOUNT_NAME, onChain,
                                                edtMessage.getText().toString(),
                                                TextUtils.isEmpty(imageUrl) ? videoUrl : imageUrl));
                                Toast.makeText(activity, "Send failed", Toast.LENGTH_SHORT).show();
                            }
                            // The activity closes after success or failure. On success with push
                            // enabled, this runs once getProfile has been started, without waiting
                            // for its callback.
                            activity.finish();
                        }
                    });
        } else {
            Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers are ignored, so nothing is added and the voice state is left as it
        // was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                // Only the first returned path is used, and data is read without a null check.
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    String photo = photos[0];
                    // Adds the photo only if the option dialog last chose "photo", which keeps a
                    // stale result from adding the wrong kind.
                    if (currentChoose != null && currentChoose.equals("photo")) {
                        Chat chat = new Chat();
                        chat.PageUrl = photo;
                        chat.Type = 1;
                        mAdapter.setData(chat);
                    }
                }

            } else if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    String video = videos[0];
                    if (currentChoose != null && currentChoose.equals("video")) {
                        Chat chat = new Chat();
                        chat.PageUrl = video;
                        chat.Type = 2;
                        mAdapter.setData(chat);
                    }
                }
            }else if(requestCode == 53){//小视频
                // Recorded videos skip the currentChoose check and go in as type 2. On post, their
                // path decides between the direct upload and the queued upload.
                String videoPath = data.getStringExtra("videoOrImage");
                Chat chat = new Chat();
                chat.PageUrl = videoPath;
                chat.Type = 2;
                mAdapter.setData(chat);
            }else if(requestCode == 54){//文字消息
                String field = data.getStringExtra("message");
                if(!TextUtils.isEmpty(field)){
                    // Replaces whatever text is in the box. An empty result leaves it unchanged.
                    edtMessage.setText(field);
                }
            }else if(requestCode == 55){//视频音频
                String field = data.getStringExtra("voice");
                if(!TextUtils.isEmpty(field)){
                    // The clip's path is stored as the ivVoice tag, which every post path reads to
                    // decide whether to upload a voice clip.
                    ivVoice.setTag(field);
                    rlVoiceControl.setVisibility(View.VISIBLE);
                }else {
                    // An empty result hides the controls but leaves any earlier tag in place.
                    rlVoiceControl.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
