/*
 * Lets the user fill in a form for one of six kinds of chat post, picked by the form_type extra.
 * It then either hands the settings back to the caller or creates the chat on the server and
 * attaches its media. onCreate reads the mode and event id, initView wires the shared widgets, and
 * a per-mode init method hides the sections that mode does not use. The done action calls the
 * matching submit method, which packs the form into name-value pairs and calls submit. For media
 * posts, a chain of NextStepTask objects then carries the created chat through compression, HLS
 * segmenting and upload. The progress dialog field and ProgressHandler are shared by all these
 * steps to report state on the UI thread.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.MediaUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.TagPopupWindow;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.util.CacheUtils;
import com.garmeren.android.widget.CircleProgressBar;
import com.garmeren.android.widget.FontEditText;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.openwatch.ffmpegwrapper.SegmentWrapper;

import org.m4m.CompressWrapper;

/**
 * Several views double as storage. The picture and short-video buttons keep the chosen file path
 * in their view tag, the quality button keeps the chosen quality Float in its tag, and the
 * passcode and tag buttons keep their values as text that the submit methods read back.
 */
public class ChatFormActivity extends DefaultActivity {
    private static final String TAG = "ChatFormActivity";
    /**
     * Full value of the circular progress bar; the upload progress formula in uploadBroadcast
     * scales its counts to this same 0 to 100 range.
     */
    private static final int MAX_PROGRESS = 100;
    /**
     * Request code for the music picker; onActivityResult matches the literal 1, so the two must
     * stay equal.
     */
    private static final int REQUEST_CODE_ADD_MUSIC = 1;

    private TextView contentEditBox;
    private LinearLayout messageLayout;
    private RadioGroup radioGroupSelectBtn;
    private TextView linkEditBox;
    private TextView titleEditBox;
    private CheckBox locationCheckBox;
    private CheckBox commentCheckBox;
    private CheckBox privateCheckBox;
    private TextView tagSelectBtn;
    private EditText cashpointEditBox;
    private EditText shopurlEditBox;
    private ImageView pictureSelectBtn;
    private ImageView shortVideoSelectBtn;
    private TextView musicSelectBtn;
    private TextView qualitySelectBtn;
    private View progressLayout;
    private CircleProgressBar progressBarView;
    private TextView progressTipView;
    private TextView passcodeSelectBtn;

    /**
     * Blocking dialog created only by the picture and link submits; every dismiss site checks it
     * for null and for showing first, because the video and remux flows never create it.
     */
    private ProgressDialog progress;
    /**
     * One of the FORM_ constants from the form_type extra; it picks both the init method in
     * onCreate and the submit method in onOptionsItemSelected.
     */
    private int mode;
    /**
     * Event the new chat is created under, or -1 when the extra is absent, which only the two live
     * modes accept.
     */
    private Long eventId;

    /**
     * Built when the activity is constructed on the main thread, so its messages are handled on
     * the main looper and worker threads can update the progress views through it.
     */
    private ProgressHandler progressHandler = new ProgressHandler();

    private Set<AudioEntry> addAudioTracks = new HashSet<>();


    /**
     * Values of the form_type extra, written by the static do...Form launchers further down.
     */
    private static final int FORM_LIVEVIDEO = 0;
    private static final int FORM_LIVEAUDIO = 1;
    private static final int FORM_SHORTVIDEO = 2;
    private static final int FORM_PICTURE = 3;
    private static final int FORM_LINK = 4;
    private static final int FORM_REMUX = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActionBarTitle(getString(R.string.create));
        setContentView(R.layout.activity_chat_form);

