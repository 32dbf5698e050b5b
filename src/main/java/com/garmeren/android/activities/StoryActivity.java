/*
 * Runs a three-step story flow (camera, edit, send) as fragments in one container, with Otto bus
 * events driving each switch. The camera reports a captured path, which opens the edit step. The
 * edit result either copies the file into the system photo directory, or uploads the image and/or
 * video through TransferMgr. After every upload succeeds, the story goes either to a chain room
 * via ChainUtil or as chat posts sent to recipients one by one. The upload callbacks set imageUrl
 * and videoUrl, which the send methods then read, and onDestroy deletes the working files and
 * unregisters from the bus.
 */
package com.garmeren.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.broadcast.BackBtnActionEvent;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.events.story.StoryEditResultEvent;
import com.garmeren.android.events.story.StoryProgressEvent;
import com.garmeren.android.events.story.StorySendChooseEvent;
import com.garmeren.android.events.story.StoryToSendEvent;
import com.garmeren.android.fragments.story.StoryCameraFragment;
import com.garmeren.android.fragments.story.StoryEditFragment;
import com.garmeren.android.fragments.story.StorySendFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 拍摄Story页面
 */
public class StoryActivity extends DefaultActivity {
    private static final String TAG = "StoryActivity";
    /**
     * Tracks which step is shown; onBackPressed resets it by hand because popping the back stack
     * does not change it.
     */
    private Fragment currentFragment;
    private ProgressDialog progressDialog;
    private StoryCameraFragment cameraFragment;    //拍摄界面
    private StoryEditFragment editFragment;        //编辑界面
    private StorySendFragment sendFragment;        //发送界面
    /**
     * Set by whenChooseSend or toSendPage just before generateResultFile(2); whenEditResult reads
     * it for any action other than 0 and 1.
     */
    private StorySendChooseEvent sendEv;        //发送界面发送的值
    /**
     * These defaults are overwritten by each edit result before anything is saved or sent.
     */
    private boolean withLocation = true;                //是否在地图上显示
    private boolean isPrivate = false;                    //是否是私有的
    private String text;                                //显示的文字

    /**
     * Filled by the upload success callback from the object key; sendStory omits whichever one is
     * still empty.
     */
    private String imageUrl;                            //照片地址
    private String videoUrl;                            //视频地址
    private Long eventId;                                //事件的id
    /**
     * Working files from the camera and edit steps, deleted when the activity is destroyed.
     */
    private String originalPath;
    private String imagePath;
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.hideSystemStatusBar(this);
        setContentView(R.layout.activity_container);

        // Falls back to 51 when the starter intent carries no event id.
        eventId = getIntent().getLongExtra("EVENT_ID", 51L);
        cameraFragment = StoryCameraFragment.newInstance(eventId, 0, 0L);
        setFragment(cameraFragment);

