package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.ShortVideoRecorder;
import com.garmeren.android.view.VoiceRecordPopup;
import com.garmeren.android.widget.GridPagerView;
import com.garmeren.android.widget.GridPagerView.TileFactory;
import com.garmeren.android.widget.GridPagerView.TileHolder;
import com.garmeren.android.widget.HoldTextButton;
import com.garmeren.android.widget.OnHoldListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The input bar of a chat room: text (send), hold-to-talk voice, and a grid of more actions
 * (photos, short video, location, a friend's card, a call and, in a room opened for an item with a
 * price, an offer of that price). Photos, location and card come back to the room as activity
 * results (2, 4, 17); the rest through the MessageCallback.
 */
public class RoomChatBarHelper {

    /**
     * The id sits in index 0 of each actionItems row. List order, not the id, sets the tile
     * position.
     */
    private static final int ACTION_PHOTO = 0;
    private static final int ACTION_VIDEO = 1;
    private static final int ACTION_LOCATION = 2;
    private static final int ACTION_OFFER = 3;
    private static final int ACTION_CARD = 4;
    private static final int ACTION_CALL = 5;

    public interface MessageCallback {
        void textCallback(String message);

        void voiceCallback(String fileurl, long duration);

        void stickerCallback(String imageurl);

        void videoCallback(String fileurl, long duration);

        void rtcCallback(boolean isVoice);
    }

    private final Activity mActivity;
    private final int cashPoints;
    private MessageCallback mCallback;
    private View mContentView;
    private EditText messageEditBox;
    private View moreBtn;
    private View sendBtn;
    private HoldTextButton talkBtn;
    private GridPagerView moreActionLayout;
    private List<int[]> actionItems;

    /**
     * No price, so no offer tile and no price hint.
     */
    public RoomChatBarHelper(Activity activity) {
        this(activity, 0);
    }

    public RoomChatBarHelper(Activity activity, int cashPoints) {
        mActivity = activity;
        this.cashPoints = cashPoints;
    }

