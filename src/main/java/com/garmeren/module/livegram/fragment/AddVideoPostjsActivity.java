/*
 * Takes an event id, a contract name, a title and coordinates from its intent extras and can post
 * an ad entry to that chain contract. The entry is signed with a private key read from persistent
 * storage for the current app and account. While the post runs, a progress dialog is shown;
 * afterwards a toast reports the outcome, and the activity finishes on success. datatoString
 * serializes ad fields into JSON through the DataADS holder.
 */
package com.garmeren.module.livegram.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.model.Chat;
import com.google.gson.Gson;

public class AddVideoPostjsActivity extends DefaultActivity {

    /**
     * This default title is overwritten in onCreate by the "eventName" extra, which is null if the
     * intent lacks it.
     */
    private String eventName = "ADD Video";
    private String contractName;
    private ProgressDialog progress;
    private Long eventId;
    private Double lat;
    private Double lng;

    /**
     * Static launcher; the extra keys written here ("EVENT_ID", "eventName", "onchain", "lat",
     * "lng") must match the ones onCreate reads.
     */
    public static void goAddVideoForJsActivity(Activity activity, Long eventId, String eventName, String onChain, Double lat, Double lng) {
        Intent intent = new Intent(activity, AddVideoPostjsActivity.class);
        intent.putExtra("EVENT_ID", eventId);
        intent.putExtra("eventName", eventName);
        intent.putExtra("onchain", onChain);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // Absent numeric extras default to 0, which is boxed into the Long and Double fields.
            eventId = getIntent().getLongExtra("EVENT_ID", 0);
            contractName = getIntent().getStringExtra("onchain");
            lat = getIntent().getDoubleExtra("lat", 0);
            lng = getIntent().getDoubleExtra("lng", 0);
            eventName = getIntent().getStringExtra("eventName");
        }
        setActionBarTitle(eventName);
    }

    /**
     * Gson names the JSON keys after the DataADS fields and leaves out null fields by default, so
     * datatoString("t", "m", null, ...) yields {"Title":"t","Message":"m",...} with no Points key.
     */
    public String datatoString(String Title, String Message, String Points, String FileUrl, String Lat, String Log, String ExtraInfo, String PageUrl) {
        DataADS dataADS = new DataADS();
        dataADS.setTitle(Title);
        dataADS.setMessage(Message);
        dataADS.setPoints(Points);
        dataADS.setFileUrl(FileUrl);
        dataADS.setLog(Log);
        dataADS.setLat(Lat);
        dataADS.setExtraInfo(ExtraInfo);
        dataADS.setPageUrl(PageUrl);
        return new Gson().toJson(dataADS);
    }


    private void post(final String Title, final String Message, final String Points, final Long beaconId, final Double selectLat, final Double selectLng) {


        // A new dialog is created only when none is showing, so repeated posts do not stack
        // dialogs.
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(this, null, getResources().getString(R.string.please_wait));
            progress.show();
        }
        // The key is looked up in a store named after the app, under a name ending in the account
        // id; if nothing is stored, the empty-string default is passed on.
        String EOS_KEYS = "eos_keys_" + AppConfiguration.get().APP;
        String _user_pvk = "_user_pvk";
        String ACCOUNT_PVK = _user_pvk + AppConfiguration.get().ACCOUNT_ID;
        String pvk = PersistStorage.getStorage(EOS_KEYS).getString(ACCOUNT_PVK, "");
        // The arguments go in order: contract, key, account name, title, message, an empty string,
        // points, beacon id and the selected coordinates.
        ChainUtil.postAds(
                contractName,
                pvk,
                AppConfiguration.get().EOS_ACCOUNT_NAME,
                Title,
                Message,
                "",
                Points,
                beaconId,
                selectLat,
                selectLng,
                new StateCallback() {
                    @Override
                    public void callback(boolean result) {
                        // On success, finish is posted to the UI thread after the toast; in both
                        // outcomes the dialog is dismissed below.
                        if (result) {
                            Toast.makeText(AddVideoPostjsActivity.this, "Send complete", Toast.LENGTH_SHORT).show();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        } else {
                            Toast.makeText(AddVideoPostjsActivity.this, "Send failed", Toast.LENGTH_SHORT).show();

                        }
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Handles only request code 53 with RESULT_OK, reading the videoOrImage extra into the
            // PageUrl of a type-2 Chat.
            if (requestCode == 53) {
                final String videoOrImage = data.getStringExtra("videoOrImage");
                Chat chat = new Chat();
                chat.PageUrl = videoOrImage;
                chat.Type = 2;

            }
        }
    }

    /**
     * Non-static inner holder for Gson; renaming a field changes the matching JSON key.
     */
    class DataADS {
        private String Title;
        private String Message;
        private String Points;
        private String FileUrl;
        private String Lat;
        private String Log;
        private String ExtraInfo;
        private String PageUrl;

        public String getTitle() {
            return Title;
        }

        public void setTitle(String title) {
            Title = title;
        }

        public String getMessage() {
            return Message;
        }

        public void setMessage(String message) {
            Message = message;
        }

        public String getPoints() {
            return Points;
        }

        public void setPoints(String points) {
            Points = points;
        }

        public String getFileUrl() {
            return FileUrl;
        }

        public void setFileUrl(String fileUrl) {
            FileUrl = fileUrl;
        }

        public String getLog() {
            return Log;
        }

        public void setLog(String log) {
            Log = log;
        }

        public String getLat() {
            return Lat;
        }

        public void setLat(String lat) {
            Lat = lat;
        }

        public String getExtraInfo() {
            return ExtraInfo;
        }

        public void setExtraInfo(String extraInfo) {
            ExtraInfo = extraInfo;
        }

        public String getPageUrl() {
            return PageUrl;
        }

        public void setPageUrl(String pageUrl) {
            PageUrl = pageUrl;
        }
    }
}
