/*
 * Wires a chat input bar inside a caller-supplied view: a text box, a send button, a hold-to-talk
 * button and a paged grid of extra actions. initView must run first, because it looks up the child
 * views, installs every listener and fills the grid, and the other view methods use the fields it
 * sets. Text, voice and video results all leave through one MessageCallback that is read at event
 * time. So setCallback may come before or after initView, and a null callback quietly drops
 * results. The send and talk buttons swap with the text box contents, and the action grid closes
 * whenever the box gains focus.
 */
package com.garmeren.module.eos.utils;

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
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.ShortVideoRecorder;
import com.garmeren.android.view.ZidanVoiceRecordPopup;
import com.garmeren.android.widget.GridPagerView;
import com.garmeren.android.widget.GridPagerView.TileFactory;
import com.garmeren.android.widget.GridPagerView.TileHolder;
import com.garmeren.android.widget.HoldTextButton;
import com.garmeren.android.widget.OnHoldListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the view references for one bar, so create one per content view and call initView before
 * any other method except setCallback.
 */
public class ChainRoomChatBarHelper {

    public static final String TAG = "ChainRoomChatBarHelper";

    /**
     * These codes are stored in each RoomActionItem and matched in ActionHolder's click handler;
     * only their distinctness matters, not the order of tiles in the grid.
     */
    private final int ACTION_PHOTO = 0;
    private final int ACTION_VIDEO = 1;
    private final int ACTION_LOCATION = 2;
    private final int ACTION_PAYMENT = 3;
    private final int ACTION_CALL = 7;

    private MessageCallback mCallback;
    private Activity mActivity;
    private EditText messageEditBox;
    private View moreBtn;
    private View sendBtn;
    private HoldTextButton talkBtn;
    private GridPagerView moreActionLayout;
    private View mContentView;
    /**
     * The factory reads actionItems when a tile is requested, not when this field is built, so it
     * works even though actionItems is still null at construction. setActionItems assigns the list
     * before handing this factory to the adapter.
     */
    private TileFactory mTileFactory = new TileFactory() {
        @Override
        public TileHolder createTile(int position) {
            // Positions at or past the end of the list get an empty tile instead of an
            // IndexOutOfBoundsException.
            if (position < actionItems.size()) {
                RoomActionItem roomActionItem = actionItems.get(position);
                return new ActionHolder(roomActionItem);
            } else {
                return new BlankHolder();
            }
        }
    };
    private List<RoomActionItem> actionItems;

    public ChainRoomChatBarHelper(Activity activity) {
        mActivity = activity;
    }

