/*
 * Collects a marketplace post through a chain of step fragments and then submits it through
 * ChatProxy. Each fragment posts an event on the shared bus, and the matching @Subscribe handler
 * stores that step's values in fields and swaps the next fragment into the container. Step one
 * gives title and content, step two the price, and step three the attachment tag, the location
 * flag and the link. Then either a goods-type step supplies the type id, or eventId is used
 * directly, and submitMarketMsg builds the request. A video is uploaded before the chat is
 * created; an image is uploaded after, through a NextStepTask that receives the new chat.
 */
package com.garmeren.module.market;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FormStepOneEvent;
import com.garmeren.android.events.FormStepThreeEvent;
import com.garmeren.android.events.FormStepTwoEvent;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

public class MarketFormActivity extends DefaultActivity {
    private View progressLayout;
    private TextView progressTipView;
    /**
     * Holds -1 when the launching intent has no "eventId" extra; it becomes the goods type id when
     * the type step is skipped.
     */
    private Long eventId;
    private Long mGoodsTypeId;
    public boolean isShowList;
    private ProgressDialog progress;
    /**
     * Deferred work that needs the newly created chat; submit assigns nChat before it calls
     * nextStep.
     */
    private abstract class NextStepTask {
        Chat nChat;
        abstract void nextStep();
    }

