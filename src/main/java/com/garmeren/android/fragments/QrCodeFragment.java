package com.garmeren.android.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A QR code of some text (a profile's "caccount://" link, the app's download address), with a
 * picture (the face, the app icon) in its middle; it can be saved to the pictures folder.
 */
public class QrCodeFragment extends Fragment {

    private String title;
    private String content;
    /**
     * Picture for the middle of the code. Null, or bytes that do not decode, give a code with no
     * picture.
     */
    private byte[] data;
    private Bitmap qrBitmap;

    public static QrCodeFragment newInstance(String title, String content, byte[] data) {
        QrCodeFragment fragment = new QrCodeFragment();
        fragment.title = title;
        fragment.content = content;
        fragment.data = data;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a DefaultActivity for the title to be set.
        View view = inflater.inflate(R.layout.fragment_qrcode, container, false);
        ((DefaultActivity) getActivity()).setActionBarTitle(title);
        ((TextView) view.findViewById(R.id.title_view)).setText(title);
        ImageView qrView = (ImageView) view.findViewById(R.id.image_view);
        Bitmap logo = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        int size = Util.dip2px(getActivity(), 240);
        // Null content is encoded as empty text. The side is 240dp in pixels: 720 px at density 3.
        qrBitmap = EncodingUtils.createQRCode(content == null ? "" : content, size, size, logo);
        qrView.setImageBitmap(qrBitmap);
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    private void save() {
        // Named by the current millisecond, so later saves do not overwrite earlier ones.
        File file = new File(FileUtil.getSystemPhotoDir(), "qrcode-" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 has no effect.
            qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // Success shows only after the stream closes. Any exception, such as a missing or
            // unwritable folder, shows the failure toast.
            Toast.makeText(getActivity(), R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
