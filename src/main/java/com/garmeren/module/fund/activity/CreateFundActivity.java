/*
 * Runs a three-step fragment wizard for a campaign, then submits it as a chain of network and file
 * stages: create the event, create chat and news rooms, upload a cover, compress and upload a
 * video, and finally update the event with the room ids and media URL. submitStep holds the
 * current stage, and each asynchronous callback advances it and re-enters submitCampaign. On
 * failure the step is left where it stopped, so pressing done again resumes from that stage
 * instead of creating the event a second time. currentFragment tracks the visible step and is kept
 * in line with the fragment back stack.
 */
package com.garmeren.module.fund.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.module.fund.fragment.FundFirstFragment;
import com.garmeren.module.fund.fragment.FundSecondFragment;
import com.garmeren.module.fund.fragment.FundThirdFragment;

import java.io.File;
import java.util.List;

import org.m4m.CompressWrapper;

public class CreateFundActivity extends DefaultActivity {

    private static final String TAG = "CreateFundActivity";

    private static final int STEP_ADDEVENT =         0;
    private static final int STEP_CREATE_CHAT_ROOM = 1;
    private static final int STEP_CREATE_NEWS_ROOM = 2;
    private static final int STEP_UPLOAD_COVER =     3;
    private static final int STEP_COMPRESS =         4;
    private static final int STEP_UPLOAD_VIDEO =     5;
    private static final int STEP_UPDATEEVENT =      6;

    /**
     * Parent event id from the launching intent, given to the second fragment.
     */
    private Long eventId;
    /**
     * Id of the event created by addEvent; later requests target it.
     */
    private Long fundId;

    private Long chatRoomId;
    private Long newsRoomId;
    private String coverUrl;
    private String videoUrl;

    /**
     * Stage of the submission chain; it only moves forward inside successful callbacks.
     */
    private int submitStep = STEP_ADDEVENT;
    /**
     * getIntExtra falls back to 0, so this is never null and the comparisons with 63 unbox without
     * throwing.
     */
    private Integer eventStartUp;

    private Fragment currentFragment;
    private FundFirstFragment firstFragment;
    private FundSecondFragment secondFragment;
    private FundThirdFragment thirdFragment;

    private ProgressDialog progressDialog;

    private Event fund;
    /**
     * Local media paths taken from the third fragment; after compression videoPath points to the
     * compressed output instead.
     */
    private String coverPath;
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("Create a Campaign");
        setContentView(R.layout.activity_container);

        if(!getIntent().hasExtra("EVENT_ID")) {
            finish();
            return;
        }

        eventId = getIntent().getLongExtra("EVENT_ID", 0);
        eventStartUp = getIntent().getIntExtra("EVENT_STARTUP", 0);

        firstFragment = new FundFirstFragment();
        secondFragment = FundSecondFragment.newInstance(eventId);
        thirdFragment = new FundThirdFragment();

        EventBus.getBus().register(this);

