package com.garmeren.module.cobefriends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;

import java.util.List;

/**
 * The page of an item of the cobe shop (Container 38): picture, name, description and price. Buying
 * it takes its points from the user (a purchase comment on the item, referencing the price) when
 * the user has enough of them.
 */
public class CobeShopFragemnt extends Fragment {
    private long itemId;
    private Chat item;
    private ImageView imageView;
    private TextView titleView, descView, priceView;
    private Button buyBtn;

    public static CobeShopFragemnt newInstance(long itemId) {
        CobeShopFragemnt fragment = new CobeShopFragemnt();
        Bundle args = new Bundle();
        args.putLong("itemId", itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cobe_shop, container, false);
        itemId = getArguments().getLong("itemId");
        imageView = (ImageView) view.findViewById(R.id.cobe_shop_image);
        titleView = (TextView) view.findViewById(R.id.cobe_shop_title);
        descView = (TextView) view.findViewById(R.id.cobe_shop_desc);
        priceView = (TextView) view.findViewById(R.id.cobe_shop_points);
        buyBtn = (Button) view.findViewById(R.id.cobe_shop_buy);
        // Disabled until the item is loaded, because buy() reads it.
        buyBtn.setEnabled(false);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });
        ChatProxy.getInstance().getChat(itemId, true, new ChatCallback() {
            @Override
            public void callback(final Chat chat) {
                if (ret == 1 && chat != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bind(chat);
                        }
                    });
                }
            }
        });
        return view;
    }

    private void bind(Chat chat) {
        item = chat;
        titleView.setText(chat.Title);
        descView.setText(chat.Message);
        priceView.setText(String.valueOf(chat.Points));
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            // Without a FileUrl no picture is loaded. The URL is signed before it goes to Picasso.
            com.squareup.picasso.Picasso.with(getActivity()).load(TransferMgr.signUrl(chat.FileUrl)).into(imageView);
        }
        buyBtn.setEnabled(true);
    }

    private void buy() {
        // Disabled while buying so the purchase is not sent twice.
        buyBtn.setEnabled(false);
        // Points are checked against the profile as fetched now, not against a kept copy.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event profile) {
                if (getActivity() == null) {
                    return;
                }
                // A failed profile fetch is reported as too few points too.
                if (ret != 1 || profile == null || profile.Points < item.Points) {
                    done(R.string.insufficent_point, false);
                    return;
                }
                List<NameValue> params = NameValue.list();
                // referenceid carries the price the user pays.
                params.add(new NameValue("referenceid", item.Points));
                // The purchase is a comment on the item, sent under its FollowingID.
                CommentProxy.getInstance().sendComment(item.FollowingID, item.ID, 101, 81, params, new CommentCallback() {
                    @Override
                    public void callback(Comment comment) {
                        done(ret == 1 ? R.string.tip_operation_success : R.string.tip_submit_failed, ret == 1);
                    }
                });
            }
        });
    }

    /**
     * Ends a purchase from any thread. The button is enabled again in every case. Only a purchase
     * that went through refreshes the action bar points and the item lists.
     */
    private void done(final int message, final boolean bought) {
        // Once the fragment is detached, nothing is shown.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                buyBtn.setEnabled(true);
                if (bought) {
                    EventBus.getBus().post(new UpDateActionBarPoints(true));
                    EventBus.getBus().post(new RefreshChatItemListEvent());
                }
            }
        });
    }
}
