/*
 * Runs a story flow inside a child container: first a camera screen, then an edit screen, and then
 * it saves or posts the result in response to bus events. A camera result opens the editor with
 * the captured path. The edit result either copies the media into the system photo directory and
 * closes the activity (action 0), or uploads the image and/or video through a transfer queue. Once
 * the upload count reaches the number of files, the story is posted to each target in turn through
 * the chat API. whenChooseSend and toSendPage store sendEv before asking the editor for its result
 * file, and the edit result reads sendEv when its action is neither 0 nor 1.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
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
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Temp;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GramPostFragment extends Fragment {
    /**
     * Chooses how sendStory builds its request parameters; from falls back to FROM_MAP when the
     * argument is absent.
     */
    private final static int FROM_MAP = 0;
    private final static int FROM_CHAT = 1;

    /**
     * Most recent child fragment added by setFragment.
     */
    private Fragment currentFragment;

    private static final String TAG = "GramPostFragment";

    /**
     * Used as the chat event id and as Temp.eventid when posting from chat.
     */
    private long followId;

    /**
     * Serves three uses: the single target for action 1, the story event id set in toSendPage, and
     * a path segment of every upload key.
     */
    private Long eventId;

    private StoryCameraFragment cameraFragment;
    private StoryEditFragment editFragment;
    private StorySendFragment sendFragment;
    /**
     * Set by whenChooseSend or toSendPage; whenEditResult reads its story event and friends for
     * actions other than 0 and 1.
     */
    private StorySendChooseEvent sendEv;

    private ProgressDialog progressDialog;

    /**
     * Path of the latest camera capture; the file is deleted when a new capture replaces it and in
     * onDestroy.
     */
    private String originalPath;
    private String videoPath;
    private String imagePath;
    /**
     * Filled by upload callbacks and read by sendStory; empty values are left out of map posts.
     */
    private String imageUrl;
    private String videoUrl;

    private int from;

    private String text;

    /**
     * Copied from the edit result and used only when building map post parameters.
     */
    private boolean withLocation = true;

    private boolean isPrivate = false;

    /**
     * eventId must be non-null, because Bundle.putLong takes a primitive and unboxing a null Long
     * throws.
     */
    public static GramPostFragment newInstance(Long eventId, int from, long followId) {
        GramPostFragment fragment = new GramPostFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("eventId", eventId);
        bundle.putInt("from", from);
        bundle.putLong("followId", followId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gram_post,container,false);

        // Arguments come from newInstance and are read again each time the view is created.
        followId = getArguments().getLong("followId");
        eventId = getArguments().getLong("eventId");
        from = getArguments().getInt("from", FROM_MAP);

        // The camera is the root step of the flow, and it is passed the same three arguments.
        cameraFragment = StoryCameraFragment.newInstance(eventId, from, followId);
        setFragment(cameraFragment);

        // Handlers below receive events only between this registration and the unregister call in
        // onDestroy.
        EventBus.getBus().register(this);

        return view;
    }

    /**
     * Each step is added on top of the earlier ones, not swapped in. Steps other than the camera
     * go on the back stack, so Back pops to the previous step. The camera is the root and is not
     * pushed.
     */
    public void setFragment(Fragment f) {
        currentFragment = f;

        FragmentManager m = getChildFragmentManager();
        FragmentTransaction t = m.beginTransaction();
        t.add(R.id.fragment_container, currentFragment);
        if (!(currentFragment instanceof StoryCameraFragment)) {
            t.addToBackStack(null);
        }
        t.commit();
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog most recently opened by whenProgress.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Deletes the capture and edited media files whose paths were recorded; copies saved by
        // action 0 live elsewhere and are kept.
        if (originalPath != null) {
            File file = new File(originalPath);
            if (file.exists()) {
                file.delete();
            }
        }
        if (imagePath != null) {
            File file = new File(imagePath);
            if (file.exists()) {
                file.delete();
            }
        }
        if (videoPath != null) {
            File file = new File(videoPath);
            if (file.exists()) {
                file.delete();
            }
        }
        // Unregisters before super so no bus event reaches a destroyed fragment.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenCameraResult(StoryCameraResultEvent ev) {
        // A retake replaces the previous capture, so its file is removed and only the latest is
        // kept.
        if (originalPath != null) {
            File file = new File(originalPath);
            if (file.exists()) {
                file.delete();
            }
        }
        originalPath = ev.path;
        editFragment = StoryEditFragment.newInstance(ev.path);
        setFragment(editFragment);
    }

    @Subscribe
    public void whenProgress(StoryProgressEvent ev) {
        // A new dialog is created for each event, and only the latest one is referenced for
        // dismissal.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
    }

    @Subscribe
    public void whenEditResult(StoryEditResultEvent ev) {
        // Stored in fields so that sendStory and onDestroy can see them later.
        withLocation = ev.withLocation;
        isPrivate = ev.isPrivate;
        imagePath = ev.imagePath;
        videoPath = ev.videoPath;
        text = ev.text;

        CLog.i(TAG, imagePath + "  /  " + videoPath);

        // Action 0 saves locally. Video wins when present: a non-empty videoPath is copied as
        // <millis>.mp4, otherwise imagePath is copied as <millis>.jpg.
        if (ev.action == 0) {
            String thumbnail;
            String fileName;
            if (!TextUtils.isEmpty(videoPath)) {
                thumbnail = videoPath;
                fileName = System.currentTimeMillis() + ".mp4";
            } else {
                thumbnail = imagePath;
                fileName = System.currentTimeMillis() + ".jpg";
            }

            File saveDir = FileUtil.getSystemPhotoDir();
            // When there is no photo directory the method stops with a toast and the activity
            // stays open.
            if (saveDir == null || !saveDir.exists()) {
                Toast.makeText(getActivity(), "Can't save file", Toast.LENGTH_SHORT).show();
                return;
            }
            File save = new File(FileUtil.getSystemPhotoDir(),fileName);
            FileUtil.copy(new File(thumbnail), save);

            Toast.makeText(getActivity(), getResources().getString(R.string.save_to) + ":" + save.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            // Finishing leads to onDestroy, which deletes the temp files but not the saved copy.
            getActivity().finish();
        } else {
            // Action 1 posts only to this fragment's eventId. Other actions post to the chosen
            // story event first and then to each chosen friend. An empty target list uploads
            // nothing.
            List target = new ArrayList();
            if (ev.action == 1) {
                target.add(eventId);
            } else {
                if (sendEv.storyEvent != null) {
                    target.add(sendEv.storyEvent.ID);
                }
                if (sendEv.friends.size() > 0) {
                    target.addAll(sendEv.friends);
                }
            }
            if (target.size() > 0) {
                // The image is added before the video, and the upload starts only when at least
                // one path is present.
                List<String> files = new ArrayList<>();
                if (!TextUtils.isEmpty(imagePath)) {
                    files.add(imagePath);
                }
                if (!TextUtils.isEmpty(videoPath)) {
                    files.add(videoPath);
                }
                if (files.size() > 0) {
                    uploadStory(target, files);
                }
            }
        }
    }

    /**
     * Enqueues each file and counts successful uploads in the listener; sendStory runs once the
     * count equals files.size(). onSuccess sorts the result by key suffix: a key ending in "jpg"
     * becomes imageUrl, and any other key becomes videoUrl.
     */
    private void uploadStory(final List target, final List<String> files) {
        TransferMgr transferMgr = new TransferMgr(getActivity());
        transferMgr.setQueueListener(new TransferQueueListener() {

            // Counts successful uploads for this queue only.
            int n = 0;

            @Override
            public void onProgress(int transferredBytes, int totalBytes) {

            }

            @Override
            public void onSuccess(String taskId, String path, String newObjectKey, Long userObj) {
                if (newObjectKey.endsWith("jpg")) {
                    imageUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + newObjectKey;
                } else {
                    videoUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + newObjectKey;
                }
                n++;
                if (n == files.size()) {
                    sendStory(target);
                }
            }

            @Override
            public void onFailure() {

            }
        });
        for (String image : files) {
            String fileName = new File(image).getName();
            // Names ending in img or vod get jpg or mp4, so onSuccess can recognise images by
            // their key suffix.
            if (fileName.endsWith("img")) {
                fileName = fileName.replaceAll("img", "jpg");
            } else if (fileName.endsWith("vod")) {
                fileName = fileName.replaceAll("vod", "mp4");
            }
            // The key has the form flash/<eventId>/<accountId>-<fileName>, and the current time in
            // milliseconds is passed as the task's first argument.
            String key = "flash/" + eventId + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + fileName;
            transferMgr.enqueue(System.currentTimeMillis(), key, image, 1);
        }
    }

    /**
     * Posts to targets one at a time. It removes the head of the list, posts it, and recurses from
     * the callback only when ret is 1, so posts run in sequence. Once the list is empty it
     * finishes the activity.
     */
    private void sendStory(final List target) {
        if (target.size() > 0) {
            Long eventId = null;
            Object obj = target.remove(0);
            List args = null;
            // For chat, each target is cast to a Long room id, and followId is used as the event
            // id.
            if (from == FROM_CHAT) {
                eventId = followId;
                Temp temp = new Temp();
                temp.title = text;
                temp.message = null;
                temp.roomid = (Long) obj;
                temp.eventid = followId;
                temp.type = 14;
                temp.subtype = 1;
                temp.address = null;
                temp.lat = AppConfiguration.get().lat;
                temp.log = AppConfiguration.get().lng;
                temp.radius = null;
                temp.fileurl = imageUrl;
                temp.pageurl = videoUrl;
                temp.referenceid = null;
                temp.points = null;
                temp.takentime = System.currentTimeMillis();
                args = temp.getHttpParams();
            } else if (from ==FROM_MAP) {
                // For map, a Long target means this fragment's event, with a type that depends on
                // appProfile. Any other target is cast to Like, whose FollowingID and ID give the
                // event and room, with type 1.
                args = NameValue.list();
                if (obj instanceof Long) {
                    eventId = GramPostFragment.this.eventId;
                    if (AppConfiguration.get().appProfile != null && AppConfiguration.get().appProfile == 70) {
                        args.add(new NameValue("type", 70));
                    } else {
                        args.add(new NameValue("type", 14));
                    }
                } else {
                    Like like = (Like) obj;
                    eventId = like.FollowingID;
                    args.add(new NameValue("room", like.ID));
                    args.add(new NameValue("type", 1));
                }
                // Optional fields are sent only when they are set. geocode is "lat,lng" from the
                // app configuration, and pf is chosen by isPrivate.
                if (!TextUtils.isEmpty(text)) {
                    args.add(new NameValue("title", text));
                }
                if (withLocation) {
                    args.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
                }
                args.add(new NameValue("pf", isPrivate ?"11" : "12"));
                args.add(new NameValue("subtype", 0));
                if (!TextUtils.isEmpty(imageUrl)) {
                    args.add(new NameValue("fileurl", imageUrl));
                }
                if (!TextUtils.isEmpty(videoUrl)) {
                    args.add(new NameValue("pageurl", videoUrl));
                }
            }
            // eventId and args here are the locals set above; if from matches neither constant,
            // both stay null.
            ChatProxy.getInstance().chatApi(eventId, null, args, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> comments) {
                    if (ret == 1) {
                        sendStory(target);
                    }
                }
            });
        } else {
            // After the last post, the activity may already be gone, so the method stops quietly
            // in that case.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Finishing, the StoryCreateEvent and the toast all run on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                    EventBus.getBus().post(new StoryCreateEvent());
                    Toast.makeText(activity, "Send complete", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Subscribe
    public void whenChooseSend(StorySendChooseEvent ev) {
        // The choice is stored before the editor is asked for its result, so whenEditResult can
        // find it.
        sendEv = ev;
        editFragment.generateResultFile(2);
    }

    @Subscribe
    public void toSendPage(StoryToSendEvent ev) {
        // Builds a choice that has only the story event, set to this fragment's eventId, with no
        // friends added here.
        StorySendChooseEvent sendEv = new StorySendChooseEvent();
        sendEv.storyEvent = new Event();
        sendEv.storyEvent.ID = eventId;
        this.sendEv = sendEv;
        editFragment.generateResultFile(2);
    }
}
