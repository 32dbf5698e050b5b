/*
 * Sends a getPhotoList request for an article id through BaseProxy's client and only logs the
 * reply, from a lazily created singleton.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.utils.CLog;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class PhotoProxy extends BaseProxy {
    private static final String TAG = "PhotoProxy";

    /**
     * Synchronized so that concurrent first calls all get one instance.
     */
    public static synchronized PhotoProxy getInstance() {
        if (instance == null) {
            instance = new PhotoProxy();
        }
        return instance;
    }

    private static PhotoProxy instance;

    private PhotoProxy() {
    }

    /**
     * No callback is taken: the response text is written to the log and failures are only printed,
     * so the returned Call is the caller's only handle, usable for cancelling.
     */
    public Call getPhotoList(Long articleId) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("action", "getPhotoList"));
        list.add(new NameValue("id", articleId));

        Request request = getNormalRequest(0, list);

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                CLog.i(TAG, response.body().string());
                response.body().close();
            }
        });
        return call;
    }
}
