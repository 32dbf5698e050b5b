/*
 * Shows a read-only preview of a text poll and publishes it to an event's chat. newInstance stores
 * the question, description, up to four options, event id, answer and mode flag. onCreateView
 * reloads them from the arguments, finds the views in initView, then has initDate fill them.
 * initDate collects the non-empty options in order into options, finds which one holds the answer,
 * and wires the yes/no picker and the publish button. Publishing builds a name/value list from
 * that shared state, packs the options into one extrainfo string through formatString, and sends
 * it with ChatProxy.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview screen for a text poll before it is published. The option fields are filled in by
 * newInstance and also kept in the arguments Bundle, from which onCreateView reads them back, so
 * a fragment the system rebuilds from saved state keeps them.
 */
public class TextPollPreviewFragment extends Fragment {
    private static final String TAG = "TextPollPreviewFragment";
    private long eventId;
    private FontTextView publishBtn;

    /**
     * answer is matched by exact, case-sensitive text against the option texts, not by position.
     */
    private String questionText, descriptionText, option1Text, option2Text, option3Text, option4Text, answer;
    /**
     * 0 hides the first four select images and any other value shows all six. Only 2 makes a pick
     * mandatory in single-option mode.
     */
    private int fragmentFlag = 0;
    /**
     * 1-based position of the answer among the non-empty options, with 0 meaning none. In
     * single-option mode the yes/no images set it to 2 or 3. It is sent as photoid.
     */
    private int answerLocation = 0;
    /**
     * Holds only the non-empty option texts, in order, so an index here can differ from the
     * option's row number.
     */
    private List<String> options = new ArrayList<>();
    /**
     * Set to true when exactly one of the four option texts is non-empty, which switches the
     * screen to the yes/no form.
     */
    private boolean optionstyle = false;

    private RelativeLayout rl1, rl2, rl3, rl4;
    private RoundedImageView selectImage1, selectImage2, selectImage3, selectImage4, selectImage5, selectImage6;
    private FontTextView userNameTv, questionTv, descriptionTv, option1Tv, option2Tv, option3Tv, option4Tv;
    private RelativeLayout llYesOrNo;
    private FontEditText noEdit, yesEdit;