    public ChainRoomChatBarHelper initView(View view) {

        mContentView = view;

        moreBtn = mContentView.findViewById(R.id.more_btn);
        talkBtn = (HoldTextButton) mContentView.findViewById(R.id.talk_button);
        // 30 * 1000L gives 30000 ms; the long literal keeps the product in long arithmetic.
        talkBtn.setTimeout(30 * 1000L);
        moreActionLayout = (GridPagerView) mContentView.findViewById(R.id.more_action_layout);
        sendBtn = mContentView.findViewById(R.id.send_btn);
        messageEditBox = (EditText) mContentView.findViewById(R.id.message_edit_box);

        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the action grid, and in either case hides the keyboard and clears focus
                // so that the grid and the soft keyboard are not both on screen.
                if (moreActionLayout.getVisibility() == View.VISIBLE) {
                    moreActionLayout.setVisibility(View.GONE);
                } else {
                    moreActionLayout.setVisibility(View.VISIBLE);
                }
                SystemUtil.hideSoftKeyboard(messageEditBox);
                messageEditBox.clearFocus();
            }
        });

        messageEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only gaining focus matters: it closes the grid, while losing focus leaves the
                // grid as it is.
                if (b) {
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
                // Any non-empty text shows send and hides talk; emptying the box, including the
                // setText("") after a send, brings the talk button back.
                if (!TextUtils.isEmpty(s)) {
                    sendBtn.setVisibility(View.VISIBLE);
                    talkBtn.setVisibility(View.GONE);
                } else {
                    sendBtn.setVisibility(View.GONE);
                    talkBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on an empty box are ignored, and with no callback set the text stays in the
                // box rather than being cleared.
                if (TextUtils.isEmpty(messageEditBox.getText())) {
                    return;
                }
                if (mCallback != null) {
                    mCallback.textCallback(messageEditBox.getText().toString());
                    messageEditBox.setText("");
                }
            }
        });

        talkBtn.setOnHoldListener(new OnHoldListener() {
            @Override
            public void onClick(View v) {
                // A plain tap opens the popup with false and a hold with true, and both share the
                // same result handling. A non-empty attachment is sent as voice with its text and
                // length. Failing that, non-empty text alone is sent as a text message. If both
                // are empty nothing is sent.
                ZidanVoiceRecordPopup.show(mActivity, talkBtn, false, new ZidanVoiceRecordPopup.VoiceCallback() {
                    @Override
                    public void callback(String attachment, String textContent, long length) {
                        if (mCallback != null) {
                            if (!TextUtils.isEmpty(attachment)) {
                                mCallback.voiceCallback(attachment, textContent, length);
                            } else if (!TextUtils.isEmpty(textContent)) {
                                mCallback.textCallback(textContent);
                            }
                        }
                    }
                });
            }

            @Override
            public void onHoldStart(View v) {
                ZidanVoiceRecordPopup.show(mActivity, talkBtn, true, new ZidanVoiceRecordPopup.VoiceCallback() {
                    @Override
                    public void callback(String attachment, String textContent, long length) {
                        if (mCallback != null) {
                            if (!TextUtils.isEmpty(attachment)) {
                                mCallback.voiceCallback(attachment, textContent, length);
                            } else if (!TextUtils.isEmpty(textContent)) {
                                mCallback.textCallback(textContent);
                            }
                        }
                    }
                });
            }

            @Override
            public void onHoldMove(View v, float dy) {
                // Dragging more than 80 dp (converted to pixels by Util.dip2px) marks the popup
                // inactive, and moving back within that distance makes it active again. The flag
                // therefore follows the latest move before the hold ends.
                if (dy > Util.dip2px(mActivity, 80)) {
                    ZidanVoiceRecordPopup.setActive(false);
                } else {
                    ZidanVoiceRecordPopup.setActive(true);
                }
            }

            @Override
            public void onHoldEnd(View v) {
                // Ending the hold hands control back to the popup opened in onHoldStart; any
                // result reaches this bar only through that popup's callback.
                ZidanVoiceRecordPopup.dealWith();
            }
        });

        // This must follow the findViewById calls, because setActionItems sets the adapter on
        // moreActionLayout.
        setActionItems();

        return this;
    }

    /**
     * Collapses everything below the text line: the keyboard, the focus and the action grid. It
     * needs initView to have run.
     */
    public void closeBottomUp() {
        SystemUtil.hideSoftKeyboard(messageEditBox);
        messageEditBox.clearFocus();
        moreActionLayout.setVisibility(View.GONE);
    }

    /**
     * Each call builds a new list and adapter; the tile factory sees the new list because it reads
     * the field only when tiles are created.
     */
    private void setActionItems() {

        actionItems = getActionItems();
        GridPagerView.GridPagerAdapter adapter = new GridPagerView.GridPagerAdapter(mActivity,
                actionItems.size(), 4, 2, mTileFactory);
        moreActionLayout.setAdapter(adapter);
    }

    public void setCallback(MessageCallback callback) {
        mCallback = callback;
    }

    /**
     * GONE hides the whole bar and also frees its layout space; this needs initView to have run.
     */
    public void setVisible(boolean visible) {
        mContentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private List<RoomActionItem> getActionItems() {
        // Grid order follows insertion order here, so payment is shown first even though its code
        // is 3.
        List<RoomActionItem> actionItems = new ArrayList<>();
        actionItems.add(new RoomActionItem(ACTION_PAYMENT, R.mipmap.room_add_payment, R.string.payment));
        actionItems.add(new RoomActionItem(ACTION_PHOTO, R.mipmap.room_add_album, R.string.picture));
        actionItems.add(new RoomActionItem(ACTION_VIDEO, R.mipmap.room_add_camera, R.string.short_video));
        actionItems.add(new RoomActionItem(ACTION_LOCATION, R.mipmap.room_add_address, R.string.location));
        return actionItems;
    }

    /**
     * Every call site checks for null before calling, so without setCallback the bar's results are
     * simply dropped.
     */
    public interface MessageCallback {
        void textCallback(String text);

        void voiceCallback(String voice, String text, long length);

        void rtcCallback(boolean isVideo);

        void videoCallback(String video, long length);

        void stickerCallback(String sticker);
    }

    /**
     * Fields are set once in the constructor and then read by ActionHolder for the icon, the label
     * and click dispatch.
     */
    private class RoomActionItem {
        private int action;
        private int iconId;
        private int textId;

        RoomActionItem(int action, int iconId, int textId) {
            this.action = action;
            this.iconId = iconId;
            this.textId = textId;
        }
    }

    /**
     * Inflates a fresh tile on each getView call and binds its click to this holder's item.
     */
    private class ActionHolder extends TileHolder {
        RoomActionItem item;
        ImageView iconView;
        TextView textView;

        ActionHolder(RoomActionItem item) {
            this.item = item;
        }

        @Override
        public View getView() {
            // Inflating with a null parent means the root's layout params from the XML are not
            // applied here; the grid decides how the tile is laid out.
            tileView = LayoutInflater.from(mActivity).inflate(R.layout.room_action_tile, null, false);
            iconView = (ImageView) tileView.findViewById(R.id.icon_view);
            iconView.setImageResource(item.iconId);
            textView = (TextView) tileView.findViewById(R.id.text_view);
            textView.setText(item.textId);
            tileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Photo and location open other screens. Video first calls
                    // requestRecordPermission and shows the recorder only when that returns true,
                    // then passes the recorded path and length on as a video message.
                    if (item.action == ACTION_PHOTO) {
                        messageEditBox.clearFocus();
                        PickPhotoActivity.pickPhoto(mActivity, 9);
                    } else if (item.action == ACTION_VIDEO) {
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
                    } else if (item.action == ACTION_LOCATION) {
                        PinMapActivity.pinMap(mActivity);
                    } else if (item.action == ACTION_CALL) {
                        if (SystemUtil.requestFloatWindowPermission(mActivity) &&
                                SystemUtil.requestRecordPermission(mActivity)) {
                            List<NameValue> options = new ArrayList<>();
                            options.add(new NameValue(mActivity.getString(R.string.video_call), 0));
                            options.add(new NameValue(mActivity.getString(R.string.audio_call), 1));
                            OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                                @Override
                                public void onOptionSelected(int position) {
                                    if (mCallback != null) {
                                        mCallback.rtcCallback(position == 0);
                                    }
                                }
                            });
                        }
                    } else if (item.action == ACTION_PAYMENT) {
                        // Payment starts nothing and only shows a short toast.
                        Toast.makeText(mActivity, "暂无", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return tileView;
        }
    }

    /**
     * Uses the same layout as action tiles so empty cells keep the grid's spacing, but sets no
     * icon, text or click handler.
     */
    private class BlankHolder extends TileHolder {
        @Override
        public View getView() {
            tileView = LayoutInflater.from(mActivity).inflate(R.layout.room_action_tile, null, false);
            return tileView;
        }
    }
}
