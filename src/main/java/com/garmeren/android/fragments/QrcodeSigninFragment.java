package com.garmeren.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.utils.CodeUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs this account in on a web page whose QR code ("<app>://...") was scanned: once confirmed,
 * the page's address is called with this device's udid and gid, signed.
 */
public class QrcodeSigninFragment extends Fragment {

    private String url;

    public static QrcodeSigninFragment newInstance(String url) {
        QrcodeSigninFragment fragment = new QrcodeSigninFragment();
        fragment.url = url;
        return fragment;
    }

    /**
     * The address called to sign in: the scanned one, signed with udid and gid.
     */
    static String signinUrl(String url) {
        String params = "udid=" + AppConfiguration.get().UDID + "&gid=" + AppConfiguration.get().GID;
        String base = url;
        if (url.contains("?")) {
            params = url.substring(url.indexOf('?') + 1) + "&" + params;
            base = url.substring(0, url.indexOf('?'));
        }
        return CodeUtil.getSigatureUrl(base, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qrcode_signin, container, false);
        ((TextView) view.findViewById(R.id.title_view)).setText(url == null ? "" : Uri.parse(url).getHost());
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap can't send a second sign-in while one is pending.
                // done() turns the button on again only on failure.
                v.setEnabled(false);
                signin();
            }
        });
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }

    private void signin() {
        // OkHttp runs enqueue callbacks off the main thread, so done() moves to the UI thread
        // before touching views.
        new OkHttpClient().newCall(new Request.Builder().url(signinUrl(url)).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                done(response.isSuccessful());
                // Closed after reading the status so the connection is given back.
                response.close();
            }
        });
    }

    private void done(final boolean success) {
        // The response may come after the fragment has left its activity; then nothing is shown.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), success ? R.string.tip_operation_success : R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                if (success) {
                    getActivity().finish();
                } else {
                    getView().findViewById(R.id.btn_next).setEnabled(true);
                }
            }
        });
    }
}
