package com.garmeren.android.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches a channel: the entries already shown (handed over) are filtered by the keyword, and
 * the channel is asked for ":<keyword>". In the rooms channel (1037556) people are searched
 * instead, by id or by name. speech() starts with the speech recognizer.
 */
public class SearchActivity extends DefaultActivity {

    private static final long PEOPLE_CHANNEL = 1037556L;
    private static final int REQUEST_SPEECH = 1;
    /**
     * The entries handed over by the caller; kept here as an Intent can't carry them.
     */
    private static List<Entry> handed = new ArrayList<>();

    private final Handler handler = new Handler();
    private final List<Entry> localEntries = new ArrayList<>();
    private Long channelId;
    private boolean fromServer;
    private EditText searchBox;
    private TextView tipView;
    private MainListAdapter listAdapter;
    private boolean channelKnown;
    private String searching;

    public static void search(Activity activity, String title, String hint, Long channelId, List<?> entries) {
        go(activity, title, hint, channelId, entries, true, false);
    }

    public static void search(Activity activity, String title, String hint, Long channelId, boolean fromServer) {
        go(activity, title, hint, channelId, null, fromServer, false);
    }

    public static void speech(Activity activity, String title, String hint, Long channelId, List<?> entries) {
        go(activity, title, hint, channelId, entries, true, true);
    }

    private static void go(Activity activity, String title, String hint, Long channelId, List<?> entries, boolean fromServer, boolean speech) {
        handed = new ArrayList<>();
        if (entries != null) {
            for (Object entry : entries) {
                if (entry instanceof Entry) {
                    handed.add((Entry) entry);
                }
            }
        }
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("channelId", channelId);
        intent.putExtra("fromServer", fromServer);
        intent.putExtra("speech", speech);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setActionBarTitle(getIntent().getStringExtra("title"));
        channelId = getIntent().getLongExtra("channelId", 0);
        fromServer = getIntent().getBooleanExtra("fromServer", true);
        localEntries.addAll(handed);

        tipView = (TextView) findViewById(R.id.text_view);
        searchBox = (EditText) findViewById(R.id.search_box);
        searchBox.setHint(getIntent().getStringExtra("hint"));
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    doSearch(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doSearch(s.toString());
                    }
                }, 500);
            }
        });

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listAdapter = new MainListAdapter(this);
        listAdapter.setTileWidth(SystemUtil.getScreenWidth(this));
        listView.setAdapter(listAdapter);

        // The tiles are chosen by the channel, so the list is shown once the channel is known.
        EventProxy.getInstance().getEvent(channelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Event channel = event;
                        if (channel == null) {
                            channel = new Event();
                            channel.ID = channelId;
                        }
                        listAdapter.setMainEvent(channel);
                        channelKnown = true;
                        if (!TextUtils.isEmpty(searchBox.getText())) {
                            doSearch(searchBox.getText().toString());
                        }
                    }
                });
            }
        });

        if (getIntent().getBooleanExtra("speech", false)) {
            try {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                startActivityForResult(intent, REQUEST_SPEECH);
            } catch (ActivityNotFoundException e) {
                // No recognizer here: the keyword is typed.
            }
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The handed entries whose title, text or author contains the keyword, ignoring case.
     */
    static List<Entry> filter(List<Entry> entries, String keyword) {
        List<Entry> found = new ArrayList<>();
        String key = keyword.toLowerCase(Locale.getDefault());
        for (Entry entry : entries) {
            if (contains(entry.getTitle(), key) || contains(entry.getContent(), key) || contains(entry.getAccountName(), key)) {
                found.add(entry);
            }
        }
        return found;
    }

    private static boolean contains(String text, String key) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(key);
    }

    private void doSearch(String text) {
        if (!channelKnown) {
            return; // the channel's answer searches what has been typed
        }
        final String keyword = text.trim();
        if (keyword.equals(searching)) {
            return;
        }
        searching = keyword;
        if (TextUtils.isEmpty(keyword)) {
            show(new ArrayList<Entry>(), keyword);
            return;
        }
        final List<Entry> results = filter(localEntries, keyword);
        show(results, keyword);
        if (!fromServer) {
            return;
        }
        if (channelId == PEOPLE_CHANNEL) {
            EventCallback callback = new EventCallback() {
                @Override
                public void callback(List<Event> profiles) {
                    if (ret == 1 && profiles != null) {
                        merge(results, new ArrayList<Entry>(profiles), keyword);
                    }
                }
            };
            if (Util.isLong(keyword)) {
                UserProxy.getInstance().getProfile(Long.parseLong(keyword), true, callback);
            } else {
                UserProxy.getInstance().searchProfiles(keyword, true, callback);
            }
        } else {
            EventProxy.getInstance().command(channelId, ":" + keyword, null, null, true, new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        merge(results, getAll(), keyword);
                    }
                }
            });
        }
    }

    private void merge(final List<Entry> results, final List<Entry> found, final String keyword) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Entry entry : found) {
                    boolean known = false;
                    for (Entry have : results) {
                        if (have.getClass() == entry.getClass() && have.getId() != null && have.getId().equals(entry.getId())) {
                            known = true;
                            break;
                        }
                    }
                    if (!known) {
                        results.add(entry);
                    }
                }
                show(results, keyword);
            }
        });
    }

    private void show(List<Entry> results, String keyword) {
        if (!keyword.equals(searching) || isFinishing()) {
            return;
        }
        listAdapter.setData(results);
        listAdapter.notifyDataSetChanged();
        tipView.setVisibility(results.isEmpty() && !TextUtils.isEmpty(keyword) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SPEECH && resultCode == RESULT_OK && data != null) {
            ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (texts != null && !texts.isEmpty()) {
                searchBox.setText(texts.get(0));
                searchBox.setSelection(searchBox.length());
            }
        }
    }
}
