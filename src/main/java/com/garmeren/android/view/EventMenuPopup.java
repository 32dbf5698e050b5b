/*
 * Shows the action menu for one event and carries out the chosen action: posting a link to the
 * recommend chat, sharing, forwarding to channels or rooms, adding to a briefcase, editing and
 * deleting. Actions that need a target open a picker screen with a request code and park this
 * popup in the static pending field. The hosting screen must then pass its activity result to
 * onActivityResult, which clears pending and makes the network call for that code. Proxy callbacks
 * check ret == 1, and done posts a success or failure toast to the UI thread. Deleting a team
 * event also deletes its linked events and posts a bus notice.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.EditEventActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.SelectEventActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.module.team.DeleteTeamEvent;

import java.util.List;

public class EventMenuPopup {
    /**
     * Item ids that OptionListDialog hands back to the listener in popupMenu, where the switch
     * picks the action.
     */
    private final static int MENU_RECOMMENDS = 0, MENU_SHARE = 1, MENU_FORWARD = 2, MENU_BRIEFCASE = 3,
            MENU_EDIT = 4, MENU_DELETE = 5, MENU_CREATE = 6;
    private Event mEvent;
    private FragmentActivity mActivity;
    /**
     * The menu whose picker (forward or briefcase) is open; its result comes back to the screen,
     * which hands it to onActivityResult.
     */
    private static EventMenuPopup pending;

    /**
     * Only stores the screen and the event; nothing is shown or fetched until popupMenu is called.
     */
    public EventMenuPopup(FragmentActivity activity, Event event) {
        mActivity = activity;
        mEvent = event;
    }

    public void popupMenu() {
        List<NameValue> nameValueList = NameValue.list();
        // This row only displays the event id; its value -1 matches no case, so choosing it falls
        // to default and does nothing.
        nameValueList.add(new NameValue("ID:" + mEvent.ID, -1));
        nameValueList.add(new NameValue(mActivity.getString(R.string.add_into_recommends), MENU_RECOMMENDS));
        nameValueList.add(new NameValue(mActivity.getString(R.string.forward), MENU_FORWARD));
        nameValueList.add(new NameValue(mActivity.getString(R.string.add_into_briefcase), MENU_BRIEFCASE));
        // Both ids are unboxed with longValue so they are compared by value; == on two Long
        // objects would compare references.
        if (mEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            nameValueList.add(new NameValue(mActivity.getString(R.string.edit), MENU_EDIT));
            nameValueList.add(new NameValue(mActivity.getString(R.string.delete), MENU_DELETE));
        } else if (mEvent.hasTransferInfo("iHost") && containsAccountId(mEvent.getTransferInfo("iHost"), AppConfiguration.get().ACCOUNT_ID)) {
            // listed hosts may also edit and delete the event
            nameValueList.add(new NameValue(mActivity.getString(R.string.edit), MENU_EDIT));
            nameValueList.add(new NameValue(mActivity.getString(R.string.delete), MENU_DELETE));
        }
        OptionListDialog.show(mActivity, nameValueList, item -> {
            switch (item) {
                case MENU_RECOMMENDS: {
                    List<NameValue> itemList = NameValue.list();
                    // The post image is the cover when it is non-empty, otherwise the host photo.
                    itemList.add(new NameValue("fileurl", !TextUtils.isEmpty(mEvent.CoverUrl) ? mEvent.CoverUrl : mEvent.HostPhotoUrl));
                    itemList.add(new NameValue("referenceid", mEvent.ID));
                    itemList.add(new NameValue("title", mEvent.DeviceName));
                    itemList.add(new NameValue("type", 11));
                    itemList.add(new NameValue("subtype", 1));
                    // Posts the same link parameters that linkParams builds into the configured
                    // recommend chat; only success shows a toast, and a failure is silent.
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().recommendId, null,
                            itemList, new ChatCallback() {
                                @Override
                                public void callback(Chat chat, List<Comment> comments) {
                                    if (ret == 1 && chat != null) {
                                        if (mActivity != null) {
                                            mActivity.runOnUiThread(() -> Toast.makeText(mActivity, R.string.tip_operation_success, Toast.LENGTH_SHORT).show());
                                        }
                                    }
                                }
                            });
                }
                break;
                case MENU_SHARE:
                    // The server first creates a share item and returns its public URL, which the
                    // system share is then given; nothing happens on failure.
                    ChatProxy.getInstance().newShareItem(1470426L, mEvent.ID,
                            mEvent.DeviceName, mEvent.Description, 0, new ChatCallback() {
                                @Override
                                public void callback(Chat chat, List<Comment> comments) {
                                    if (ret == 1 && chat != null) {
                                        ShareEntry entry;
                                        // The cover URL is signed only when present; with no cover
                                        // the entry carries a null image.
                                        entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + mActivity.getString(R.string.app_name) + ")",
                                                mEvent.DeviceName, chat.getShareUrl(), !TextUtils.isEmpty(mEvent.CoverUrl) ? TransferMgr.signUrl(mEvent.CoverUrl) : null, chat.getAccountName(), "", null);
                                        ShareHelper.sendShare(mActivity, entry);
                                    }
                                }
                            });
                    break;
                case MENU_FORWARD:
                    forward();
                    break;
                case MENU_BRIEFCASE:
                    // Set before the picker opens so onActivityResult can find this popup; code 19
                    // selects the briefcase branch there.
                    pending = this;
                    SelectEventActivity.pickEvent(mActivity, 19);
                    break;
                case MENU_EDIT:
                    EditEventActivity.goEdit(mActivity, mEvent.ID);
                    break;
                case MENU_DELETE:
                    // Deletion runs only from the confirm button; cancel just dismisses the
                    // dialog.
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(R.string.delete_this_item)
                            .setPositiveButton(R.string.confirm, (dialog, which) -> delete(mEvent.ID))
                            .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).show();
                    break;
                default:
            }
        });
    }

    /**
     * True when accountId appears as a whole number in the hosts text. For example, hosts "12,345;
     * 67" gives tokens 12, 345 and 67, so 345 matches while 34 does not. Null hosts or a null id
     * gives false.
     */
    private static boolean containsAccountId(String hosts, Long accountId) {
        if (hosts == null || accountId == null) {
            return false;
        }
        String id = accountId.toString();
        // Splitting on runs of non-digits accepts any separator between the ids.
        for (String token : hosts.split("\\D+")) {
            if (token.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the server to delete eventId; the follow-up UI work runs only when the delete succeeds
     * and eventId is this popup's own event.
     */
    public void delete(Long eventId) {
        EventProxy.getInstance().deleteEvent(eventId, new BaseCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    // The id check keeps the cascade to one level: the linked team events deleted
                    // below have other ids, so their callbacks skip this block and neither finish
                    // nor cascade again.
                    if (mActivity != null && eventId == mEvent.ID.longValue()) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The timeline screen of the deleted event is closed.
                                if (mActivity instanceof EventTimelineActivity) {
                                    mActivity.finish();
                                }
                                // a team event also removes its linked chat, stream and bot events
                                if (mEvent.StartUp == 35) {
                                    // The linked ids are read from the event's transfer info and
                                    // each is deleted separately. The bus post that follows is
                                    // sent as soon as the requests are issued, not after the
                                    // server confirms them.
                                    delete(Long.parseLong(mEvent.getTransferInfo("TeamChatId")));
                                    delete(Long.parseLong(mEvent.getTransferInfo("TeamStreamId")));
                                    delete(Long.parseLong(mEvent.getTransferInfo("TeamBotId")));
                                    EventBus.getBus().post(new DeleteTeamEvent(mEvent));
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shows the forward submenu. Items 0 to 3 open a channel or room picker whose result comes
     * back through onActivityResult; items 4 and 5 copy a link straight away.
     */
    public void forward() {
        List<NameValue> nameValueList = NameValue.list();
        nameValueList.add(new NameValue(mActivity.getResources().getString(R.string.forward_channel), 0));
        nameValueList.add(new NameValue(mActivity.getResources().getString(R.string.forward_friend_group), 1));
        nameValueList.add(new NameValue(mActivity.getResources().getString(R.string.forward_channel_briefcase_top), 2));
        nameValueList.add(new NameValue(mActivity.getResources().getString(R.string.forward_room_top), 3));
        nameValueList.add(new NameValue(mActivity.getResources().getString(R.string.copy_url), 4));
        nameValueList.add(new NameValue(mActivity.getResources().getString(R.string.copy_internal_url), 5));
        OptionListDialog.show(mActivity, nameValueList, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int item) {
                // Only the picker items park this popup; the two copy items finish here and leave
                // pending as it was.
                if (item < 4) {
                    pending = EventMenuPopup.this;
                }
                switch (item) {
                    case 0:
                        SelectEventActivity.pickEvent(mActivity, 5);
                        break;
                    case 1:
                        SelectRoomActivity.pickRoom(mActivity, 7);
                        break;
                    case 2:
                        SelectEventActivity.pickEvent(mActivity, 6);
                        break;
                    case 3:
                        SelectRoomActivity.pickRoom(mActivity, 8);
                        break;
                    case 4:
                        // Copying the public link needs a server call to create the share item;
                        // the clipboard is filled only on success.
                        ChatProxy.getInstance().newShareItem(1470426L, mEvent.ID,
                                mEvent.DeviceName, mEvent.Description, 0, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat, List<Comment> comments) {
                                        if (ret == 1 && chat != null) {
                                            SystemUtil.copy2Clipboard(mActivity, R.string.copied, (chat.getShareUrl()));
                                        }
                                    }
                                });
                        break;
                    case 5:
                        // The internal link is built locally, with no server call.
                        String text = "event://" + mEvent.getId();
                        SystemUtil.copy2Clipboard(mActivity, R.string.copied, text);
                        break;
                    default:
                }
            }
        });
    }

    /**
     * The channel or room picked for the menu's forward comes back here from the screen that showed
     * the menu: 5 forwards this channel into the picked channel and 19 into the picked briefcase
     * (a channel link, as recommend posts), 6 sticks it on top of the picked channel, 7 forwards it
     * into each picked room and 8 sticks it on top of the picked room. True if the result was the
     * menu's.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The popup is read once into a local so the callbacks below keep it after pending is
        // cleared.
        final EventMenuPopup popup = pending;
        // Accepts codes 5 to 8 and 19. For example, 7 passes, while 4, 9 or 20 return false so the
        // screen can handle the result itself.
        if (popup == null || (requestCode < 5 || requestCode > 8) && requestCode != 19) {
            return false;
        }
        // Cleared before the result code is checked, so a cancelled picker does not leave the
        // popup parked to claim a later result.
        pending = null;
        // A cancelled or empty pick still counts as handled and returns true, with no toast.
        if (resultCode != Activity.RESULT_OK || data == null || data.getLongArrayExtra("ids") == null
                || data.getLongArrayExtra("ids").length == 0) {
            return true;
        }
        long[] ids = data.getLongArrayExtra("ids");
        if (requestCode == 5 || requestCode == 19) {
            // Only the first picked channel is used for codes 5 and 19.
            ChatProxy.getInstance().chatApi(ids[0], null, popup.linkParams(), popup.doneCallback());
        } else if (requestCode == 6) {
            List<NameValue> params = NameValue.list();
            params.add(new NameValue("address", "event://" + popup.mEvent.ID));
            // Sets the event's internal link as the address of the picked channel, which pins it
            // on top.
            EventProxy.getInstance().eventApi(ids[0], params, new EventCallback() {
                @Override
                public void callback(Event event) {
                    popup.done(ret == 1);
                }
            });
        } else {
            // Code 8 uses only the first picked room; code 7 loops over every picked room, and
            // each room then gets its own toast.
            final boolean top = requestCode == 8;
            for (long id : top ? new long[]{ids[0]} : ids) {
                // The room is looked up first: FollowingID is used as the chat to post into or
                // update, and the like's own ID identifies the room.
                LikeProxy.getInstance().getLike(id, new LikeCallback() {
                    @Override
                    public void callback(Like like) {
                        if (ret != 1 || like == null) {
                            // A failed lookup shows a failure toast for that room only; the other
                            // rooms go on.
                            popup.done(false);
                        } else if (top) {
                            List<NameValue> params = NameValue.list();
                            params.add(new NameValue("address", "event://" + popup.mEvent.ID));
                            LikeProxy.getInstance().likeApi(like.FollowingID, like.ID, params, new LikeCallback() {
                                @Override
                                public void callback(Like msg) {
                                    popup.done(ret == 1);
                                }
                            });
                        } else {
                            // linkParams returns a fresh list, so adding the room here does not
                            // affect the other rooms in the loop.
                            List<NameValue> params = popup.linkParams();
                            params.add(new NameValue("room", like.ID));
                            ChatProxy.getInstance().chatApi(like.FollowingID, null, params, popup.doneCallback());
                        }
                    }
                });
            }
        }
        return true;
    }

    /**
     * A post that links to this channel (type 11, subtype 1): its lists open the channel on a tap.
     */
    private List<NameValue> linkParams() {
        // A new list is built on each call so callers can append to it freely.
        List<NameValue> itemList = NameValue.list();
        itemList.add(new NameValue("fileurl", !TextUtils.isEmpty(mEvent.CoverUrl) ? mEvent.CoverUrl : mEvent.HostPhotoUrl));
        itemList.add(new NameValue("referenceid", mEvent.ID));
        itemList.add(new NameValue("title", mEvent.DeviceName));
        itemList.add(new NameValue("type", 11));
        itemList.add(new NameValue("subtype", 1));
        return itemList;
    }

    /**
     * Turns a chat reply into one toast: success needs both ret == 1 and a non-null chat.
     */
    private ChatCallback doneCallback() {
        return new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                done(ret == 1 && chat != null);
            }
        };
    }

    /**
     * The toast is posted to the UI thread because it is called from network callbacks; nothing is
     * shown when mActivity is null.
     */
    private void done(final boolean success) {
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> Toast.makeText(mActivity, success ? R.string.tip_operation_success
                    : R.string.tip_operation_failed, Toast.LENGTH_SHORT).show());
        }
    }
}
