/*
 * Shows the broadcaster header, viewer count and follow button for a chat, on top of the broadcast
 * UI it extends. initActionInfoView reads chatId and linkId from the arguments, inflates the
 * layout and fetches the chat. The fetch callback stores the chat in mChat and passes it to
 * setData, which fills the header, loads the owner's profile into mUser and wires the follow
 * button. Event-bus subscribers toggle the comment list and open the item screen, and
 * upDateLiveCount refreshes the counter. Network callbacks may arrive off the main thread, so view
 * changes inside them are posted through runOnUiThread.
 */
package com.garmeren.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.common.player.ClickMoreEventFromPlayerUI;
import com.garmeren.android.common.player.SwitchCommentEventFromPlayerUI;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.AdvanceRecyclerView;
import com.garmeren.android.widget.EmojiLayout;
import com.squareup.otto.Subscribe;

import java.util.List;

public class OrientBroadcastUIFragment extends MainBroadcastUIFragment {
    private ImageView headIconView;
    private TextView userNameView;
    private AdvanceRecyclerView commentListView;
    private EmojiLayout emojiLayout;

    private TextView followBtn;
    /**
     * Profile of the chat's account, filled by the getProfile callback in setData; while it is
     * null, a click on the follow button does nothing.
     */
    private Event mUser;
    /**
     * Chat loaded in initActionInfoView; it stays null until getChat answers, and
     * whenClickMoreFromPlayerUI returns early while it is.
     */
    private Chat mChat;
    private Long chatId;
    private long linkId;
    private TextView viewerCountView;
    private ImageView liveCountImage;

