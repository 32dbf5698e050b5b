package com.garmeren.android.fragments.livebot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.squareup.otto.Subscribe;

/**
 * Upper pane of a speech channel: the transcript of what the lower pane heard, newest last,
 * labelled with the spoken language picked by the channel's rank.
 */
public class TranslateFragment extends Fragment {
    private int rank;
    private TextView languageView;
    private TextView transcriptView;
    private ScrollView scrollView;

    public static TranslateFragment newInstance(int rank) {
        TranslateFragment fragment = new TranslateFragment();
        Bundle args = new Bundle();
        args.putInt("rank", rank);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_livebot_translate, container, false);
        // Same rank as the lower pane. When it names no language, the label shows the default
        // locale, matching the null at index 0 of LANGUAGES.
        rank = getArguments().getInt("rank");
        languageView = (TextView) view.findViewById(R.id.language_view);
        transcriptView = (TextView) view.findViewById(R.id.content_view);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        String language = AutomaticSpeechRecognitionFragment.language(rank);
        languageView.setText(language != null ? language : java.util.Locale.getDefault().toLanguageTag());
        // Registered with the view and unregistered in onDestroyView, so phrases never reach a
        // destroyed view.
        EventBus.getBus().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getBus().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void whenRecognized(AutomaticSpeechRecognitionFragment.RecognizedEvent event) {
        // Phrases from a pane of another rank are ignored.
        if (event.rank != rank) {
            return;
        }
        // The newline goes only between phrases, so the first line has nothing above it.
        if (transcriptView.length() > 0) {
            transcriptView.append("\n");
        }
        transcriptView.append(event.text);
        // Posted so the scroll runs after the appended text is laid out; scrolling at once could
        // stop short of the new last line.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
