package com.garmeren.android.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.GetAudiosTask;
import com.garmeren.android.view.audio.entry.AudioEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts a piece of music to an app-music channel (ContainerActivity FRAGMENT_APP_MUSIC): the
 * phone's audio files are listed, and the one tapped is uploaded and posted as a music item
 * (type 43) with its title and artist.
 */
public class AppMusicFragment extends Fragment {

    /**
     * Channel the music is posted to; set only through newInstance.
     */
    private long eventId;
    private final List<AudioEntry> audios = new ArrayList<>();
    private RecyclerView.Adapter<AudioHolder> adapter;

    public static AppMusicFragment newInstance(long eventId) {
        AppMusicFragment fragment = new AppMusicFragment();
        fragment.eventId = eventId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView listView = (RecyclerView) inflater.inflate(R.layout.activity_select_list, container, false);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RecyclerView.Adapter<AudioHolder>() {
            @Override
            public AudioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new AudioHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.select_list_tile, parent, false));
            }

            @Override
            public void onBindViewHolder(AudioHolder holder, int position) {
                AudioEntry audio = audios.get(position);
                holder.entry = audio;
                // Shows "file - artist", or just the file name when the artist is unknown.
                holder.titleView.setText(audio.artist == null ? audio.fileName : audio.fileName + " - " + audio.artist);
            }

            @Override
            public int getItemCount() {
                return audios.size();
            }
        };
        listView.setAdapter(adapter);
        // The audio files are looked up off the main thread. onPostExecute replaces the whole
        // list, so a second load never leaves duplicates.
        new GetAudiosTask(getActivity()) {
            @Override
            protected void onPostExecute(List<AudioEntry> found) {
                audios.clear();
                audios.addAll(found);
                adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return listView;
    }

    /**
     * Uploads the file, then posts a chat pointing at it. The dialog cannot be cancelled and stays
     * up until done() runs for one of the two outcomes.
     */
    private void post(final AudioEntry audio) {
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), false, false);
        new TransferMgr(getActivity()).upload("file/" + eventId + "/" + new File(audio.fileUrl).getName(), audio.fileUrl, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String local, String key) {
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("type", Chat.TYPE_MUSIC));
                params.add(new NameValue("title", audio.fileName));
                params.add(new NameValue("message", audio.artist));
                params.add(new NameValue("pageurl", "http://" + TransferConfig.get().getS3Bucket() + "/" + key));
                ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat, List<Comment> comments) {
                        // Succeeds only when the server returns 1 and sends the new chat back.
                        done(progress, ret == 1 && chat != null, chat);
                    }
                });
            }

            @Override
            public void onFailure(Long id) {
                done(progress, false, null);
            }
        });
    }

    /**
     * Callbacks may come on any thread and after the screen is gone. With no activity nothing is
     * shown; otherwise the UI work runs on the main thread.
     */
    private void done(final ProgressDialog progress, final boolean success, final Chat chat) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.dismiss();
                if (success) {
                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private class AudioHolder extends RecyclerView.ViewHolder {
        AudioEntry entry;
        TextView titleView;

        AudioHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            ((ImageView) itemView.findViewById(R.id.image_view)).setImageResource(R.mipmap.live);
            ((CheckBox) itemView.findViewById(R.id.check_box)).setVisibility(View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // entry is null until the holder is first bound.
                    if (entry != null) {
                        post(entry);
                    }
                }
            });
        }
    }
}