    public RoomChatBarHelper initView(View view) {
        mContentView = view;
        moreBtn = view.findViewById(R.id.more_btn);
        sendBtn = view.findViewById(R.id.send_btn);
        talkBtn = (HoldTextButton) view.findViewById(R.id.talk_button);
        // A hold-to-talk recording stops at 60 * 1000 ms, that is 60 s.
        talkBtn.setTimeout(60 * 1000L);
        moreActionLayout = (GridPagerView) view.findViewById(R.id.more_action_layout);
        messageEditBox = (EditText) view.findViewById(R.id.message_edit_box);
        // A price of 50 gives the hint "50 " plus the price string. Offer tiles send the same
        // text.
        if (cashPoints > 0) {
            messageEditBox.setHint(cashPoints + " " + mActivity.getString(R.string.price));
        }

        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the grid. The keyboard is hidden and focus cleared so the grid and
                // keyboard never show together.
                moreActionLayout.setVisibility(moreActionLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                SystemUtil.hideSoftKeyboard(messageEditBox);
                messageEditBox.clearFocus();
            }
        });
        // Focusing the text box closes the grid.
        messageEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    moreActionLayout.setVisibility(View.GONE);
                }
            }
        });
        messageEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send and talk swap places: send only with text, talk only when empty.
                sendBtn.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                talkBtn.setVisibility(TextUtils.isEmpty(s) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageEditBox.getText().toString();
                // Whitespace-only text is not sent, but sent text keeps its spaces. The box is
                // cleared only when a callback took the text.
                if (!TextUtils.isEmpty(text.trim()) && mCallback != null) {
                    mCallback.textCallback(text);
                    messageEditBox.setText("");
                }
            }
        });
        talkBtn.setOnHoldListener(new OnHoldListener() {
            @Override
            public void onClick(View v) {
            }

            @Override
            public void onHoldStart(View v) {
                // When this returns false no recording starts; the user must hold again.
                if (!SystemUtil.requestRecordPermission(mActivity)) {
                    return;
                }
                VoiceRecordPopup.show(mActivity, talkBtn, new VoiceRecordPopup.VoiceCallback() {
                    @Override
                    public void callback(String filePath, long duration) {
                        // An empty path from the popup is not delivered.
                        if (mCallback != null && !TextUtils.isEmpty(filePath)) {
                            mCallback.voiceCallback(filePath, duration);
                        }
                    }
                });
            }

            @Override
            public void onHoldMove(View v, float shift) {
                // Sliding up far enough cancels the recording.
                VoiceRecordPopup.setActive(shift <= Util.dip2px(mActivity, 80));
            }

            @Override
            public void onHoldEnd(View v) {
                // Release ends the recording. onDestory also dismisses the popup if the room
                // closes mid-hold.
                VoiceRecordPopup.dismiss();
            }
        });
        setActionItems();
        return this;
    }

    private void setActionItems() {
        // Each row is {action id, icon resource, label resource}.
        actionItems = new ArrayList<>();
        actionItems.add(new int[]{ACTION_PHOTO, R.mipmap.room_add_album, R.string.picture});
        actionItems.add(new int[]{ACTION_VIDEO, R.mipmap.room_add_camera, R.string.short_video});
        actionItems.add(new int[]{ACTION_LOCATION, R.mipmap.room_add_address, R.string.location});
        actionItems.add(new int[]{ACTION_CARD, R.mipmap.new_friends, R.string.new_friends});
        actionItems.add(new int[]{ACTION_CALL, R.mipmap.voice_call, R.string.audio_call});
        if (cashPoints > 0) {
            // The offer goes in front, so it is the first tile.
            actionItems.add(0, new int[]{ACTION_OFFER, R.mipmap.room_add_payment, R.string.payment});
        }
        applyActionItems();
    }

    private void applyActionItems() {
        moreActionLayout.setAdapter(new GridPagerView.GridPagerAdapter(mActivity, actionItems.size(), 4, 2, new TileFactory() {
            @Override
            public TileHolder createTile(int idx) {
                // The factory can be asked for indexes past the list. Those get a null item and
                // draw as blank tiles.
                return new ActionHolder(idx < actionItems.size() ? actionItems.get(idx) : null);
            }
        }));
    }

    /**
     * Every branch ends in closeBottomUp, even when a permission check fails.
     */
    private void onAction(int action) {
        messageEditBox.clearFocus();
        if (action == ACTION_PHOTO) {
            PickPhotoActivity.pickPhoto(mActivity, 9);
        } else if (action == ACTION_VIDEO) {
            if (SystemUtil.requestRecordPermission(mActivity)) {
                ShortVideoRecorder.show(mActivity, new ShortVideoRecorder.RecordCallback() {
                    @Override
                    public void onRecord(String path, long length) {
                        if (mCallback != null) {
                            mCallback.videoCallback(path, length);
                        }
                    }
                });
            }
        } else if (action == ACTION_LOCATION) {
            PinMapActivity.pinMap(mActivity);
        } else if (action == ACTION_CARD) {
            // 17 is the activity result the room reads for a picked card.
            SelectRoomActivity.pickRoom(mActivity, 17, 1);
        } else if (action == ACTION_OFFER) {
            if (mCallback != null) {
                // The offer goes out as an ordinary text message.
                mCallback.textCallback(cashPoints + " " + mActivity.getString(R.string.price));
            }
        } else if (action == ACTION_CALL) {
            if (SystemUtil.requestRecordPermission(mActivity)) {
                List<NameValue> options = new ArrayList<>();
                options.add(new NameValue(mActivity.getString(R.string.audio_call), 0));
                options.add(new NameValue(mActivity.getString(R.string.video_call), 1));
                // The cast needs the activity to be a FragmentActivity.
                OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        if (mCallback != null) {
                            // Option 0 is audio, so isVoice is true only for it.
                            mCallback.rtcCallback(option == 0);
                        }
                    }
                });
            }
        }
        closeBottomUp();
    }

    public void setCallback(MessageCallback callback) {
        mCallback = callback;
    }

    /**
     * A call is offered only in a one-to-one room.
     */
    public void setRoom(Like room) {
        // Drops the call tile for any non-person room and rebuilds the grid. A null room keeps it.
        // Needs initView first, or actionItems is null.
        if (room != null && room.Type != Like.TYPE_PERSON_ALERT_OFF && room.Type != Like.TYPE_PERSON_ALERT_ON) {
            for (int i = 0; i < actionItems.size(); i++) {
                if (actionItems.get(i)[0] == ACTION_CALL) {
                    actionItems.remove(i);
                    applyActionItems();
                    break;
                }
            }
        }
    }

    /**
     * False before initView.
     */
    public boolean isExtendUp() {
        return moreActionLayout != null && moreActionLayout.getVisibility() == View.VISIBLE;
    }

    public void closeBottomUp() {
        // Does nothing before initView.
        if (messageEditBox != null) {
            SystemUtil.hideSoftKeyboard(messageEditBox);
            messageEditBox.clearFocus();
            moreActionLayout.setVisibility(View.GONE);
        }
    }

    public void setVisible(boolean visible) {
        mContentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void onDestory() {
        VoiceRecordPopup.dismiss();
    }

    private class ActionHolder extends TileHolder {
        private final int[] item;

        ActionHolder(int[] item) {
            this.item = item;
        }

        @Override
        public View getView() {
            // A new tile is inflated on every call, with no parent.
            tileView = LayoutInflater.from(mActivity).inflate(R.layout.room_action_tile, null, false);
            // Padding tiles have no item, so they stay blank and take no clicks.
            if (item != null) {
                ((ImageView) tileView.findViewById(R.id.icon_view)).setImageResource(item[1]);
                ((TextView) tileView.findViewById(R.id.text_view)).setText(item[2]);
                tileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAction(item[0]);
                    }
                });
            }
            return tileView;
        }
    }
}
