/*
 * Binds the row of action buttons under a feed entry and handles their clicks. The constructor
 * finds every button once and attaches its listener. bindData then stores the entry in the shared
 * entry field, colours the like and favourite controls from the local cache or the chat's own
 * flags, and shows or hides buttons by owner and chat type. Clicks read that same field, so they
 * act on whatever was bound last. Most actions post events on the app EventBus or call the chat,
 * comment and event proxies, and delete and report visibility is settled last by an asynchronous
 * lookup of the entry's parent event.
 */
package com.garmeren.android.view.item;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EditChatActivity;
import com.garmeren.android.activities.SelectEventActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.ToDeleteChatItemEvent;
import com.garmeren.android.events.ToFavChatItemEvent;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.BroadcastFixer;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.zodiac.ZodiacBreedIncubator;

import java.io.File;
import java.util.List;

public class ItemActionBarViewHolder extends BaseViewHolder<Entry> {

    private static final String TAG = ItemActionBarViewHolder.class.getSimpleName();

    /**
     * The entry from the most recent bindData call. Every click listener reads it at click time
     * rather than capturing it, so a recycled holder acts on its new item.
     */
    public Entry entry;

    /**
     * Activity used for dialogs, pickers and runOnUiThread in share, forward and the event lookup.
     * The lookup in bindData changes no views when it is null.
     */
    public FragmentActivity activity;

    public View fixBtn;

    public View buyBtn, sellBtn;
    public View breedBtn;
    public View transferBtn;

    public View likeBtn, favBtn, editBtn, shareBtn, deleteBtn, forwardBtn, reportBtn;

    public ImageView likeImage, favImage;

    public TextView likeText, favText;

    /**
     * True when the bound entry shows as liked, either from the cached like ids or from the chat's
     * m_Like flag. A click on a liked entry takes the unlike path instead of the like path.
     */
    public boolean liked = false;
    private boolean b = false;