        setFragment(firstFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null or empty string from validateForm means the form is valid; anything else is shown
        // in a Snackbar.
        String error = null;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_next) {
            // Next only advances from the first or second step; the third step uses the done
            // action instead.
            if (currentFragment instanceof FundFirstFragment) {
                error = firstFragment.validateForm();
                if (TextUtils.isEmpty(error)) setFragment(secondFragment);
            } else if (currentFragment instanceof FundSecondFragment) {
                error = secondFragment.validateForm();
                if (TextUtils.isEmpty(error)) setFragment(thirdFragment);
            }
        } else if (item.getItemId() == R.id.action_done) {
            error = thirdFragment.validateForm();
            if (TextUtils.isEmpty(error)) submitCampaign();
        }
        if(!TextUtils.isEmpty(error)) Snackbar.make(getWindow().getDecorView(), error, Snackbar.LENGTH_SHORT).show();
        return super.onOptionsItemSelected(item);
    }

    private void submitCampaign(){
        showProgress();
        // Each branch starts one asynchronous stage whose callback sets the next submitStep and
        // calls back in here.
        if(submitStep == STEP_ADDEVENT){
            addEvent();
        }else if(submitStep == STEP_CREATE_CHAT_ROOM){
            // When eventStartUp is 63 the room stages issue no request.
            if(eventStartUp != 63) createRoom(65);
        }else if(submitStep == STEP_CREATE_NEWS_ROOM){
            if(eventStartUp != 63) createRoom(69);
        }else if(submitStep == STEP_UPLOAD_COVER){
            uploadCover();
        }else if(submitStep == STEP_COMPRESS){
            compressVideo();
        }else if(submitStep == STEP_UPLOAD_VIDEO){
            uploadVideo();
        }else if(submitStep == STEP_UPDATEEVENT){
            updateEvent();
        }
    }

    private void showProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check means repeated calls along the chain reuse one dialog instead of
                // stacking several.
                if(progressDialog == null){
                    progressDialog = new ProgressDialog(CreateFundActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        });
    }

    private void dismissProgress(){
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Each fragment adds its own fields to one shared parameter list, which becomes the body of a
     * single create request.
     */
    private void addEvent(){
        List<NameValue> params = NameValue.list();
        firstFragment.setApiParams(params);
        if(eventStartUp != 63) {
            secondFragment.setApiParams(params);
        }else {
            secondFragment.setApiParams(params, Integer.valueOf(63));
        }
        thirdFragment.setApiParams(params);
        coverPath = thirdFragment.getCoverPath();
        videoPath = thirdFragment.getVideoPath();
        // Paths are captured here because the later upload stages read these fields rather than
        // the fragment.
        params.add(new NameValue("weekendflag", Integer.valueOf(12)));
        if(eventStartUp == 63){
            params.add(new NameValue("startup", Integer.valueOf(63)));
        }else {
            params.add(new NameValue("startup", Integer.valueOf(33)));
        }
        // A null id asks eventApi to create an event; updateEvent later passes fundId to modify
        // it.
        EventProxy.getInstance().eventApi(null, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                if(ret == 1 && event != null){
                    fund = event;
                    fundId = event.ID;
                    // Events for which isShopUs is true skip both room stages and go straight to
                    // the cover upload.
                    if(event.isShopUs()){
                        submitStep = STEP_UPLOAD_COVER;
                    } else {
                        submitStep = STEP_CREATE_CHAT_ROOM;
                    }
                    submitCampaign();
                } else {
                    dismissProgress();
                }
            }
        });
    }

    /**
     * One callback serves both rooms: the current submitStep tells whether the new id is the chat
     * room or the news room.
     */
    private void createRoom(Integer type){
        List<NameValue> roomParams = NameValue.list();
        roomParams.add(new NameValue("title", fund.DeviceName));
        roomParams.add(new NameValue("type", type));
        roomParams.add(new NameValue("referenceid", fundId));
        LikeProxy.getInstance().likeApi(fundId, null, roomParams, new LikeCallback() {
            @Override
            public void callback(Like like) {
                if(ret == 1 && like != null){
                    if(submitStep == STEP_CREATE_CHAT_ROOM){
                        chatRoomId = like.ID;
                        submitStep = STEP_CREATE_NEWS_ROOM;
                    }else{
                        newsRoomId = like.ID;
                        // Example: after the news room, an empty coverPath jumps to
                        // STEP_UPDATEEVENT; a set path goes to STEP_UPLOAD_COVER.
                        if(TextUtils.isEmpty(coverPath)){
                            submitStep = STEP_UPDATEEVENT;
                        }else{
                            submitStep = STEP_UPLOAD_COVER;
                        }
                    }
                    submitCampaign();
                } else {
                    dismissProgress();
                }
            }
        });
    }

    private void compressVideo(){
        // The compressed file is written beside the input with ".zip" appended to its path.
        final String inputPath = this.videoPath;
        final String outputPath = this.videoPath + ".zip";

        File inputFile = new File(inputPath);
        File outputFile = new File(outputPath);
        CLog.e(TAG, inputPath + "  " + inputFile.exists() + "\n" + outputPath + "  " + outputFile.exists());

        final CompressWrapper compressWrapper = new CompressWrapper(CreateFundActivity.this);
        compressWrapper.setBitrate(512);
        compressWrapper.setPath(inputPath, outputPath);
        compressWrapper.setOnProgressListener(new CompressWrapper.onProgressListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onCompleted(boolean success, int result) {
                // Progress is dismissed on the UI thread because this listener is invoked from the
                // compression run.
                if (!success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    });
                    return;
                }
                submitStep = STEP_UPLOAD_VIDEO;
                // Replacing videoPath makes uploadVideo send the compressed file.
                CreateFundActivity.this.videoPath = outputPath;
                submitCampaign();
            }
        });
        // Compression runs on its own thread so startCompress does not block the UI thread.
        new Thread() {
            @Override
            public void run() {
                compressWrapper.startCompress();
            }
        }.start();
    }

    private void uploadCover(){
        // The key joins the account id and the current milliseconds, e.g. account 42 at 1000 ms
        // gives "flash/42/1000.jpg".
        String coverKey = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() + ".jpg";
        TransferMgr transferMgr = new TransferMgr(this);
        transferMgr.upload(coverKey, coverPath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long fileId, String filePath, String remoteKey) {
                // The public URL is the configured S3 domain followed by the remote key the upload
                // returned.
                coverUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + remoteKey;

                // Without a video the chain skips compression and upload and goes straight to the
                // event update.
                if(TextUtils.isEmpty(videoPath)){
                    submitStep = STEP_UPDATEEVENT;
                }else{
                    submitStep = STEP_COMPRESS;
                }
                submitCampaign();

                // The local file is deleted after the next stage has been started.
                File localPhoto = new File(filePath);
                if (localPhoto.exists()) localPhoto.delete();
            }

            @Override
            public void onFailure(Long fileId) {
                dismissProgress();
            }
        });
    }

    private void uploadVideo(){
        String videoKey = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() + ".mp4";
        TransferMgr transferMgr = new TransferMgr(this);
        transferMgr.upload(videoKey, videoPath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long fileId, String filePath, String remoteKey) {
                videoUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + remoteKey;
                submitStep = STEP_UPDATEEVENT;
                submitCampaign();

                // This deletes the uploaded file, which after compression is the ".zip" output.
                File localVideo = new File(filePath);
                if (localVideo.exists()) localVideo.delete();
            }

            @Override
            public void onFailure(Long fileId) {
                dismissProgress();
            }
        });
    }

    public void updateEvent(){
        List<NameValue> nv = NameValue.list();
        // Example: rooms 5 and 6 give "#chatRoom=5 #newsRoom=6"; with eventStartUp 63 no transfer
        // info is sent.
        if(eventStartUp != 63)
            nv.add(new NameValue("transferinfo", "#chatRoom=" + chatRoomId + " #newsRoom=" + newsRoomId));
        // A video URL, when present, takes precedence over the cover URL for coverurl.
        nv.add(new NameValue("coverurl", videoUrl != null ? videoUrl : coverUrl));

        EventProxy.getInstance().eventApi(fundId, nv, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Success depends only on ret; the returned event is not used.
                if (ret == 1) {
                    finishPage();
                }else{
                    dismissProgress();
                }
            }
        });
    }

    private void finishPage(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                CreateFundActivity.this.finish();
            }
        });
    }

    private void setFragment(Fragment fragment) {
        currentFragment = fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Fragments are added, not replaced, and pushed onto the back stack, so popping one shows
        // the step below it.
        fragmentTransaction.add(R.id.fragment_container, currentFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // currentFragment is moved back one step before super pops the back stack, so both stay on
        // the same step.
        if (currentFragment instanceof FundFirstFragment) {
            finish();
        } else if (currentFragment instanceof FundSecondFragment) {
            currentFragment = firstFragment;
        } else if (currentFragment instanceof FundThirdFragment) {
            currentFragment = secondFragment;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so requests started from the visible step reach that fragment.
        if(currentFragment != null)
            currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With no EVENT_STARTUP extra, onCreate reads eventStartUp as 0.
     */
    public static void createFund(Context context, Long eventId){
        Intent intent = new Intent(context, CreateFundActivity.class);
        intent.putExtra("EVENT_ID", eventId);
        context.startActivity(intent);
    }

    public static void createFund(Context context, Long eventId, Integer startUp){
        Intent intent = new Intent(context, CreateFundActivity.class);
        intent.putExtra("EVENT_ID", eventId);
        intent.putExtra("EVENT_STARTUP", startUp);
        context.startActivity(intent);
    }
}
