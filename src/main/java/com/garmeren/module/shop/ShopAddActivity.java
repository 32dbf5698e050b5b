/*
 * Form screen for creating an item from a title, description, price and up to four photos or
 * videos. The media paths are kept in mPath and shown in a horizontal RecyclerView. The done
 * action checks the title, description and that at least one path exists, then submitMsg creates
 * the event from the form fields. The first media path is uploaded and set as the event's cover
 * URL. For an image first path, each further path is then uploaded and posted as a comment on the
 * event. One ProgressDialog spans these network steps, and several of them end by finishing the
 * activity.
 */
package com.garmeren.module.shop;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.optionfilter.OptionMenuPanel;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 创建商铺
 */
public class ShopAddActivity extends DefaultActivity {

    /**
     * titleEditBox, messageEditBox and priceEditBox supply the request fields. locationEditBox
     * shows the geocoded address of the point picked on the map.
     */
    private EditText titleEditBox, contentEditBox,priceEditBox, messageEditBox, webEditBox, locationEditBox;
    private ImageView pictureSelectBtn, goMap;
    /**
     * Coordinates returned by the map picker, passed to the reverse geocoding lookup.
     */
    private double mLat, mLng;
    /**
     * Event returned by the create call in submits; the video cover update uses its ID.
     */
    private Event mevent;
    /**
     * A single dialog opened in submitMsg and dismissed by whichever later step reports the
     * outcome.
     */
    private ProgressDialog progress;
    /**
     * Local file paths of the chosen media, in selection order. Index 0 becomes the cover, and the
     * adapter renders this list directly, so each change is followed by notifyDataSetChanged.
     */
    private List<String> mPath;

    private View progressLayout;
    private TextView progressTipView;

    private ImageViewChooseAdapter mAdapter;
    /**
     * When done is tapped, entries with keys below 5 are copied into the matching slot of FIELDS.
     */
    private Map<Integer,Integer> parameters;
    private final Integer []FIELDS ={0,0,0,0,0};
    private RecyclerView rcyImagList;
    private String currentChoose;

    /**
     * Counts image comment replies in postComment. With exactly three paths (two extra uploads),
     * the first successful reply raises it to 1 and the second finishes the activity. With any
     * other path count, the first successful reply finishes.
     */
    private int mTotle = 0;
    private LinearLayout priceLinlayout;

