/*
 * Collects a post for the event handed over by doCommonForm (title, text, price, optional web
 * address, map-picked location, filter choices and up to four photo or video paths) and publishes
 * it. The done action validates the fields, then submitMsg builds the request. A first path
 * containing .mp4 is uploaded before the chat is created, while one containing .img is uploaded
 * after it and attached by a second chat call. postComment then uploads each further image or
 * video path as a comment and closes the screen once the counted successes are reached. The
 * adapter, its delete buttons and the upload chain all share the mPath list.
 */
package com.garmeren.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.optionfilter.OptionFilterBar;
import com.garmeren.android.widget.optionfilter.OptionFilterConfig;
import com.garmeren.android.widget.optionfilter.OptionMenuPanel;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomFormActivity extends DefaultActivity {
    /**
     * Static so doCommonForm can hand the event over without putting it in the Intent; onCreate
     * closes the activity when it is missing, so the activity must only be started through doCommonForm.
     */
    private static Event mEvent;
    /**
     * Five filter values, each "0" until a filter choice fills it. onOptionsItemSelected copies
     * filter parameters with keys below 5 into the matching slot, and submitMsg sends slots 0 to 3
     * only when they differ from "0".
     */
    private final String[] FIELDS = {"0", "0", "0", "0", "0"};
    private View progressLayout;
    private EditText titleEditBox;
    private EditText contentEditBox;
    private EditText priceEditBox;
    private EditText webEditBox;
    private EditText locationEditBox;
    private ImageView pictureSelectBtn;
    private ImageView goMap;
    private TextView progressTipView;
    private OptionFilterBar filterBar;
    /**
     * Latest snapshot from the filter bar, refreshed on every filter change. It stays null until
     * the user picks an option; the form is then sent without subtype or id fields.
     */
    private Map<Integer, String> parameters;
    /**
     * Local paths of the picked media in selection order. Index 0 becomes the chat itself and
     * every later entry a comment, and the adapter displays this list directly.
     */
    private List<String> mPath = new ArrayList<>();
    private ImageViewChooseAdapter mAdapter;
    private RecyclerView rcyImagList;
    /**
     * Set only from an activity result carrying lat and lng; the zero default counts as "no
     * location" in validation.
     */
    private double mLng;
    private double mLat;
    private String currentChoose;
    /**
     * Shown by submitMsg as a non-cancelable dialog; failure paths and the image attach callback
     * dismiss it.
     */
    private ProgressDialog progress;
    /**
     * Counts finished comments so the last one ends the screen.
     */
    private int mTotle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView so that a start without doCommonForm, or a restart after
        // the process was recreated and the static field reset, closes at once instead of failing
        // on mEvent.
        if (mEvent == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_form_type);
        setActionBarTitle(mEvent.DeviceName);
        init();
    }

    private void init() {
        // Order matters: views must be found before listeners are attached to them and before
        // initData fills the filter bar and the list.
        initView();
        initListener();
        initData();
    }

    private void initView() {
        progressLayout = findViewById(R.id.progress_layout);
        progressTipView = (TextView) findViewById(R.id.progress_tip_view);
        titleEditBox = (EditText) findViewById(R.id.title_edit_box);
        contentEditBox = (EditText) findViewById(R.id.content_edit_box);
        priceEditBox = (EditText) findViewById(R.id.price_edit_box);
        webEditBox = (EditText) findViewById(R.id.web_edit_box);
        locationEditBox = (EditText) findViewById(R.id.location_edit_box);
        pictureSelectBtn = (ImageView) findViewById(R.id.picture_select_btn);
        goMap = (ImageView) findViewById(R.id.go_map);
        rcyImagList = (RecyclerView) findViewById(R.id.rcy_img_list);
        filterBar = (OptionFilterBar) findViewById(R.id.search_option_layout);
        OptionMenuPanel panel = (OptionMenuPanel)findViewById(R.id.search_menu_layout);
        // Bar and panel are wired to each other before initData supplies the option sets.
        filterBar.setMenuPanel(panel);
        panel.setFilterBar(filterBar);
    }

    private void initListener() {
        filterBar.setListener(new OptionFilterBar.OnFilterListener() {
            @Override
            public void onFilter(int category, int option) {
                // Keeps the whole parameter map rather than the single category and option passed
                // in; the values reach FIELDS only when done is pressed.
                parameters = filterBar.getParameters();
            }
        });

        pictureSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers a two-entry list whose values 1 and 2 select picture or video.
                // currentChoose records the choice, but the returned result is matched by request
                // code in onActivityResult.
                List<NameValue> items = new ArrayList<NameValue>();
                NameValue i1 = new NameValue(CustomFormActivity.this.getString(R.string.picture), 1);
                NameValue i2 = new NameValue(CustomFormActivity.this.getString(R.string.video), 2);
                items.add(i1);
                items.add(i2);
                OptionListDialog.show(CustomFormActivity.this, items, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        if (option == 1) {
                            currentChoose = "photo";
                            PickPhotoActivity.pickPhoto(CustomFormActivity.this, 1);
                        } else if (option == 2) {
                            currentChoose = "video";
                            PickVideoActivity.pickVideo(CustomFormActivity.this);
                        }
                    }
                });
            }
        });

        goMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinMapActivity.pinMap(CustomFormActivity.this);
            }
        });

    }

    private void initData() {

        // Horizontal strip of thumbnails backed directly by mPath.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rcyImagList.setLayoutManager(layoutManager);
        DividerDecoration divider = new DividerDecoration(this);
        rcyImagList.addItemDecoration(divider);
        // The adapter is created once and reused if initData runs again.
        if (mAdapter == null) {
            mAdapter = new ImageViewChooseAdapter();
        }
        rcyImagList.setAdapter(mAdapter);

        List<OptionFilterConfig> optionFilterConfigs = new ArrayList<>();
        // Looks for transfer entries sField_1 to sField_5; each one present becomes a filter whose
        // options are its value split on "|". For example, sField_3 holding "A|B" yields index 2
        // with texts A and B. Missing keys leave gaps in the indexes.
        for (int i = 1; i < 6; i++) {
            if (mEvent.hasTransferInfo("sField_" + i)) {
                String[] values = mEvent.getTransferInfo("sField_" + i).split("\\|");
                OptionFilterConfig config = new OptionFilterConfig();
                config.index = i -1;
                config.key = "sField_" + i;
                config.texts = values;
                optionFilterConfigs.add(config);
            }
        }

        filterBar.setData(optionFilterConfigs);

    }

    /**
     * Accepts any Context. The event stays in the static field after this screen closes, until the
     * next call replaces it.
     */
    public static void doCommonForm(Context activity, Event event) {
        mEvent = event;
        activity.startActivity(new Intent(activity, CustomFormActivity.class));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adds the done action that triggers validation and submission.
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button just closes the form; nothing entered is kept.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_done) {
            // Filter choices are copied into FIELDS only here. A value copied earlier stays in its
            // slot even if a later parameters map lacks that key.
            if(parameters!=null && parameters.size()!=0){
                for (Integer key : parameters.keySet()) {
                    if(key<5){
                        FIELDS[key] = parameters.get(key);
                    }
                }
            }

            // Checks run in a fixed order and only the first problem is reported: title, content,
            // price, location, then at least one media path. Text is trimmed, so whitespace alone
            // counts as empty.
            if(TextUtils.isEmpty(titleEditBox.getText().toString().trim())){
                Toast.makeText(CustomFormActivity.this,R.string.enter_title,Toast.LENGTH_SHORT).show();
            } else if(TextUtils.isEmpty(contentEditBox.getText().toString().trim())){
                Toast.makeText(CustomFormActivity.this,R.string.enter_content,Toast.LENGTH_SHORT).show();
            } else if(TextUtils.isEmpty(priceEditBox.getText().toString().trim())){
                Toast.makeText(CustomFormActivity.this,R.string.please_enter_price,Toast.LENGTH_SHORT).show();
            } else if(mLng == 0||mLat == 0){
                Toast.makeText(CustomFormActivity.this,R.string.location_required,Toast.LENGTH_SHORT).show();
            } else if(mPath.size() == 0){
                Toast.makeText(CustomFormActivity.this,R.string.choose_image_video,Toast.LENGTH_SHORT).show();
            } else {
               submitMsg();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitMsg() {

        // Request body for the new chat. geocode is latitude then longitude joined by a comma, for
        // example 52.1,4.3, and type is always 30.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", titleEditBox.getText().toString().trim()));
        params.add(new NameValue("message", contentEditBox.getText().toString().trim()));
        params.add(new NameValue("geocode",mLat+","+mLng));

        // pageurl is added here only when the web box has text; a leading video adds its own
        // pageurl later.
        if (!TextUtils.isEmpty(webEditBox.getText().toString().trim())) {
            params.add(new NameValue("pageurl", webEditBox.getText().toString().trim()));
        }
        params.add(new NameValue("cashpoints", priceEditBox.getText().toString().trim()));

        params.add(new NameValue("type", 30));
        // Slots still holding "0" are left out, so only chosen filter values are sent.
        if (!"0".equals(FIELDS[0])) {
            params.add(new NameValue("subtype", FIELDS[0]));
        }
        if (!"0".equals(FIELDS[1])) {
            params.add(new NameValue("originalid", FIELDS[1]));
        }
        if (!"0".equals(FIELDS[2])) {
            params.add(new NameValue("fromid", FIELDS[2]));
        }

        if (!"0".equals(FIELDS[3])) {
            params.add(new NameValue("referenceid", FIELDS[3]));
        }

        // The dialog is shown before branching because each branch starts an asynchronous network
        // call.
        progress = ProgressDialog.show(this,null,null,false,false);
        // Only the first path decides the flow: .mp4 is uploaded before the chat is created, .img
        // after it.
        if (mPath.size()>0) {
            if (mPath.get(0).contains(".mp4")) {
                postVideoResource(params);
            } else if(mPath.get(0).contains(".img")){
                postImageResource(params);
            }
        } else{
            submit(params,null);
        }

    }


    private void postVideoResource(final List<NameValue> params) {

        // The video key is "flash/", the event ID and the file's own name, because no chat exists
        // yet. For example, /sdcard/a/clip.mp4 for event 7 gives flash/7/clip.mp4.
        TransferMgr mgr = new TransferMgr(this);
        File file = new File(mPath.get(0));
        mgr.upload(
                "flash/" + mEvent.ID + "/" + file.getName(),
                mPath.get(0),
                new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String path, String key) {
                        // The public URL is built from the bucket name and the key, and sent as
                        // pageurl so the new chat carries the video.
                        String url = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                        params.add(new NameValue("pageurl", url));
                        // A null task makes submit post ChatChangedEvent and go on to postComment
                        // for the remaining paths.
                        submit(params,null);
                    }

                    @Override
                    public void onFailure(Long id) {
                        // On failure the progress dialog is dismissed and a snackbar is shown.
                        if (progress != null) {
                            progress.dismiss();
                        }
                        Snackbar.make(progressTipView, R.string.tip_submit_failed, Snackbar.LENGTH_SHORT).show();
                    }
                });
    }

    private void postImageResource(final List<NameValue> params){
        submit(params, new NextStepTask() {
            @Override
            public void nextStep() {
                // submit sets nChat just before calling nextStep, so the key can name the new
                // chat. For account 5 and chat 9 it reads flash/5/sc9-<millis>.jpg.
                String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                TransferMgr mgr = new TransferMgr(CustomFormActivity.this);
                mgr.upload(key, mPath.get(0), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String path, String key) {
                        // The local copy is removed once it is uploaded; the picture directory is
                        // cleared again when the screen closes.
                        File file = new File(path);
                        if (file.exists())
                            file.delete();

                        final String domain = TransferConfig.get().getS3Domain();
                        String url = "http://" + domain + "/" + key;

                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("fileurl", url));

                        // A second chat call, addressed by the chat's id instead of the event ID,
                        // attaches the uploaded image as fileurl.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> comments) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog is closed before ret is checked, so both
                                        // outcomes leave it dismissed.
                                        if (progress!=null&& progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The event carries the chat returned by this
                                                    // update, while comments are posted against nChat
                                                    // from the first call.
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                    postComment(nChat);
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
                        // The chat created by submit stays in place; this only closes the dialog
                        // and shows a toast.
                        submitFailed();
                    }
                });
            }
        });
    }

    private void postComment(final Chat chat) {
        // Index 0 was already used for the chat. With a single path there is nothing left to post,
        // and the else branch closes the screen at once.
        if(mPath.size()>1){
            // Reset so the count covers only this batch. All uploads are started in this loop
            // without waiting for each other, so their callbacks can arrive in any order.
            mTotle = 0;
            for (int i =1;i<mPath.size();i++){
                if (mPath.get(i).contains(".img")) {
                    // The key joins the account ID, the chat's following ID, the current time
                    // in milliseconds and the path index, so uploads in the same millisecond for
                    // the same chat get distinct keys.
                    String commentKey = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + chat.getFollowingId() + "-" + System.currentTimeMillis() + "-" + i + ".jpg";
                    TransferMgr commentMgr = new TransferMgr(this);
                    commentMgr.upload(commentKey, mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long commentId, String commentPath, String key) {
                            // Image comments build the URL from the S3 domain, while video
                            // comments below use the bucket name.
                            String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                            List<NameValue> params = NameValue.list();
                            params.add(new NameValue("pageurl", url));
                            params.add(new NameValue("message", "host post"));
                            CommentProxy proxy = CommentProxy.getInstance();
                            // Each comment goes to the chat's following ID and ID, with message
                            // "host post" and the file URL as pageurl.
                            proxy.sendComment(chat.getFollowingId(), chat.getId(), 6, 48, params,
                                    new CommentCallback() {
                                        @Override
                                        public void callback(Comment comment) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Only a successful comment advances mTotle. With
                                                    // three paths the target is 2, so the second success
                                                    // clears the picture directory and finishes.
                                                    if (ret == 1) {
                                                        // Every extra item is posted as a comment; each
                                                        // success increments the counter, and the last one
                                                        // cleans up and closes.
                                                        if (++mTotle >= mPath.size() - 1) {
                                                            FileUtil.deleteDirectory(FileUtil.getDirectory("picture"), false);
                                                            finish();
                                                        }
                                                    } else {
                                                        // A failed comment does not advance the counter, so
                                                        // the screen stays open with only this toast.
                                                        Toast.makeText(CustomFormActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });

                                        }
                                    });
                        }

                        // An upload failure here dismisses the progress dialog and shows a message.
                        @Override
                        public void onFailure(Long id) {
                            submitFailed();
                        }
                    });
                } else if (mPath.get(i).contains(".mp4")){
                    TransferMgr mgr = new TransferMgr(this);
                    // Video comments use the same event-based key form as postVideoResource, built
                    // from the file name.
                    File file = new File(mPath.get(i));
                    mgr.upload(
                            "flash/" + mEvent.ID + "/" + file.getName(),
                            mPath.get(i),
                            new TransferUploadListener() {
                                @Override
                                public void onSuccess(Long id, String path, String key) {
                                    String url = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                                    List<NameValue> params = NameValue.list();
                                    params.add(new NameValue("pageurl", url));
                                    params.add(new NameValue("message", "host post"));
                                    CommentProxy proxy = CommentProxy.getInstance();
                                    proxy.sendComment(chat.getFollowingId(), chat.getId(), 6, 48, params,
                                            new CommentCallback() {
                                                @Override
                                                public void callback(Comment comment) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (ret == 1) {
                                                                // A video comment counts like an image one; the
                                                                // last success cleans up and closes.
                                                                if (++mTotle >= mPath.size() - 1) {
                                                                    FileUtil.deleteDirectory(FileUtil.getDirectory("picture"), false);
                                                                    finish();
                                                                }
                                                            } else {
                                                                Toast.makeText(CustomFormActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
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
            }
        } else {
            // With only the first path there are no comments to wait for, so cleanup and finish
            // happen right away.
            FileUtil.deleteDirectory(FileUtil.getDirectory("picture"), false);
            finish();
        }

    }

    private void submitFailed() {
        // Upload and network listeners call this, so the dialog and toast work is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress!=null&& progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(CustomFormActivity.this, R.string.tip_upload_image_file_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void submit(final List<NameValue> params, final NextStepTask task) {
        // Creates the chat under the event. The chat id argument is null here, unlike the update
        // call in postImageResource.
        ChatProxy.getInstance().chatApi(mEvent.ID, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A result with ret equal to 1 and a chat either hands the chat to the
                        // follow-up task or, when there is no task, announces it and goes straight
                        // to the comments.
                        if (ret == 1 && chat != null) {
                            if (task!=null) {
                                task.nChat = chat;
                                task.nextStep();
                            } else{
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                postComment(chat);
                            }
                        } else {
                            if (progress!=null&& progress.isShowing()) {
                                progress.dismiss();
                            }
                            Toast.makeText(CustomFormActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, leaving mPath and the location unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                // Only the first returned path is used, so each pick adds one item. The fourth
                // item hides the add button, and a delete in ImageItemHolder shows it again.
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    mPath.add(photos[0]);
                    if (mPath.size() == 4) {
                        pictureSelectBtn.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 10){
                String[] videos = data.getStringArrayExtra("videos");
                if(videos.length>0){
                    mPath.add(videos[0]);
                    if (mPath.size() == 4) {
                        pictureSelectBtn.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 4) {
                // Missing extras default to 0, which validation treats as no location.
                mLat = data.getDoubleExtra("lat", 0);
                mLng = data.getDoubleExtra("lng", 0);
                GeocoderProxy geocoder = new GeocoderProxy(this);
                // Reverse geocoding only fills the visible address; submitMsg sends mLat and mLng.
                geocoder.searchAddressByGeo(mLat, mLng, new SearchAddressCallback() {
                    @Override
                    public void callback(boolean success, final GpsLocation location) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                locationEditBox.setText(location.address);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Nothing extra is released here; the static mEvent keeps the last event after the screen
        // is gone.
        super.onDestroy();

    }

    /**
     * Binds mPath by position, so every change to the list must be followed by
     * notifyDataSetChanged, as the pick and delete paths do.
     */
    private class ImageViewChooseAdapter extends RecyclerView.Adapter<ImageItemHolder> {

        @Override
        public ImageItemHolder onCreateViewHolder(ViewGroup parent, int position) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View view = inflater.inflate(R.layout.image_item_choose, parent, false);
            return new ImageItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ImageItemHolder holder, int position) {
            holder.bindData(mPath.get(position));
        }

        @Override
        public int getItemCount() {
            return mPath.size();
        }

    }

    private class ImageItemHolder extends RecyclerView.ViewHolder {
        private String path;
        private final ImageView imageItem;
        private final ImageView delImageItem;

        private ImageItemHolder(View view) {
            super(view);
            imageItem = (ImageView) view.findViewById(R.id.image_item);
            delImageItem = (ImageView) view.findViewById(R.id.del_image_item);
            delImageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by value, using the path this holder was last bound to; with
                    // duplicate paths the first equal entry is removed.
                    mPath.remove(path);
                    // Falling below four shows the add button again after onActivityResult hid it
                    // at four.
                    if(mPath.size()<4){
                        pictureSelectBtn.setVisibility(View.VISIBLE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        public void bindData(String path) {
            this.path = path;
            if(path.contains(".mp4")){
                // Videos are shown through a generated micro thumbnail
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                imageItem.setImageBitmap(bitmap);
            } else {
                // The image is decoded at the item view's layout size and center-cropped, so the
                // item layout must give the image positive fixed dimensions.
                Picasso.with(CustomFormActivity.this).load(new File(path))
                        .resize(imageItem.getLayoutParams().width, imageItem.getLayoutParams().height)
                        .centerCrop().into(imageItem);
            }

        }
    }

    // Follow-up step run once the chat has been created; nChat holds that chat
    private abstract class NextStepTask {
        Chat nChat;

        /**
         * Called on the UI thread from submit, after nChat has been set to the created chat.
         */
        abstract void nextStep();
    }


}
