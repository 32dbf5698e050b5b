/*
 * Lets the user choose an account key QR code, either from an album image or from a userCode.jpg
 * downloaded after the phone number is confirmed through VerifyForTwilioActivity or an SMS login.
 * It decodes the code with ZXing and turns its JSON part into a KeyBean. Both sources meet in the
 * same steps: a worker thread reads the QR code, then the UI thread runs recode, checks for the
 * expected field names, fills bean and shows the account name in tv_select. onActivityResult
 * routes request codes 101, 6 and 12 to album decoding, LoginProxy and the phone-number download.
 * Next posts bean on the EventBus only when tv_select has text.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.model.KeyBean;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.adrolling.VerifyForTwilioActivity;
import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.xys.libzxing.zxing.decode.RGBLuminanceSource;
import com.xys.libzxing.zxing.utils.ALbumQrcodeHelper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class PassWordOneStepFragemt extends Fragment {
    private Button btn_fromalbum;
    private Button btn_fromcloud;
    private Button btn_next;
    private View contentView;
    private FontTextView tv_select;
    /**
     * onActivityResult matches this code to start decoding the chosen image.
     */
    public static final int REQUEST_CODE = 101;
    /**
     * Written in onActivityResult before the decoding thread starts, and read by that thread.
     */
    private String photo_path;
    /**
     * Stays null until a QR code parses; each successful parse replaces it, and Next posts it.
     */
    private KeyBean bean;
    /**
     * Kept in a field so results for request code 6 can be passed back to the same proxy.
     */
    private LoginProxy loginProxy;
    /**
     * Reused across downloads; ImageUrlforHttp creates a new dialog only when this one is null or
     * not showing.
     */
    private ProgressDialog progress;
    /**
     * Picasso holds a Target only by weak reference, so this field keeps the download callback
     * alive until it fires.
     */
    private Target imageTarget;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragemt_passwordonestep, container, false);
        initView(contentView);
        return contentView;
    }

    private void initView(View view){
        tv_select = (FontTextView) view.findViewById(R.id.tv_select);
        btn_fromalbum = (Button) view.findViewById(R.id.btn_fromalbum);
        btn_fromalbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent innerIntent = new Intent();
                // ACTION_OPEN_DOCUMENT exists from KitKat on, so older versions fall back to
                // ACTION_GET_CONTENT.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    innerIntent.setAction(Intent.ACTION_GET_CONTENT);
                }else{
                    innerIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                }

                innerIntent.setType("image/*");

                Intent chooserIntent = Intent.createChooser(innerIntent, "选择二维码图片");

                // Started through the host activity, so Android delivers the result to that
                // activity's onActivityResult with REQUEST_CODE.
                getActivity().startActivityForResult(chooserIntent,
                        REQUEST_CODE);
            }
        });
        btn_fromcloud = (Button) view.findViewById(R.id.btn_fromcloud);
        // Shown only when accountBackS3 is 1; for any other value the button keeps its inflated
        // visibility.
        if(AppConfiguration.get().accountBackS3 == 1){
            btn_fromcloud.setVisibility(View.VISIBLE);
        }
        btn_fromcloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // VerifyForTwilioActivity is started with request code 12, and its "phoneNum"
                // extra comes back through onActivityResult.
                if (TransferConfig.get().isInChina){
                    VerifyForTwilioActivity.goActivityforResult(getActivity(),12);
                }else {
                    // A new proxy is made on each click and stored, replacing any earlier one.
                    loginProxy = new LoginProxy();
                    loginProxy.login(PluginManager.PLUGIN_SMS, getActivity(), new LoginCallback() {
                        @Override
                        public void onError(String message) {

                        }

                        @Override
                        public void onSuccess(int loginType, String account, String pwd, String userId, String openId) {
                            // Keeps the text before the last '@', e.g. "abc@xyz" gives "abc".
                            String telNum = account.substring(0, account.lastIndexOf("@"));
                            String phone = StringUtil.trimTelNum(telNum);
                            ImageUrlforHttp(phone);
                        }
                    });
                }
            }
        });
        btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the parse steps write tv_select, so an empty label means no code has been
                // read.
                if(!TextUtils.isEmpty(tv_select.getText().toString().trim())){
                    EventBus.getBus().post(bean);
                }else{
                    Toast.makeText(getActivity(), getActivity().getString(R.string.please_select_account_number), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Results that are not RESULT_OK are dropped for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                // Asks the content provider for the file path column of the picked image.
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(data.getData(), proj, null, null, null);
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    photo_path = cursor.getString(index);
                    // When the provider gives no path, the helper works it out from the URI.
                    if(photo_path == null){
                        photo_path = ALbumQrcodeHelper.getPath(getActivity(), data.getData());
                    }
                }
                cursor.close();

                // Decoding runs on a worker thread, and only the result handling goes back to the
                // UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Result result = scanningImage(photo_path);
                        if (result == null) {
                            // Looper.prepare gives this worker thread a message queue so a Toast
                            // can be made here; Looper.loop then keeps the thread running that
                            // queue.
                            Looper.prepare();
                            Toast.makeText(getActivity(), "图片格式有误", Toast.LENGTH_SHORT).show();
                            Looper.loop();
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // recode is applied to the decoded text before the four field
                                    // names are checked.
                                    String content = recode(result.toString());
                                    if(content.contains("Info") && content.contains("AccountName") && content.contains("AccountFirstName") &&content.contains("AppName")){
                                        // Drops anything before the first '{', e.g. "Info{...}"
                                        // leaves "{...}" for Gson.
                                        String json = content.substring(content.indexOf("{"), content.length());
                                        Gson gson= new Gson();
                                        bean = gson.fromJson(json,KeyBean.class);
                                        tv_select.setText(bean.getAccountName());
                                    }else{
                                        Toast.makeText(getActivity(), "图片格式有误", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                        }

                    }
                }).start();
            }else if (requestCode == 6) {
                // The proxy exists only after the SMS branch has run, so without it the result is
                // ignored.
                if (loginProxy != null)
                    loginProxy.onActivityResult(requestCode, resultCode, data);
            }else if(requestCode == 12){
                // The phone number returned by VerifyForTwilioActivity drives the same download as
                // the SMS path.
                String phoneNum = data.getStringExtra("phoneNum");
                ImageUrlforHttp(phoneNum);
            }
        }
    }

    /**
     * 去请求图片
     * @param phoneNum
     */
    private void ImageUrlforHttp(String phoneNum){
        // Keeps a second tap from stacking another dialog over one that is still showing.
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(getActivity(), null, getString(R.string.checking), false, false);
        }
        StringBuilder qrcodepath = new StringBuilder();
        // Path under the storage domain, e.g. flash/<APP>/<phoneNum>/userCode.jpg.
        qrcodepath.append("flash/").append(AppConfiguration.get().APP).append("/").append(phoneNum).append("/userCode.jpg");

        StringBuilder imageUrl = new StringBuilder();
        imageUrl.append("https://").append(TransferConfig.get().getS3Domain()).append("/").append(qrcodepath.toString());
        // Both cache policies are off, so each request fetches the image anew instead of reusing
        // an older copy.
        Picasso.with(getActivity()).load(imageUrl.toString()).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into( imageTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // The dialog closes before decoding, and parsingCode does its work on its own
                // thread.
                progress.dismiss();
                //解析下载后的图片
                parsingCode(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                progress.dismiss();
                Toast.makeText(getActivity(), getActivity().getString(R.string.tip_load_image_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });

    }

    /**
     * 解析二维码图片
     * @param bitmap
     */
    private void parsingCode(final Bitmap bitmap){
        // Same flow as the album path, but it starts from a downloaded Bitmap instead of a file
        // path.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = scanningImageforBitmap(bitmap);
                if (result == null) {
                    Looper.prepare();
                    Toast.makeText(getActivity(), "图片格式有误", Toast.LENGTH_SHORT).show();
                    Looper.loop();
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String content = recode(result.toString());
                            if(content.contains("Info") && content.contains("AccountName") && content.contains("AccountFirstName") &&content.contains("AppName")){
                                String json = content.substring(content.indexOf("{"), content.length());
                                Gson gson= new Gson();
                                bean = gson.fromJson(json,KeyBean.class);
                                tv_select.setText(bean.getAccountName());
                            }else{
                                Toast.makeText(getActivity(), "图片格式有误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns null for an empty path or when ZXing finds no readable QR code.
     */
    protected Result scanningImage(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new LinkedHashMap<DecodeHintType, Object>();
        // TRY_HARDER makes ZXing spend more time searching the image.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8"); // 设置二维码内容的编码
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this first decode only fills outHeight and returns no
        // bitmap.
        options.inJustDecodeBounds = true; // 先获取原大小
        Bitmap scanBitmap = BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false; // 获取新的大小
        // Scales by height alone, e.g. a 1600-pixel-high image gives 4 and is decoded at a quarter
        // size; below 400 it gives 0, so 1 is used.
        int sampleSize = (int) (options.outHeight / (float) 400);
        if (sampleSize <= 0)
            sampleSize = 1;
        options.inSampleSize = sampleSize;
        scanBitmap = BitmapFactory.decodeFile(path, options);
        // RGBLuminanceSource from libzxing is built straight from the Bitmap.
        RGBLuminanceSource source = new RGBLuminanceSource(scanBitmap);
        BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        // Each of the three ZXing failures is logged and ends in null.
        try {
            return reader.decode(bitmap1, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Shrinks large bitmaps to about 160000 pixels; with integer division size stays 1 up to
     * 319999 pixels, and those bitmaps come back unchanged.
     */
    public static Bitmap getSmallerBitmap(Bitmap bitmap) {
        int size = bitmap.getWidth() * bitmap.getHeight() / 160000;
        if (size <= 1) {// 如果尺寸小于 400*400 就返回原尺寸
            return bitmap;
        } else {
            Matrix matrix = new Matrix();
            // Scaling each side by 1/sqrt(size) divides the pixel count by size, e.g. 1200x1600
            // gives size 12, a factor of about 0.289 and roughly 346x462.
            matrix.postScale((float) (1 / Math.sqrt(size)),
                    (float) (1 / Math.sqrt(size)));
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            return result;
        }
    }
    /**
     * Unlike scanningImage, this shrinks by pixel count through getSmallerBitmap instead of by
     * height.
     */
    protected Result scanningImageforBitmap(Bitmap scanBitmap) {
        Map<DecodeHintType, Object> hints = new LinkedHashMap<DecodeHintType, Object>();
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8"); // 设置二维码内容的编码
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Bitmap newBitmap = getSmallerBitmap(scanBitmap);
        RGBLuminanceSource source = new RGBLuminanceSource(newBitmap);
        BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        try {
            return reader.decode(bitmap1, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * When every character fits ISO-8859-1, the text is read as those bytes and decoded again as
     * GB2312; plain ASCII such as "abc" comes back unchanged.
     */
    private String recode(String str) {
        String formart = "";
        try {
            boolean ISO = Charset.forName("ISO-8859-1").newEncoder()
                    .canEncode(str);
            if (ISO) {
                formart = new String(str.getBytes("ISO-8859-1"), "GB2312");
            } else {
                formart = str;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // After an encoding exception this is still "", which fails the field-name check and ends
        // in an error toast.
        return formart;
    }

    public static PassWordOneStepFragemt newInstance(){
        PassWordOneStepFragemt fragemt = new PassWordOneStepFragemt();
        return fragemt;
    }
}
