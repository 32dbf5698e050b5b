/*
 * Collects a match post across a sequence of form fragments and submits it as a chat through
 * ChatProxy. Each step fragment posts an event on the shared EventBus; the matching @Subscribe
 * method stores that step's values in the activity's fields and swaps in the next fragment. After
 * step three, an optional type step runs when isShowList is true. submitMatchMsg then fetches the
 * event, builds the request parameters and either submits directly or first creates the chat and
 * uploads a cover image. The bus registration made in onCreate is released in onDestroy.
 */
package com.garmeren.module.market;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.events.MatchFormStepOneEvent;
import com.garmeren.android.events.MatchFormStepThreeEvent;
import com.garmeren.android.events.MatchFormStepTwoEvent;
import com.garmeren.android.fragments.MatchStepOneFragment;
import com.garmeren.android.fragments.MatchStepThreeFragment;
import com.garmeren.android.fragments.MatchStepTwoFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

public class MatchFormActivity extends DefaultActivity {
    private static final String TAG = "MatchFormActivity";
    /**
     * Form values filled in by the step handlers; submitMatchMsg reads them only after step three
     * or the type step has run.
     */
    private String mTitle, mProject, mPlayer, mEggs, mEarn, mCover, mCash, mStartTime, mLink;
    private boolean mRtmp;

    /**
     * Callback run after submit creates a chat; submit stores the created chat in nChat before
     * calling nextStep, so nextStep can use its id.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }

    /**
     * Read from the "isShow" extra; when true, an extra type-selection step follows step three and
     * the action bar shows fixed titles.
     */
    public boolean isShowList;