    /**
     * Each listener is attached once here, while the item it acts on changes with every bindData
     * call.
     */
    public ItemActionBarViewHolder(final View itemView) {
        super(itemView);
        fixBtn = itemView.findViewById(R.id.action_fix_btn);

        sellBtn = itemView.findViewById(R.id.action_sell_btn);
        buyBtn = itemView.findViewById(R.id.action_buy_btn);
        breedBtn = itemView.findViewById(R.id.action_breed_btn);
        transferBtn = itemView.findViewById(R.id.action_transfer_btn);

        editBtn = itemView.findViewById(R.id.action_edit_btn);
        shareBtn = itemView.findViewById(R.id.action_share_btn);
        forwardBtn = itemView.findViewById(R.id.action_forward_btn);
        favBtn = itemView.findViewById(R.id.action_fav_btn);
        favImage = (ImageView) itemView.findViewById(R.id.action_fav_img);
        favText = (TextView) itemView.findViewById(R.id.action_fav_txt);

        likeBtn = itemView.findViewById(R.id.action_like_btn);
        likeImage = (ImageView) itemView.findViewById(R.id.action_like_img);
        likeText = (TextView) itemView.findViewById(R.id.action_like_txt);

        deleteBtn = itemView.findViewById(R.id.action_delete_btn);
        reportBtn = itemView.findViewById(R.id.action_report_btn);

        // bindData shows this button only for the owner's chat whose PageUrl lacks "vod" and whose
        // cache file exists, which is why the entry is cast to Chat here.
        fixBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Chat chat = (Chat) entry;
                // On a return code of 1 the fixer's new PageUrl is copied into the bound chat, so
                // later reads of the entry see it.
                BroadcastFixer fixer = new BroadcastFixer(fixBtn.getContext(), chat, new ChatCallback() {
                    @Override
                    public void callback(Chat item, List<Comment> extras) {
                        if (ret == 1) {
                            chat.PageUrl = item.PageUrl;
                        }
                    }
                });

                fixer.executeFix();
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsaved entries (id 0 or below) are ignored. A chat of type 81 opens the
                // text-only editor, chats of other types open nothing, and a non-chat entry opens
                // the full editor.
                if (entry.getId() > 0) {
                    if (entry instanceof Chat) {
                        if (((Chat) entry).Type == 81) {
                            EditChatActivity.goActivityTextOnly(v.getContext(), entry.getId());
                        }
                    } else {
                        EditChatActivity.goActivity(v.getContext(), entry.getId());
                    }
                }
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The server first creates a share item for this chat, and only a return code of 1
                // with a non-null item leads to a share. The share title reads "From <account
                // name> (<app name>)", the text falls back from title to message, and the file URL
                // is signed only when the chat has one.
                if (entry.getId() > 0 && entry instanceof Chat) {
                    final Chat chat = (Chat) entry;
                    ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                        @Override
                        public void callback(Chat item, List<Comment> extras) {
                            if (ret == 1 && item != null) {
                                ShareEntry entry;
                                entry = new ShareEntry(5, "From " + item.getAccountName() + " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message, item.getShareUrl(),
                                        !TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null, chat.getAccountName(), "", chat,
                                        BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher));
                                // Sending the share works with the activity, so it is posted to
                                // the UI thread from the network callback.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShareHelper.sendShare(mActivity, entry);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        forwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Six options with ids 0 to 5 are offered, and these ids are the ones the switch
                // below tests. Entries with an id of 0 or below get no menu.
                if (entry.getId() > 0) {
                    List<NameValue> dataList = NameValue.list();
                    dataList.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.forward_channel), 0));
                    dataList.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.forward_friend_group), 1));
                    dataList.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.forward_channel_briefcase_top), 2));
                    dataList.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.forward_room_top), 3));
                    dataList.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.copy_url), 4));
                    dataList.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.copy_internal_url), 5));
                    OptionListDialog.show(activity, dataList, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int id) {
                            // Options 0 and 2 open the event picker and 1 and 3 open the room
                            // picker, each with its own code (5, 7, 6, 8), so the four
                            // destinations stay apart.
                            switch (id) {
                                case 0:
                                    SelectEventActivity.pickEvent(activity, 5);
                                    break;
                                case 1:
                                    SelectRoomActivity.pickRoom(activity, 7);
                                    break;
                                case 2:
                                    SelectEventActivity.pickEvent(activity, 6);
                                    break;
                                case 3:
                                    SelectRoomActivity.pickRoom(activity, 8);
                                    break;
                                // Only a chat gets a server share URL, which is copied after
                                // newShareItem returns 1 with an item. For a non-chat entry
                                // nothing is copied.
                                case 4:
                                    String url;
                                    if (entry instanceof Chat) {
                                        final Chat chat = (Chat) entry;
                                        ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                                            @Override
                                            public void callback(Chat item, List<Comment> extras) {
                                                if (ret == 1 && item != null) {
                                                    String url = item.getShareUrl();
                                                    SystemUtil.copy2Clipboard(forwardBtn.getContext(), R.string.copied, url);
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case 5:
                                    url = "chat://" + entry.getId();
                                    SystemUtil.copy2Clipboard(forwardBtn.getContext(), R.string.copied, url);
                                    break;
                            }
                        }
                    });
                }
            }
        });

        // Opens the transfer screen with the bound entry's title and id. bindData shows this
        // button only for the owner's chats of type 81.
        transferBtn.setOnClickListener(v ->
                ContainerActivity.goTransferZodiac(mActivity, entry.getTitle(), entry.getId()));

        favBtn.setOnClickListener(v -> {
            // Once selected, the button ignores further clicks until bindData resets it, and
            // bindData also disables it when the id is already cached as a favourite. The server
            // request is sent only when homeStyle is 302; otherwise only the event is posted.
            if (entry.getId() > 0 && entry instanceof Chat && !favBtn.isSelected()) {
                favBtn.setSelected(true);
                favImage.setColorFilter(Color.YELLOW);
                favText.setTextColor(Color.YELLOW);
                if(AppConfiguration.get().homeStyle == 302) {
                    favItem(entry);
                }
                // Only a Chat reaches this point, so the cast below is safe.
                EventBus.getBus().post(new ToFavChatItemEvent((Chat) entry));
            }
        });

        likeBtn.setOnClickListener(v -> {
            // When the item is already liked, the click resets the colours, clears the liked flag
            // and posts an unlike event.
            if (liked) {
                liked = false;
                likeBtn.setSelected(false);
                likeImage.setColorFilter(mActivity.getResources().getColor(R.color.foreLight));
                likeText.setTextColor(mActivity.getResources().getColor(R.color.foreLight));
                EventBus.getBus().post(new ToLikeChatItemEvent(false));
            } else if (entry.getId() > 0 && !likeBtn.isSelected()) {
                likeBtn.setSelected(true);
                likeImage.setColorFilter(Color.RED);
                likeText.setTextColor(Color.RED);
                EventBus.getBus().post(new ToLikeChatItemEvent(true));
                if(AppConfiguration.get().homeStyle == 302) {
                    likeItem(entry);
                }
            }
        });

        deleteBtn.setOnClickListener(v -> {
            if (entry.getId() > 0) {
                // Nothing happens without confirmation, and cancel just dismisses the dialog. A
                // confirmed non-chat entry changes nothing.
                new AlertDialog.Builder(deleteBtn.getContext(), R.style.GarmerenDialog)
                        .setTitle(R.string.delete)
                        .setMessage(R.string.delete_this_item)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> {
                            // Only a Chat is removed from the local store and announced as changed
                            // with code 2. The delete event is posted only for a Chat as well.
                            if (entry instanceof Chat) {
                                Chat chat = (Chat) entry;
                                ChatProxy.getInstance().removeLocalChat(chat.getId());
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                EventBus.getBus().post(new ToDeleteChatItemEvent(chat));
                            }
                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).show();
            }
        });

        reportBtn.setOnClickListener(v -> {
            if (entry.getId() > 0) {
                new AlertDialog.Builder(reportBtn.getContext(), R.style.GarmerenDialog)
                        .setMessage(R.string.tip_report_this_item)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The report is filed as a share item under the configured report
                                // event. For example, id 42 with title "Cat" gives "Report item
                                // ID:(42)" and "Title:(Cat) from user : <account name>". The
                                // dialog closes at once, and the snackbar appears only if the
                                // server later returns 1.
                                ChatProxy.getInstance().newShareItem(AppConfiguration.get().reportEventId, entry.getId(), "Report item ID:(" + entry.getId() + ")",
                                        "Title:(" + entry.getTitle() + ") from user : " + entry.getAccountName(), 6, new ChatCallback() {
                                            @Override
                                            public void callback(Chat item, List<Comment> extras) {
                                                if (ret == 1) {
                                                    Snackbar.make(reportBtn, R.string.tip_reported, Snackbar.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        // bindData shows this button only for chats of type 81, so the entry is cast to Chat.
        // Option 1 selects the chat as father (false), option 2 as mother (true), and any other
        // result is ignored.
        breedBtn.setOnClickListener(v -> {
            List<NameValue> values = NameValue.list();
            values.add(new NameValue(v.getResources().getString(R.string.as_father), 1));
            values.add(new NameValue(v.getResources().getString(R.string.as_mother), 2));
            OptionListDialog.show((FragmentActivity) mActivity, values, i -> {
                if (i == 1)
                    ZodiacBreedIncubator.selectParent(mActivity, channel, (Chat) entry, false);
                else if (i == 2)
                    ZodiacBreedIncubator.selectParent(mActivity, channel, (Chat) entry, true);
            });
        });

        sellBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Records a like on the server as a comment on the entry under its following id, carrying a
     * single photoid of 0. On return code 1 the entry id joins the cached like ids, which bindData
     * later reads to paint the button red. Any other code only shows a failure toast, and the
     * button stays red until the next bind.
     */
    public void likeItem(Entry item) {
        final Entry mItem = item;
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("photoid",0));
        CommentProxy.getInstance().sendComment(item.getFollowingId(), item.getId(), 6, 2, values, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                // The cache write and the toast run on the UI thread, whatever thread the callback
                // arrives on.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            CacheMap.saveLikeItemId(mActivity, mItem.getId());
                        } else {
                            Toast.makeText(mActivity, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves a copy of the chat through chatApi, sending its fields by name with the chat's ID as
     * referenceid. The item must be a Chat, and favBtn only calls this for one.
     */
    private void favItem(final Entry item) {
        final Chat chat = (Chat) item;
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("address", chat.Address));
        values.add(new NameValue("points", chat.Points));
        values.add(new NameValue("audiourl", chat.AudioUrl));
        values.add(new NameValue("fileurl", chat.FileUrl));
        // The location is sent as one comma-joined string; for example, Lat 1.5, Log 2.5 and
        // Radius 100 give "1.5,2.5,100".
        values.add(new NameValue("geocode", chat.Lat + "," + chat.Log + "," + chat.Radius));
        values.add(new NameValue("message", chat.Message));
        values.add(new NameValue("pageurl", chat.PageUrl));
        values.add(new NameValue("photoid", chat.PhotoID));
        values.add(new NameValue("referenceid", chat.ID));
        values.add(new NameValue("subtype", chat.SubType));
        values.add(new NameValue("title", chat.Title));
        values.add(new NameValue("extrainfo", chat.ExtraInfo));
        // Type 14 is kept, and every other type is sent as 11.
        values.add(new NameValue("type", chat.Type == 14 ? 14 : 11));
        ChatProxy.getInstance().chatApi(138529L, null, values, new ChatCallback() {
            @Override
            public void callback(Chat item) {
                // The favourite id is cached only when the server returns 1.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success caches the chat ID, so the next bindData paints the favourite
                        // yellow and disables the button.
                        if (ret == 1) {
                            CacheMap.saveFavItemId(mActivity, chat.ID);
                            Toast.makeText(mActivity, R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(Entry entry) {
        // The click listeners read this field, so it must be set before any click on the rebound
        // row.
        this.entry = entry;

        // Edit shows only for saved entries here, and the ownership check below hides it again for
        // other users' entries.
        if (entry.getId() > 0) {
            editBtn.setVisibility(View.VISIBLE);
        } else {
            editBtn.setVisibility(View.GONE);
        }

        // Cached favourites are painted yellow and disabled so they can't be saved twice.
        // Otherwise colour, selection and enabled state are all reset, because the holder may have
        // shown another item before.
        if (CacheMap.hasFavItemId(mActivity, this.entry.getId()) && this.entry.getId() > 0) {
            favImage.setColorFilter(Color.YELLOW);
            favText.setTextColor(Color.YELLOW);
            favBtn.setEnabled(false);
        } else {
            favImage.setColorFilter(mActivity.getResources().getColor(R.color.foreLight));
            favText.setTextColor(mActivity.getResources().getColor(R.color.foreLight));
            favBtn.setSelected(false);
            favBtn.setEnabled(true);
        }

        // A cached like id wins. Otherwise a chat's m_Like of 1 counts as liked, and every other
        // case resets to the light colour so a recycled row does not keep the previous item's red.
        if (CacheMap.hasLikeItemId(mActivity, this.entry.getId())) {
            likeImage.setColorFilter(Color.RED);
            likeText.setTextColor(Color.RED);
            liked = true;
        } else {
            if (this.entry instanceof Chat) {
                if (((Chat) this.entry).m_Like == 1) {
                    likeImage.setColorFilter(Color.RED);
                    likeText.setTextColor(Color.RED);
                    liked = true;
                } else {
                    liked = false;
                    likeImage.setColorFilter(mActivity.getResources().getColor(R.color.foreLight));
                    likeText.setTextColor(mActivity.getResources().getColor(R.color.foreLight));
                    likeBtn.setEnabled(true);
                }
            } else {
                liked = false;
                likeImage.setColorFilter(mActivity.getResources().getColor(R.color.foreLight));
                likeText.setTextColor(mActivity.getResources().getColor(R.color.foreLight));
                likeBtn.setEnabled(true);
            }
        }
        // The sign of the account id is dropped before comparing, so an entry with account id -5
        // counts as owned by account 5. Owners can't like their own entry. Non-owners get the vote
        // count as the like label and lose edit and fix.
        if (Math.abs(entry.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            likeBtn.setVisibility(View.GONE);
            if (this.entry instanceof Chat) {
                Chat m_chat = (Chat) this.entry;
                // The fix button needs a cache file named after the chat id and a non-null PageUrl
                // without "vod". For example, chat 42 needs a file "42" in the cache directory.
                File file = new File(FileUtil.getDirectory("cache"), m_chat.getId().toString());
                if (m_chat.PageUrl != null && !m_chat.PageUrl.contains("vod") && file.exists()) {
                    fixBtn.setVisibility(View.VISIBLE);
                } else {
                    fixBtn.setVisibility(View.GONE);
                }
            } else {
                fixBtn.setVisibility(View.GONE);
            }
        } else {
            likeBtn.setSelected(false);
            likeBtn.setVisibility(View.VISIBLE);
            if (this.entry instanceof Chat) {
                Chat m_chat = (Chat) this.entry;
                likeText.setText("" + m_chat.VoteNumber);
            }
            editBtn.setVisibility(View.GONE);
            fixBtn.setVisibility(View.GONE);
        }

        if (this.entry instanceof Chat) {
            Chat chat = (Chat) this.entry;
            // Chats of type 81 get their own button set and return early. Forward, report, delete
            // and fix stay hidden, and the event lookup below never runs for them.
            if (chat.Type == 81) {
                forwardBtn.setVisibility(View.GONE);
                reportBtn.setVisibility(View.GONE);
                deleteBtn.setVisibility(View.GONE);
                fixBtn.setVisibility(View.GONE);
                // Transfer, sell and breed compare the raw account id, without dropping the sign
                // as the ownership check above does.
                if(chat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    transferBtn.setVisibility(View.VISIBLE);
                } else {
                    transferBtn.setVisibility(View.GONE);
                }
                if(chat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()
                        && chat.PhotoID == 0
                        && chat.Points == 0) {
                    sellBtn.setVisibility(View.VISIBLE);
                } else {
                    sellBtn.setVisibility(View.GONE);
                }
                buyBtn.setVisibility(View.GONE);
                // Breeding needs ownership, a PhotoID of 0 and a TakenTime in milliseconds that
                // has already passed.
                if(chat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()
                        && chat.PhotoID == 0
                        && chat.TakenTime < System.currentTimeMillis()) {
                    breedBtn.setVisibility(View.VISIBLE);
                } else {
                    breedBtn.setVisibility(View.GONE);
                }

                buyBtn.setVisibility(View.GONE);
                sellBtn.setVisibility(View.GONE);
                return;
            } else {
                // Other chat types hide every action that belongs to type 81.
                transferBtn.setVisibility(View.GONE);
                buyBtn.setVisibility(View.GONE);
                sellBtn.setVisibility(View.GONE);
                breedBtn.setVisibility(View.GONE);
            }
        }

        forwardBtn.setVisibility(View.VISIBLE);
        // The bound entry is kept as a chat, or null, for the nested callbacks, which need it to
        // hide report for type 81.
        final Chat temp = entry instanceof Chat ? (Chat) entry : null;
        // Delete and report keep their previous visibility until the parent event lookup answers,
        // so a recycled row can briefly show the last item's state.
        EventProxy.getInstance().getEvent(this.entry.getFollowingId(), false, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (activity != null)
                    activity.runOnUiThread(() -> {
                        if (ret == 1) {
                            if (event != null) {
                                // The entry's owner and the event's owner may both delete,
                                // compared with signs dropped. For them report is hidden.
                                if (Math.abs(entry.getAccountId()) == AppConfiguration.get().ACCOUNT_ID || AppConfiguration.get().ACCOUNT_ID == Math.abs(event.AccountID)) {
                                    deleteBtn.setVisibility(View.VISIBLE);
                                    reportBtn.setVisibility(View.GONE);
                                } else {
                                    // Otherwise the event's "group" transfer value decides through
                                    // a group membership check when it parses as a long.
                                    // Membership gives delete. Without it, report shows unless the
                                    // chat is type 81.
                                    String group = event.getTransferInfo("group");
                                    if (Util.isLong(group)) {
                                        ActivityHelper.isInGroup(itemView.getContext(), Long.parseLong(group), new BaseCallback() {
                                            @Override
                                            public void callback() {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (ret == 1) {
                                                            deleteBtn.setVisibility(View.VISIBLE);
                                                            reportBtn.setVisibility(View.GONE);
                                                        } else {
                                                            deleteBtn.setVisibility(View.GONE);
                                                            if(temp != null && temp.Type == 81) {
                                                                reportBtn.setVisibility(View.GONE);
                                                            } else {
                                                                reportBtn.setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // A group value that is not a long means no delete, and
                                        // report follows the same type 81 rule.
                                        deleteBtn.setVisibility(View.GONE);
                                        if(temp != null && temp.Type == 81) {
                                            reportBtn.setVisibility(View.GONE);
                                        } else {
                                            reportBtn.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            } else {
                                // A null event, or a return code other than 1, hides both delete
                                // and report.
                                deleteBtn.setVisibility(View.GONE);
                                reportBtn.setVisibility(View.GONE);
                            }
                        } else {
                            deleteBtn.setVisibility(View.GONE);
                            reportBtn.setVisibility(View.GONE);
                        }
                    });
            }
        });

    }
}
