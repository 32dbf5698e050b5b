/*
 * Builds and drives a form that posts a type 60 chat message to the event set by setEvent,
 * carrying one photo, a title, a message and a map location. getContentView must run before
 * setPhotoPath, setLocation or reset, because the buttons they recolor are found there. A submit
 * tap uploads the photo first and keeps its URL, so a retry after a failed chat call skips the
 * upload. A successful send posts NewRoomEvent and clears the form through reset.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;

import java.io.File;
import java.util.List;

public class Form60View {
    private static final String TAG = "Form60";

    private Event mEvent;
    private View contentView;
    private EditText titleBox;
    private EditText questionBox;
    private ImageView pickPhotoBtn;
    private ImageView pinMapBtn;

    /**
     * Local path of the picked photo; a submit tap only shows a toast until it is set.
     */
    private String photoPath;
    /**
     * Null until setLocation, so a form sent without a location carries geocode "null,null" and a
     * null address.
     */
    private Double lat;
    private Double lng;
    private String address;

    private Activity mActivity;
    private View submitBtn;
    /**
     * URL of the uploaded photo; once set, a submit tap goes straight to submit without uploading
     * again.
     */
    private String photoUrl;

    /**
     * At most one dialog exists at a time; it is created on show and nulled on hide.
     */
    private ProgressDialog progressDialog;

    public Form60View(Activity activity) {
        mActivity = activity;
    }

    public View getContentView() {
        // Inflated once on first call and the same view is returned after that.
        if (contentView == null) {
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.timeline_form_60, null, false);
            titleBox = contentView.findViewById(R.id.form_title_box);
            questionBox = contentView.findViewById(R.id.form_message_box);

            pickPhotoBtn = contentView.findViewById(R.id.pick_form_photo_btn);
            pickPhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PickPhotoActivity.pickPhoto(mActivity, 46, 1);
                }
            });

            pinMapBtn = contentView.findViewById(R.id.pin_form_map_btn);
            pinMapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PinMapActivity.pinMap(mActivity, 47);
                }
            });

            submitBtn = contentView.findViewById(R.id.form_submit_btn);
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(photoPath)) {
                        Toast.makeText(mActivity, "Please pick a photo.", Toast.LENGTH_SHORT).show();
                    } else {
                        if (TextUtils.isEmpty(photoUrl))
                            upload();
                        else
                            submit();
                    }
                }
            });
        }
        return contentView;
    }

    private void upload() {
        showProgress();
        // Object key per event, account and time, e.g. event 12 and account 7 give
        // "flash/12/sc7-<current millis>.jpg".
        String filePath = "flash/" + mEvent.ID + "/sc" + AppConfiguration.get().ACCOUNT_ID + "-" + System.currentTimeMillis() + ".jpg";
        TransferMgr transferMgr = new TransferMgr(mActivity);
        transferMgr.upload(filePath, photoPath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long upId, String path, String s3FilePath) {
                // Deletes the file at the path the listener reports before the chat call starts.
                File file = new File(path);
                if (file.exists())
                    file.delete();

                // Public URL built as plain http on the configured S3 domain plus the uploaded
                // key.
                photoUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + s3FilePath;
                submit();
            }

            @Override
            public void onFailure(Long upId) {
                // photoUrl stays empty here, so the next submit tap uploads again.
                hideProgress();
            }
        });
    }

    private void submit() {
        // The guard in showProgress keeps the dialog from upload instead of opening a second one
        // when upload chains into submit.
        showProgress();
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("fileurl", photoUrl));
        nameValues.add(new NameValue("title", titleBox.getText().toString()));
        nameValues.add(new NameValue("message", questionBox.getText().toString()));
        nameValues.add(new NameValue("geocode", lat + "," + lng));
        nameValues.add(new NameValue("type", 60));
        nameValues.add(new NameValue("address", address));
        ChatProxy.getInstance().chatApi(mEvent.ID, null, nameValues, new ChatCallback() {
            @Override
            public void callback(final Chat object, List<Comment> list) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When ret is not 1 the inputs and photoUrl are kept, so the user can
                        // retry the send without uploading again.
                        if (ret == 1) {
                            EventBus.getBus().post(new NewRoomEvent(mEvent.ID));
                            reset();
                        }
                        hideProgress();
                    }
                });
            }
        });
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void setEvent(Event event) {
        mEvent = event;
    }

    public void setLocation(Double lat, Double lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        pinMapBtn.setColorFilter(Color.WHITE);
        pinMapBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_2);
    }

    public void setPhotoPath(String pickPhotoPath) {
        photoPath = pickPhotoPath;
        pickPhotoBtn.setColorFilter(Color.WHITE);
        pickPhotoBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_2);
    }

    /**
     * Clears all inputs and restores the photo and map buttons to their outlined blue look.
     */
    public void reset() {
        lat = null;
        lng = null;
        address = null;
        photoPath = null;
        photoUrl = null;
        titleBox.setText("");
        questionBox.setText("");

        pickPhotoBtn.setColorFilter(mActivity.getResources().getColor(R.color.action_blue));
        pickPhotoBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_border_1);
        pinMapBtn.setColorFilter(mActivity.getResources().getColor(R.color.action_blue));
        pinMapBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_border_1);

    }
}