    private View progressLayout;
    private Fragment stepFragment;
    private ProgressDialog progress;
    /**
     * Kept separately from stepFragment so onActivityResult can still reach the step one and step
     * three fragments after stepFragment moves on.
     */
    private Fragment mFragment;
    private Fragment mSecondFragment;
    private Long eventId;
    private Long mEventTypeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        progressLayout = findViewById(R.id.progress_layout);
        // Falls back to -1 when the launching intent carries no "eventId" extra.
        eventId = getIntent().getLongExtra("eventId", -1L);
        isShowList = getIntent().getBooleanExtra("isShow", false);
        setActionBarTitle(isShowList ? "Match Post" : getIntent().getStringExtra("event_title"));
        // Must be registered before the step fragments post their events, or the step handlers
        // would never run.
        EventBus.getBus().register(this);
        initFragment();
    }

    /**
     * Step one is added to the back stack, so the stack holds one entry while only that step is
     * showing; onBackPressed relies on this.
     */
    private void initFragment() {
        stepFragment = MatchStepOneFragment.newInstance();
        mFragment = stepFragment;
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.ll_container, stepFragment, "one")
                .show(stepFragment)
                .commit();
    }

    /**
     * Fetches the event first because the page URL needs its RTMP domain. Parameters are built
     * only when ret is 1, the event is non-null and the activity is not finishing; otherwise
     * nothing is submitted and no message is shown.
     */
    private void submitMatchMsg() {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null && !isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<NameValue> nameValues = NameValue.list();
                            nameValues.add(new NameValue("title", mTitle));
                            nameValues.add(new NameValue("message", mProject));
                            nameValues.add(new NameValue("address", mPlayer));
                            // Packs three values into one tagged string, e.g. earn "5", time
                            // "20:00", eggs "3" give "#earn=5 #time=20:00 #eggs=3".
                            nameValues.add(new NameValue("extrainfo", "#earn=" + mEarn + " #time=" + mStartTime + " #eggs=" + mEggs));
                            // mCash is a decimal string scaled to hundredths and rounded to the
                            // nearest whole number; a null or non-numeric value
                            // throws here on the UI thread.
                            nameValues.add(new NameValue("cashpoints", (int) Math.round(Double.valueOf(mCash) * 100)));
                            nameValues.add(new NameValue("type", 34));
                            nameValues.add(new NameValue("pageurl", Util.parseRtmpVhost(mLink, event.getRtmpDomain())));
                            if (mLink.startsWith("rtmp://"))
                                nameValues.add(new NameValue("subtype", 20));
                            else
                                nameValues.add(new NameValue("subtype", 22));

                            // A cover path containing ".img" takes the two-stage path that creates
                            // the chat and then uploads the image; a null cover submits the chat
                            // in one call.
                            if (mCover != null) {
                                if (mCover.contains(".img"))
                                    postImageResource(nameValues);
                            } else
                                submit(nameValues, null);

                        }
                    });
                }

            }
        });
    }

    /**
     * Runs in three stages: submit creates the chat, nextStep uploads the cover under a key built
     * from the new chat id, and a second chatApi call attaches the uploaded file URL to that chat.
     */
    private void postImageResource(final List<NameValue> params) {
        submit(params,
                new NextStepTask() {
                    @Override
                    public void nextStep() {
                        // Key layout is "flash/<account id>/sc<chat id>-<millis>.jpg", e.g.
                        // account 7, chat 42 gives "flash/7/sc42-<millis>.jpg"; the timestamp
                        // keeps repeated uploads for one chat distinct.
                        String cover = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-"
                                + System.currentTimeMillis() + ".jpg";

                        TransferMgr transferMgr = new TransferMgr(MatchFormActivity.this);
                        transferMgr.upload(cover, mCover, new TransferUploadListener() {
                            @Override
                            public void onSuccess(Long id, String path, String key) {
                                // The local source file is deleted once the upload succeeds,
                                // before the chat is updated.
                                File file = new File(path);
                                if (file.exists())
                                    file.delete();

                                String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                                List<NameValue> nameValues = NameValue.list();
                                nameValues.add(new NameValue("fileurl", url));
                                // Passes no event type and the existing chat id, so this call
                                // updates the chat created in the first stage instead of creating
                                // another one.
                                ChatProxy.getInstance().chatApi(null, nChat.getId(), nameValues, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat, List<Comment> commentList) {
                                        MatchFormActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (null != progress && progress.isShowing()) {
                                                    progress.dismiss();
                                                }
                                                if (ret == 1) {
                                                    MatchFormActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Code 2 with the updated chat tells bus subscribers
                                                            // the chat changed before the activity closes.
                                                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                            finish();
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
                                // An upload failure leaves the chat created in the first stage in
                                // place; only a message is shown.
                                submitFailed();
                            }
                        });
                    }
                });
    }

    /**
     * Uploads the local file at mLink, then stores its bucket URL as "pageurl" and continues the
     * same cover-or-submit choice as submitMatchMsg.
     */
    private void postVideoResource(final List<NameValue> params) {
        TransferMgr transferMgr = new TransferMgr(this);
        File file = new File(mLink);
        // The extension is taken after the last dot, e.g. "/sdcard/clip.mp4" gives "mp4"; the
        // account id and millisecond timestamp are joined with no separator.
        String key = "flash/" + mEventTypeId + "/" + AppConfiguration.get().ACCOUNT_ID + System.currentTimeMillis() + "." + mLink.substring(mLink.lastIndexOf(".") + 1);
        transferMgr.upload(key, mLink, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String key) {
                String pageUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                params.add(new NameValue("pageurl", pageUrl));
                if (mCover != null) {
                    if (mCover.contains(".img"))
                        postImageResource(params);
                } else
                    submit(params, null);

            }

            @Override
            public void onFailure(Long id) {
                Snackbar.make(progressLayout, R.string.tip_submit_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates the chat under mEventTypeId. With no task, a successful result posts
     * ChatChangedEvent and closes the activity; with a task, the chat is handed on and the task
     * decides what happens next.
     */
    private void submit(List<NameValue> nameValues, final NextStepTask task) {
        ChatProxy.getInstance().chatApi(mEventTypeId, null, nameValues, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> commentList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both ret equal to 1 and a non-null chat count as success; any other
                        // result only shows a toast and leaves the form open.
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                finish();
                            }
                        } else
                            Toast.makeText(MatchFormActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();

                    }
                });
            }
        });
    }

    /**
     * Launch helper; onCreate reads the eventId, isShow and event_title extras set here.
     */
    public static void doMarchForm(Context context, Long eventId, String title, boolean isShow) {
        Intent intent = new Intent(context, MatchFormActivity.class);
        intent.putExtra("form_type", 30);
        intent.putExtra("eventId", eventId);
        intent.putExtra("isShow", isShow);
        intent.putExtra("event_title", title);
        context.startActivity(intent);
    }

    /**
     * Runs on the UI thread because it is called from the upload listener; it clears the progress
     * dialog when one is showing before showing the message.
     */
    private void submitFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != progress && progress.isShowing()) {
                    progress.dismiss();
                }
                Snackbar.make(progressLayout, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Handles step one's event: stores title, player and cover, then replaces the container with
     * step two and adds it to the back stack so back returns to step one.
     */
    @Subscribe
    public void stepOne(MatchFormStepOneEvent oneEvent) {
        this.mTitle = oneEvent.title;
        this.mPlayer = oneEvent.player;
        this.mCover = oneEvent.cover;
        stepFragment = MatchStepTwoFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.ll_container, stepFragment, "two")
                .show(stepFragment)
                .commit();
    }

    /**
     * Handles step two's event: stores time, project, earn and cash, then shows step three, which
     * is kept in mSecondFragment for result forwarding.
     */
    @Subscribe
    public void stepTwo(MatchFormStepTwoEvent socialSubmitEvent) {
        this.mStartTime = socialSubmitEvent.time;
        this.mProject = socialSubmitEvent.project;
        this.mEarn = socialSubmitEvent.earn;
        this.mCash = socialSubmitEvent.cash;
        stepFragment = MatchStepThreeFragment.newInstance(isShowList);
        mSecondFragment = stepFragment;
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.ll_container, stepFragment, "three")
                .show(stepFragment)
                .commit();
    }

    /**
     * After step three, the type-selection step is shown when isShowList is true; otherwise the
     * launch eventId doubles as the event type and submission starts at once.
     */
    @Subscribe
    public void stepThree(MatchFormStepThreeEvent socialSubmitEvent) {
        this.mEggs = socialSubmitEvent.eggs;
        this.mLink = socialSubmitEvent.path;
        this.mRtmp = socialSubmitEvent.rtmp;
        if (isShowList) {
            setActionBarTitle("Match Type");
            stepFragment = FormStepTypeFragment.newInstance(eventId);
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.ll_container, stepFragment, "type")
                    .show(stepFragment)
                    .commit();
        } else {
            this.mEventTypeId = eventId;
            submitMatchMsg();
        }
    }

    /**
     * Only reached through the type step; the chosen type replaces eventId as the type the chat is
     * submitted under.
     */
    @Subscribe
    public void stepType(FormStepTypeEvent formStepTypeEvent) {
        this.mEventTypeId = formStepTypeEvent.eventType;
        submitMatchMsg();
    }

    /**
     * Forwards results received by the activity to the step one and step three fragments so they
     * can handle them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFragment != null && mFragment instanceof MatchStepOneFragment)
            mFragment.onActivityResult(requestCode, resultCode, data);

        if (mSecondFragment != null && mSecondFragment instanceof MatchStepThreeFragment)
            mSecondFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With one back-stack entry only step one is showing, so the activity finishes instead of
     * popping to an empty container; super still runs afterwards.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1)
            finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so the bus stops delivering step events to a
        // destroyed activity.
        EventBus.getBus().unregister(this);
    }
}