    /**
     * chatId must be non-null: putLong takes a primitive long, so a null Long throws when it is
     * unboxed.
     */
    public static OrientBroadcastUIFragment newInstance(Long chatId,long linkId) {
        OrientBroadcastUIFragment fragment = new OrientBroadcastUIFragment();
        Bundle args = new Bundle();
        args.putLong("chatId", chatId);
        args.putLong("linkId", linkId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void initActionInfoView(LayoutInflater inflater, ViewGroup container) {
        // Both ids come from the arguments set by newInstance; a missing key reads as 0.
        chatId = getArguments().getLong("chatId");
        linkId = getArguments().getLong("linkId");
        contentView = (RelativeLayout) inflater.inflate(R.layout.fragment_broadcast_orient_ui, container, false);
        commentListView = (AdvanceRecyclerView) contentView.findViewById(R.id.comment_list_view);
        emojiLayout = (EmojiLayout)contentView.findViewById(R.id.emojiLayout);

        View cardInfoLayout = contentView.findViewById(R.id.card_info_layout);
        if (cardInfoLayout != null) {
            RelativeLayout.LayoutParams cardInfoLayoutParams = (RelativeLayout.LayoutParams) cardInfoLayout.getLayoutParams();
            // Places the card info below a 16:9 area sized to the screen width; on a 1080 px wide
            // screen this gives 1080 * 9 / 16 = 607 px after integer division.
            cardInfoLayoutParams.topMargin = SystemUtil.getScreenWidth(getActivity()) * 9 / 16;
        }

        View buttonContainer = contentView.findViewById(R.id.button_layout_container);
        if (buttonContainer != null) {
            // The button container gets the same 16:9 height, so it fills the area that the card
            // info starts below.
            buttonContainer.getLayoutParams().height = SystemUtil.getScreenWidth(getActivity()) * 9 / 16;
        }

        headIconView = (ImageView) contentView.findViewById(R.id.head_icon_view);
        userNameView = (TextView) contentView.findViewById(R.id.name_tv);
        viewerCountView = (TextView) contentView.findViewById(R.id.live_info_view);
        liveCountImage = (ImageView) contentView.findViewById(R.id.viewer_icon_view);
        followBtn = contentView.findViewById(R.id.follow_button);

        // The comment list in the response is ignored here; only the chat is kept and rendered.
        ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> commentList) {
                mChat = chat;
                setData(mChat);
            }
        });
    }



    @Subscribe
    public void whenSwitchCommentFromPlayerUI(SwitchCommentEventFromPlayerUI event) {
        // true shows the comment list, the emoji bar and the comment action bar; false hides all
        // three and also asks for full screen over the bus.
        if (event.switchFlag) {
            commentListView.setVisibility(View.VISIBLE);
            emojiLayout.setVisibility(View.VISIBLE);
            showCommentActionBar(true);
        } else {
            commentListView.setVisibility(View.GONE);
            emojiLayout.setVisibility(View.GONE);
            showCommentActionBar(false);
            EventBus.getBus().post(new OpenFullScreenEvent(true));
        }
    }

    @Override
    public void refreshData(Chat chat, List<Comment> comments) {
        super.refreshData(chat, comments);
    }

    /**
     * Works in three independent steps: header views filled on the UI thread, an async profile
     * fetch that decides the follow button, and a click listener that acts only once that fetch
     * has set mUser.
     */
    private void setData(final Chat chat) {
        realActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (headIconView != null) {
                    String name = Util.getShortName(chat.m_FirstName, chat.m_LastName);
                   // The absolute account id seeds both the avatar and its background colour, and
                   // the image is sized to the view's layout width.
                   FaceLoader.load(getContext(), Math.abs(chat.AccountID),name, Util.getBackgroundColor(Math.abs(chat.AccountID)), headIconView.getLayoutParams().width, headIconView);
                }
                userNameView.setText(chat.getAccountName());
                // SubType 21 switches the viewer icon; upDateLiveCount uses the same test to
                // choose which count to show.
                if (chat!=null&&chat.SubType==21) {
                    liveCountImage.setImageResource(R.mipmap.poollive_friends);
                }else {
                    liveCountImage.setImageResource(R.mipmap.poollive_viewer);
                }

            }
        });
        UserProxy.getInstance().getProfile(chat.AccountID, true, new EventCallback() {
            @Override
            public void callback(Event user) {
                // Only a successful response that carries a profile updates mUser; otherwise the
                // button keeps its layout state.
                if (ret == 1 && user != null) {
                    mUser = user;
                    realActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The button is shown only when the broadcaster is not the signed-in
                            // account, comparing absolute ids; on your own broadcast it keeps its
                            // layout visibility.
                            if (Math.abs(chat.getAccountId()) != AppConfiguration.get().ACCOUNT_ID) {
                                followBtn.setVisibility(View.VISIBLE);
                                // Confirm flag 2 counts as followed and gets the grey ordered
                                // label; any other value gets the red follow label.
                                if (mUser.m_ConfirmFlag == 2) {
                                    followBtn.setText(realActivity.getString(R.string.poollive_ordered));
                                    followBtn.setBackgroundResource(R.drawable.rounder_light_grey);
                                } else {
                                    followBtn.setText(realActivity.getString(R.string.follow));
                                    followBtn.setBackgroundResource(R.drawable.rounder_light_red_1);
                                }
                            }
                        }
                    });
                }
            }
        });

        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    // The current state sets both the dialog text and the request: a followed user
                    // is offered unfollow and the request sends false, anyone else is offered
                    // follow and the request sends true.
                    final boolean isFollowed = mUser.m_ConfirmFlag == 2;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog);
                    builder.setMessage(getActivity().getString(isFollowed ? R.string.unfollow : R.string.follow) + " " + mUser.getAccountName())
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {

                                    UserProxy.getInstance().confirmFollow(mUser.ID, !isFollowed, new BaseCallback() {
                                        @Override
                                        public void callback() {
                                            // The dialog is dismissed and the button restyled only
                                            // when the server reports success; the flag is then
                                            // flipped locally to 0 or 2 to match the request.
                                            if (ret == 1) {
                                                dialog.dismiss();
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mUser.m_ConfirmFlag = (isFollowed ? 0 : 2);
                                                        if (mUser.m_ConfirmFlag == 2) {
                                                            followBtn.setText(getActivity().getString(R.string.poollive_ordered));
                                                            followBtn.setBackgroundResource(R.drawable.rounder_light_grey);
                                                        } else {
                                                            followBtn.setText(getActivity().getString(R.string.follow));
                                                            followBtn.setBackgroundResource(R.drawable.rounder_light_red_1);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public void showCommentActionBar(boolean show) {
        super.showCommentActionBar(show);
    }

    @Subscribe
    public void whenClickMoreFromPlayerUI(ClickMoreEventFromPlayerUI event) {
        // Ignored until getChat has stored the chat.
        if (mChat == null) {
            return;
        }
        // Opens the item screen with the chat's following id, the chat's own id and the link id
        // given to newInstance.
        ItemActivity.goActivity(realActivity, mChat.FollowingID,mChat.ID, Long.valueOf(linkId));
    }

    @Override
    public void upDateLiveCount(final Chat chat) {
        realActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewerCountView != null) {
                    // SubType 21 shows LiveCount and any other chat shows ViewerCount; for
                    // example, a chat with SubType 21, LiveCount 5 and ViewerCount 40 displays 5.
                    if (chat!=null&&chat.SubType==21) {
                        viewerCountView.setText("" + chat.LiveCount);
                    }else {
                        viewerCountView.setText("" + chat.ViewerCount);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
