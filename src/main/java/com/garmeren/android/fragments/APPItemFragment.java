/*
 * Shows one app entry and, when the entry is a Chat, fills the title, app type, message, icon and
 * a geocoded address from it. initData also asks CommentProxy for comments and, if the first one
 * has a PageUrl, shows that image as a tappable header, while a separate thread fetches the icon
 * into bmp. The iOS, Android and web buttons open the QR code screen with the title, the matching
 * path from the chat's extra info and the icon as PNG bytes. Tapping the address text or the
 * location icon asks before opening the coordinates in a map app.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class APPItemFragment extends BaseItemFragment implements View.OnClickListener{
    private ImageView imageTop, imageApp, location;
    private TextView apptitle, appCount, appCompany, address;
    private Button btnIOS, btnAndroid, btnWeb;
    /**
     * Set in initData only when the entry is a Chat; onClick reads it directly, so the buttons
     * expect a Chat entry.
     */
    private Chat mchat;
    /**
     * Icon bitmap, loaded on a background thread in initData. onClick compresses it into PNG
     * bytes, or sends none while it is null.
     */
    private Bitmap bmp;
    /**
     * Written by the comment callback and read by the header image's click handler.
     */
    private String pageUrl;

    public APPItemFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment APPItemFragment.
     */
    public static APPItemFragment newInstance(Entry item) {
        // The entry goes straight onto mItem, and the arguments bundle stays empty.
        APPItemFragment fragment = new APPItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mItem = item;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be bound before initData, which writes into them.
        final View view = inflater.inflate(R.layout.fragment_appitem, container, false);
        imageTop = view.findViewById(R.id.image_app_fragment);
        imageApp = view.findViewById(R.id.image_app1_fragment);
        location = view.findViewById(R.id.location_image);
        apptitle = view.findViewById(R.id.textView_apptitle_fragment);
        appCompany = view.findViewById(R.id.textView_appcompany_fragment);
        appCount = view.findViewById(R.id.textView_app_fragment);
        address = view.findViewById(R.id.tv_address_fragment);
        btnIOS = view.findViewById(R.id.button_ios_appFragment);
        btnAndroid = view.findViewById(R.id.button_android_appFragment);
        btnWeb = view.findViewById(R.id.button_web_appFragment);

        btnIOS.setOnClickListener(this);
        btnAndroid.setOnClickListener(this);
        btnWeb.setOnClickListener(this);

        initData(mItem);
        return view;
    }

    private void initData(Entry entry) {
        // Any other entry type leaves every view at its layout defaults and sets no address or
        // location listeners.
        if (entry instanceof Chat) {
            mchat = (Chat) entry;
            // The icon, the comment lookup and the bitmap fetch all need a non-empty FileUrl.
            if (mchat.FileUrl != null && mchat.FileUrl.length() > 0) {
                // Picasso fills the small image view on its own; the thread below loads the same
                // URL again to get a Bitmap for the QR screen.
                Picasso.with(getActivity()).load(mchat.FileUrl).into(imageApp);
                // The boolean argument is true when the chat's AccountID equals the current
                // ACCOUNT_ID, compared by intValue.
                CommentProxy.getInstance().getList(entry.getFollowingId(), entry.getId(), 6, null,
                        mchat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(),
                        10, 1, new CommentListCallback() {
                    @Override
                    public void callback(List<Comment> result) {
                        // Only the first comment is looked at; an empty list or a blank PageUrl
                        // leaves the header untouched.
                        if (result.size() > 0 && result.get(0).PageUrl != null && result.get(0).PageUrl.length() > 0){
                            pageUrl = result.get(0).PageUrl;
                            // The callback may arrive off the main thread, so views are touched
                            // through runOnUiThread, and a detached fragment with no activity
                            // skips the update.
                            final Activity activity = getActivity();
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Picasso.with(activity).load(pageUrl).into(imageTop);
                                    imageTop.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // TransferMgr signs the URL before the full-size image
                                            // screen opens it.
                                            ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_IMAGE, TransferMgr.signUrl(pageUrl));
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
                // Picasso's get blocks and may not run on the main thread, so a plain thread
                // fetches the icon; an IOException leaves bmp as it was.
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try {
                            bmp = Picasso.with(getContext()).load(mchat.FileUrl).get();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
            // A missing appType shows as empty text.
            appCompany.setText(mchat.getExtraInfo("appType") == null ? "" : mchat.getExtraInfo("appType"));
            // A blank title or message keeps whatever text the layout already has.
            if (mchat.getTitle() != null && mchat.getTitle().length() > 0) {
                apptitle.setText(mchat.getTitle());
            }
            if (mchat.Message != null && mchat.Message.length() > 0) {
                appCount.setText(mchat.Message);
            }
            // Only coordinates that Util.validateLocation accepts are geocoded; all others show
            // unknow_planet at once.
            if(Util.validateLocation(mchat.Lat, mchat.Log)){
                GeocoderProxy proxy = new GeocoderProxy(getContext());
                proxy.searchAddressByGeo(mchat.Lat, mchat.getLng(), new SearchAddressCallback() {
                    @Override
                    public void callback(final boolean success, final GpsLocation gps) {
                        final Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed lookup and an empty address both fall back to
                                // unknow_planet.
                                if (success) {
                                    address.setText(TextUtils.isEmpty(gps.address) ? activity
                                            .getString(R.string.unknow_planet) : gps.address);
                                } else {
                                    address.setText(activity.getString(R.string.unknow_planet));
                                }
                            }
                        });
                    }
                });
            }else {
                address.setText(getActivity().getString(R.string.unknow_planet));
            }

            // The address text and the location icon open the same confirmation dialog.
            address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mchat != null){
                        final AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.GarmerenDialog).setTitle(R.string.tips)
                                .setMessage(R.string.map_app)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Builds a geo URI from the chat's coordinates, such as
                                        // geo:31.2,121.5, for whichever app handles ACTION_VIEW.
                                        Uri gmmIntentUri = Uri.parse("geo:" + mchat.getLat() + "," + mchat.getLng());
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                        getActivity().startActivity(mapIntent);
                                        dialogInterface.dismiss();
                                    }
                                })
                                .create();
                        // Touching outside the dialog dismisses it, just as cancel does.
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();
                    }
                }
            });

            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mchat != null){
                        final AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.GarmerenDialog).setTitle(R.string.tips)
                                .setMessage(R.string.map_app)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Uri gmmIntentUri = Uri.parse("geo:" + mchat.getLat() + "," + mchat.getLng());
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                        getActivity().startActivity(mapIntent);
                                        dialogInterface.dismiss();
                                    }
                                })
                                .create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // PNG is lossless, so Android ignores the quality value of 100. Until the icon has
        // loaded, the code is shown without it.
        byte[] bytes = null;
        if (bmp != null) {
            ByteArrayOutputStream baos=new  ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            bytes = baos.toByteArray();
        }
        // Each button sends the same title with its own extra-info path; an empty title or a
        // missing path becomes two spaces, so an entry with no iOSPath still opens the screen with
        // "  " as the path.
        if (view.getId() == R.id.button_ios_appFragment){
            ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_QRCODE,
                    mchat.Title.length() == 0 ? "  " : mchat.Title, mchat.getExtraInfo("iOSPath") == null ? "  " : mchat.getExtraInfo("iOSPath") , bytes);
        }else if (view.getId() == R.id.button_android_appFragment){
            ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_QRCODE,
                    mchat.Title.length() == 0 ? "  " : mchat.Title, mchat.getExtraInfo("AndroidPath") == null ? "  " : mchat.getExtraInfo("AndroidPath"), bytes);
        }else if (view.getId() == R.id.button_web_appFragment){
            ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_QRCODE,
                    mchat.Title.length() == 0 ? "  " : mchat.Title, mchat.getExtraInfo("WebPath") == null ? "  " : mchat.getExtraInfo("WebPath"), bytes);
        }
    }
}
