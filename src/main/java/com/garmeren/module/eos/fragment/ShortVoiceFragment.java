/*
 * Records speech with the platform recognizer, shows the best match, and can send that text to a
 * chat API for translation before posting the shown text as a MessageSubmitEvent. Four
 * language-code fields are set as a matched pair: a recognizer locale and target locale, plus two
 * trans codes. They start in the constructor, are reset in initView from the saved "localLanguage"
 * preference or the system locale, and change again from the dialog. The shutter button calls
 * voiceSearch, which starts the recognizer from the host activity. The result therefore reaches
 * the host first, and it must hand it on to onActivityResult here. That method stores the text and
 * either shows it or routes it through getTranslate.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.MessageSubmitEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.VoiceRecordPopup;

import java.util.ArrayList;
import java.util.List;

public class ShortVoiceFragment extends Fragment {

    private View contentView;
    /**
     * Set directly by newInstance and also kept in the arguments; onCreateView reads it back from
     * the arguments and falls back to the field's current value.
     */
    private long eventId;
    private Activity activity;
    private static final String TAG = "ShortVoiceFragment";
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1;

    private TextView setting;
    private ImageView shutterBtn,submitVoice,backBtn;
    private CheckBox switchTranslateBtn;
    private TextView tvLanguageMessage;

    /***********变量区***********************************/
    //目标语言
    private String TargetLanguageCode;
    //待翻译的源语言
    private String InitialLanguageCode;
    //源语言种类
    private String InitialTransCode;
    //要翻译到的语言种类
    private String TargetTransCode;

    /**
     * Last top recognition result, always kept untranslated, so toggling translation off can
     * restore it and toggling on can translate it again.
     */
    private String text;
    private String[] results;

    /**
     * Putting eventId in the arguments as well as the field lets it survive when the framework
     * recreates the fragment, because recreation uses the no-argument constructor and restores
     * only the arguments.
     */
    public static ShortVoiceFragment newInstance(long eventId) {
        Bundle args = new Bundle();
        args.putLong("eventId", eventId);
        ShortVoiceFragment fragment = new ShortVoiceFragment();
        fragment.eventId = eventId;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Defaults to the Chinese-source pair; initView overwrites all four values once the saved
     * preference or system locale is known.
     */
    public ShortVoiceFragment(){
        TargetLanguageCode = "EN-US";
        InitialLanguageCode = "cmn-Hans-CN";
        InitialTransCode = "00";
        TargetTransCode =  "01";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_short_voice, container, false);
        activity = getActivity();
        if (getArguments() != null) {
            eventId = getArguments().getLong("eventId", eventId);
        }
        // Registration here is paired with the unregister in onDestroy.
        EventBus.getBus().register(this);
        init();
        return contentView;
    }

    private void init() {
        initView();
        initListener();
    }

    private void initListener() {
        shutterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads InitialLanguageCode at click time, so a language picked in the dialog
                // applies to the next capture.
                voiceSearch(InitialLanguageCode);
            }
        });

        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is anchored at the bottom: y is set to the display height and the
                // width fills the screen, so it slides up from the lower edge.
                final View dialogView = LayoutInflater.from(activity)
                        .inflate(R.layout.language_choose_dialog, null);
                final Dialog dialog = new Dialog(activity, R.style.dialog_background);
                dialog.setContentView(dialogView,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setWindowAnimations(R.style.dialog_anim_style);
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.x = 0;
                    params.y = activity.getWindowManager()
                            .getDefaultDisplay().getHeight();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    dialog.onWindowAttributesChanged(params);
                }
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                //中文切换语言
                dialogView.findViewById(R.id.chinese_mode)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Saving "CN" makes initView choose the Chinese pair on the next
                                // launch; commit writes synchronously.
                                SharedPreferences sp = activity.getSharedPreferences("localLanguage", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = sp.edit();
                                edit.putString("language", "CN");
                                edit.commit();

                                // All four codes change together so that the recognizer locale and
                                // the translation direction stay consistent.
                                InitialLanguageCode = "cmn-Hans-CN";
                                TargetLanguageCode = "EN-US";
                                InitialTransCode = "00";
                                TargetTransCode = "01";

                                setting.setText(R.string.chineses);

                                dialog.dismiss();
                            }
                        });
                //英文切换语言
                dialogView.findViewById(R.id.english_mode)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SharedPreferences sp = activity.getSharedPreferences("localLanguage", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = sp.edit();
                                edit.putString("language", "EN");
                                edit.commit();

                                InitialLanguageCode = "EN-US";
                                TargetLanguageCode = "cmn-Hans-CN";
                                InitialTransCode = "01";
                                TargetTransCode = "00";

                                setting.setText(R.string.english);

                                dialog.dismiss();
                            }
                        });
                dialogView.findViewById(R.id.cancel)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

            }
        });

        switchTranslateBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked translates the stored source text using TargetTransCode followed by
                // InitialTransCode, e.g. Chinese mode gives "01"+"00" = "0100". Nothing happens if
                // no speech has been captured yet. Unchecked restores the untranslated text.
                if (b) {
                    if(!TextUtils.isEmpty(text)){
                        getTranslate(text, TargetTransCode + InitialTransCode);
                    }
                } else{
                    tvLanguageMessage.setText(text);
                }
            }
        });

        submitVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submits whatever is shown, which may be the translation. An empty display closes
                // the host activity instead of posting; a post leaves the activity open.
                if(TextUtils.isEmpty(tvLanguageMessage.getText().toString())){
                    activity.finish();
                }else{
                    EventBus.getBus().post(new MessageSubmitEvent(tvLanguageMessage.getText().toString(), ""));
                }
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }

    private void initView() {
        shutterBtn = (ImageView) contentView.findViewById(R.id.shutter_btn);
        setting = (TextView) contentView.findViewById(R.id.switch_language_btn);
        switchTranslateBtn = (CheckBox) contentView.findViewById(R.id.switch_translate_btn);
        submitVoice = (ImageView) contentView.findViewById(R.id.submit_voice);
        tvLanguageMessage = (TextView) contentView.findViewById(R.id.tv_language_message);
        backBtn = (ImageView) contentView.findViewById(R.id.back_btn);

        // An absent preference falls back to the system locale through SystemUtil.isChinese. Only
        // the exact value "EN" selects English, and any other stored value selects Chinese.
        SharedPreferences sp = activity.getSharedPreferences("localLanguage", Context.MODE_PRIVATE);
        String language = sp.getString("language", "");
        if (TextUtils.isEmpty(language)) {
            //中文模式
            if(SystemUtil.isChinese(activity)){
                InitialLanguageCode = "cmn-Hans-CN";
                TargetLanguageCode = "EN-US";
                InitialTransCode = "00";
                TargetTransCode = "01";
                setting.setText(R.string.chineses);
            //英文模式
            }else{
                InitialLanguageCode = "EN-US";
                TargetLanguageCode = "cmn-Hans-CN";
                InitialTransCode = "01";
                TargetTransCode = "00";
                setting.setText(R.string.english);
            }
        } else {
            if (language.equals("EN")) {
            //英文模式
            InitialLanguageCode = "EN-US";
            TargetLanguageCode = "cmn-Hans-CN";
            InitialTransCode = "01";
            TargetTransCode = "00";

            setting.setText(R.string.english);
            } else {
            //中文模式
            InitialLanguageCode = "cmn-Hans-CN";
            TargetLanguageCode = "EN-US";
            InitialTransCode = "00";
            TargetTransCode = "01";

            setting.setText(R.string.chineses);
            }
        }
    }


    /**
     * 翻译功能
     *
     * @param title   待翻译的文本
     * @param trancod 翻译代码
     */
    private void getTranslate(String title, String trancod) {
        // subtype is derived from the text. For English input it is the space count, e.g. "see you
        // soon" gives 2. Otherwise it is length/4 with integer division, e.g. 9 characters give 2.
        // The trans code goes in "photoid", and "tmp" carries the current time.
        if (!TextUtils.isEmpty(title)) {
            int c = 0;
            if ("EN-US".equals(InitialLanguageCode)) {
                c = getBlank(title);
            } else {
                int cout = title.length();
                c = cout / 4;
            }
            List<NameValue> values = new ArrayList<>();
            values.add(new NameValue("type", 20));
            values.add(new NameValue("subtype", c));
            values.add(new NameValue("title", title));
            values.add(new NameValue("photoid", trancod));
            values.add(new NameValue("tmp", System.currentTimeMillis()));
            ChatProxy.getInstance().chatApi(eventId, null, values, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> list) {
                    // The callback may arrive after the fragment is detached, so a null activity
                    // skips the update; the text change is posted to the UI thread.
                    final Activity act = getActivity();
                    if (ret == 1 && act != null) {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvLanguageMessage.setText(chat.Message);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * Counts only the plain space character, not tabs or other whitespace; null or empty input
     * returns 0.
     */
    public int getBlank(String s) {
        int n = 0;
        if (!TextUtils.isEmpty(s)) {
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == ' ') {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Asks for free-form recognition in the given locale. Any exception, such as no activity
     * handling the intent, dismisses VoiceRecordPopup and shows a toast instead of crashing.
     */
    private void voiceSearch(String localLanguage) {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, localLanguage);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.start_speech_recognition));
            getActivity().startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            VoiceRecordPopup.dismiss();
            Toast.makeText(getActivity(), R.string.unable_to_find, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this fragment's request code with RESULT_OK is handled; cancelled or foreign
        // results go straight to the superclass.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            data.getStringExtra(RecognizerIntent.EXTRA_ORIGIN);
            data.getStringExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);

            results = new String[text.size()];
            for (int i = 0; i < text.size(); i++) {
                results[i] = text.get(i);
            }
            // Index 0 is the recognizer's best-ranked candidate; the toggle state then decides
            // whether it is shown directly or translated first.
            this.text = text.get(0);
            if(switchTranslateBtn.isChecked()){
                getTranslate(this.text, TargetTransCode+InitialTransCode);
            }else{
                tvLanguageMessage.setText(this.text);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
