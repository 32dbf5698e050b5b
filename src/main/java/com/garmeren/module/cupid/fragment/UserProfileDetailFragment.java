package com.garmeren.module.cupid.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.module.cupid.adapter.StoryAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Another user's cupid profile (Container 23): face, name, age and about, the strip of cupid
 * stories of the profile, and a like that is sent the way a right swipe on the home is.
 */
public class UserProfileDetailFragment extends Fragment {
    private long profileId;
    private Event profile;
    private ImageView faceView;
    private TextView nameView, infoView;
    private StoryAdapter storyAdapter;

    public static UserProfileDetailFragment newInstances(long profileId) {
        UserProfileDetailFragment fragment = new UserProfileDetailFragment();
        Bundle args = new Bundle();
        // The id goes in the arguments so it survives recreation of the fragment.
        args.putLong("profileId", profileId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile_detail, container, false);
        profileId = getArguments().getLong("profileId");
        faceView = (ImageView) view.findViewById(R.id.profile_face);
        nameView = (TextView) view.findViewById(R.id.profile_name);
        infoView = (TextView) view.findViewById(R.id.profile_info);
        RecyclerView storyList = (RecyclerView) view.findViewById(R.id.story_list);
        storyList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        view.findViewById(R.id.like_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like();
            }
        });
        EventProxy.getInstance().getEvent(profileId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Views are touched only on the UI thread, and nothing is bound on failure or
                // after the fragment has left its activity.
                if (ret == 1 && event != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bind(event);
                        }
                    });
                }
            }
        });
        return view;
    }

    private void bind(Event event) {
        profile = event;
        nameView.setText(event.getAccountName());
        // Rank holds the age: Rank 25 with Info "Hiker" shows "25\nHiker", and Rank 0 shows Info
        // alone.
        infoView.setText(event.Rank > 0 ? event.Rank + (TextUtils.isEmpty(event.Info) ? "" : "\n" + event.Info) : event.Info);
        // Falls back to the account's head icon url; with neither, the face keeps the layout's
        // image.
        String face = !TextUtils.isEmpty(event.HostPhotoUrl) ? event.HostPhotoUrl : FaceLoader.getHeadIconUrl(event.getAccountId());
        if (!TextUtils.isEmpty(face)) {
            Picasso.with(getActivity()).load(face).into(faceView);
        }
        // Made only once the profile is known, since it needs the account and event ids.
        storyAdapter = new StoryAdapter(getActivity(), event.getAccountId(), event.getId());
        ((RecyclerView) getView().findViewById(R.id.story_list)).setAdapter(storyAdapter);
        // The stories come from a second request on the profile event and are appended to the
        // strip.
        EventProxy.getInstance().command(event.getId(), ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && getActivity() != null) {
                    // Taken before switching threads so the runnable uses this reply's list.
                    final List<Chat> stories = chats;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            storyAdapter.appendData(stories);
                        }
                    });
                }
            }
        });
    }

    private void like() {
        // A like before the profile has loaded does nothing.
        if (profile == null) {
            return;
        }
        // The receiver is never negative: account -42 gives to 42 and message ":+42".
        long to = Math.abs(profile.getAccountId());
        List<NameValue> paras = NameValue.list();
        paras.add(new NameValue("message", ":+" + to));
        paras.add(new NameValue("type", Chat.TYPE_CUPID_LIKE));
        paras.add(new NameValue("to", to));
        paras.add(new NameValue("subtype", 0));
        ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, paras, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // Only success shows a toast; a failure is silent.
                if (ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