    private Fragment mFragment;
    /**
     * stepFragment is the current step, while mFragment is set only when step three is shown, so
     * activity results are forwarded only to that step.
     */
    private Fragment stepFragment;
    /**
     * Filled by the step events and read later by submitMarketMsg and the upload methods.
     */
    private String mTitle,mContent,mTag,mPrice,mLink;
    private boolean isChecked;
    private static final String TAG = MarketFormActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_form);

        progressLayout = findViewById(R.id.progress_layout);
        progressTipView = (TextView) findViewById(R.id.progress_tip_view);

        eventId = getIntent().getLongExtra("eventId",-1);
        isShowList = getIntent().getBooleanExtra("isShow",false);
        setActionBarTitle(isShowList ? "MarketPlace" : getIntent().getStringExtra("event_title"));
        // Registered before the first step is shown, so every step event reaches the handlers
        // below.
        EventBus.getBus().register(this);
        initFragment();
    }

    private void initFragment(){
        stepFragment = FormStepOneFragment.newInstance();
        // Each step goes on the back stack, so Back returns to the previous step; this first entry
        // makes the count 1, which onBackPressed treats as leaving the form.
        getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.ll_container,stepFragment,"one")
                .show(stepFragment).commit();
    }

    private void submitMarketMsg(){
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", mTitle));
        params.add(new NameValue("message", mContent));
        if (isChecked) {
            // Sent as "lat,lng" from the app's current location, e.g. lat 40.1 and lng -3.2 give
            // "40.1,-3.2".
            params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }
        if(!TextUtils.isEmpty(mLink))
            params.add(new NameValue("pageurl", mLink));
        params.add(new NameValue("cashpoints",mPrice));
        // Type 30 matches the "form_type" extra that doMarketPostForm puts on the intent.
        params.add(new NameValue("type", 30));
        // Not cancelable; it is dismissed on the image path's follow-up callback, on
        // submitFailed(), or when the chat post or video upload fails.
        progress = ProgressDialog.show(this, null, null, false, false);
        // The attachment tag picks the path by substring: ".mp4" uploads the video first, ".img"
        // creates the chat and then uploads the image, and null submits text only.
        if(mTag != null){
            if(mTag.contains(".mp4")){
                postVideoResource(params);
            }else if(mTag.contains(".img")){
                postImageResource(params);
            }
        }else{
            submit(params,null);
        }
    }

    private void postImageResource(final List<NameValue> params){
        NextStepTask nextStepTask = new NextStepTask() {
            @Override
            void nextStep() {
                // The key needs the new chat's ID, which is why this runs only after the chat
                // exists; the millisecond timestamp varies the key between uploads for the same
                // chat.
                String thumbName = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                TransferMgr mgr = new TransferMgr(MarketFormActivity.this);
                mgr.upload(thumbName, mTag, new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String locaFile, String key) {
                        File file = new File(locaFile);
                        // The local image is removed once it has been uploaded.
                        if (file.exists())
                            file.delete();
                        String pageUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        final List<NameValue> params = NameValue.list();
                        params.add(new NameValue("fileurl", pageUrl));
                        // A null type id and the existing chat id attach the uploaded fileurl to
                        // the chat just created rather than making a new one.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(final Chat c, List<Comment> comments) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(progress != null && progress.isShowing())
                                            progress.dismiss();
                                        // On ret 1 the change is broadcast and the form closes;
                                        // otherwise a snackbar shows and the user stays on the
                                        // form.
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EventBus.getBus().post(new ChatChangedEvent(2, c));
                                                    MarketFormActivity.this.finish();
                                                }
                                            });
                                        } else {
                                            Snackbar.make(progressLayout, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long id) {
                        submitFailed();
                    }
                });
            }
        };
        // The text-only chat is created first, and the image upload starts from the task once
        // submit has a chat.
        submit(params,nextStepTask);
    }

    private void postVideoResource(final List<NameValue> params){
        TransferMgr mgr = new TransferMgr(MarketFormActivity.this);
        File file = new File(mTag);
        // The video key uses the goods type id and the local file name, and the upload runs before
        // submit so the resulting pageurl can go in the same request.
        mgr.upload("flash/" + mGoodsTypeId + "/" + file.getName(), mTag, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String locaFile, String key) {
                String pageUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                params.add(new NameValue("pageurl", pageUrl));
                // Runs from the upload callback; submit itself switches to the UI thread before it
                // touches views or the task.
                submit(params,null);
            }

            @Override
            public void onFailure(Long id) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progress != null && progress.isShowing())
                            progress.dismiss();
                        Snackbar.make(progressTipView, R.string.tip_submit_failed, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void submit(List<NameValue> param,final NextStepTask task){
        // A type id with a null chat id creates a new chat in that goods type.
        ChatProxy.getInstance().chatApi(mGoodsTypeId, null, param, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs both ret 1 and a non-null chat, since the task and the
                        // event both use the chat.
                        if(ret == 1 && chat != null){
                            if(task != null){
                                // nChat must be set first because nextStep reads nChat.ID to build
                                // the upload key.
                                task.nChat = chat;
                                task.nextStep();
                            }else{
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                MarketFormActivity.this.finish();
                            }
                        }else{
                            if(progress != null && progress.isShowing())
                                progress.dismiss();
                            Toast.makeText(MarketFormActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

    /**
     * Starts the form; isShow true gives the "MarketPlace" title and adds the goods-type step,
     * while false uses the title and submits straight to eventId.
     */
    public static void doMarketPostForm(Context context,Long eventId,String title,boolean isShow){
        Intent intent = new Intent(context, MarketFormActivity.class);
        intent.putExtra("form_type", 30);
        intent.putExtra("eventId",eventId);
        intent.putExtra("isShow",isShow);
        intent.putExtra("event_title",title);
        context.startActivity(intent);
    }


    /**
     * Failure handler for the image upload path; it dismisses the progress dialog on the UI
     * thread.
     */
    private void submitFailed(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progress != null && progress.isShowing())
                    progress.dismiss();
                Snackbar.make(progressLayout, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mFragment != null && mFragment instanceof FormStepThreeFragment){
            mFragment.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Subscribe
    public void stepOne(FormStepOneEvent event){
        mTitle = event.title;
        mContent = event.content;
        stepFragment = FormStepTwoFragment.newInstance();
        getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.ll_container, stepFragment,"two")
                .show(stepFragment).commit();
    }

    @Subscribe
    public void stepTwo(FormStepTwoEvent event){
        mPrice = event.price;
        // Step three receives isShowList, and this step is kept in mFragment for result
        // forwarding.
        stepFragment = FormStepThreeFragment.newInstance(isShowList);
        mFragment = stepFragment;
        getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.ll_container, stepFragment,"three")
                .show(stepFragment).commit();
    }

    @Subscribe
    public void stepThree(FormStepThreeEvent event){
        mTag = (String) event.tag;
        isChecked = event.isChecked;
        mLink = event.link;
        // With isShowList the user still chooses a goods type; otherwise eventId serves as the
        // type and the post is submitted at once.
        if(isShowList){
            setActionBarTitle("Goods Type");
            stepFragment = FormStepTypeFragment.newInstance(eventId);
            getSupportFragmentManager().beginTransaction().addToBackStack(null)
                    .replace(R.id.ll_container, stepFragment,"type")
                    .show(stepFragment).commit();
        }else{
            mGoodsTypeId = eventId;
            submitMarketMsg();
        }
    }

    @Subscribe
    public void stepType(FormStepTypeEvent event){
        mGoodsTypeId = event.eventType;
        submitMarketMsg();
    }

    @Override
    public void onBackPressed() {
        // On the first step the activity finishes, and super.onBackPressed still runs afterward.
        if(getSupportFragmentManager().getBackStackEntryCount() == 1)
            finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus stops delivering to a destroyed
        // activity.
        EventBus.getBus().unregister(this);
    }
}
