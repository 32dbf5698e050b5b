/*
 * Shows the backup payload (text4 from the Question) as a 200dp QR code and, when onPost runs,
 * saves it according to two checkboxes. The album option writes a timestamped JPEG and registers
 * it with MediaStore. The cloud option writes qrcode.jpg and first gets a phone number. In China
 * it gets it from VerifyForTwilioActivity via request 12 and onActivityResult; elsewhere it uses
 * an SMS LoginProxy login. postCodetoCloud uploads the file under a path keyed by app and phone,
 * deletes the local copy on success and finishes the activity. text4 is copied in newInstance, so
 * the fragment must be created through it before init draws the code.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.model.Question;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.adrolling.VerifyForTwilioActivity;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;

public class BackUpQRcodeFragment extends Fragment {
    private View contentView;
    private Question mQuestion;
    private LinearLayout linear_qrcode;
    private TextView text_userid, text_username;
    private ImageView image_qrcode;
    private CheckBox check_album, check_cloud;
    /**
     * Copied from the Question in newInstance; it is the only content encoded into the QR code.
     */
    private String text4;
    private Bitmap qrCodeBitmap;
    private LoginProxy loginProxy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the host activity to rebuild its options menu for this screen.
        getActivity().supportInvalidateOptionsMenu();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_backup_qrcode,
                container, false);
        init();
        return contentView;
    }

    private void init() {
        linear_qrcode = (LinearLayout) contentView
                .findViewById(R.id.linear_qrcode);
        image_qrcode = (ImageView) contentView.findViewById(R.id.image_qrcode);
        text_userid = (TextView) contentView.findViewById(R.id.text_userid);
        text_username = (TextView) contentView.findViewById(R.id.text_username);
        check_album = (CheckBox) contentView.findViewById(R.id.check_album);
        check_cloud = (CheckBox) contentView.findViewById(R.id.check_cloud);
        // The cloud option is shown only when accountBackS3 is 1; otherwise it keeps the
        // visibility set in the layout.
        if (AppConfiguration.get().accountBackS3 == 1) {
            check_cloud.setVisibility(View.VISIBLE);
        }

        text_userid.setText("USER ID: " + AppConfiguration.get().ACCOUNT_ID);
        text_username.setText("Name: " + AppConfiguration.get().EOS_ACCOUNT_NAME);


        Bitmap logoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_launcher);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);// 将Bitmap压缩成PNG编码，质量为100%存储
        byte[] bytes = baos.toByteArray();
        Bitmap mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // 生成二维码
        qrCodeBitmap = EncodingUtils.createQRCode(text4,
                Util.dip2px(getActivity(), 200),
                Util.dip2px(getActivity(), 200), null);

        // qrCodeBitmap is kept in a field because onPost later saves this same bitmap.
        image_qrcode.setImageBitmap(qrCodeBitmap);
    }

    public static BackUpQRcodeFragment newInstance(Question mQuestion) {
        BackUpQRcodeFragment backUpQRcodeFragment = new BackUpQRcodeFragment();
        backUpQRcodeFragment.mQuestion = mQuestion;
        backUpQRcodeFragment.text4 = mQuestion.getText4();
        return backUpQRcodeFragment;
    }


    /**
     * Set in onPost before the phone lookup starts, and read later by postCodetoCloud when the
     * asynchronous login or verify result arrives.
     */
    File filecloud;
    /**
     * If neither box is checked, nothing happens. A missing or recycled bitmap returns from the
     * whole method, so the cloud branch is skipped too.
     */
    public void onPost() {
        if (check_album.isChecked()) {
            if (qrCodeBitmap == null || qrCodeBitmap.isRecycled()){
                return;
            }
            File path = FileUtil.getDirectory("picture");
            path.mkdirs();
            // The millisecond timestamp gives each album save its own name, e.g.
            // "<millis>-qrcode.jpg".
            File file = new File(path, System.currentTimeMillis() + "-qrcode.jpg");
            FileUtil.saveBitmap(qrCodeBitmap, file);
            try {
                MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), file.getAbsolutePath(), file.getName(), null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The scan broadcast asks the media scanner to index the file so it shows up in the
            // gallery.
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
            Toast.makeText(getContext(), getString(R.string.save_to) + " " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            // When cloud is also checked, the activity stays open; the upload callback finishes it
            // instead.
            if (!check_cloud.isChecked()){
                getActivity().finish();
            }
        }

        if (check_cloud.isChecked()) {
            if (qrCodeBitmap == null || qrCodeBitmap.isRecycled()) {
                return;
            }
            File path = FileUtil.getDirectory("picture");
            path.mkdirs();
            // The fixed name means each cloud save overwrites the previous local qrcode.jpg.
            filecloud = new File(path, "qrcode.jpg");
            FileUtil.saveBitmap(qrCodeBitmap, filecloud);
            // Chooses how the phone number is obtained. Both routes end in postCodetoCloud.
            if (TransferConfig.get().isInChina) {
                VerifyForTwilioActivity.goActivityforResult(getActivity(), 12);
            } else {
                loginProxy = new LoginProxy();
                loginProxy.login(PluginManager.PLUGIN_SMS, getActivity(), new LoginCallback() {
                    @Override
                    public void onSuccess(int accountType, String account, String nickName, String profile, String gender) {
                        // Keeps the text before the last "@", e.g. "12345@x" becomes "12345", then
                        // trimTelNum normalises it.
                        account = account.substring(0, account.lastIndexOf("@"));
                        String acc = StringUtil.trimTelNum(account);
                        postCodetoCloud(acc);
                    }

                    // A failed login is ignored, so no upload happens and the user sees no
                    // message.
                    @Override
                    public void onError(String errorMsg) {

                    }
                });
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 6 belongs to the LoginProxy flow and is passed back to it so its SMS login can
        // complete.
        if (requestCode == 6) {
            if (loginProxy != null) {
                loginProxy.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            String phone = data.getStringExtra("phoneNum");
            postCodetoCloud(phone);
        }
    }

    private void postCodetoCloud(String phone) {
        // Example: APP "demo" and phone "12345" give "flash/demo/12345/userCode.jpg".
        String cloudname = "flash/" + AppConfiguration.get().APP + "/" + phone + "/userCode.jpg";
        TransferMgr transferMgr = new TransferMgr(getActivity());
        transferMgr.upload(cloudname, filecloud.getAbsolutePath(),
                new TransferUploadListener() {

                    @Override
                    public void onSuccess(Long size, String fileName, String fileUrlHttp) {
                        Log.i("fileUrlHttp", "http://" + TransferConfig.get().getS3Domain() + "/" + fileUrlHttp);
                        // The local copy is removed only after a successful upload; on failure it
                        // stays for another try.
                        if (filecloud.isFile() && filecloud.exists()) {
                            filecloud.delete();
                        }
                        // The callback can arrive after the fragment has detached, so UI work is
                        // skipped when there is no activity.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        Toast.makeText(activity, activity.getString(R.string.success_save), Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }

                    @Override
                    public void onFailure(Long now) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        Toast.makeText(activity, activity.getString(R.string.tip_upload_image_file_failed), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Takes a snapshot of a view through its drawing cache. It enables caching and a transparent
     * cache background for the capture, then restores both settings. It returns null when no cache
     * could be built.
     */
    private Bitmap getViewBitmap(View addViewContent) {

        addViewContent.clearFocus();
        addViewContent.setPressed(false);

        boolean willNotCache = addViewContent.willNotCacheDrawing();
        addViewContent.setWillNotCacheDrawing(false);

        int color = addViewContent.getDrawingCacheBackgroundColor();
        addViewContent.setDrawingCacheBackgroundColor(0);

        // A cache built with a background colour is discarded so it is rebuilt with the
        // transparent background.
        if (color != 0) {
            addViewContent.destroyDrawingCache();
        }
        addViewContent.buildDrawingCache();
        Bitmap cacheBitmap = addViewContent.getDrawingCache();
        if (cacheBitmap == null) {
            return null;
        }

        // Copies the cache bitmap because destroyDrawingCache below discards the original.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

        // Restore the view
        addViewContent.destroyDrawingCache();
        addViewContent.setWillNotCacheDrawing(willNotCache);
        addViewContent.setDrawingCacheBackgroundColor(color);

        return bitmap;
    }

}