        // A missing form_type gives -1; with no event it is rejected by the check below, and
        // otherwise it falls to the default branch and finishes.
        mode = getIntent().getIntExtra("form_type", -1);
        eventId = getIntent().getLongExtra("eventId", -1L);
        // Live forms only return settings to their caller and need no event. Every other mode
        // creates a chat under eventId, so a negative id closes the screen before any view is
        // touched.
        if (mode != FORM_LIVEVIDEO && mode != FORM_LIVEAUDIO && eventId < 0) {
            finish();
            return;
        }
        // initView must run first because the per-mode init methods use the view fields it fills.
        initView();
        switch (mode) {
            case FORM_LIVEVIDEO:
                initLiveVideo();
                break;
            case FORM_LIVEAUDIO:
                initLiveAudio();
                break;
            case FORM_SHORTVIDEO:
                initShortVideo();
                break;
            case FORM_PICTURE:
                initPicture();
                break;
            case FORM_LINK:
                initLink();
                break;
            case FORM_REMUX:
                initRemux();
                break;
            default:
                finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu resource depends on the configured APP value; both resources are expected to
        // provide action_done, which drives the submit dispatch below.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            getMenuInflater().inflate(R.menu.menu_action_done_poollive, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_action_done, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_done) {
            // Dispatches on the same mode that chose the init method, so each submit only reads
            // fields its layout left visible.
            switch (mode) {
                case FORM_LIVEVIDEO:
                    submitLiveVideo();
                    break;
                case FORM_LIVEAUDIO:
                    submitLiveAudio();
                    break;
                case FORM_SHORTVIDEO:
                    submitShortVideo();
                    break;
                case FORM_PICTURE:
                    submitPicture();
                    break;
                case FORM_LINK:
                    submitLink();
                    break;
                case FORM_REMUX:
                    submitRemux();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        radioGroupSelectBtn = (RadioGroup) findViewById(R.id.radioGroup_state_select);
        messageLayout = (LinearLayout) findViewById(R.id.content_layout);
        contentEditBox = (FontEditText) findViewById(R.id.content_edit_box);
        // Only the file option shows the message section. submitLink sends the message text only
        // while that section is visible, so switching to web or video drops any typed message.
        radioGroupSelectBtn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioButton_file)
                    messageLayout.setVisibility(View.VISIBLE);
                else
                    messageLayout.setVisibility(View.GONE);
            }
        });


        // Picker results come back through onActivityResult, which stores the first returned path
        // in this button's tag and redraws the preview.
        pictureSelectBtn = (ImageView) findViewById(R.id.picture_select_btn);
        pictureSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(ChatFormActivity.this, 1);
            }
        });

        shortVideoSelectBtn = (ImageView) findViewById(R.id.shortvideo_select_btn);
        shortVideoSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickVideoActivity.pickVideo(ChatFormActivity.this);
            }
        });

        linkEditBox = (EditText) findViewById(R.id.link_edit_box);

        titleEditBox = (EditText) findViewById(R.id.title_edit_box);

        // In the poollive app the message section is hidden for every mode; the submits that skip
        // the visibility check still send any text it held.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            findViewById(R.id.content_layout).setVisibility(View.GONE);
        }

        locationCheckBox = (CheckBox) findViewById(R.id.location_check_box);

        commentCheckBox = (CheckBox) findViewById(R.id.comment_check_box);
        privateCheckBox = (CheckBox) findViewById(R.id.private_check_box);

        tagSelectBtn = (TextView) findViewById(R.id.tag_select_btn);
        passcodeSelectBtn = (TextView) findViewById(R.id.passcode_select_btn);
        // The pin chosen in ValidatePinActivity returns under request code 0 and becomes this
        // button's text, which every submit reads back as the passcode.
        passcodeSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValidatePinActivity.startValidate(ChatFormActivity.this, null, null,
                        getString(R.string.set_passcode_tip), false);
            }
        });

        tagSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each picked tag is appended wrapped in #, so picking a then b gives "#a##b#";
                // the create submits add this text to the title.
                TagPopupWindow.show(ChatFormActivity.this, AppConfiguration.get().tagsId, new TagPopupWindow.Callback() {
                    @Override
                    public void callback(String s) {
                        tagSelectBtn.append("#" + s + "#");
                    }
                });
            }
        });

        cashpointEditBox = (EditText) findViewById(R.id.cashpoint_edit_box);
        shopurlEditBox = (EditText) findViewById(R.id.shopurl_edit_box);

        qualitySelectBtn = (TextView) findViewById(R.id.quality_select_btn);
        // The quality dialog is built fresh on each click from the video_quality_names array.
        qualitySelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatFormActivity.this, R.style.GarmerenDialog);
                builder.setTitle(R.string.select)
                        .setItems(R.array.video_quality_names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] qualityNames = getResources().getStringArray(R.array.video_quality_names);
                                qualitySelectBtn.setText(qualityNames[which]);
                                // The tag receives the value at the same index of
                                // Constant.VIDEO_QUALITY_VALUES as the picked name, so the two
                                // arrays must stay the same length and order; submitLiveVideo
                                // sends it only once a choice has set the tag.
                                qualitySelectBtn.setTag(Float.valueOf(Constant.VIDEO_QUALITY_VALUES[which]));
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        // These three views are driven only by ProgressHandler messages from the compress, cut and
        // upload steps.
        progressLayout = findViewById(R.id.progress_layout);
        progressBarView = (CircleProgressBar) findViewById(R.id.progress_bar_view);
        progressTipView = (TextView) findViewById(R.id.progress_tip_view);

        musicSelectBtn = (TextView) findViewById(R.id.music_select_btn);
        musicSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContainerActivity.goForResult(ChatFormActivity.this, ContainerActivity.FRAGMENT_ADD_MUSIC, REQUEST_CODE_ADD_MUSIC, "Local Music");
            }
        });

        // Shows the cached music names one per line, e.g. entries a.mp3 and b.mp3 give
        // "a.mp3\nb.mp3\n"; an empty list leaves the text empty.
        List<AudioEntry> audioEntryList = CacheUtils.getMusicData();
        String name = "";
        for (int i = 0; i < audioEntryList.size(); i++) {
            AudioEntry entry = audioEntryList.get(i);
            name = name + entry.fileName + "\n";
        }
        musicSelectBtn.setText(name);
    }

    /**
     * Hides the sections that only describe a posted chat and shows the music section; the quality
     * picker is not hidden because submitLiveVideo reads it.
     */
    private void initLiveVideo() {
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.link_layout).setVisibility(View.GONE);
        findViewById(R.id.title_layout).setVisibility(View.GONE);
        findViewById(R.id.location_layout).setVisibility(View.GONE);
        findViewById(R.id.private_layout).setVisibility(View.GONE);
        findViewById(R.id.tag_layout).setVisibility(View.GONE);
        findViewById(R.id.comment_layout).setVisibility(View.GONE);
        findViewById(R.id.music_setting_view).setVisibility(View.VISIBLE);
        findViewById(R.id.music_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Same as live video but also hides the video settings and quality picker, matching
     * submitLiveAudio, which never sends a quality.
     */
    private void initLiveAudio() {
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.link_layout).setVisibility(View.GONE);
        findViewById(R.id.title_layout).setVisibility(View.GONE);
        findViewById(R.id.location_layout).setVisibility(View.GONE);
        findViewById(R.id.private_layout).setVisibility(View.GONE);
        findViewById(R.id.tag_layout).setVisibility(View.GONE);
        findViewById(R.id.video_setting_view).setVisibility(View.GONE);
        findViewById(R.id.quality_layout).setVisibility(View.GONE);
        findViewById(R.id.comment_layout).setVisibility(View.GONE);
        findViewById(R.id.music_setting_view).setVisibility(View.VISIBLE);
        findViewById(R.id.music_layout).setVisibility(View.VISIBLE);
    }

    /**
     * The caller's path goes into the button tag, which postVideoResource later reads as the file
     * to compress; a null path there would fail at that read.
     */
    private void initShortVideo() {
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.link_layout).setVisibility(View.GONE);
        findViewById(R.id.video_setting_view).setVisibility(View.GONE);
        findViewById(R.id.quality_layout).setVisibility(View.GONE);
        String videoPath = getIntent().getStringExtra("video_path");
        shortVideoSelectBtn.setTag(videoPath);
        // Checked maps to subtype "0" in submitShortVideo, unless the app is poollive, which
        // ignores the box.
        commentCheckBox.setChecked(true);

        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MICRO_KIND);
        shortVideoSelectBtn.setImageBitmap(thumb);
    }

    /**
     * The path from the caller is stored in the tag that postImageResource uploads. Comments start
     * unchecked here, which maps to subtype "1".
     */
    private void initPicture() {
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.link_layout).setVisibility(View.GONE);
        findViewById(R.id.video_setting_view).setVisibility(View.GONE);
        findViewById(R.id.quality_layout).setVisibility(View.GONE);
        findViewById(R.id.music_setting_view).setVisibility(View.VISIBLE);
        findViewById(R.id.music_layout).setVisibility(View.VISIBLE);
        String picturePath = getIntent().getStringExtra("picture_path");
        pictureSelectBtn.setTag(picturePath);
        commentCheckBox.setChecked(false);

        // The preview is scaled and center-cropped to the button's layout size, the same way a
        // newly picked photo is shown in onActivityResult.
        Picasso.with(ChatFormActivity.this).load(new File(picturePath))
                .resize(pictureSelectBtn.getLayoutParams().width, pictureSelectBtn.getLayoutParams().height)
                .centerCrop()
                .into(pictureSelectBtn);
    }

    /**
     * The radio group stays visible here. The message section starts hidden and appears only when
     * the file option is checked.
     */
    private void initLink() {
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.content_layout).setVisibility(View.GONE);
        findViewById(R.id.video_setting_view).setVisibility(View.GONE);
        findViewById(R.id.quality_layout).setVisibility(View.GONE);
        commentCheckBox.setChecked(true);
    }

    /**
     * The link field stays visible because submitRemux uses its text as the source video of the
     * cut.
     */
    private void initRemux() {
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.title_layout).setVisibility(View.GONE);
        commentCheckBox.setChecked(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or pin screen leaves the form as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Request codes handled: 2 photo, 10 video, 0 passcode and 1 music. Only the first path of
        // a returned array is used, and an empty array changes nothing.
        if (requestCode == 2) {
            String[] photos = data.getStringArrayExtra("photos");
            if (photos.length > 0) {
                String photo = photos[0];
                pictureSelectBtn.setTag(photo);
                Picasso.with(ChatFormActivity.this).load(new File(photo))
                        .resize(pictureSelectBtn.getLayoutParams().width, pictureSelectBtn.getLayoutParams().height)
                        .centerCrop()
                        .into(pictureSelectBtn);
            }
        } else if (requestCode == 10) {
            String[] videos = data.getStringArrayExtra("videos");
            if (videos.length > 0) {
                String video = videos[0];
                shortVideoSelectBtn.setTag(video);
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(video, MediaStore.Images.Thumbnails.MICRO_KIND);
                shortVideoSelectBtn.setImageBitmap(thumb);
            }
        } else if (requestCode == 0) {
            String pin = data.getStringExtra("pin");
            passcodeSelectBtn.setText(pin);
        }else if (requestCode == 1){
             // Reloads the names from CacheUtils.getMusicDataToFile keyed by the profile id as a
             // string, unlike initView, which reads getMusicData; a null list clears the text.
             List<AudioEntry> audioEntryList = CacheUtils.getMusicDataToFile(this,""+AppConfiguration.get().PROFILE_ID);
             String name = "";
             if (audioEntryList != null)
                 for (int i = 0; i < audioEntryList.size(); i++) {
                     AudioEntry entry = audioEntryList.get(i);
                     name = name + entry.fileName + "\n";
                 }
             musicSelectBtn.setText(name);
        }
    }

    /**
     * Creates nothing on the server: the settings go back to the activity that started this form
     * for result. cashpoint is always put, even when empty, while the other keys appear only when
     * set.
     */
    private void submitLiveVideo() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            bundle.putString("content", contentEditBox.getText().toString());
        }
        String cashpointStr = cashpointEditBox.getText().toString();
        bundle.putString("cashpoint", cashpointStr);
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())){
            bundle.putString("shopurl", shopurlEditBox.getText().toString());
        }
        if (qualitySelectBtn.getTag() != null) {
            // The tag is set only by the quality dialog, always to a Float, so the cast holds once
            // the null check passes.
            bundle.putFloat("quality", (Float) qualitySelectBtn.getTag());
        }
        if (!TextUtils.isEmpty(passcodeSelectBtn.getText())) {
            bundle.putString("passcode", passcodeSelectBtn.getText().toString());
        }
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the same keys as submitLiveVideo except quality, which this form hides.
     */
    private void submitLiveAudio(){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            bundle.putString("content", contentEditBox.getText().toString());
        }

        String cashpointStr = cashpointEditBox.getText().toString();
        bundle.putString("cashpoint", cashpointStr);
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())){
            bundle.putString("shopurl", shopurlEditBox.getText().toString());
        }
        if (!TextUtils.isEmpty(passcodeSelectBtn.getText())) {
            bundle.putString("passcode", passcodeSelectBtn.getText().toString());
        }

        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();

    }

    private void submitShortVideo() {
        List<NameValue> nameValues = NameValue.list();
        String cashpointStr = cashpointEditBox.getText().toString();
        // cashpoints is sent only when Util.isInteger accepts the text, so a blank or non-numeric
        // entry is silently dropped rather than rejected.
        if (Util.isInteger(cashpointStr)) {
            nameValues.add(new NameValue("cashpoints", cashpointEditBox.getText().toString()));
        }

        // Shop url and passcode share one extrainfo value separated by a space, e.g. shop url x
        // and passcode 1234 give "#shopurl=x #passcode=1234".
        String extrainfo = "";
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            extrainfo = "#shopurl=" + shopurlEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(passcodeSelectBtn.getText().toString())) {
            extrainfo += (TextUtils.isEmpty(extrainfo)? "" : " ") + "#passcode=" + passcodeSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(extrainfo)) {
            nameValues.add(new NameValue("extrainfo", extrainfo));
        }

        // When sent, geocode is the configured latitude and longitude joined by a comma.
        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lat)) {
            nameValues.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }
        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            nameValues.add(new NameValue("message", contentEditBox.getText().toString()));
        }
        // Tags are added after a space, so title Hi with tag text "#a#" gives "Hi #a#", and tags
        // alone give " #a#" with a leading space.
        String title = "";
        if (!TextUtils.isEmpty(titleEditBox.getText().toString())) {
            title = titleEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(tagSelectBtn.getText().toString())) {
            title += " " + tagSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(title)) {
            nameValues.add(new NameValue("title", title));
        }
        // pf is 11 when the private box is checked and 12 otherwise; type is always the fixed
        // string 14.
        nameValues.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
        nameValues.add(new NameValue("type", "14"));
        // The poollive app always sends subtype as the Integer 22 and ignores the comment box.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            nameValues.add(new NameValue("subtype", Integer.valueOf(22)));
        } else
            nameValues.add(new NameValue("subtype", commentCheckBox.isChecked() ? "0" : "1"));

        FileUtil.getDirectory("cache");
        // No dialog is shown here; progress appears through ProgressHandler once the compress step
        // starts, after the chat exists.
        postVideoResource(nameValues, shortVideoSelectBtn);
    }

    /**
     * The progress dialog is shown before the chat is created. A failed create dismisses the
     * dialog and shows a toast.
     */
    private void submitPicture() {
        // The last argument makes the dialog non-cancelable, so it stays until a failure or update
        // path dismisses it, or the activity finishes.
        progress = ProgressDialog.show(this, null, null, false, false);
        List<NameValue> nameValues = NameValue.list();
        String cashpointStr = cashpointEditBox.getText().toString();
        if (Util.isInteger(cashpointStr)) {
            nameValues.add(new NameValue("cashpoints", cashpointEditBox.getText().toString()));
        }

        String extrainfo = "";
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            extrainfo = "#shopurl=" + shopurlEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(passcodeSelectBtn.getText().toString())) {
            extrainfo += (TextUtils.isEmpty(extrainfo)? "" : " ") + "#passcode=" + passcodeSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(extrainfo)) {
            nameValues.add(new NameValue("extrainfo", extrainfo));
        }


        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lat)) {
            nameValues.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }
        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            nameValues.add(new NameValue("message", contentEditBox.getText().toString()));
        }
        String title = "";
        if (!TextUtils.isEmpty(titleEditBox.getText().toString())) {
            title = titleEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(tagSelectBtn.getText().toString())) {
            title += " " + tagSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(title)) {
            nameValues.add(new NameValue("title", title));
        }
        nameValues.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
        nameValues.add(new NameValue("type", "14"));
        nameValues.add(new NameValue("subtype", commentCheckBox.isChecked() ? "0" : "1"));
        // The chat is created first without the image; the upload and its fileurl update happen in
        // the next step.
        postImageResource(nameValues, pictureSelectBtn);
    }

    private void submitLink() {
        // The empty check runs before the dialog is created, so an empty link leaves no dialog
        // behind.
        if (TextUtils.isEmpty(linkEditBox.getText().toString())) {
            Toast.makeText(this, "Please enter Link...", Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValue> nameValues = NameValue.list();
        progress = ProgressDialog.show(this, null, null, false, false);
        String  cashpointStr = cashpointEditBox.getText().toString();
        if (Util.isInteger(cashpointStr)) {
            nameValues.add(new NameValue("cashpoints", cashpointEditBox.getText().toString()));
        }
        String extrainfo = "";
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            extrainfo = "#shopurl=" + shopurlEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(passcodeSelectBtn.getText().toString())) {
            extrainfo += (TextUtils.isEmpty(extrainfo)? "" : " ") + "#passcode=" + passcodeSelectBtn.getText().toString();
        }
        // Video and file both add "#file" and web adds "#web"; with no option checked nothing is
        // added.
        if (radioGroupSelectBtn.getCheckedRadioButtonId() == R.id.radioButton_video) {
            extrainfo += (TextUtils.isEmpty(extrainfo)? "" : " ") + "#file";
        } else if (radioGroupSelectBtn.getCheckedRadioButtonId() == R.id.radioButton_web) {
            extrainfo += (TextUtils.isEmpty(extrainfo)? "" : " ") + "#web";
        }else if (radioGroupSelectBtn.getCheckedRadioButtonId() == R.id.radioButton_file) {
            extrainfo += (TextUtils.isEmpty(extrainfo)? "" : " ") + "#file";
        }
        if (!TextUtils.isEmpty(extrainfo)) {
            nameValues.add(new NameValue("extrainfo", extrainfo));
        }

        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lat)) {
            nameValues.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }
        // Unlike the other submits, the message is sent only while its section is visible, which
        // here means the file option is checked.
        if (!TextUtils.isEmpty(contentEditBox.getText().toString()) && messageLayout.getVisibility() == View.VISIBLE) {
            nameValues.add(new NameValue("message", contentEditBox.getText().toString()));
        }
        String title = "";
        if (!TextUtils.isEmpty(titleEditBox.getText().toString())) {
            title = titleEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(tagSelectBtn.getText().toString())) {
            title += " " + tagSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(title)) {
            nameValues.add(new NameValue("title", title));
        }
        nameValues.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
        nameValues.add(new NameValue("type", "14"));
        // With the file option the linked file is downloaded and re-uploaded, and the chat's
        // pageurl later points at the copy. Otherwise the link itself is the pageurl and submit,
        // having no next step, posts the change event and finishes.
        if (radioGroupSelectBtn.getCheckedRadioButtonId() == R.id.radioButton_file){
            nameValues.add(new NameValue("subtype", "2"));
            submitTxtFile(nameValues,linkEditBox.getText().toString());
        }
        else {
            nameValues.add(new NameValue("subtype", commentCheckBox.isChecked() ? "0" : "1"));
            nameValues.add(new NameValue("pageurl", linkEditBox.getText().toString()));
            submit(nameValues, null);
        }
    }

    /**
     * Downloads the linked file on a worker thread, creates the chat, uploads the file as a .txt
     * key, and then points the chat's pageurl at the upload. If the download fails, the progress
     * dialog is dismissed and an error is shown.
     */
    private void submitTxtFile(final List<NameValue> params, final String url){

        // The local copy is named chat_ plus the current milliseconds, followed by the extension
        // FileUtil.getEXT takes from the url.
        File folder = FileUtil.getDirectory("file");
        if (!folder.exists())
            folder.mkdirs();
        final File audioFile = new File(folder, "chat_" + System.currentTimeMillis() + "." + FileUtil.getEXT(url));
        // The download runs off the main thread. submit is then called from this thread, and its
        // callback moves to the UI thread itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (FileUtil.downloadBinary(url, audioFile.getAbsolutePath())) {
                    submit(params, new NextStepTask() {
                        @Override
                        void nextStep() {
                            // No separator follows the chat ID, so with ID 42 the name is 42
                            // followed directly by the millisecond time, then .txt.
                            String key = "flash/" + AppConfiguration.get().ACCOUNT_ID+ "/" + nChat.ID + System.currentTimeMillis() + ".txt";
                            final TransferMgr manager = new TransferMgr(ChatFormActivity.this);
                            manager.upload(key, audioFile.getAbsolutePath(), new TransferUploadListener() {
                                @Override
                                public void onSuccess(Long id, String localPath, String remoteKey) {
                                    File file = new File(localPath);
                                    if (file.exists()) {
                                        // The downloaded copy is removed once uploaded; only the
                                        // remote key is kept.
                                        file.delete();
                                    }
                                    final String txtUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + remoteKey;
                                    List<NameValue> nameValues = NameValue.list();
                                    nameValues.add(new NameValue("pageurl", txtUrl));
                                    // A null event with the chat's id updates the existing chat
                                    // instead of creating another.
                                    ChatProxy.getInstance().chatApi(null, nChat.getId(), nameValues, new ChatCallback() {
                                        @Override
                                        public void callback(final Chat c, List<Comment> commentList) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progress != null && progress.isShowing()) {
                                                        progress.dismiss();
                                                    }
                                                    // On failure the chat already exists without its
                                                    // pageurl; the snackbar appears and the form stays
                                                    // open.
                                                    if (ret == 1) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                EventBus.getBus().post(new ChatChangedEvent(2, c));
                                                                finish();
                                                            }
                                                        });
                                                    } else {
                                                        Snackbar.make(titleEditBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Long id) {
                                    // A failed upload leaves the downloaded file in place and the
                                    // created chat without a pageurl.
                                    submitFailed();
                                }
                            });

                        }
                    });
                } else {
                    submitFailed();
                }
            }
        }).start();
    }

    private void postImageResource(final List<NameValue> params, final ImageView imageView){
        submit(params, new NextStepTask() {
            @Override
            void nextStep() {
                // With chat ID 42 the key is flash/<ACCOUNT_ID>/sc42- followed by the millisecond
                // time and .jpg.
                String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                final TransferMgr manager = new TransferMgr(ChatFormActivity.this);
                // The tag holds the path set by initPicture or the photo picker, so it must be
                // non-null by the time the chat is created.
                manager.upload(key, imageView.getTag().toString(), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String localPath, String remoteKey) {
                        File file = new File(localPath);
                        if (file.exists()) {
                            // The file at localPath is deleted once the upload succeeds.
                            file.delete();
                        }
                        final String photo = "http://" + TransferConfig.get().getS3Domain() + "/" + remoteKey;
                        List<NameValue> nameValues = NameValue.list();
                        // The public address is built from the S3 domain and the remote key, then
                        // stored as the chat's fileurl.
                        nameValues.add(new NameValue("fileurl", photo));
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), nameValues, new ChatCallback() {
                            @Override
                            public void callback(final Chat c, List<Comment> commentList) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        // On success the change event is posted and the screen
                                        // closes; on failure the chat stays without a fileurl and
                                        // the form remains open.
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EventBus.getBus().post(new ChatChangedEvent(2, c));
                                                    finish();
                                                }
                                            });
                                        } else {
                                            Snackbar.make(titleEditBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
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
        });
    }

    private void postVideoResource(final List<NameValue> params, final ImageView imageView){
        final File cacheDir = FileUtil.getDirectory("cache");

        submit(params, new NextStepTask() {
            @Override
            void nextStep() {

                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // compress.mp4 has a fixed name in the cache folder, so each run overwrites the
                // previous output.
                File compressFile = new File(cacheDir, "compress.mp4");
                final String compressPath = compressFile.getAbsolutePath();
                // Later tasks are built with the chat passed in, because submit only sets nChat on
                // the first task of the chain.
                compressVideo(imageView.getTag().toString(), compressPath, new NextStepTask(nChat) {
                    @Override
                    void nextStep() {
                        // Each chat gets its own folder holding the playlist, named ID plus
                        // "-.m3u8", and the segments beside it; uploadBroadcast uploads everything
                        // in that folder.
                        File postDir = new File(cacheDir, "" + nChat.ID);
                        if (!postDir.exists()) {
                            postDir.mkdirs();
                        }
                        final File m3u8File = new File(postDir, nChat.ID + "-.m3u8");
                        final String m3u8Path = m3u8File.getAbsolutePath();
                        // The delay flag makes cutVideo wait 300 ms before cutting the freshly
                        // compressed file.
                        cutVideo(compressPath, m3u8Path, true, new NextStepTask(nChat) {
                            @Override
                            void nextStep() {
                                uploadBroadcast(nChat, m3u8File.getParentFile());
                            }
                        });
                    }
                });
            }
        });
    }


    private void submitRemux(){
        // The link is checked before anything is created. No dialog is used; progress comes only
        // from ProgressHandler.
        if (TextUtils.isEmpty(linkEditBox.getText().toString())){
            Toast.makeText(this,"Please enter the video link.",Toast.LENGTH_SHORT).show();
            return;
        }

        List<NameValue> nameValues = NameValue.list();
        String cashpointStr = cashpointEditBox.getText().toString();
        if (Util.isInteger(cashpointStr)) {
            nameValues.add(new NameValue("cashpoints", cashpointEditBox.getText().toString()));
        }

        String extrainfo = "";
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            extrainfo = "#shopurl=" + shopurlEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(passcodeSelectBtn.getText().toString())) {
            extrainfo += (TextUtils.isEmpty(extrainfo)? "" : " ") + "#passcode=" + passcodeSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(extrainfo)) {
            nameValues.add(new NameValue("extrainfo", extrainfo));
        }

        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lat)) {
            nameValues.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }
        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            nameValues.add(new NameValue("message", contentEditBox.getText().toString()));
        }
        String title = "";
        if (!TextUtils.isEmpty(titleEditBox.getText().toString())) {
            title = titleEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(tagSelectBtn.getText().toString())) {
            title += " " + tagSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(title)) {
            nameValues.add(new NameValue("title", title));
        }
        nameValues.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
        nameValues.add(new NameValue("type", "14"));
        nameValues.add(new NameValue("subtype", commentCheckBox.isChecked() ? "0" : "1"));
        final File cacheDir = FileUtil.getDirectory("cache");
        // The chat is created first, then the video is cut straight from the link text with no
        // compress step and no delay.
        submit(nameValues, new NextStepTask() {

            @Override
            void nextStep() {
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                File postDir = new File(cacheDir, "" + nChat.ID);
                if (!postDir.exists()) {
                    postDir.mkdirs();
                }
                final File m3u8File = new File(postDir, nChat.ID + "-.m3u8");
                final String m3u8Path = m3u8File.getAbsolutePath();
                cutVideo(linkEditBox.getText().toString(), m3u8Path, false, new NextStepTask(nChat) {
                    @Override
                    void nextStep() {
                        uploadBroadcast(nChat, m3u8File.getParentFile());
                    }
                });
            }
        });
    }


    /**
     * Passing eventId with a null chat id creates a new chat. The callback always moves to the UI
     * thread before touching views or the task.
     */
    private void submit(List<NameValue> params, final NextStepTask task) {
        ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat c, List<Comment> commentList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs both ret equal to 1 and a non-null chat. Without a task
                        // the post is complete; with one the chain continues.
                        if (ret == 1 && c != null) {
                            if (task != null) {
                                // nChat is filled before nextStep runs, because every first task
                                // is built with the no-argument constructor.
                                task.nChat = c;
                                task.nextStep();
                            } else {
                                EventBus.getBus().post(new ChatChangedEvent(2, c));
                                finish();
                            }
                        } else {
                            // The video flows reach this branch with no dialog, hence the checks;
                            // the toast is the only feedback there.
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            Toast.makeText(ChatFormActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Started for result with request code 27; the caller receives the bundle built in
     * submitLiveVideo.
     */
    public static void doLiveVideoForm(Activity context) {
        Intent intent = new Intent(context, ChatFormActivity.class);
        intent.putExtra("form_type", FORM_LIVEVIDEO);
        context.startActivityForResult(intent, 27);
    }

    /**
     * Started for result with request code 28; the caller receives the bundle built in
     * submitLiveAudio.
     */
    public static void doLiveAudioForm(Activity context) {
        Intent intent = new Intent(context, ChatFormActivity.class);
        intent.putExtra("form_type", FORM_LIVEAUDIO);
        context.startActivityForResult(intent, 28);
    }

    public static void doShortVideoForm(Activity context, Long eventId, String videoPath) {
        // The short video flow needs the compress and segment libraries, so devices failing
        // SystemUtil.checkCpuArchInfo get a toast and no form.
        if (!SystemUtil.checkCpuArchInfo()) {
            Toast.makeText(context, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(context, ChatFormActivity.class);
        intent.putExtra("form_type", FORM_SHORTVIDEO);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("eventId", eventId);
        context.startActivity(intent);
    }

    /**
     * Needs a picture path, which initPicture loads straight into the preview.
     */
    public static void doPictureForm(Activity context, Long eventId, String picturePath) {
        Intent intent = new Intent(context, ChatFormActivity.class);
        intent.putExtra("form_type", FORM_PICTURE);
        intent.putExtra("picture_path", picturePath);
        intent.putExtra("eventId", eventId);
        context.startActivity(intent);
    }

    public static void doLinkForm(Activity context, Long eventId) {
        Intent intent = new Intent(context, ChatFormActivity.class);
        intent.putExtra("form_type", FORM_LINK);
        intent.putExtra("eventId", eventId);
        context.startActivity(intent);
    }

    /**
     * Same CPU check as the short video form, since remux also segments video.
     */
    public static void doRemuxForm(Activity context, Long eventId) {
        if (!SystemUtil.checkCpuArchInfo()) {
            Toast.makeText(context, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(context, ChatFormActivity.class);
        intent.putExtra("form_type", FORM_REMUX);
        intent.putExtra("eventId", eventId);
        context.startActivity(intent);
    }

    /**
     * Used for download and upload failures. It dismisses the dialog and leaves the form open so
     * the user can submit again.
     */
    private void submitFailed() {
        // Called from download and transfer callbacks off the main thread, so the views are
        // touched only inside runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Snackbar.make(titleEditBox, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Carries the created chat between chained steps. nextStep runs on whatever thread the
     * preceding step completes on, which is the UI thread only for the first task.
     */
    private abstract class NextStepTask {
        Chat nChat;
        public NextStepTask() {}
        public NextStepTask(Chat c) {
            nChat = c;
        }
        abstract void nextStep();
    }

    private void compressVideo(final String videoPath, final String outFile, final NextStepTask nextTask) {
        CLog.i(TAG, "Compress " + videoPath);
        final CompressWrapper compress = new CompressWrapper(this);
        // Fixed bitrate handed to CompressWrapper for every short video.
        compress.setBitrate(512);
        compress.setPath(videoPath, outFile);
        compress.setOnProgressListener(new CompressWrapper.onProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressHandler.execute(1, progress, "");
            }

            @Override
            public void onCompleted(final boolean success, final int code) {
                // On success the bar is filled and the next step starts. On failure op 3 hides the
                // progress, the chain stops and the created chat remains without media.
                if (success) {
                    progressHandler.execute(2, 0, "Compress completed");
                    if (nextTask != null) {
                        nextTask.nextStep();
                    }
                } else {
                    progressHandler.execute(3, 0, "");
                }
            }
        });
        // Compression runs on its own thread; its listener sends progress through ProgressHandler.
        new Thread() {
            public void run() {
                compress.startCompress();
            }
        }.start();
        progressHandler.execute(0, 0, "Compressing");
    }

    private void cutVideo(final String videoPath, final String outFile, final boolean delay, final NextStepTask nextTask) {
        CLog.i(TAG, "Cut " + videoPath);
        final File videoFile = new File(videoPath);
        final SegmentWrapper segment = new SegmentWrapper();
        // Asks SegmentWrapper for segments of duration 1.
        segment.setDuration(1);
        segment.setOnProgressListener(new SegmentWrapper.onProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressHandler.execute(1, progress, "");
            }

            @Override
            public void onCompleted(boolean success) {
                if (success) {
                    progressHandler.execute(2, 0 , "Cut completed");
                    if (nextTask != null) {
                        nextTask.nextStep();
                    }
                } else {
                    progressHandler.execute(3, 0, "");
                }
                // The input is deleted once cutting ends, whether or not it succeeded; in the
                // short video flow this removes compress.mp4.
                if (videoFile.exists()) {
                    videoFile.delete();
                }
            }
        });
        new Thread() {
            public void run() {
                List<NameValue> params = NameValue.list();
                // METADATA_KEY_DURATION is in milliseconds, so 25000 ms becomes 2 here; anything
                // under 10000 ms gives 0 and is raised to 1.
                int duration = MediaUtil.getMediaProperty(videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, 0);
                duration = duration / 10000;
                if (duration == 0){
                    duration = 1;
                }
                params.add(new NameValue("photoid", duration));
                // This reads nextTask.nChat, so callers must pass a task holding the chat even
                // though onCompleted checks for null.
                ChatProxy.getInstance().chatApi(null, nextTask.nChat.ID, params, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> commentList) {
                        // The result of this update is not checked; cutting goes ahead regardless.
                        int retCode = ret;
                    }
                });
                if (delay) {
                    try {
                        sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on this worker thread after the duration update has been sent, not after it
                // has been answered.
                segment.cutSegment(videoPath, outFile);
            }
        }.start();
        progressHandler.execute(0, 0, "Cutting");
    }

    private class ProgressHandler extends Handler {
        /**
         * The op goes into what, the number into arg1 and the text into obj.
         */
        public void execute(int op, int arg, String text) {
            sendMessage(obtainMessage(op, arg, 0, text));
        }

        @Override
        public void handleMessage(Message msg) {
            // Op codes: 0 starts a stage with a reset bar and tip text, 1 sets progress, 2 fills
            // the bar and shows the completion text, 3 hides the progress and shows a failure
            // toast.
            if (msg.what == 0) {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarView.setProgress(0);
                // The text is read with toString, so ops 0 and 2 need a non-null string; every
                // caller passes one.
                progressTipView.setText(msg.obj.toString());
            } else if (msg.what == 1) {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarView.setProgress(msg.arg1);
            } else if (msg.what == 2) {
                progressBarView.setProgress(MAX_PROGRESS);
                progressTipView.setText(msg.obj.toString());
            } else if (msg.what == 3) {
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(ChatFormActivity.this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads every file in folder as one queue and counts outcomes; it finishes only when success
     * plus failure equals the file count. Each uploaded file is deleted locally, so a retry lists
     * only the files still left in the folder.
     */
    private void uploadBroadcast(Chat messageChat, File folder) {
        // Starts a new stage: the bar is reset and the tip text is set.
        progressHandler.execute(0, 0, "Uploading");
        // The file list is captured once, and both counters are compared with its length, so files
        // added later are neither uploaded nor counted.
        final File[] allFiles = folder.listFiles();
        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger failedCount = new AtomicInteger(0);
        String folderKey =  "flash/" + AppConfiguration.get().ACCOUNT_ID + "/";
        final TransferMgr manager = new TransferMgr(ChatFormActivity.this);
        manager.setQueueListener(new TransferQueueListener() {
            @Override
            public void onSuccess(String bucket, String localPath, String remoteKey, Long transferId) {
                CLog.i(TAG, "Upload success : " + remoteKey);
                successCount.set(successCount.intValue() + 1);
                // Progress is successes over files in percent, e.g. 3 of 8 gives 37 after integer
                // division.
                progressHandler.execute(1, successCount.intValue() * 100 / allFiles.length, "");
                File file = new File(localPath);
                if (file.exists()) {
                    file.delete();
                }
                List<NameValue> params = NameValue.list();
                // Only the image and the playlist update the chat: a jpg becomes fileurl and the
                // playlist becomes pageurl, while segments update nothing.
                if (localPath.endsWith(".jpg")) {
                    params.add(new NameValue("fileurl", "http://" + TransferConfig.get().getS3Domain() + "/" + remoteKey));
                } else if (localPath.endsWith(".m3u8")) {
                    params.add(new NameValue("pageurl", "http://" + TransferConfig.get().getS3Domain() + "/" + remoteKey));
                }
                if (params.size() > 0) {
                    ChatProxy.getInstance().chatApi(null, messageChat.ID, params, new ChatCallback() {
                        @Override
                        public void callback(Chat c, List<Comment> commentList) {
                            int retCode = ret;
                        }
                    });
                }
                // All files uploaded means success. A mix of successes and failures that covers
                // every file ends in the retry dialog instead.
                if (successCount.intValue() == allFiles.length) {
                    progressHandler.execute(2, MAX_PROGRESS, "Upload completed");
                    completed(true);
                } else if (successCount.intValue() + failedCount.intValue() == allFiles.length) {
                    completed(false);
                }
            }

            @Override
            public void onFailure() {
                failedCount.set(failedCount.intValue() + 1);
                // The last failure to arrive can end the batch, just as the last success can.
                if (successCount.intValue() + failedCount.intValue() == allFiles.length) {
                    completed(false);
                }
            }

            public void completed(final boolean result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            // Success removes the whole segment folder, posts the change event and
                            // closes the form.
                            FileUtil.deleteDirectory(folder);
                            EventBus.getBus().post(new ChatChangedEvent(2, messageChat));
                            finish();
                        } else {
                            // Retry runs uploadBroadcast again on the same folder with fresh
                            // counters. Cancel closes the form, leaving the chat with whatever
                            // uploaded.
                            new AlertDialog.Builder(ChatFormActivity.this, R.style.GarmerenDialog).setMessage(failedCount.intValue() + " segments upload failed.\nDo you want to try again?")
                                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            uploadBroadcast(messageChat, folder);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }

            @Override
            public void onProgress(int progress, int max) {

            }
        });
        for (File file : allFiles) {
            if (file.getName().endsWith("-.m3u8")) {
                // The playlist is stored under a key ending in -vod.m3u8, e.g. 42-.m3u8 becomes
                // flash/<ACCOUNT_ID>/42-vod.m3u8; onSuccess still matches the local .m3u8 path and
                // stores this key as pageurl.
                manager.enqueue(messageChat.ID, folderKey + file.getName().replaceAll("-.m3u8", "-vod.m3u8"), file.getAbsolutePath(), 0);
            } else {
                // Segments and any other files keep their own names under the account folder.
                manager.enqueue(messageChat.ID, folderKey + file.getName(), file.getAbsolutePath(), 0);
            }
        }
    }

}
