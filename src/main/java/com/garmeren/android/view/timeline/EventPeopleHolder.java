/*
 * Binds an Event to a tile that is either a user profile or another kind of event, with a name, an
 * optional description, a face or cover image, and a follow button. Taps on the image or name open
 * a profile or the event; for events with StartUp 23 the click also passes the list supplied
 * through bindDates. The follow button asks for confirmation, flips the follow state at once and
 * sends it to the server, then repaints through a Handler when the answer arrives. bindData, the
 * dialog and configFollowBtn share mIsFollowed, and configFollowBtn is the one method that sets
 * both the flag and the button's look.
 */
package com.garmeren.android.view.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class EventPeopleHolder extends BaseViewHolder<Event> {
    private ImageView iconView;
    private TextView nameView;
    private TextView descriptionView;
    private int width;
    /**
     * Tile shape selector read by setTileWidth: 0, 1, 2, or anything else.
     */
    private int style_2;
    private Event mEvent;
    private TextView followTextView;
    private ImageView followIconView;
    private View followBtn;
    private boolean mIsFollowed;
    /**
     * Sibling entries from bindDates; each is cast to Event when a StartUp 23 event is opened.
     */
    private List<Entry> entries;
    /**
     * Created with the holder, so it posts to the looper of the thread that constructs it; the
     * server callbacks use it to update the button.
     */
    private Handler uiHandler = new Handler();

    public EventPeopleHolder(View itemView, int style_2) {
        super(itemView);
        this.style_2 = style_2;
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        nameView = (TextView) itemView.findViewById(R.id.name);
        descriptionView = (TextView) itemView.findViewById(R.id.description);
        followTextView = (TextView) itemView.findViewById(R.id.button_text);
        followBtn = itemView.findViewById(R.id.follow_button);
        followIconView = (ImageView) itemView.findViewById(R.id.button_icon);
        // Hidden until bindData decides; for a user profile it is shown only when the profile is
        // not the signed-in account.
        followBtn.setVisibility(View.GONE);
    }

    public void bindData(final Event event) {
        mEvent = event;
        // Profiles show the account name; other events show DeviceName.
        if (!mEvent.isUserProfile()) {
            nameView.setText(event.DeviceName);
        } else {
            nameView.setText(event.getAccountName());
        }

        if (TextUtils.isEmpty(event.Description)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(event.Description);
            descriptionView.setVisibility(View.VISIBLE);
        }
        // A profile always gets a generated face; other events load CoverUrl cropped to a square
        // of the icon's layout width, and fall back to a face when it is empty.
        if (mEvent.isUserProfile()) {
            FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
        } else {
            if (!TextUtils.isEmpty(mEvent.CoverUrl)) {
                Picasso.with(mActivity).load(mEvent.CoverUrl).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().width).centerCrop().into(iconView);
            } else {
                FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
            }
        }
        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEvent.isUserProfile()) {
                    ActivityHelper.goProfile(mActivity, Math.abs(mEvent.AccountID));
                } else {
                    // StartUp 23 opens the event together with every entry from bindDates, in
                    // order; this needs bindDates to have run and every entry to be an Event, or
                    // the cast fails.
                    if (event.StartUp == 23 && entries != null) {
                        List<Event> events = new ArrayList<>();
                        for (int i = 0; i < entries.size(); i++) {
                            events.add(((Event) entries.get(i)));
                        }
                        ActivityHelper.goEvent(mActivity, events, mEvent);
                    } else {
                        ActivityHelper.goEvent(mActivity, mEvent);
                    }
                }
            }
        };
        iconView.setOnClickListener(o);
        nameView.setOnClickListener(o);
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title joins the follow or unfollow label with the profile's account name or
                // the event's DeviceName, chosen from the state at the time of the tap.
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(followBtn.getContext().getResources().getString(mIsFollowed ? R.string.unfollow : R.string.follow) + " " + (mEvent.isUserProfile() ? mEvent.getAccountName() : mEvent.DeviceName)).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The state is flipped optimistically before the server call. On failure
                        // the state is reverted, and the dialog also stays open.
                        mIsFollowed = !mIsFollowed;
                        // Holds the state sent to the server, so a failure restores its opposite
                        // even if mIsFollowed changes before the reply: unfollowing a followed
                        // item sends false, and a failure repaints it as followed.
                        final boolean requested = mIsFollowed;
                        configFollowBtn(mIsFollowed);
                        UserProxy.getInstance().confirmFollow(mEvent.ID, mIsFollowed, new BaseCallback() {
                            @Override
                            public void callback() {
                                // A ret of 1 counts as success, and the button is repainted from
                                // mIsFollowed on the handler's thread.
                                if (ret == 1) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            configFollowBtn(mIsFollowed);
                                        }
                                    });
                                    dialog.dismiss();
                                } else {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            configFollowBtn(!requested);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        if (mEvent.isUserProfile()) {
            if (Math.abs(mEvent.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                followBtn.setVisibility(View.VISIBLE);
                // An m_ConfirmFlag of 2 marks an item that is already followed.
                configFollowBtn(event.m_ConfirmFlag == 2);
            } else {
                followBtn.setVisibility(View.GONE);
            }
        } else {
            // Only the look is set here; this method does not change the button's visibility for
            // non-profile events.
            configFollowBtn(event.m_ConfirmFlag == 2);
        }
    }

    /**
     * Writes the flag as well as the look, so every call also resets mIsFollowed; the failure path
     * relies on this to restore the state.
     */
    private void configFollowBtn(boolean following) {
        mIsFollowed = following;
        if (mIsFollowed) {
            followBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_2);
            followIconView.setVisibility(View.VISIBLE);
            followTextView.setTextColor(Color.WHITE);
            followTextView.setText(R.string.followed);
        } else {
            followBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_border);
            followIconView.setVisibility(View.GONE);
            followTextView.setTextColor(followTextView.getContext().getResources().getColor(R.color.action_blue));
            followTextView.setText(R.string.follow);
        }
    }

    public void setTileWidth(int width) {
        // Every style takes the given width; only the height and background differ.
        itemView.getLayoutParams().width = width;
        this.width = width;
        if (style_2 == 1) {
            // Style 1 is square with a random background.
            itemView.getLayoutParams().height = width;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style_2 == 2) {
            // Style 2 is 10dp taller than it is wide.
            itemView.getLayoutParams().height = width + Util.dip2px(itemView.getContext(), 10);
        } else if (style_2 == 0) {
            // Style 0 is two thirds as tall as wide, with a random background: width 300 gives
            // height 200.
            itemView.getLayoutParams().height = width * 2 / 3;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else {
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    public void bindDates(List<Entry> entries) {
        // Keeps the list reference for the StartUp 23 click path.
        this.entries = entries;
    }
}
