package com.garmeren.android.view.audio.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.utils.GetAudiosTask;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.util.CacheUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks background music from the phone's audio files (Container "Local Music"): a tap adds the
 * track to the broadcaster's picks (CacheUtils), saves them and returns to the form.
 */
public class AudioChooseFragment extends Fragment {
    /**
     * Only the first 50 tracks are loaded (offset 0). No further pages are fetched.
     */
    private static final int PAGE_SIZE = 50;
    private final List<AudioEntry> audios = new ArrayList<>();
    private RecyclerView.Adapter adapter;

    public static AudioChooseFragment newInstance(String title) {
        AudioChooseFragment fragment = new AudioChooseFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is shown only when the host is a DefaultActivity.
        if (getActivity() instanceof DefaultActivity) {
            ((DefaultActivity) getActivity()).setActionBarTitle(getArguments().getString("title"));
        }
        RecyclerView listView = (RecyclerView) inflater.inflate(R.layout.dialog_list, container, false);
        // Overrides the layout's height so the list fills the screen.
        listView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecyclerView.Adapter<AudioHolder>() {
            @Override
            public AudioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new AudioHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_audio_info, parent, false));
            }

            @Override
            public void onBindViewHolder(AudioHolder holder, int position) {
                holder.bind(audios.get(position));
            }

            @Override
            public int getItemCount() {
                return audios.size();
            }
        };
        listView.setAdapter(adapter);
        // Audio files are listed off the main thread. onPostExecute then puts them in on the main
        // thread.
        new AsyncTask<Void, Void, List<AudioEntry>>() {
            @Override
            protected List<AudioEntry> doInBackground(Void... voids) {
                return GetAudiosTask.getLocalAudioes(getContext().getApplicationContext(), 0, PAGE_SIZE);
            }

            @Override
            protected void onPostExecute(List<AudioEntry> entries) {
                // Cleared first so the list holds exactly this result.
                audios.clear();
                audios.addAll(entries);
                adapter.notifyDataSetChanged();
            }
        }.execute();
        return listView;
    }

    private class AudioHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView artistView;
        private AudioEntry entry;

        AudioHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_file_name);
            artistView = (TextView) itemView.findViewById(R.id.tv_artist);
            ((ImageView) itemView.findViewById(R.id.iv_play)).setVisibility(View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The saved picks are loaded into memory before adding. Otherwise, in a fresh
                    // process, the save below would hold only this pick and overwrite the
                    // profile's others. With no saved file, the in-memory picks stay.
                    List<AudioEntry> saved = CacheUtils.getMusicDataToFile(getContext(), "" + AppConfiguration.get().PROFILE_ID);
                    if (saved != null) {
                        CacheUtils.setAll(saved);
                    }
                    // A track already picked keeps its slot. A sixth distinct pick pushes out the
                    // oldest.
                    CacheUtils.setMusicData(entry);
                    // Saved under the signed-in profile's id, the same id read above.
                    CacheUtils.setMusicDataToFile(getContext());
                    // RESULT_OK tells the caller the picks changed.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            });
        }

        void bind(AudioEntry entry) {
            this.entry = entry;
            nameView.setText(entry.fileName);
            artistView.setText(entry.artist);
        }
    }
}
