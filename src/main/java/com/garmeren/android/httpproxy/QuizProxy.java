/*
 * Sends a getQuizList request for a topic id through BaseProxy's client and only logs the reply,
 * from a lazily created singleton.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.utils.CLog;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class QuizProxy extends BaseProxy {
    private static final String TAG = "QuizProxy";

    /**
     * Synchronized so that concurrent first calls all get one instance.
     */
    public static synchronized QuizProxy getInstance() {
        if (instance == null) {
            instance = new QuizProxy();
        }
        return instance;
    }

    private static QuizProxy instance;

    private QuizProxy() {
    }

    /**
     * No callback is taken: the response text is written to the log and failures are only printed,
     * so the returned Call is the caller's only handle, usable for cancelling.
     */
    public Call getQuizList(Long topicId) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("action", "getQuizList"));
        list.add(new NameValue("id", topicId));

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