    /**
     * The values are written both into the fields and into the arguments Bundle. A fresh instance
     * and one rebuilt by the system therefore see the same data once onCreateView has run.
     */
    public static TextPollPreviewFragment newInstance(int fragmentFlag, String questionText, String descriptionText, String option1Text,
                                                  String option2Text, String option3Text, String option4Text, long eventId,String answer) {
        Bundle args = new Bundle();
        args.putInt("fragmentFlag", fragmentFlag);
        args.putString("questionText", questionText);
        args.putString("descriptionText", descriptionText);
        args.putString("option1Text", option1Text);
        args.putString("option2Text", option2Text);
        args.putString("option3Text", option3Text);
        args.putString("option4Text", option4Text);
        args.putLong("eventId", eventId);
        args.putString("answer", answer);
        TextPollPreviewFragment fragment = new TextPollPreviewFragment();
        fragment.setArguments(args);
        fragment.fragmentFlag = fragmentFlag;
        fragment.questionText = questionText;
        fragment.descriptionText = descriptionText;
        fragment.option1Text = option1Text;
        fragment.option2Text = option2Text;
        fragment.option3Text = option3Text;
        fragment.option4Text = option4Text;
        fragment.eventId = eventId;
        fragment.answer = answer;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_poll_preview, container, false);
        // Values from the arguments overwrite the fields; with no arguments the fields keep
        // whatever newInstance set.
        Bundle args = getArguments();
        if (args != null) {
            fragmentFlag = args.getInt("fragmentFlag");
            questionText = args.getString("questionText");
            descriptionText = args.getString("descriptionText");
            option1Text = args.getString("option1Text");
            option2Text = args.getString("option2Text");
            option3Text = args.getString("option3Text");
            option4Text = args.getString("option4Text");
            eventId = args.getLong("eventId");
            answer = args.getString("answer");
        }
        // Paired with the unregister in onDestroy.
        EventBus.getBus().register(this);
        // initView must run before initDate, because initDate writes into every view it looks up.
        initView(view);
        initDate();
        return view;
    }

    private void initDate() {
        // onCreateView can run again on the same instance when its view is rebuilt, so the list is
        // emptied before the options are added again.
        options.clear();
        // The profile request is asynchronous, so the user name appears later than the rest of the
        // preview.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The callback may arrive after the fragment is detached, and then nothing is shown.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userNameTv.setText(event.DeviceName);
                    }
                });
            }
        });
        questionTv.setText(questionText);
        if (fragmentFlag == 0) {
            selectImage1.setVisibility(View.GONE);
            selectImage2.setVisibility(View.GONE);
            selectImage3.setVisibility(View.GONE);
            selectImage4.setVisibility(View.GONE);
        } else {
            selectImage1.setVisibility(View.VISIBLE);
            selectImage2.setVisibility(View.VISIBLE);
            selectImage3.setVisibility(View.VISIBLE);
            selectImage4.setVisibility(View.VISIBLE);
            selectImage5.setVisibility(View.VISIBLE);
            selectImage6.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(descriptionText)) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(descriptionText);
        }
        // Each block shows a row and appends to options only for a non-empty text, so gaps close
        // up. With only option2 and option4 filled, options is [option2, option4].
        if (!TextUtils.isEmpty(option1Text)) {
            rl1.setVisibility(View.VISIBLE);
            option1Tv.setVisibility(View.VISIBLE);
            option1Tv.setText(option1Text);
            options.add(option1Text);
        }
        if (!TextUtils.isEmpty(option2Text)) {
            rl2.setVisibility(View.VISIBLE);
            option2Tv.setVisibility(View.VISIBLE);
            option2Tv.setText(option2Text);
            options.add(option2Text);
        }
        if (!TextUtils.isEmpty(option3Text)) {
            rl3.setVisibility(View.VISIBLE);
            option3Tv.setVisibility(View.VISIBLE);
            option3Tv.setText(option3Text);
            options.add(option3Text);
        }
        if (!TextUtils.isEmpty(option4Text)) {
            rl4.setVisibility(View.VISIBLE);
            option4Tv.setVisibility(View.VISIBLE);
            option4Tv.setText(option4Text);
            options.add(option4Text);
        }

        // True only when exactly one text is non-empty. For example, with only option3 set, the
        // yes/no row appears.
        if (!TextUtils.isEmpty(option1Text) && TextUtils.isEmpty(option2Text) && TextUtils.isEmpty(option3Text) && TextUtils.isEmpty(option4Text) || TextUtils.isEmpty(option1Text) && !TextUtils.isEmpty(option2Text) && TextUtils.isEmpty(option3Text) && TextUtils.isEmpty(option4Text) || TextUtils.isEmpty(option1Text) && TextUtils.isEmpty(option2Text) && !TextUtils.isEmpty(option3Text) && TextUtils.isEmpty(option4Text) || TextUtils.isEmpty(option1Text) && TextUtils.isEmpty(option2Text) && TextUtils.isEmpty(option3Text) && !TextUtils.isEmpty(option4Text)) {
            llYesOrNo.setVisibility(View.VISIBLE);
            optionstyle = true;
        }

        //答案所在的选项
        if (!TextUtils.isEmpty(answer)){
            if (options != null && options.size() > 0){
                // The loop has no break, so if two options share the answer text, the later
                // position wins. Answer "B" with options ["A","B"] gives answerLocation 2.
                for (int i = 0;i < options.size();i ++){
                    if (answer.equals(options.get(i))){
                        answerLocation = i + 1;
                    }
                }
            }
        }
        // Marks the image for the computed position; answerLocation 0 leaves every image unmarked.
        if (answerLocation == 1 ){
            selectImage1.setImageResource(R.mipmap.radiobutton1);
        }else if (answerLocation == 2){
            selectImage2.setImageResource(R.mipmap.radiobutton1);
        }else if (answerLocation == 3){
            selectImage3.setImageResource(R.mipmap.radiobutton1);
        }else if (answerLocation == 4){
            selectImage4.setImageResource(R.mipmap.radiobutton1);
        }

        /**
         * 选中答案
         */
        selectImage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage5.setImageResource(R.mipmap.radiobutton1);
                selectImage6.setImageResource(R.mipmap.radiobutton2);
                answerLocation = 2;
            }
        });
        selectImage6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage5.setImageResource(R.mipmap.radiobutton2);
                selectImage6.setImageResource(R.mipmap.radiobutton1);
                answerLocation = 3;
            }
        });

            publishBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The pick is enforced only in single-option mode with fragmentFlag 2; in every other
            // case publishing goes ahead even with answerLocation 0.
            if (optionstyle && answerLocation == 0 && fragmentFlag == 2) {
                Toast.makeText(getActivity(), "请选择一个答案", Toast.LENGTH_LONG).show();
            } else {
                List<NameValue> paramList = NameValue.list();
                paramList.add(new NameValue("title", questionText));

                String extraInfo = "";
                // With one option the payload always has three entries, for example "#1=Q #2=yes
                // #3=no". The option goes through formatString, as in a longer poll, so spaces,
                // '#' or '=' inside it are escaped. The yes/no texts are sent as typed, as the
                // cards show them.
                if (options.size() == 1) {
                    extraInfo = "#1=" + formatString(options.get(0))
                            + " #2=" + yesEdit.getText().toString().trim()
                            + " #3=" + noEdit.getText().toString().trim();
                } else {
                    // For options ["Red","Dark blue"] this builds "#1=Red #2=Dark%20blue ", with
                    // one trailing space.
                    for (int i = 0; i < options.size(); i++) {
                        extraInfo = extraInfo + "#" + (i + 1) + "=" + formatString(options.get(i)) + " ";
                    }
                }
                // subtype is 1 in single-option mode and otherwise the number of options, for
                // example 3 when three are filled in.
                int subType;
                if (optionstyle){
                    subType = 1;
                }else{
                    subType = options.size();
                }

                if (!TextUtils.isEmpty(descriptionText)) {
                    paramList.add(new NameValue("message", descriptionText));
                }
                paramList.add(new NameValue("type", 50));
                paramList.add(new NameValue("subtype", subType));
                paramList.add(new NameValue("extrainfo", extraInfo));
                paramList.add(new NameValue("photoid", answerLocation));
                paramList.add(new NameValue("geocode", "0,0,0"));

                // The request goes to the chat of eventId, and the callback runs off the UI
                // thread.
                ChatProxy.getInstance().chatApi(eventId, null, paramList, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        // The activity is read once, so finish and the toast both use the same
                        // instance even if the fragment detaches meanwhile.
                        final Activity activity = getActivity();
                        if (ret == 1 && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast is built from the activity right after finish()
                                    // is called on it.
                                    activity.finish();
                                    Toast.makeText(activity, "上传成功", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
            }
        }
    });
}

    /**
     * Only looks up and casts the views; their content and visibility are set later by initDate.
     */
    private void initView(View view) {
        rl1 = (RelativeLayout)view.findViewById(R.id.rl1);
        rl2 = (RelativeLayout)view.findViewById(R.id.rl2);
        rl3 = (RelativeLayout)view.findViewById(R.id.rl3);
        rl4 = (RelativeLayout)view.findViewById(R.id.rl4);

        selectImage1 = (RoundedImageView) view.findViewById(R.id.quiz_select1);
        selectImage2 = (RoundedImageView) view.findViewById(R.id.quiz_select2);
        selectImage3 = (RoundedImageView) view.findViewById(R.id.quiz_select3);
        selectImage4 = (RoundedImageView) view.findViewById(R.id.quiz_select4);
        selectImage5 = (RoundedImageView) view.findViewById(R.id.quiz_select5);
        selectImage6 = (RoundedImageView) view.findViewById(R.id.quiz_select6);

        userNameTv = (FontTextView) view.findViewById(R.id.username_text);
        questionTv = (FontTextView) view.findViewById(R.id.question_text);
        descriptionTv = (FontTextView) view.findViewById(R.id.description_text);
        option1Tv = (FontTextView) view.findViewById(R.id.option1_text);
        option2Tv = (FontTextView) view.findViewById(R.id.option2_text);
        option3Tv = (FontTextView) view.findViewById(R.id.option3_text);
        option4Tv = (FontTextView) view.findViewById(R.id.option4_text);

        llYesOrNo = (RelativeLayout)view.findViewById(R.id.ll_yes_or_no);
        yesEdit = (FontEditText)view.findViewById(R.id.yes_edit);
        noEdit = (FontEditText)view.findViewById(R.id.no_edit);

        publishBtn = (FontTextView) view.findViewById(R.id.publish_btn);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register done in onCreateView.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Escapes the characters that delimit extrainfo: "a b=c" becomes "a%20b%3Dc". Null or empty
     * input is returned unchanged. replaceAll takes a regular expression, but space, '#' and '='
     * match themselves literally.
     */
    private String formatString(String str) {
        if (str != null && str.length() > 0) {
            if (str.contains(" ")) {
                str = str.replaceAll(" ", "%20");
            }
            if (str.contains("#")) {
                str = str.replaceAll("#", "%23");
            }
            if (str.contains("=")) {
                str = str.replaceAll("=", "%3D");
            }
        }
        return str;
    }
}
