/*
 * Shows one on-chain message as a timeline row and offers actions on it. bindData stores the chat
 * and clears the cached key. It then picks the contract id, which is the app-wide
 * profileFollowCotractId when that is set and otherwise the chat's "onChain" extra. It fills the
 * text views either from a JSON news payload or from the raw message, and starts loadName.
 * loadName resolves account names through ChainUtil.getAccountID and UserProxy profiles, and
 * writes a result only while the holder still shows the same chat. A tap opens EosMessageActivity;
 * a long press opens an option dialog whose delete choice runs deleteMessage.
 */
package com.garmeren.android.view.timeline;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.activity.EosMessageActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ChainMessageViewHolder extends BaseViewHolder<Chat> {
    private final TextView tvMessage;
    private final TextView tvName;
    private final ImageView enclosureTipIcon;
    private final TextView tvTitle;
    private final TextView tvCreateTime;
    /**
     * Contract id passed to every getAccountID lookup in loadName; recomputed on each bindData.
     */
    private String onchain;
    /**
     * Private key for the bound chat's account. It is cleared in bindData and loaded on the first
     * delete, so a recycled holder does not reuse the key read for an earlier chat.
     */
    private CharSequence pvk;
    /**
     * Created on the first delete and shown again on later ones; the delete result callback
     * dismisses it.
     */
    private ProgressDialog progress;
    /**
     * Written by bindData; the click handlers read it, and the async name callbacks compare
     * against it.
     */
    public Chat chat;

    public ChainMessageViewHolder(View v) {
        super(v);
        tvMessage = itemView.findViewById(R.id.tv_message);
        tvName = itemView.findViewById(R.id.user_name);
        enclosureTipIcon = itemView.findViewById(R.id.enclosure_tip_icon);
        tvTitle = itemView.findViewById(R.id.tv_title);
        tvCreateTime = itemView.findViewById(R.id.tv_create_time);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder can be tapped before any bindData has run, while chat is still null.
                if (chat != null) {
                    EosMessageActivity.go(mActivity, chat);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Option codes are 1 for delete, 2 for reply and 3 for catch up. Delete always
                // comes first, and the second entry depends on Radius: Radius 5 gives [delete,
                // reply], and any other value gives [delete, catch up].
                NameValue nameValue = new NameValue(mActivity.getString(R.string.delete), 1);
                List<NameValue> params = new ArrayList<>();
                params.add(nameValue);
                if (chat.Radius == 5) {
                    params.add(new NameValue(mActivity.getString(R.string.reply), 2));
                } else {
                    params.add(new NameValue(mActivity.getString(R.string.tip_catch_up), 3));
                }
                OptionListDialog.show(((FragmentActivity) mActivity), params, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        if (option == 1) {
                            deleteMessage();
                        } else if (option == 2) {
                            // Reply and catch-up both open a composer on the configured
                            // postMessageId. It is addressed to m_LastName and prefilled with the
                            // option label followed by a colon.
                            EosMessageActivity.go(mActivity, AppConfiguration.get().postMessageId, chat.m_LastName, mActivity.getString(R.string.reply) + ":");
                        } else if (option == 3) {
                            EosMessageActivity.go(mActivity, AppConfiguration.get().postMessageId, chat.m_LastName, mActivity.getString(R.string.tip_catch_up) + ":");
                        }
                    }
                });
                // Returning true consumes the long press, so the normal click listener does not
                // also open the message.
                return true;
            }
        });
    }

    private void deleteMessage() {
        // The key is kept per app in storage "eos_keys_" plus APP, under "_user_pvk" plus the
        // account id. A missing entry yields "", which stays empty and is read again on the next
        // delete.
        if (TextUtils.isEmpty(pvk)) {
            pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                    .getString("_user_pvk" + chat.getAccountId(), "");
        }
        if (progress == null) {
            progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
        } else {
            progress.show();
        }
        // The message is identified by its onChain and id extras plus its title and radius, and
        // the key is passed alongside them.
        ChainUtil.deleteMessage(chat.getExtraInfo("onChain"), chat.getExtraInfo("id"), chat.Title, chat.Radius, pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                // The dialog is dismissed before the outcome is checked, so it closes on both
                // success and failure.
                progress.dismiss();
                if (success) {
                    // Only a successful delete posts a ChatChangedEvent with code 2 and this chat
                    // to the bus subscribers.
                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                    Toast.makeText(mActivity, "delete successful", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, "delete failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void setTileWidth(int tileWidth) {
    }

    @Override
    public void bindData(final Chat chat) {
        this.chat = chat;
        pvk = null;
        // The configured contract id takes precedence; the chat's own "onChain" extra is used only
        // when it is empty.
        if (TextUtils.isEmpty(AppConfiguration.get().profileFollowCotractId)) {
            onchain = chat.getExtraInfo("onChain");
        } else {
            onchain = AppConfiguration.get().profileFollowCotractId;
        }
        // Cleared before loadName because the multi-name callbacks append to whatever text is
        // present. A name left over from a recycled row would otherwise lead the list.
        tvName.setText("");
        loadName();
        // The cleaned text is written back into chat.Message only when it parses as JSON, so later
        // readers of this chat see the cleaned form.
        String message = StringUtil.dealWithJson(chat.Message);
        if (ChainUtil.isJson(message)) {
            chat.Message = message;
            Gson gson = new Gson();
            EosHotNewsBean hotNewsBean = gson.fromJson(message, EosHotNewsBean.class);
            tvTitle.setText(hotNewsBean.getTitle());
            tvMessage.setText(hotNewsBean.getDescription());
            tvCreateTime.setText(DateUtil.getDataTimeAgo(tvCreateTime.getContext(), hotNewsBean.getCreate_time()));
            // The attachment icon is hidden only when both the video and the image URL are empty;
            // either one alone shows it.
            if (TextUtils.isEmpty(hotNewsBean.getVideo_url()) && TextUtils.isEmpty(hotNewsBean.getImage_url())) {
                enclosureTipIcon.setVisibility(View.GONE);
            } else {
                enclosureTipIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // Title, time and icon are reset so values from a recycled row do not remain next to a
            // plain message.
            tvMessage.setText(chat.Message);
            tvTitle.setText("");
            tvCreateTime.setText("");
            enclosureTipIcon.setVisibility(View.GONE);
        }
    }

    private void loadName() {
        // Captures the chat at call time. Each callback writes only if this.chat is still the same
        // object, so late replies for a recycled row are dropped.
        final Chat boundChat = chat;
        // With Radius 5, m_LastName is resolved as one name; with other values it may hold a
        // comma-separated list.
        if (chat.Radius.doubleValue() == 5) {
            ChainUtil.getAccountID(onchain, chat.m_LastName, new IDCallback() {
                @Override
                public void callback(boolean isSuccess, String profileID, String name) {
                    if (isSuccess && !TextUtils.isEmpty(profileID) && !TextUtils.isEmpty(name)) {
                        // The profile id arrives as a string, and Long.valueOf throws
                        // NumberFormatException if it is not numeric.
                        UserProxy.getInstance().getProfile(Long.valueOf(profileID), new EventCallback() {
                            @Override
                            public void callback(final Event event) {
                                // The TextView change is posted to the UI thread, since views must
                                // be updated there.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1 && chat == boundChat) {
                                            tvName.setText(event.FirstName);
                                        }
                                    }
                                });
                            }
                        });
                    } else if (chat == boundChat) {
                        // When the lookup fails or returns an empty id or name, the raw chain name
                        // is shown instead.
                        tvName.setText(chat.m_LastName);
                    }
                }
            });
        } else {
            if (chat.m_LastName.contains(",")) {
                // Each part gets its own lookup, and results are appended in arrival order. For
                // "x,y", the row can read "Y,X" if y's profile returns first.
                String[] split = chat.m_LastName.split(",");
                for (String name : split) {
                    ChainUtil.getAccountID(onchain, name, new IDCallback() {
                        @Override
                        public void callback(boolean isSuccess, String profileID, String name) {
                            if (isSuccess && !TextUtils.isEmpty(profileID) && !TextUtils.isEmpty(name)) {
                                UserProxy.getInstance().getProfile(Long.valueOf(profileID), new EventCallback() {
                                    @Override
                                    public void callback(final Event event) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1 && chat == boundChat) {
                                                    // The first result replaces the empty text, and
                                                    // later ones are appended after a comma, so X and
                                                    // then Y give "X,Y".
                                                    String name = TextUtils.isEmpty(tvName.getText()) ? event.FirstName : tvName.getText().toString() + "," + event.FirstName;
                                                    tvName.setText(name);
                                                }
                                            }
                                        });
                                    }
                                });
                            } else if (chat == boundChat) {
                                String names = TextUtils.isEmpty(tvName.getText()) ? chat.m_LastName : tvName.getText().toString() + "," + chat.m_LastName;
                                tvName.setText(names);
                            }
                        }
                    });
                }
            } else {
                // A single name follows the same lookup and fallback as the Radius 5 path.
                ChainUtil.getAccountID(onchain, chat.m_LastName, new IDCallback() {
                    @Override
                    public void callback(boolean isSuccess, String profileID, String name) {
                        if (isSuccess && !TextUtils.isEmpty(profileID) && !TextUtils.isEmpty(name)) {
                            UserProxy.getInstance().getProfile(Long.valueOf(profileID), new EventCallback() {
                                @Override
                                public void callback(final Event event) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1 && chat == boundChat) {
                                                tvName.setText(event.FirstName);
                                            }
                                        }
                                    });
                                }
                            });
                        } else if (chat == boundChat) {
                            tvName.setText(chat.m_LastName);
                        }
                    }
                });
            }
        }
    }
}
