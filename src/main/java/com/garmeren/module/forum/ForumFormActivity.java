/*
 * Runs a multi-step form that posts a forum entry with optional image or video attachments. The
 * step fragments report back through Otto bus events: step one gives the title and message, step
 * two gives the attachment paths, link and location flag, and an optional type step gives the
 * event type id. submitChatMsg then validates the input, shows a progress dialog and picks an
 * upload route from the first attachment. A video is uploaded before the entry is submitted; an
 * image is uploaded after, keyed by the new entry's id. Each further attachment is uploaded and
 * sent as a comment on the entry, and the activity finishes when the expected result arrives.
 */
package com.garmeren.module.forum;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.garmeren.module.market.FormStepTypeFragment;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

/**
 * Reads its extras once in onCreate and is registered on the bus from onCreate to onDestroy. The
 * step events only reach it in that window, and the fields they fill are read later by submission
 * and upload callbacks.
 */
public class ForumFormActivity extends DefaultActivity {
    private static final String TAG = "ForumFormActivity";
    /**
     * Besides holding the step fragments, this view is the anchor for every Snackbar shown by the
     * failure branches.
     */
    private LinearLayout llContainer;
    private String mTitle;
    private String mContentMsg;
    /**
     * Attachment paths from step two. Index 0 decides the upload route, and indices from 1 upward
     * are each sent as a comment. It must be set before submitChatMsg runs, because size() is
     * called on it without a null check.
     */
    private List<String> mPath;
    /**
     * Sent as the pageurl parameter only when it is non-empty.
     */
    private String mLink;
    /**
     * Opened in submitChatMsg before any network call. Every dismissal checks for null and
     * isShowing, so reaching a second dismiss does nothing.
     */
    private ProgressDialog progress;
    /**
     * When true, submitChatMsg adds a geocode parameter if the stored location passes
     * Util.validateLocation.
     */
    private boolean mChecked = false;
    /**
     * Used as the first argument of chatApi in submit and in the video storage keys. It is set
     * from eventId when no type step is shown, or from the type step's event otherwise.
     */
    private Long mEventTypeId;
    /**
     * Tracks the fragment currently in the container, so onActivityResult can tell whether step
     * two is showing.
     */
    private Fragment stepFragment;
    /**
     * getLongExtra falls back to -1 when the intent carries no eventId.
     */
    private Long eventId;
    /**
     * Chooses the action bar title in onCreate and whether stepTwo inserts the type-picking step
     * before submitting.
     */
    private boolean isShowList;
    /**
     * Counts extra image comments already confirmed. It is only incremented, and only when there
     * are exactly three paths.
     */
    private int mTotle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration happens before initFragment, so the bus can already deliver step one's
        // event once that fragment posts it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        EventBus.getBus().register(this);
        Intent intent = getIntent();
        eventId = intent.getLongExtra("eventId", -1);
        isShowList = intent.getBooleanExtra("isShow", false);
        String title          = intent.getStringExtra("title");
        // With isShow true the title is the fixed "Create Forum" and the intent's title is
        // ignored.
        setActionBarTitle(isShowList ? "Create Forum" : title);
        initView();
        initFragment();
    }

    private void initFragment() {
        // The step one transaction is added to the back stack, so step one alone gives a back
        // stack count of 1. onBackPressed relies on that count.
        stepFragment = ForumStepOneFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.ll_container, stepFragment, "one")
                .show(stepFragment)
                .commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only delegates; this activity adds no menu handling of its own.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // At step one, popping the only entry would leave an empty container, so the activity
        // finishes instead. At later steps super pops back one step.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
        super.onBackPressed();
    }

    private void initView() {
        // Must run before any Snackbar, since the failure branches use llContainer as their
        // anchor.
        llContainer = (LinearLayout) findViewById(R.id.ll_container);
    }

    /**
     * submit assigns nChat before calling nextStep, so an implementation may read nChat without a
     * null check.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }

    /**
     * Validates title, then message, and returns before the progress dialog opens. A blank field
     * therefore leaves the form usable with only a Snackbar shown.
     */
    private void submitChatMsg() {
        List<NameValue> params = NameValue.list();
        if (TextUtils.isEmpty(mTitle)) {
            Snackbar.make(llContainer, R.string.tip_title_not_null, Snackbar.LENGTH_SHORT).show();
            return;
        }
        params.add(new NameValue("title", mTitle));
        if (TextUtils.isEmpty(mContentMsg)) {
            Snackbar.make(llContainer, R.string.tip_message_not_null, Snackbar.LENGTH_SHORT).show();
            return;
        }
        params.add(new NameValue("message", mContentMsg));
        // For example, lat 1.5 and lng 2.5 give the parameter "1.5,2.5". Without mChecked, or if
        // the location check fails, no geocode is sent.
        if (mChecked && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng))
            params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        if (!TextUtils.isEmpty(mLink)) params.add(new NameValue("pageurl", mLink));
        // The same form type value 29 that doChatMsgForm puts into the intent.
        params.add(new NameValue("type", 29));
        // Both boolean flags are false, so the dialog is determinate and not cancelable. Only the
        // code paths below can close it.
        progress = ProgressDialog.show(this, null, null, false, false);
        // The route is chosen by substring match on the first path. "a.mp4" goes to the video
        // route and "b.img" to the image route. A path containing ".mp4" is checked first.
        if (mPath.size() > 0) {
            if (mPath.get(0).contains(".mp4")) {
                postVideoResource(params);
            } else if (mPath.get(0).contains(".img")) {
                postImageResource(params);
            }
        } else {
            // With no attachments, submit gets no next step. Its success branch then finishes the
            // activity, because the path count is not above 1.
            submit(params, null);
        }
    }

    /**
     * The entry is created first through submit. The first image is then uploaded under a key that
     * includes the new chat's ID and attached with a second chatApi call, after which any
     * remaining attachments become comments.
     */
    private void postImageResource(final List<NameValue> params) {
        submit(params, new NextStepTask() {
            @Override
            public void nextStep() {
                // For example, account 42, chat ID 7 and time 1000 give "flash/42/sc7-1000.jpg".
                // The millisecond suffix keeps repeated uploads for one chat from reusing a key.
                final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                transferMgr.upload(key, mPath.get(0), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long ID, final String path, String key) {
                        // The local file at the path reported by the listener is removed once the
                        // upload has succeeded.
                        File mFile = new File(path);
                        if (mFile.exists()) {
                            mFile.delete();
                        }
                        // Image URLs are built from the S3 domain, while the video routes use the
                        // S3 bucket name instead.
                        String pageUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        final List<NameValue> params = NameValue.list();
                        params.add(new NameValue("fileurl", pageUrl));
                        // Unlike submit, this call passes no event type id and the new chat's id,
                        // together with only the fileurl parameter.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> commentList) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog closes as soon as the attach call answers,
                                        // whatever the result, so the comment uploads below run
                                        // without it.
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        // Only a ret of 1 counts as success; anything else shows
                                        // the update-failed Snackbar and leaves the page open.
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Listeners are told about the changed chat before
                                                    // the extra uploads start, so they see it even if a
                                                    // later comment fails.
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                    // All extra uploads are started in one pass without
                                                    // waiting. Their callbacks can arrive in any order,
                                                    // and the finish decisions below depend on arrival
                                                    // order, not path order.
                                                    if (mPath.size() > 1) {
                                                        for (int j = 1; j < mPath.size(); j++) {
                                                            if (mPath.get(j).contains(".img")) {
                                                                // Extra image keys use the chat's following id
                                                                // rather than its ID, with the same millisecond
                                                                // suffix.
                                                                final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.getFollowingId() + "-" + System.currentTimeMillis() + ".jpg";
                                                                TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                                                                transferMgr.upload(key, mPath.get(j), new TransferUploadListener() {
                                                                    @Override
                                                                    public void onSuccess(Long ID, final String path, String key) {
                                                                        String pageUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                                                                        List<NameValue> nameValues = NameValue.list();
                                                                        nameValues.add(new NameValue("pageurl", pageUrl));
                                                                        nameValues.add(new NameValue("message", "host post"));
                                                                        // Each extra file becomes a comment carrying its URL
                                                                        // as pageurl and the fixed message "host post".
                                                                        CommentProxy.getInstance().sendComment(nChat.getFollowingId(), nChat.getId(), 6, 48, nameValues, new CommentCallback() {
                                                                            @Override
                                                                            public void callback(Comment comment) {
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        // With two paths the single comment finishes at
                                                                                        // once. With four or more paths, mTotle is never
                                                                                        // incremented, so the first confirmed image comment
                                                                                        // finishes the activity.
                                                                                        if (ret == 1) {
                                                                                            // with three files, the first extra comment only counts; the next one closes the page
                                                                                            if (mTotle == 0 && mPath.size() == 3) {
                                                                                                mTotle++;
                                                                                            } else {
                                                                                                //发送图片评论，都是成功  关闭页面
                                                                                                finish();
                                                                                            }
                                                                                        } else {
                                                                                            Snackbar.make(llContainer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Long id) {
                                                                    }
                                                                });
                                                            } else if (mPath.get(j).contains(".mp4")) {
                                                                TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                                                                final File file = new File(mPath.get(j));
                                                                // Video keys use the event type id and the file's
                                                                // own name. For example, type 5 and "/x/clip.mp4"
                                                                // give "flash/5/clip.mp4".
                                                                transferMgr.upload("flash/" + String.valueOf(mEventTypeId) + "/" + file.getName(), mPath.get(j), new TransferUploadListener() {
                                                                    @Override
                                                                    public void onSuccess(Long ID, final String path, String key) {
                                                                        String pageUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                                                                        List<NameValue> nameValues = NameValue.list();
                                                                        nameValues.add(new NameValue("pageurl", pageUrl));
                                                                        nameValues.add(new NameValue("message", "host post"));
                                                                        CommentProxy.getInstance().sendComment(nChat.getFollowingId(), nChat.getId(), 6, 48, nameValues, new CommentCallback() {
                                                                            @Override
                                                                            public void callback(Comment comment) {
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        // Any confirmed video comment finishes the activity
                                                                                        // at once, without consulting mTotle.
                                                                                        if (ret == 1) {
                                                                                            //发送视频评论关闭页面
                                                                                            finish();
                                                                                        } else {
                                                                                            Snackbar.make(llContainer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Long id) {
                                                                    }
                                                                });
                                                            }
                                                        }

                                                    } else {
                                                        //没有图片信息，就传完chat就该关闭页面了
                                                        finish();
                                                    }

                                                }
                                            });
                                        } else {
                                            // Reached when the attach call's ret is not 1. The
                                            // entry already exists at this point; only the image
                                            // attachment was not confirmed.
                                            Snackbar.make(llContainer, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long id) {
                        // A failed first-image upload reports through submitFailed, which closes
                        // the progress dialog.
                        submitFailed();
                    }
                });
            }
        });
    }

    /**
     * The video is uploaded before the entry exists, so its URL can go into the same parameters
     * used to create it. The progress dialog stays open until submit's callback.
     */
    private void postVideoResource(final List<NameValue> params) {
        TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
        final File file = new File(mPath.get(0));
        transferMgr.upload("flash/" + mEventTypeId + "/" + file.getName(), mPath.get(0), new TransferUploadListener() {
            @Override
            public void onSuccess(Long ID, final String path, String key) {
                String pageUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                // This mutates the list built by submitChatMsg. If mLink was set, the list then
                // holds two pageurl entries.
                params.add(new NameValue("pageurl", pageUrl));
                // No next step is passed, so submit's own branch posts the change event and
                // handles attachments from index 1 onward.
                submit(params, null);
            }

            @Override
            public void onFailure(Long id) {
                // On upload failure the progress dialog opened by submitChatMsg is dismissed
                // here.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                // The entry is never submitted on this branch, so nothing needs undoing.
                Snackbar.make(llContainer, R.string.tip_submit_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the entry under mEventTypeId. On success it either hands the created chat to
     * nextStepTask or handles the remaining attachments itself. On failure it closes the progress
     * dialog and shows a Toast.
     */
    private void submit(List<NameValue> params, final NextStepTask nextStepTask) {
        ChatProxy.getInstance().chatApi(mEventTypeId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat nChat, List<Comment> commentList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A ret of 1 with a null chat is treated as failure, because every later
                        // step needs the chat's ids.
                        if (ret == 1 && nChat != null) {
                            if (nextStepTask != null) {
                                // The chat must be assigned before nextStep runs, since the image
                                // route reads nChat inside it.
                                nextStepTask.nChat = nChat;
                                nextStepTask.nextStep();
                            } else {
                                // Progress is not dismissed on this branch. It stays visible until
                                // finish() closes the activity.
                                EventBus.getBus().post(new ChatChangedEvent(2, nChat));
                                // Index 0 was either uploaded before submission (video) or is not
                                // part of this branch. The loop therefore starts at 1.
                                if (mPath.size() > 1) {
                                    for (int j = 1; j < mPath.size(); j++) {
                                        if (mPath.get(j).contains(".img")) {
                                            // Keyed like the extras of the image route: account,
                                            // following id and millisecond time.
                                            final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.getFollowingId() + "-" + System.currentTimeMillis() + ".jpg";
                                            TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                                            transferMgr.upload(key, mPath.get(j), new TransferUploadListener() {
                                                @Override
                                                public void onSuccess(Long ID, final String path, String key) {
                                                    String pageUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                                                    List<NameValue> nameValues = NameValue.list();
                                                    nameValues.add(new NameValue("pageurl", pageUrl));
                                                    nameValues.add(new NameValue("message", "host post"));
                                                    CommentProxy.getInstance().sendComment(nChat.getFollowingId(), nChat.getId(), 6, 48, nameValues, new CommentCallback() {
                                                        @Override
                                                        public void callback(Comment comment) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Worked case: with paths [video, image, image], the
                                                                    // first confirmed image raises mTotle from 0 to 1
                                                                    // and the second finishes the page.
                                                                    if (ret == 1) {
                                                                        // with three files, the first extra comment only counts; the next one closes the page
                                                                        if (mTotle == 0 && mPath.size() == 3) {
                                                                            mTotle++;
                                                                        } else
                                                                            //发送图片评论，都是成功  关闭页面
                                                                            finish();
                                                                    } else {
                                                                        Snackbar.make(llContainer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailure(Long id) {
                                                }
                                            });
                                        } else if (mPath.get(j).contains(".mp4")) {
                                            TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                                            final File file = new File(mPath.get(j));
                                            transferMgr.upload("flash/" + String.valueOf(mEventTypeId) + "/" + file.getName(), mPath.get(j), new TransferUploadListener() {
                                                @Override
                                                public void onSuccess(Long ID, final String path, String key) {
                                                    // Video comments here also use the bucket-based URL
                                                    // form.
                                                    String pageUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                                                    List<NameValue> nameValues = NameValue.list();
                                                    nameValues.add(new NameValue("pageurl", pageUrl));
                                                    nameValues.add(new NameValue("message", "host post"));
                                                    CommentProxy.getInstance().sendComment(nChat.getFollowingId(), nChat.getId(), 6, 48, nameValues, new CommentCallback() {
                                                        @Override
                                                        public void callback(Comment comment) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // A video comment finishes on its first
                                                                    // confirmation, even if image comments are still
                                                                    // outstanding.
                                                                    if (ret == 1) {
                                                                        //发送视频评论关闭页面
                                                                        finish();
                                                                    } else {
                                                                        Snackbar.make(llContainer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailure(Long id) {
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    //没有图片信息，发送视频信息后该关闭页面了
                                    finish();
                                }
                            }
                        } else {
                            // Reached when ret is not 1 or no chat came back, and no upload has
                            // started on this route.
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            // This failure uses a Toast, unlike the Snackbar failures elsewhere.
                            Toast.makeText(ForumFormActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the intent that onCreate reads. Passing isShow true adds the type step and replaces
     * the given title with "Create Forum".
     */
    public static void doChatMsgForm(Context context, Long eventId, String title, boolean isShow) {
        Intent intent = new Intent(context, ForumFormActivity.class);
        // onCreate does not read this extra; the submitted type value 29 is hard-coded in
        // submitChatMsg.
        intent.putExtra("form_type", 29);
        intent.putExtra("eventId", eventId);
        intent.putExtra("title", title);
        intent.putExtra("isShow", isShow);
        context.startActivity(intent);
    }

    /**
     * Wraps its work in runOnUiThread so that callers on any thread, such as upload listeners, can
     * use it.
     */
    private void submitFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                // Used only when the first image upload fails, so the message is specifically
                // about the image file.
                Snackbar.make(llContainer, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded only while step two is the current fragment, since stepFragment
        // is replaced at each step.
        if (stepFragment != null && stepFragment instanceof ForumStepTwoFragment) {
            stepFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe
    public void stepOne(final ForumStepOneEvent event) {
        mTitle = event.title;
        mContentMsg = event.message;
        // isShowList is passed on so step two knows whether a type step follows.
        stepFragment = ForumStepTwoFragment.newInstance(isShowList);
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.ll_container, stepFragment, "two")
                .show(stepFragment)
                .commit();
    }

    @Subscribe
    public void stepTwo(final ForumStepTwoEvent event) {
        mPath = event.path;
        mLink = event.link;
        mChecked = event.checked;
        if (isShowList) {
            // Only the type step changes the action bar title; going back does not restore the
            // previous one.
            setActionBarTitle("Forum Type");
            stepFragment = FormStepTypeFragment.newInstance(eventId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.ll_container, stepFragment,"type")
                    .show(stepFragment)
                    .commit();
        }else {
            // Without a type step, the launching eventId (possibly -1) serves as the event type
            // for the submission and the video keys.
            mEventTypeId = eventId;
            submitChatMsg();
        }
    }

    @Subscribe
    public void stepType(final FormStepTypeEvent event) {
        mEventTypeId = event.eventType;
        submitChatMsg();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters after super.onDestroy, ending the registration made in onCreate so a
        // finished activity no longer receives step events.
        EventBus.getBus().unregister(this);
    }
}
