/*
 * Hosts a ChatAppsItemFragment for adding or editing an app entry, then submits whatever the
 * fragment reports. The fragment sends an AppEvent over the Otto bus to stepType, which copies the
 * name, type, location, store paths, image paths, target chat and id/label lists into fields and
 * calls submitAppsMsg. submitAppsMsg builds the request parameters, shows a blocking progress
 * dialog and calls submit, which sends them through ChatProxy; when a main image path is present,
 * a NextStepTask then uploads images with TransferMgr, attaches the resulting URL to the chat and
 * posts a cover comment. Network and upload callbacks switch to the UI thread before touching
 * views, the dialog or finish. flag picks add or edit mode at start, while flag1 picks the create
 * or update branch at submit time.
 */
package com.garmeren.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.AppEvent;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.fragments.ChatAppsItemFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AllAppsActivity extends DefaultActivity{
	/**
	 * Read from the "eventId" extra, defaulting to -1 when absent.
	 */
	private Long eventId;
	/**
	 * 1 means edit mode, which sets the edit title and passes itemId to the fragment; any other
	 * value means add mode.
	 */
	private int flag;
	private static final String TAG = AllAppsActivity.class.getSimpleName();
	private LinearLayout layout_2;
    private Fragment stepFragment;
    private Long itemId;
    private String title;
    private Chat chat;
    private Double mLat;
    private Double mLng;
    /**
     * Stays 0 until the first cover comment succeeds while exactly two image paths exist; the next
     * success after that finishes the screen.
     */
    private int mTotle;
    private String appName;
    private String appInfo;
    private int appType;
    private String iosPath;
    private String androidPath;
    private String webPath;
    private Entry mEntry;
    /**
     * Image paths from the AppEvent: index 0 is the main image (also kept in mTag) and index 1 the
     * second image (also kept in pageUrl), so stepType needs at least two entries.
     */
    private List<String> mPath;
    private String mTag;
    /**
     * Holds a local path (mPath index 1) that is uploaded as a file, not a web address; an empty
     * string means there is no second image.
     */
    private String pageUrl;
    private ProgressDialog progress;
    private AppEvent appEvent;
    private List<Long> eventsId;
    /**
     * Copied from AppEvent.flag: 0 takes the create branch with no chat id, any other value
     * updates the chat in the chat field.
     */
    private int flag1;
    /**
     * Labels indexed by appType; the chosen label is written into extrainfo under "appType".
     */
    private List<String> appsType = new ArrayList<>();
    /**
     * Shared buffer for the extrainfo string, reset to length 0 before each build.
     */
    StringBuffer sb = new StringBuffer();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_apps);
        // Registration lets stepType receive AppEvents from the fragment; onDestroy undoes it.
        EventBus.getBus().register(this);
        Intent intent = getIntent();
        if (null != intent) {
            // With the extras missing, eventId becomes -1, itemId 1 and flag 0, which means add
            // mode.
            eventId = intent.getLongExtra("eventId", -1);
            itemId = intent.getLongExtra("itemId", 1);
            flag = intent.getIntExtra("flag", 0);
        }
        title = intent.getStringExtra("title");
        if(flag==1){
            setActionBarTitle(getResources().getString(R.string.all_apps_edit));
        }else{
            setActionBarTitle(getResources().getString(R.string.all_apps_add));
        }
        initView();
        initFragment();
    }

    /**
     * Always sends title, message, subtype, geocode and type 40; extrainfo is added only when all
     * three store paths are non-empty. For example, with iosPath "a", androidPath "b", webPath
     * "c", appType 1 and appsType ["x","y"], the string holds "#iOSPath=a ", "#AndroidPath=b ",
     * "#WebPath=c " and "#appType=y " in HashMap iteration order, which is not fixed. Keys with
     * empty values appear bare as "#key ".
     */
    private void submitAppsMsg() {
            List<NameValue> parameters = NameValue.list();
            parameters.add(new NameValue("title", appName));
            parameters.add(new NameValue("message", appInfo));
            parameters.add(new NameValue("subtype", appType));
            if (!TextUtils.isEmpty(iosPath) && !TextUtils.isEmpty(androidPath) && !TextUtils.isEmpty(webPath)){
                Map<String,String> infoMap =new HashMap<String,String>();
                // Seeds the map with whatever keys a fresh Chat parses; the four puts below
                // overwrite any of those keys that share a name.
                infoMap.putAll(new Chat().parseExtraInfo());
                infoMap.put("iOSPath", iosPath);
                infoMap.put("AndroidPath", androidPath);
                infoMap.put("WebPath", webPath);
                // appType serves as an index, so it has to be below appsType.size() or get throws.
                infoMap.put("appType",appsType.get(appType));
                sb.setLength(0);
                Iterator<String> iterator = infoMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value =infoMap.get(key);
                    if(!TextUtils.isEmpty(value)){
                        sb.append("#"+key + "="+value);
                    }else{
                        sb.append("#"+key);
                    }
                    sb.append(" ");
                }
                String keyValue = sb.toString();
                parameters.add(new NameValue("extrainfo", keyValue));
            }
            // String concatenation turns a null latitude or longitude into the text "null", for
            // example "null,null".
            parameters.add(new NameValue("geocode", mLat + "," + mLng));
        // Type 40 is the value that the update branch later checks with chat.Type == 40 to choose
        // the flash/ upload prefix.
        parameters.add(new NameValue("type", 40));
        // The dialog cannot be cancelled by the user; it goes away through dismissProgress,
        // submitFailed, the upload callbacks or finish.
        progress = ProgressDialog.show(this, null, null, false, false);
        // With a main image, the upload chain runs after the chat call; without one, a plain
        // submit follows, targeting no chat id when flag1 is 0 and the existing chat id otherwise.
        if (mPath.get(0) != null) {
            postImageResource(parameters);
        } else {
            submit(parameters, null, flag1 == 0 ? null : chat.getId());
        }
    }


    private void initView() {
        layout_2 = (LinearLayout)findViewById(R.id.ll_apps_layout);
    }

    private void initFragment() {
        // Edit mode gives the fragment the item id and flag so it can load the existing entry; add
        // mode uses the no-argument factory.
        if(flag==1){
            stepFragment= ChatAppsItemFragment.newInstance(itemId,flag);
        }else{
            stepFragment = ChatAppsItemFragment.newInstance();
        }
        // The fragment fills the ll_apps_layout container; no back-stack entry is added here.
        getSupportFragmentManager().beginTransaction().replace(R.id.ll_apps_layout, stepFragment).show(stepFragment).commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With exactly one back-stack entry the activity is finished, and super.onBackPressed
        // still runs afterwards.
        if(getSupportFragmentManager().getBackStackEntryCount()==1){
            finish();
        }
        super.onBackPressed();
    }

    /**
     * Starts the screen in add mode: no flag extra is set, so flag reads 0 and itemId falls back
     * to 1.
     */
    public static void creatApp(Context context, Event event) {
        Intent i = new Intent(context, AllAppsActivity.class);
        i.putExtra("eventId", event.ID);
        i.putExtra("title", event.getTitle());
        context.startActivity(i);
    }

    @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Every activity result is passed on to the hosted fragment, as long as it exists.
      if(stepFragment!= null){
    	  stepFragment.onActivityResult(requestCode, resultCode, data);
      }
   }

    /**
     * Both branches run the first submit and then continue in NextStepTask.nextStep, where nChat
     * holds the chat returned by that call.
     */
    private void postImageResource(List<NameValue> parameters) {
        if(flag1==0){
            // Create branch: submit gets a null chat id, and nChat is the newly returned chat.
            submit(parameters, new NextStepTask() {
                @Override
                void nextStep() {
                    // The remote name is built from the account id, the chat id and the current
                    // millis, e.g. account 7 and chat 42 give "flash/7/sc42-<millis>.jpg".
                    String flashPath = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                    TransferMgr transfer = new TransferMgr(AllAppsActivity.this);
                    transfer.upload(flashPath , mTag, new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String tag, String path) {
                            // Treats tag as a local file and removes it once the upload has
                            // succeeded.
                            File file = new File(tag);
                            if(file.exists()){
                                file.delete();
                            }
                            // Public address = S3 domain plus the remote path returned by the
                            // upload.
                            final String pageUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + path;
                            List<NameValue> parameters = NameValue.list();
                            parameters.add(new NameValue("fileurl", pageUrl));
                            // Attaches the uploaded image to the new chat as "fileurl", sending no
                            // event id.
                            ChatProxy.getInstance().chatApi(null, nChat.getId(), parameters, new ChatCallback() {
                                @Override
                                public void callback(final Chat chatResult, List<Comment> commentList) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (null != progress) {
                                                if (progress.isShowing()) {
                                                    progress.dismiss();
                                                }
                                            }
                                            // The chat update counts as successful only when ret
                                            // is 1.
                                            if (1 == ret) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Code 2 is the same change code used when a chat is
                                                        // created without images.
                                                        EventBus.getBus().post(new ChatChangedEvent(2, chatResult));
                                                        // The second image is uploaded only when its path
                                                        // contains ".img".
                                                        if(mPath.get(1).contains(".img")){
                                                            // This name uses the chat's following id where the
                                                            // first upload used the chat id.
                                                            String flashPath1 = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.getFollowingId() + "-" + System.currentTimeMillis() + ".jpg";
                                                            TransferMgr transfer = new TransferMgr(AllAppsActivity.this);
                                                            transfer.upload(flashPath1, mPath.get(1), new TransferUploadListener() {
                                                                @Override
                                                                public void onSuccess(Long id, String tag, String path) {
                                                                    final String pageUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + path;
                                                                    List<NameValue> parameters = NameValue.list();
                                                                    parameters.add(new NameValue("pageurl", pageUrl));
                                                                    parameters.add(new NameValue("message", "host post"));
                                                                    // Posts the second image as a comment with the fixed
                                                                    // message "host post", using the same 6 and 48
                                                                    // arguments as the update branch.
                                                                    CommentProxy.getInstance().sendComment(nChat.getFollowingId(), nChat.getId(), 6, 48, parameters, new CommentCallback() {
                                                                        @Override
                                                                        public void callback(Comment comment) {
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (1 == ret) {
                                                                                        // The first success with exactly two paths only
                                                                                        // bumps mTotle; any other success finishes the
                                                                                        // screen.
                                                                                        if (mTotle == 0 && mPath.size() == 2) {
                                                                                            mTotle = mTotle + 1;
                                                                                        } else {
                                                                                            finish();
                                                                                        }
                                                                                    } else {
                                                                                        // Comment sending failed; the screen stays open.
                                                                                        Snackbar.make(layout_2, R.string.tip_send_failed, Snackbar.LENGTH_SHORT)
                                                                                                .show();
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
                                                        // Runs as soon as the chat update succeeds, whether
                                                        // or not a second upload was started above.
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                // Attaching the image URL failed; the dialog has
                                                // already been dismissed, so the user can retry.
                                                Snackbar.make(layout_2, R.string.tip_update_failed, Snackbar.LENGTH_SHORT)
                                                        .show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {
                            // The main image upload failed, so the dialog is dismissed and an
                            // error is shown on the UI thread.
                            submitFailed();
                        }
                    });
                }
            }, null);
        }else{
            // Update branch: submit gets the existing chat's id, and nChat holds the updated
            // result.
            submit(parameters, new NextStepTask() {
                @Override
                void nextStep() {
                    // With fewer than two image paths, nothing more happens in this task.
                    if(mPath.size()>=2){
                        final String tag = mTag;
                        TransferMgr transfer = new TransferMgr(AllAppsActivity.this);
                        final File file = new File(tag);
                        // Type 40 chats upload under flash/, others under file/; the suffix is
                        // millis % 10000, so millis ending in 123456 give "sc42-3456.jpg" for chat
                        // 42.
                        String str2 = (chat.Type ==40)?
                                "flash/" + chat.getFollowingId() + "/sc" + chat.ID+ "-" + System.currentTimeMillis() % 10000 + ".jpg" :
                                "file/" + chat.getFollowingId() + "/sc" + chat.ID+ "-" + System.currentTimeMillis() % 10000 + ".jpg";
                        transfer.upload(str2, tag, new TransferUploadListener() {
                            @Override
                            public void onSuccess(Long id, String tag, String path) {
                                File file1 = new File(tag);
                                if (file1.exists()) {
                                    file1.delete();
                                }

                                // Paths starting with "file" are served from the S3 bucket host;
                                // all others use the S3 domain.
                                String pageUrl = path.startsWith("file")?"http://" + TransferConfig.get().getS3Bucket() + "/" + path: "http://" + TransferConfig.get().getS3Domain() + "/" + path;
                                List<NameValue> nameValues = NameValue.list();
                                nameValues.add(new NameValue("fileurl", pageUrl));
                                // Without a chat there is nothing to attach the URL to, so the
                                // chain stops after dismissing the dialog.
                                if (chat == null) {
                                    dismissProgress();
                                    return;
                                }
                                ChatProxy.getInstance().chatApi(null, chat.getId(), nameValues, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chatResult, List<Comment> commentList) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgress();
                                                if (1 == ret) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Code 0 marks an updated chat, while the create
                                                            // paths post code 2.
                                                            EventBus.getBus().post(new ChatChangedEvent(0, chatResult));
                                                            finish();
                                                        }
                                                    });
                                                } else {
                                                    Snackbar.make(layout_2, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Long id) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The main image upload failed; the error is shown and the
                                        // dialog dismissed on the UI thread.
                                        Snackbar.make(layout_2, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
                                        dismissProgress();
                                    }
                                });
                            }
                        });

                        // This fetches page 1 with up to 10 comments of type 6 and deletes the
                        // first one, if there is one, before a replacement is posted.
                        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, true, 10, 1, new CommentListCallback() {
                            @Override
                            public void callback(List<Comment> commentList) {
                                // Runs either right away or after the old comment is deleted, so a
                                // new cover comment is posted only once the list has been handled.
                                BaseCallback afterDelete = new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        // pageUrl here is the field (image path index 1); an empty
                                        // string skips the second upload.
                                        if(pageUrl.length()>0){
                                            // nChat is this task's result chat, set by submit
                                            // before nextStep runs.
                                            String flashPath1 = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.getFollowingId() + "-" + System.currentTimeMillis() + ".jpg";
                                            TransferMgr transfer = new TransferMgr(AllAppsActivity.this);
                                            // Uploads the local second-image file named by
                                            // pageUrl.
                                            transfer.upload(flashPath1, pageUrl, new TransferUploadListener() {
                                                @Override
                                                public void onSuccess(Long id, String tag, String path) {
                                                    final String pageUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + path;
                                                    List<NameValue> parameters = NameValue.list();
                                                    parameters.add(new NameValue("pageurl", pageUrl));
                                                    parameters.add(new NameValue("message", "host post"));
                                                    CommentProxy.getInstance().sendComment(nChat.getFollowingId(), nChat.getId(), 6, 48, parameters, new CommentCallback() {
                                                        @Override
                                                        public void callback(Comment comment) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (1 == ret) {
                                                                        // Same counting rule as the create branch: the first
                                                                        // success with two paths only increments mTotle.
                                                                        if (mTotle == 0 && mPath.size() == 2) {
                                                                            mTotle = mTotle + 1;
                                                                        } else {
                                                                            finish();
                                                                        }
                                                                    } else {
                                                                        Snackbar.make(layout_2, R.string.tip_send_failed, Snackbar.LENGTH_SHORT)
                                                                                .show();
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
                                };
                                // With no old comment there is nothing to delete, so the
                                // replacement follows directly.
                                if (commentList.isEmpty()) {
                                    afterDelete.callback();
                                } else {
                                    Comment oldComment = commentList.get(0);
                                    // afterDelete is passed as the delete callback, so the upload
                                    // starts only after the server answers.
                                    CommentProxy.getInstance().deleteComment(oldComment.getFollowingId(), oldComment.getId(), afterDelete);
                                }
                            }
                        });
                    }
                }
            },chat.getId());
        }

    }

    // Work that runs once the chat has been created, with the created chat in nChat.
    private abstract class NextStepTask {
        /**
         * Set by submit from the chat call's result just before nextStep runs, so it is null
         * before then.
         */
        Chat nChat;
        abstract void nextStep();
    }


    /**
     * The event id is taken from eventsId at index appType. commType is passed as chatApi's second
     * argument: null in the create paths, an existing chat id in the update paths. With a task,
     * the dialog stays up and the task takes over; without one, the screen posts code 2 and
     * finishes.
     */
    private void submit(List<NameValue> nameValues, final NextStepTask nextStepTask, Long commType) {
            ChatProxy.getInstance().chatApi(eventsId.get(appType),commType, nameValues, new ChatCallback() {
                @Override
                public void callback(final Chat chatResult, List<Comment> commentList) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success needs both ret equal to 1 and a non-null chat, because the
                            // task and the change event both use chatResult.
                            if (1 == ret && chatResult != null) {
                                if (nextStepTask != null) {
                                    nextStepTask.nChat = chatResult;
                                    nextStepTask.nextStep();
                                } else {
                                    EventBus.getBus().post(new ChatChangedEvent(2, chatResult));
                                    finish();
                                }
                            } else {
                                // On failure the dialog is closed and a toast shown, so the user
                                // can submit again.
                                dismissProgress();
                                Toast.makeText(AllAppsActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });

    }

    private void submitFailed() {
        // Called from upload listener callbacks, so the view and dialog work is moved to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != progress) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
                Snackbar.make(layout_2, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Subscribe
    public void stepType(AppEvent appEvent){
        this.appName = appEvent.appName;
        this.appType = appEvent.appType;
        this.mLat = appEvent.lat;
        this.mLng = appEvent.lng;
        this.appInfo = appEvent.appInfo;
        this.iosPath = appEvent.iosPath;
        this.androidPath = appEvent.androidPath;
        this.webPath = appEvent.webPath;
        this.mPath = appEvent.imagePath;
        this.mTag = mPath.get(0);
        this.pageUrl = mPath.get(1);
        this.flag1 = appEvent.flag;
        this.chat = appEvent.chat;
        this.eventsId = appEvent.id;
        this.appsType = appEvent.str;
        submitAppsMsg();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate so the destroyed activity no longer receives AppEvents.
        EventBus.getBus().unregister(this);
    }

    /**
     * Entry point that passes the item id and mode; no eventId is set, so it reads as -1.
     */
    public static void goActivity(Context context, Long item, int flag){
        Intent intent = new Intent(context, AllAppsActivity.class);
        intent.putExtra("itemId",item);
        intent.putExtra("flag",flag);
        context.startActivity(intent);
    }

    private void  dismissProgress(){
        // Null and visibility checks let this be called before any dialog exists or after it has
        // already been dismissed.
        if(progress!=null&&progress.isShowing()){
            progress.dismiss();
        }
    }

}
