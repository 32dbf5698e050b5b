package com.garmeren.module.cobefriends;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.zodiac.ZodiacBreedIncubator;

import java.util.ArrayList;
import java.util.List;

/**
 * The cobe incubator (the "incubateStyle" tab, Container 36): the user's cobes that are free to
 * breed, of which two are picked, the first as father and the second as mother; incubating mates
 * them the way the zodiac incubator does and shows the breeding status.
 */
public class CobeIncubatorFragment extends Fragment {
    /**
     * Zodiac posts with this SubType are cobes.
     */
    private static final int COBE = 24;

    private int from;
    private final List<Chat> cobes = new ArrayList<>();
    /**
     * Holds at most two picks, in order: index 0 is the father and index 1 the mother.
     */
    private final List<Chat> picked = new ArrayList<>();
    private RecyclerView listView;
    private TextView hintView;
    private Button incubateBtn;

    public static CobeIncubatorFragment newInstance(int from) {
        CobeIncubatorFragment fragment = new CobeIncubatorFragment();
        Bundle args = new Bundle();
        args.putInt("from", from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cobe_incubator, container, false);
        from = getArguments().getInt("from");
        hintView = (TextView) view.findViewById(R.id.incubate_hint);
        listView = (RecyclerView) view.findViewById(R.id.cobe_list);
        listView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        listView.setAdapter(new CobeAdapter());
        incubateBtn = (Button) view.findViewById(R.id.incubate_btn);
        // Stays disabled until two cobes are picked, because incubate() reads both.
        incubateBtn.setEnabled(false);
        incubateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incubate();
            }
        });
        load();
        return view;
    }

    private void load() {
        // Without freeClaimId nothing loads, and the list and button stay empty and disabled.
        if (AppConfiguration.get().freeClaimId == null) {
            return;
        }
        EventProxy.getInstance().command(AppConfiguration.get().freeClaimId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret != 1 || getActivity() == null) {
                    return;
                }
                final List<Chat> mine = new ArrayList<>();
                for (Chat chat : chats) {
                    // Only the user's own cobes with PhotoID 0 and a TakenTime already past are
                    // listed. These are the ones free to breed.
                    if (chat.Type == Chat.TYPE_ZODIAC && chat.SubType == COBE
                            && AppConfiguration.get().ACCOUNT_ID.equals(chat.AccountID)
                            && chat.PhotoID == 0 && chat.TakenTime < System.currentTimeMillis()) {
                        mine.add(chat);
                    }
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is replaced and the picks cleared, since a picked cobe may no
                        // longer be in the new list.
                        cobes.clear();
                        cobes.addAll(mine);
                        picked.clear();
                        listView.getAdapter().notifyDataSetChanged();
                        update();
                    }
                });
            }
        });
    }

    /**
     * A tap picks or unpicks. A third pick is ignored while two are held. Unpicking the father
     * moves the mother to index 0, which makes her the father.
     */
    private void toggle(Chat cobe) {
        if (picked.contains(cobe)) {
            picked.remove(cobe);
        } else if (picked.size() < 2) {
            picked.add(cobe);
        }
        listView.getAdapter().notifyDataSetChanged();
        update();
    }

    private void update() {
        incubateBtn.setEnabled(picked.size() == 2);
        // Shows the pick count, for example "1/2".
        hintView.setText(picked.size() + "/2");
    }

    private void incubate() {
        final Chat father = picked.get(0);
        final Chat mother = picked.get(1);
        // Disabled while the request runs so the pair is not sent twice.
        incubateBtn.setEnabled(false);
        List<NameValue> params = NameValue.list();
        // The mating is a comment on the mother's post whose photoid is the father's id.
        params.add(new NameValue("photoid", father.ID));
        CommentProxy.getInstance().sendComment(null, mother.ID, 8, 81, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (getActivity() == null) {
                    return;
                }
                final boolean mated = ret == 1 && comment != null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mated) {
                            // On success the breeding status is shown and the list reloads, which
                            // clears the picks.
                            ZodiacBreedIncubator.showCurrentStatus(getActivity(), father.ID, mother.ID, -1L);
                            load();
                        } else {
                            Toast.makeText(getActivity(), R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                            // The picks are kept on failure, so update() enables the button again.
                            update();
                        }
                    }
                });
            }
        });
    }

    private class CobeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout tile = new LinearLayout(parent.getContext());
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            // Each cobe image is 90 dp square.
            int size = Util.dip2px(parent.getContext(), 90);
            ImageView image = new ImageView(parent.getContext());
            tile.addView(image, new LinearLayout.LayoutParams(size, size));
            tile.addView(new TextView(parent.getContext()));
            return new RecyclerView.ViewHolder(tile) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Chat cobe = cobes.get(position);
            LinearLayout tile = (LinearLayout) holder.itemView;
            ImageView image = (ImageView) tile.getChildAt(0);
            TextView title = (TextView) tile.getChildAt(1);
            // The picture is drawn only when the cobe has a "gene" extra.
            if (cobe.hasExtraInfo("gene")) {
                image.setImageBitmap(ImageUtil.composeZodiac(getActivity(), cobe.SubType, cobe.Radius == 0d,
                        cobe.getExtraInfo("gene"), cobe.getExtraInfo("xgene"), false));
            }
            int order = picked.indexOf(cobe);
            // The first pick is marked ♂ and the second ♀. Picked tiles are also shaded grey.
            title.setText(cobe.Title + (order == 0 ? " ♂" : order == 1 ? " ♀" : ""));
            tile.setBackgroundColor(order >= 0 ? Color.LTGRAY : Color.TRANSPARENT);
            // The listener is set again on every bind, because a recycled tile can show another
            // cobe.
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(cobe);
                }
            });
        }

        @Override
        public int getItemCount() {
            return cobes.size();
        }
    }
}
