package com.garmeren.android.fragments.livebot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.component.SpeechRecognizeHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.speech.GoogleRecognizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lower pane of a speech channel (Style 6, StartUp 1): the mic button listens, and each phrase
 * heard is posted to the channel as a text entry and shown in the upper pane (TranslateFragment).
 * The channel's "rank" picks the spoken language (see LANGUAGES; 0 is the phone's own).
 */
public class AutomaticSpeechRecognitionFragment extends Fragment {
    /**
     * Indexed by rank. Index 0 is null, so rank 0, like any rank outside the table, has no fixed
     * language and the phone's own is used.
     */
    static final String[] LANGUAGES = {null, "en-US", "zh-CN", "ja-JP", "ko-KR", "fr-FR", "de-DE", "es-ES"};
    /**
     * Only an activity result with this request code and RESULT_OK is read as speech.
     */
    private static final int REQUEST_SPEECH = 48;

    private Long channelId;
    private int rank;
    private TextView stateView;
    private SpeechRecognizeHelper speechHelper;

    public static AutomaticSpeechRecognitionFragment newInstance(Long channelId, int rank) {
        AutomaticSpeechRecognitionFragment fragment = new AutomaticSpeechRecognitionFragment();
        Bundle args = new Bundle();
        args.putLong("channelId", channelId);
        args.putInt("rank", rank);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rank 0, a negative rank or one past the end gives null. For example, rank 3 gives "ja-JP"
     * and rank 8 gives null. TranslateFragment labels its pane through this same mapping.
     */
    static String language(int rank) {
        return rank > 0 && rank < LANGUAGES.length ? LANGUAGES[rank] : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_livebot_asr, container, false);
        // Arguments are read unchecked, so the fragment must be made through newInstance.
        channelId = getArguments().getLong("channelId");
        rank = getArguments().getInt("rank");
        stateView = (TextView) view.findViewById(R.id.state_view);
        view.findViewById(R.id.speech_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listen();
            }
        });
        return view;
    }

    /**
     * The system recognizer is used only when the rank names a language and some activity answers
     * ACTION_RECOGNIZE_SPEECH. Otherwise the helper's dialog listens and hands its result straight
     * to onRecognized.
     */
    private void listen() {
        String title = getString(R.string.start_speech_recognition);
        String language = language(rank);
        List<ResolveInfo> recognizers = getActivity().getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (language != null && recognizers != null && recognizers.size() > 0) {
            // the system recognizer takes the language; its result comes back in onActivityResult
            new GoogleRecognizer(getActivity()).recognize(title, language);
        } else {
            speechHelper = new SpeechRecognizeHelper(getActivity(), title, SpeechRecognizeHelper.STYLE_DIALOG, new SpeechRecognizeHelper.SpeechCallback() {
                @Override
                public void onResult(String val) {
                    onRecognized(val);
                }
            });
            speechHelper.recognize();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SPEECH && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first alternative is used, the one the recognizer ranks best.
            if (results != null && results.size() > 0) {
                onRecognized(results.get(0));
            }
        }
    }

    /**
     * Shows the phrase, hands it to the upper pane and posts it to the channel.
     */
    void onRecognized(final String text) {
        // An empty phrase, or one arriving after the fragment is detached, is dropped before
        // anything is shown or posted.
        if (TextUtils.isEmpty(text) || getActivity() == null) {
            return;
        }
        stateView.setText(text);
        // The event carries the rank, so only the upper pane with the same rank takes it.
        EventBus.getBus().post(new RecognizedEvent(text, rank));
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("type", 1));
        nvs.add(new NameValue("subtype", 0));
        nvs.add(new NameValue("message", text));
        // With no chat id, each phrase becomes a new entry in the channel. The answer comes on an
        // OkHttp thread, hence runOnUiThread.
        ChatProxy.getInstance().chatApi(channelId, null, nvs, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // Only a failure changes the state line; on success it keeps showing the phrase.
                if (ret != 1 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (stateView != null) {
                                stateView.setText(R.string.error);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A phrase heard by the lower pane.
     */
    public static class RecognizedEvent {
        public final String text;
        public final int rank;

        public RecognizedEvent(String text, int rank) {
            this.text = text;
            this.rank = rank;
        }
    }
}