        EventBus.getBus().register(this);
    }

    /**
     * Fragments are added, not replaced, so the previous step stays beneath the new one.
     */
    private void setFragment(Fragment fragment) {
        currentFragment = fragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, currentFragment);
        // The camera step is the root and never goes on the back stack, so back from it finishes
        // the activity instead of leaving an empty container.
        if (!(currentFragment instanceof StoryCameraFragment)) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        if (currentFragment instanceof StoryCameraFragment)
            finish();
        else {
            // Example: from the send step, currentFragment becomes the edit fragment and the pop
            // below uncovers it.
            if (currentFragment instanceof StoryEditFragment)
                currentFragment = cameraFragment;
            else if (currentFragment instanceof StorySendFragment)
                currentFragment = editFragment;
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing before the window goes away keeps the dialog from outliving the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (originalPath != null) {
            File file = new File(originalPath);
            if (file.exists())
                file.delete();
        }

        if (imagePath != null) {
            File file = new File(imagePath);
            if (file.exists())
                file.delete();
        }

        if (videoPath != null) {
            File file = new File(videoPath);
            if (file.exists())
                file.delete();
        }
        // Unregistered before super so no bus event reaches a destroyed activity.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenClose(CloseBtnActionEvent ev) {
        // Only close events carrying this instance's hashCode finish it; events from other screens
        // are ignored.
        if (ev.hashId == this.hashCode()) {
            finish();
        }
    }

    @Subscribe
    public void whenBack(BackBtnActionEvent ev) {
        // A back button inside a fragment follows the same path as the hardware back key.
        onBackPressed();
    }

    @Subscribe
    public void whenCameraResult(StoryCameraResultEvent ev) {
        // On a retake the previous capture is deleted, so only the latest original is kept.
        if (originalPath != null) {
            File file = new File(originalPath);
            if (file.exists())
                file.delete();
        }
        originalPath = ev.path;
        editFragment = StoryEditFragment.newInstance(ev.path);
        setFragment(editFragment);
    }

    @Subscribe
    public void whenProgress(StoryProgressEvent ev) {
        // A new dialog is created for each event; it is only dismissed in onDestroy.
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
    }

    /**
     * 通过状态来决定保存还是发送
     */
    @Subscribe
    public void whenEditResult(StoryEditResultEvent ev) {
        withLocation = ev.withLocation;
        isPrivate = ev.isPrivate;
        imagePath = ev.imagePath;
        videoPath = ev.videoPath;
        text = ev.text;
        CLog.i(TAG, imagePath + "  /  " + videoPath);

        // Action 0 saves to the gallery; 1 sends to this event; any other value sends to the
        // recipients stored in sendEv.
        if (ev.action == 0) {
            String fileName;
            String filePath;
            // Video wins when both paths are set; the name is the current millis plus extension,
            // e.g. "<millis>.mp4".
            if (!TextUtils.isEmpty(videoPath)) {
                fileName = System.currentTimeMillis() + ".mp4";
                filePath = videoPath;
            } else {
                fileName = System.currentTimeMillis() + ".jpg";
                filePath = imagePath;
            }
            File dir = FileUtil.getSystemPhotoDir();
            // If the photo directory is missing, only a toast is shown and the activity stays open
            // for another try.
            if (dir != null && dir.exists()) {
                File file = new File(FileUtil.getSystemPhotoDir(), fileName);
                FileUtil.copy(new File(filePath), file);
                Toast.makeText(this, getResources().getString(R.string.save_to) + ":" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                // The copy survives because onDestroy only deletes the working files.
                finish();
            } else {
                Toast.makeText(this, "Can't save file", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Raw list mixing Long event ids with friend entries; sendStory tells them apart with
            // instanceof Long and treats the rest as Like.
            final List tos = new ArrayList();
            if (ev.action == 1) {
                tos.add(eventId);
            } else {
                if (sendEv.storyEvent != null)
                    tos.add(sendEv.storyEvent.ID);
                if (sendEv.friends.size() > 0)
                    tos.addAll(sendEv.friends);
            }

            // Nothing is uploaded when there are no recipients or no file paths.
            if (tos.size() > 0) {
                List<String> paths = new ArrayList<>();
                if (!TextUtils.isEmpty(imagePath))
                    paths.add(imagePath);
                if (!TextUtils.isEmpty(videoPath))
                    paths.add(videoPath);
                if (paths.size() > 0) {
                    uploadStory(tos, paths);
                }
            }
        }
    }

    private void uploadStory(final List tos, final List<String> paths) {
        TransferMgr transferMgr = new TransferMgr(this);
        transferMgr.setQueueListener(new TransferQueueListener() {

            // Counts successful uploads across every file queued on this one listener.
            int n = 0;

            @Override
            public void onSuccess(String id, String path, String key, Long size) {
                // The bucket host depends on whether profileContractId is empty; keys ending in
                // "jpg" set imageUrl, all others set videoUrl.
                if (TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
                    if (key.endsWith("jpg")) {
                        imageUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                    } else {
                        videoUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                    }
                } else {
                    if (key.endsWith("jpg")) {
                        imageUrl = "http://" + TransferConfig.get().getTrueS3Bucket() + "/" + key;
                    } else {
                        videoUrl = "http://" + TransferConfig.get().getTrueS3Bucket() + "/" + key;
                    }
                }
                // once every file is uploaded, post the story
                if (++n == paths.size()) {
                    // With an image and a video, the second success makes n equal 2 and triggers
                    // posting; a failure never increments n, so posting does not happen.
                    EventProxy.getInstance().getEvent(eventId, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            // Moved to the UI thread because both send paths show toasts or finish
                            // the activity.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        // Events carrying "onChain" transfer info go to that chain
                                        // room; all others are posted as chat messages.
                                        if (event.hasTransferInfo("onChain")) {
                                            sendStoryToEos(event.getTransferInfo("onChain"));
                                        } else {
                                            sendStory(tos);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onProgress(int speed, int percent) {
            }

        });

        // Renaming the suffix lets the key check in onSuccess match. For example, "123.img"
        // becomes key "flash/<eventId>/<ACCOUNT_ID>-123.jpg".
        for (String path : paths) {
            String name = new File(path).getName();
            if (name.endsWith("img")) {
                name = name.replaceAll("img", "jpg");
            } else if (name.endsWith("vod")) {
                name = name.replaceAll("vod", "mp4");
            }
            final String uploadPath = "flash/" + eventId + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + name;

            transferMgr.enqueue(System.currentTimeMillis(), uploadPath, path, 1);
        }
    }

    /**
     * The private key is read from storage scoped by APP, under a name scoped by ACCOUNT_ID; if
     * none is stored, the story is not sent and only an error toast appears.
     */
    private void sendStoryToEos(String room) {
        String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        if (!TextUtils.isEmpty(pvk)) {
            ChainUtil.sendStory(room, AppConfiguration.get().EOS_ACCOUNT_NAME, imageUrl, videoUrl, pvk, new StateCallback() {
                @Override
                public void callback(boolean ret) {
                    // On success the activity closes and StoryCreateEvent tells listeners that a
                    // story now exists.
                    if (ret) {
                        finish();
                        EventBus.getBus().post(new StoryCreateEvent());
                        Toast.makeText(StoryActivity.this, "Send complete", Toast.LENGTH_SHORT).show();
                    } else {
                        // Send failed
                        Toast.makeText(StoryActivity.this, "Send failed", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        } else {
            Toast.makeText(StoryActivity.this, "error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the first recipient off tos, posts to it, and calls itself again from the success
     * callback, so recipients are sent in order. When the list is empty, the activity finishes.
     */
    private void sendStory(final List tos) {
        if (tos.size() > 0) {
            List<NameValue> payload = NameValue.list();
            Object prof = tos.remove(0);
            Long to;
            // A Long entry is an event id, and its type depends on whether appProfile is 70.
            if (prof instanceof Long) {
                to = (Long) prof;
                if (AppConfiguration.get().appProfile != null && AppConfiguration.get().appProfile == 70) {
                    payload.add(new NameValue("type", 70));
                } else {
                    payload.add(new NameValue("type", 51));
                }
            } else {
                // A friend entry posts to FollowingID and passes the Like's ID as the room, with
                // type 1.
                Like like = (Like) prof;
                to = like.FollowingID;
                payload.add(new NameValue("room", like.ID));
                payload.add(new NameValue("type", 1));
            }
            if (!TextUtils.isEmpty(text))
                payload.add(new NameValue("title", text));
            // Sent as "lat,lng" from the values last stored in AppConfiguration.
            if (withLocation)
                payload.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
            // "11" marks a private story and "12" a public one.
            payload.add(new NameValue("pf", isPrivate ? "11" : "12"));
            payload.add(new NameValue("subtype", 0));
            // The image URL goes in fileurl and the video URL in pageurl.
            if (!TextUtils.isEmpty(imageUrl)) {
                payload.add(new NameValue("fileurl", imageUrl));
            }
            if (!TextUtils.isEmpty(videoUrl)) {
                payload.add(new NameValue("pageurl", videoUrl));
            }
            ChatProxy.getInstance().chatApi(to, null, payload, new ChatCallback() {

                @Override
                public void callback(Chat chat, List<Comment> topComments) {

                    // The chain moves to the next recipient only when ret is 1; otherwise it stops
                    // and the activity stays open.
                    if (ret == 1) {
                        sendStory(tos);
                    }
                }
            });
        } else {
            // Posted to the UI thread because this branch can be reached from a network callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                    EventBus.getBus().post(new StoryCreateEvent());
                    Toast.makeText(StoryActivity.this, "Send complete", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 如果发送页面选择了朋友就直接发送
     */
    @Subscribe
    public void whenChooseSend(StorySendChooseEvent ev) {
        // Stores the choice, pops the send step back to the edit step, then asks the edit fragment
        // to produce the file that will be sent.
        sendEv = ev;
        onBackPressed();
        //去生成文件
        editFragment.generateResultFile(2);
    }

    /**
     * 到达发送页面
     */
    @Subscribe
    public void toSendPage(StoryToSendEvent ev) {
        // With appProfile 70 the send step is skipped and the story targets the current event
        // only.
        if (AppConfiguration.get().appProfile != null && AppConfiguration.get().appProfile == 70) {
            StorySendChooseEvent event = new StorySendChooseEvent();
            event.storyEvent = new Event();
            event.storyEvent.ID = eventId;
            sendEv = event;

            editFragment.generateResultFile(2);
        } else {
            sendFragment = StorySendFragment.newInstance(eventId);
            setFragment(sendFragment);
        }
    }

    /**
     * The caller must pass the event id the story belongs to.
     */
    public static void go(Context ctx, Long evtId) {
        Intent it = new Intent(ctx, StoryActivity.class);
        it.putExtra("EVENT_ID", evtId);
        ctx.startActivity(it);
    }
}