    /**
     * mPath is created here so it exists before onCreate builds the adapter that reads it.
     */
    public ShopAddActivity(){
        mPath = new ArrayList<>();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addmonster);
        setActionBarTitle("Create a Commodity");
        init();
    }

    /**
     * Views must be bound before listeners are attached and before initData wires the adapter to
     * rcyImagList.
     */
    private void init() {
        initView();
        initListener();
        initData();
    }

    private void initView() {
        progressLayout = findViewById(R.id.progress_layout);
        progressTipView = (TextView)findViewById(R.id.progress_tip_view);

        titleEditBox = (EditText)findViewById(R.id.title_edit_box);
        contentEditBox = (EditText)findViewById(R.id.content_edit_box);
        priceEditBox = (EditText)findViewById(R.id.price_edit_box);
        messageEditBox = (EditText)findViewById(R.id.message_edit_box);
        webEditBox = (EditText)findViewById(R.id.web_edit_box);
        locationEditBox = (EditText)findViewById(R.id.location_edit_box);
        pictureSelectBtn = (ImageView)findViewById(R.id.picture_select_btn);
        goMap = (ImageView) findViewById(R.id.go_map);

        priceLinlayout=(LinearLayout)findViewById(R.id.price_linlayout);
        priceLinlayout.setVisibility(View.VISIBLE);

        rcyImagList = (RecyclerView) findViewById(R.id.rcy_img_list);


        OptionMenuPanel optionPanel = (OptionMenuPanel) findViewById(R.id.search_menu_layout);

    }

    private void initListener() {

        pictureSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Option indices 0, 1 and 2 map to photo, video and link, and the dialog reports
                // the chosen index back.
                final List<NameValue> photos = NameValue.list();
                photos.add(new NameValue("Photo", 0));
                photos.add(new NameValue("Video", 1));
                photos.add(new NameValue("Link", 2));

                OptionListDialog.show(ShopAddActivity.this, photos, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int index) {
                        if(index==0) {
                            PickPhotoActivity.pickPhoto(ShopAddActivity.this, 1);
                        }
                        else if (index==1){
                            PickVideoActivity.pickVideo(ShopAddActivity.this);
                        }
                        else if (index==2){
                            // Opens a text entry screen with request code 18, titled for entering
                            // a video URL.
                            ContainerActivity.goForResult(ShopAddActivity.this, ContainerActivity.FRAGMENT_ENTER_TEXT, 18, "Enter Link", "Enter Video URL", "", "");
                        }
                    }
                });
            }
        });

        goMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinMapActivity.pinMap(ShopAddActivity.this);
            }
        });
    }

    private void initData(){

        LinearLayoutManager manager = new LinearLayoutManager(ShopAddActivity.this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rcyImagList.setLayoutManager(manager);
        rcyImagList.addItemDecoration(new DividerDecoration(ShopAddActivity.this));


        // The adapter is created once and kept, so the delete handler and onActivityResult can
        // refresh it.
        if(mAdapter == null)
            mAdapter = new ImageViewChooseAdapter();

        rcyImagList.setAdapter(mAdapter);

    }

    /**
     * Holder for one media tile. s keeps the path bound last, which is the one the delete button
     * removes from mPath.
     */
    private class ImageItemHolder extends RecyclerView.ViewHolder {
        private String s;
        private final ImageView imageItem;
        private final ImageView delImageItem;

        private ImageItemHolder(View itemView) {
            super(itemView);

            imageItem = (ImageView) itemView.findViewById(R.id.image_item);
            delImageItem = (ImageView) itemView.findViewById(R.id.del_image_item);

            delImageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove(Object) drops the first equal entry, so if the same path was added
                    // twice only one copy goes.
                    mPath.remove(s);

                    // Falling below four shows the add button again; onActivityResult hides it at
                    // exactly four.
                    if(mPath.size() < 4)
                        pictureSelectBtn.setVisibility(View.VISIBLE);

                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        public void bindData(String s) {
            this.s = s;

            // Paths containing ".mp4" get a micro video thumbnail built from the file. Everything
            // else is loaded as an image by Picasso, resized to the tile's layout size and
            // center-cropped.
            if (s.contains(".mp4")) {
                Bitmap bm = ThumbnailUtils.createVideoThumbnail(s,
                        MediaStore.Video.Thumbnails.MICRO_KIND);
                imageItem.setImageBitmap(bm);

            }
            else{
                Picasso.with(ShopAddActivity.this).load(new File(s))
                        .resize(imageItem.getLayoutParams().width, imageItem.getLayoutParams().height).centerCrop()
                        .into(imageItem);
            }


        }
    }

    /**
     * 所有门店图片和视频的Adapter
     */
    private class ImageViewChooseAdapter extends RecyclerView.Adapter<ImageItemHolder> {

        @Override
        public ImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item_choose, parent, false);
            return new ImageItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ImageItemHolder holder, int position) {
            // position indexes mPath directly, so the tiles follow the list's count and order.
            holder.bindData(mPath.get(position));
        }

        @Override
        public int getItemCount() {
            return mPath.size();
        }
    }

    /**
     * The price goes in "cashpoints", where the item page and the order read it. Startup 63 and
     * weekend flag 12 are sent as they stand.
     */
    private void submitMsg() {

        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", titleEditBox.getText().toString().trim()));
        params.add(new NameValue("description", messageEditBox.getText().toString().trim()));
        params.add(new NameValue("cashpoints", priceEditBox.getText().toString().trim()));
        params.add(new NameValue("startup", Integer.valueOf(63)));
        params.add(new NameValue("weekendflag", Integer.valueOf(12)));
        params.add(new NameValue("transferinfo", "#iCMD=:"));

        // The dialog is not cancelable, so it stays up until submits, submitFailed or a cover
        // update reply dismisses it.
        progress = ProgressDialog.show(this, null, null, false, false);

        // Only the first path's text picks the flow: ".mp4" leads to the video path and ".img" to
        // the image path. In both cases the create request itself is sent inside submits.
        if (mPath.size() > 0) {
            if (mPath.get(0).contains(".mp4"))
                postVideoResource(params);
            else if (mPath.get(0).contains(".img"))
                postImageResource(params);

        } else {
            // With no media, submits finishes the activity once the create call succeeds.
            submits(params,null);
        }

    }
    /**
     * Creates the event first. nextStep then uploads mPath[0] under a key built from the account
     * id, the new event ID and the current millis, and sets the resulting URL as the event's
     * coverurl.
     */
    private void postImageResource(List<NameValue> params) {

        submits(params,new NextStepTask() {
            @Override
            void nextStep() {
                // For account 7 and event 42 at 1000 ms, the key is flash/7/sc42-1000.jpg.
                final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nevent.ID + "-" + System.currentTimeMillis() + ".jpg";
                TransferMgr amazonS3 = new TransferMgr(ShopAddActivity.this);
                amazonS3.upload(key, mPath.get(0), new TransferUploadListener() {
                    @Override
                    public void onSuccess(final Long id, String path, String key) {

                        // After a successful upload, the local file at the reported path is
                        // deleted.
                        File file = new File(path);
                        if (file.exists())
                            file.delete();

                        // The public URL is the configured S3 domain followed by the key the
                        // upload reports.
                        String pageurl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;

                        final List<NameValue> params = NameValue.list();
                        params.add(new NameValue("coverurl", pageurl));
                        params.add(new NameValue("startup", Integer.valueOf(63)));


                        // Updates the event just created (nevent, filled in by submits) with the
                        // cover URL, sending startup 63 again with it.
                        EventProxy.getInstance().eventApi(nevent.ID, params, new EventCallback() {
                            @Override
                            public void callback(final Event event) {
                                ShopAddActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progress != null && progress.isShowing())
                                            progress.dismiss();

                                        // On success, postComment starts the uploads of the
                                        // remaining paths, and finish is called as soon as it
                                        // returns.
                                        if (ret == 1) {
                                            ShopAddActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                postComment(nevent);
                                                    ShopAddActivity.this.finish();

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
                        ShopAddActivity.this.submitFailed();
                    }
                });
            }
        });

    }

    /**
     * Same create-then-cover flow as postImageResource, but for a video first path. The key keeps
     * the file's own name under a millis folder, only coverurl is sent, and later paths are not
     * posted.
     */
    private void postVideoResource(List<NameValue> params) {

        submits(params, new NextStepTask() {
            @Override
            void nextStep() {

                TransferMgr amazonS3 = new TransferMgr(ShopAddActivity.this);
                File file = new File(mPath.get(0));
                // A file /sdcard/a.mp4 at 1000 ms under account 7 gives the key
                // flash/7/1000/a.mp4.
                final String pageurl =  "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() + "/" + file.getName();
                amazonS3.upload(pageurl, mPath.get(0), new TransferUploadListener() {
                    @Override
                    public void onSuccess(final Long id,  String path, String pageurl) {
                       String videourl = "http://" + TransferConfig.get().getS3Domain() + "/" + pageurl;
                       final List<NameValue> params = NameValue.list();
                       params.add(new NameValue("coverurl", videourl));


                        // submits set mevent before running nextStep, so it holds the newly
                        // created event here.
                        EventProxy.getInstance().eventApi(mevent.ID, params, new EventCallback() {
                            @Override
                            public void callback(final Event event) {
                                ShopAddActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progress != null && progress.isShowing())
                                            progress.dismiss();

                                        if (ret == 1) {
                                            ShopAddActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                   ShopAddActivity.this.finish();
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
                        // Like the image path, a failure here closes the progress dialog.
                        ShopAddActivity.this.submitFailed();

                    }
                });
            }
        });

    }
    /**
     * Step run after the create call succeeds; submits fills nevent before calling nextStep.
     */
    private abstract class NextStepTask {
        abstract void nextStep();

        Event nevent;

        Chat nChat;
    }
    /**
     * Sends params with a null id to create the event, and handles the reply on the UI thread.
     * Success (ret 1 and a non-null event) stores the event in mevent and runs the task, or
     * finishes when there is no task. Any other reply dismisses the dialog and shows a
     * submit-failed toast.
     */
    private void submits(List<NameValue> params,final NextStepTask task){

        EventProxy.getInstance().eventApi(null, params, new EventCallback() {
            @Override
            public void callback(final Event event) {
                ShopAddActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (ret == 1 && event != null) {
                            mevent = event;
                            if (task != null) {
                                task.nevent = event;
                                task.nextStep();
                            } else {
                                ShopAddActivity.this.finish();
                            }

                        } else {
                            if (progress != null && progress.isShowing())
                                progress.dismiss();
                            Toast.makeText(ShopAddActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();

                        }
                    }
                });
            }
        });
    }

    /**
     * Uploads each path after index 0, classified by ".img" or ".mp4". Each uploaded URL is posted
     * as a comment on the event, with "host post" as the message and 1 and 48 as fixed arguments.
     * With one path or fewer, it finishes at once.
     */
    private void postComment(final Event event){

        if (mPath.size() > 1) {
            // Uploads for all further paths start in this loop without waiting on each other, so
            // their replies can arrive in any order.
            for (int i = 1; i < mPath.size(); i++) {

                if (mPath.get(i).contains(".img")){

                    // Keys use the current milliseconds and the file index, so two uploads started
                    // in the same millisecond get different keys.
                    final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() + "-" + i + ".jpg";
                    TransferMgr amazonS3 = new TransferMgr(ShopAddActivity.this);
                    amazonS3.upload(key, mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(final Long id, final String path, final String key) {
                            String pageurl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;

                            List<NameValue> params = NameValue.list();
                            params.add(new NameValue("pageurl", pageurl));

                            params.add(new NameValue("message", "host post"));

                            CommentProxy.getInstance().sendComment(event.ID, event.ID, 1, 48, params, new CommentCallback() {
                                @Override
                                public void callback(final Comment comment) {

                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // A successful reply either counts toward mTotle or
                                            // finishes the activity; a failed reply only shows a
                                            // toast.
                                            if (ret == 1){
                                                if (mTotle == 0&&mPath.size() == 3){
                                                    mTotle+=1;
                                                }else{
                                                    ShopAddActivity.this.finish();
                                                }
                                            }else{
                                                Toast.makeText(ShopAddActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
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
                else if (mPath.get(i).contains(".mp4")){
                    TransferMgr amazonS3 = new TransferMgr(ShopAddActivity.this);
                    File file = new File(mPath.get(i));
                    // Video keys keep the file's name under a millis folder, as in
                    // postVideoResource.
                    final String pageurl =  "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() + "/" + file.getName();
                    amazonS3.upload(pageurl, mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(final Long id,  String path, String pageurl) {
                            String videourl = "http://" + TransferConfig.get().getS3Bucket() + "/" + pageurl;

                            List<NameValue> params = NameValue.list();
                            params.add(new NameValue("pageurl", videourl));

                            params.add(new NameValue("message", "host post"));

                            CommentProxy.getInstance().sendComment(event.ID, event.ID, 1, 48, params, new CommentCallback() {
                                @Override
                                public void callback(final Comment comment) {

                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The first successful video comment reply finishes
                                            // the activity.
                                            if (ret == 1){
                                                ShopAddActivity.this.finish();
                                            }else{
                                                Toast.makeText(ShopAddActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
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

        }
        else{
            finish();
        }

    }

    /**
     * Used by both cover upload flows. It posts to the UI thread, closes the progress dialog and
     * shows an upload-failed toast.
     */
    private void submitFailed() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progress != null && progress.isShowing())
                    progress.dismiss();
                Toast.makeText(ShopAddActivity.this, R.string.tip_upload_image_file_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies are handled. Request code 2 reads the "photos" array and 10 reads
        // the "videos" array, adding only the first entry of each. Code 4 reads the picked
        // coordinates.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    mPath.add(photos[0]);

                    // Reaching exactly four paths hides the add button; the delete handler shows
                    // it again below four.
                    if(mPath.size() == 4)
                        pictureSelectBtn.setVisibility(View.GONE);

                    mAdapter.notifyDataSetChanged();
                }

            } else if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    mPath.add(videos[0]);

                    if(mPath.size() == 4)
                        pictureSelectBtn.setVisibility(View.GONE);

                    mAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 4) {
                // Missing extras default to 0.0.
                mLat = data.getDoubleExtra("lat", 0.0);
                mLng = data.getDoubleExtra("lng", 0.0);

                GeocoderProxy proxy = new GeocoderProxy(ShopAddActivity.this);
                // The address the geocoder returns is written into the location box on the UI
                // thread.
                proxy.searchAddressByGeo(mLat, mLng, new SearchAddressCallback() {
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Inflates the done menu each time the menu is prepared.
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_done) {


            // Only keys below 5 are copied, each into the FIELDS slot with the same index.
            if(parameters !=null&&parameters.size() !=0){
                Set<Integer> keys = parameters.keySet();
                for (Integer i:keys)
                {
                    if (i<5){
                        FIELDS[i] = parameters.get(i);
                    }
                }
            }

            // Checks run in order: title, then the description from messageEditBox, then at least
            // one media path. The first failed check shows its toast, and nothing is sent.
            if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
                Toast.makeText(ShopAddActivity.this, R.string.enter_title, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(messageEditBox.getText().toString().trim())) {
                Toast.makeText(ShopAddActivity.this,  R.string.enter_content, Toast.LENGTH_SHORT).show();
            } else if (mPath.size() == 0) {
                Toast.makeText(ShopAddActivity.this,  R.string.choose_image_video,Toast.LENGTH_SHORT).show();
            } else {
                submitMsg();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Puts the EVENT_ID and EVENT_STARTUP extras and starts the screen without asking for a
     * result.
     */
    public static void createShop(Context context, Long orgId,Integer startup) {
        Intent intent = new Intent(context, ShopAddActivity.class);
        intent.putExtra("EVENT_ID", orgId);
        intent.putExtra("EVENT_STARTUP", startup);

        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
