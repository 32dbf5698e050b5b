package com.garmeren.module.sat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

/**
 * A SAT question (a chat of type 75, its message the Answer JSON): the question and its options;
 * the picked option is sent as the user's answer (a comment) and marked right or wrong, with the
 * explanation.
 */
public class SatActivity extends DefaultActivity {
    /**
     * Handed over by showData just before go. It is static, so it is gone if the process restarts.
     */
    private static Chat question;

    private Chat chat;
    private Answer answer;
    private TextView resultView;
    private LinearLayout optionsLayout;

    /**
     * Keeps the question chat for the screen go opens next.
     */
    public static void showData(Chat chat) {
        question = chat;
    }

    public static void go(Activity activity, int flag, Long channelId, Long chatId, String title) {
        Intent intent = new Intent(activity, SatActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("channelId", channelId);
        intent.putExtra("chatId", chatId);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sat);
        setActionBarTitle(getIntent().getStringExtra("title"));
        chat = question;
        TextView questionView = (TextView) findViewById(R.id.sat_question);
        optionsLayout = (LinearLayout) findViewById(R.id.sat_options);
        resultView = (TextView) findViewById(R.id.sat_result);
        // Leave when no chat was kept or it is another chat than the one asked for. A missing
        // chatId extra reads as 0.
        if (chat == null || !chat.ID.equals(getIntent().getLongExtra("chatId", 0))) {
            finish();
            return;
        }
        try {
            // Malformed JSON leaves answer null. The screen then shows the chat title and no
            // options.
            answer = new Gson().fromJson(chat.Message, Answer.class);
        } catch (JsonSyntaxException e) {
            answer = null;
        }
        questionView.setText(answer != null && !TextUtils.isEmpty(answer.question) ? answer.question : chat.Title);
        List<String> options = answer != null ? answer.options : null;
        if (options == null) {
            return;
        }
        for (int i = 0; i < options.size(); i++) {
            // 1-based to match Answer.right, so the first button is 1.
            final int number = i + 1;
            Button button = new Button(this);
            button.setText(options.get(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pick(number);
                }
            });
            optionsLayout.addView(button);
        }
    }

    /**
     * Relies on optionsLayout holding only the option buttons, in option order. Every button is
     * disabled so one pick ends the question. The right option turns green, a wrong pick red, and
     * the rest gray.
     */
    private void pick(int number) {
        for (int i = 0; i < optionsLayout.getChildCount(); i++) {
            optionsLayout.getChildAt(i).setEnabled(false);
            optionsLayout.getChildAt(i).setBackgroundColor(i + 1 == answer.right ? Color.GREEN
                    : i + 1 == number ? Color.RED : Color.LTGRAY);
        }
        resultView.setText((number == answer.right ? "\u2714 " : "\u2718 ") + (answer.explain == null ? "" : answer.explain));
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", String.valueOf(number)));
        // The answer goes out as a comment whose message is the picked number, for example "2".
        CommentProxy.getInstance().sendComment(chat.FollowingID, chat.ID, 6, Chat.TYPE_SAT, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
            }
        });
    }
}
