/*
 * Drives the breeding flow around the configured free-claim event. check loads that event, runs
 * its iCMD command and, when a returned chat already has a partner in PhotoID, posts a local
 * notification at most once a day, using a date kept in SharedPreferences. A breed request is a
 * comment of type 8 sent on the mother with the father's ID as photoid. It comes either from a
 * user's pick (selectParent, showDogs, goBreed) or from automatic pairing (breed), and birth sends
 * a type 10 comment. The results end in showCurrentStatus or in opening the status screen, and
 * canBreedWith is the one pairing rule used both for choosing pairs and for marking which picker
 * tiles can be tapped.
 */
package com.garmeren.module.zodiac;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Lists;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FragmentDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ZodiacBreedIncubator {

    private static final String TAG = "ZodiacIncubator";

    /**
     * Keeps the once-per-day notification limit, since it passes ignoreCheckDate = false.
     */
    static public void trigger(final Activity activity) {
        check(activity, false);
    }

    /**
     * Shows the notification even if one was already posted today.
     */
    static public void checkin(final Activity activity) {
        check(activity, true);
    }

    /**
     * Shared entry for trigger and checkin. ignoreCheckDate (checkin) lifts the once-per-day
     * limit in popNotification. Nothing happens when no freeClaimId is configured.
     */
    static public void check(final Activity activity, final boolean ignoreCheckDate) {
        if (AppConfiguration.get().freeClaimId == null) return;

        EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, new EventCallback() {
            @Override
            public void callback(Event detailedEvent) {

                if (ret == 1 && detailedEvent != null) {
                    // Falls back to ":" as the command when the event carries no iCMD transfer
                    // info. The command's callback exposes ret and chats, and ret == 1 is treated
                    // as success throughout this class.
                    EventProxy.getInstance().command(AppConfiguration.get().freeClaimId, detailedEvent.hasTransferInfo("iCMD") ? detailedEvent.getTransferInfo("iCMD") : ":", null, null, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1 && chats.size() > 0) {
                                // notify once when any dog is already mated
                                for (Chat chat : chats) {
                                    // Chats are skipped while freeClaimType is 24, so no
                                    // notification is posted for that configuration.
                                    if (chat.PhotoID > 0 && AppConfiguration.get().freeClaimType != 24) {
                                        popNotification(activity, ignoreCheckDate);
                                        break;
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Picks one breedable pair at random from chats and sends the same breed request as goBreed.
     * Unlike goBreed, it ends in showCurrentStatus, so an already open status fragment is
     * refreshed instead of a second screen being opened.
     */
    private static void breed(Activity activity, List<Chat> chats) {
        Random random = new Random(System.currentTimeMillis());
        // Filters with the same predicate that canBreedWith applies to its second dog: no partner
        // yet (PhotoID 0) and TakenTime already in the past.
        Lists.filter(chats, chat -> chat.PhotoID == 0 && chat.TakenTime < System.currentTimeMillis());
        // The comparator returns -1 unless both ReferenceIDs sum to 0. In that case, equal Types
        // compare by the difference of two random numbers in 0..99, and otherwise the higher Type
        // sorts after the lower one.
        Collections.sort(chats, (lhs, rhs) -> {
            int result = -1;
            if (lhs.ReferenceID + rhs.ReferenceID == 0) {
                if (lhs.Type == rhs.Type) {
                    result = random.nextInt(100) - random.nextInt(100);
                } else if (lhs.Type > rhs.Type) {
                    result = 1;
                }
            }
            return result;
        });

        // Returns on an empty list, because the random index below would throw when given zero.
        if (chats.size() <= 0) return;

        // Walks the list as a ring from a random start and tests each neighbouring pair. For
        // example, with 3 chats and start 1 it tries (1,2), then (2,0), then (0,1); index then
        // equals start again and the search gives up. With a single chat it compares the chat with
        // itself, which canBreedWith rejects because the IDs match.
        int index = random.nextInt(chats.size());
        int start = index;
        Chat dog1 = null;
        Chat dog2 = null;
        while (true) {
            dog1 = chats.get(index);
            index++;
            if (index == chats.size()) index = 0;
            dog2 = chats.get(index);

            if (canBreedWith(dog1, dog2)) break;
            if (index == start) {
                dog1 = null;
                dog2 = null;
                break;
            }
        }

        if (dog1 == null && dog2 == null) return;

        List<NameValue> nameValues = NameValue.list();
        // The first dog of the pair is the father: his ID goes in photoid, and the comment is
        // posted on the mother's ID.
        nameValues.add(new NameValue("photoid", dog1.ID));
        Chat mother = dog2;
        Chat father = dog1;

        CommentProxy.getInstance().sendComment(null, dog2.ID, 8, 81, nameValues, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (ret == 1 && comment != null) {
                    // Reloads the mother with the extra true flag after the comment succeeds. The
                    // status view is then shown with childId -1, the same value goBreed uses.
                    ChatProxy.getInstance().getChat(mother.ID, true, new ChatCallback() {
                        @Override
                        public void callback(Chat dog2) {
                            if (ret == 1 && dog2 != null) {
                                showCurrentStatus(activity, father.ID, mother.ID, -1l);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * child is a chat that already has a partner in PhotoID. The partner is fetched first, and a
     * type 10 comment is sent on child with the partner's ID. The comment's ReferenceID is then
     * loaded as the resulting chat and passed to the status view as childId.
     */
    static public void birth(final Activity activity, final Chat child) {
        ChatProxy.getInstance().getChat(child.PhotoID, new ChatCallback() {
            @Override
            public void callback(Chat dog1) {
                if (ret == 1 && dog1 != null) {
                    List<NameValue> nameValues = NameValue.list();
                    nameValues.add(new NameValue("photoid", dog1.ID));

                    CommentProxy.getInstance().sendComment(null, child.ID, 10, 81, nameValues, new CommentCallback() {
                        @Override
                        public void callback(Comment comment) {
                            if (ret == 1 && comment != null) {
                                ChatProxy.getInstance().getChat(comment.ReferenceID, new ChatCallback() {
                                    @Override
                                    public void callback(Chat existChild) {
                                        if (ret == 1 && existChild != null) {
                                            showCurrentStatus(activity, dog1.ID, child.ID, existChild.ID);
                                            // Posted on the main thread after the status view is
                                            // requested, so listeners receive the updated child
                                            // chat.
                                            activity.runOnUiThread(() -> EventBus.getBus().post(new ChatChangedEvent(1, child)));
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the status of an existing pair without sending anything, using childId 0.
     */
    static public void show(final Activity activity, final Chat child) {
        ChatProxy.getInstance().getChat(child.PhotoID, new ChatCallback() {
            @Override
            public void callback(Chat dog) {
                if (ret == 1 && dog != null) {
                    showCurrentStatus(activity, dog.ID, child.ID, 0L);
                }
            }
        });
    }

    /**
     * If the status fragment is already showing, only childId is posted to it and the two dog IDs
     * are not used. Otherwise the status screen is opened with all three IDs. Nothing happens once
     * the activity is destroyed.
     */
    public static void showCurrentStatus(Activity activity, Long dogId1, Long dogId2, Long childId) {
        if (!activity.isDestroyed()) {
            activity.runOnUiThread(() -> {
                if (ZodiacBreedStatusFragment.instance != null) {
                    EventBus.getBus().post(new ZodiacBreedStatusEvent(childId));
                } else {
                    ContainerActivity.goZodiacBreedStatus(activity, dogId1, dogId2, childId);
                }
            });
        }
    }

    static public void popNotification(Activity activity, boolean ignoreCheckDate) {

        // Unless the date is ignored, returns early if a notification was already shown on
        // today's date, which limits it to once per day for each GID.
        if (!ignoreCheckDate && checkNotificationDate(activity)) return;

        if (activity.isDestroyed()) return;
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
            // stacking a new one, and channelId tells it which channel to open.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("channelId", AppConfiguration.get().breedStatusId);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras on every call.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new NotificationCompat.Builder(activity)
                    .setSmallIcon(R.mipmap.breed_white)
                    .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.claw))
                    .setTicker(activity.getString(R.string.soon_to_be_parent))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(activity.getString(R.string.app_name))
                    .setContentText(activity.getString(R.string.soon_to_be_parent))
                    .setContentIntent(pendingIntent).build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults = Notification.DEFAULT_ALL;
            // The fixed id 101 makes each new notification replace the previous one instead of
            // adding another.
            notificationManager.notify(101, notification);

            // The date is saved after posting even when ignoreCheckDate is set, so a checkin also
            // suppresses later trigger notifications that day.
            saveNotificationDate(activity);
        });
    }

    public static void selectParent(Activity activity, Event interactionEvent, final Chat myDog, final boolean isFather) {
        // spanCount 3 routes the picker to FragmentDialog. The command ":@" followed by the
        // absolute AccountID loads the dogs page by page. The picked dog fills whichever parent
        // role myDog does not take.
        showDogs(activity, interactionEvent, activity.getString(isFather ? R.string.select_father : R.string.select_mother), 3, myDog, ":@" + Math.abs(myDog.AccountID), (dogToCompare) -> {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.breed)
                    .setMessage(R.string.tip_confirm_start_breed)
                    .setPositiveButton(R.string.yes, (dialog1, which) -> {
                        if (dialog1 != null) dialog1.dismiss();
                        goBreed(activity, isFather ? dogToCompare : myDog, isFather ? myDog : dogToCompare);
                    })
                    .setNegativeButton(R.string.no, (dialog1, which) -> {
                        if (dialog1 != null) dialog1.dismiss();
                    })
                    .show();
        });
    }

    /**
     * Sends the breed request: a type 8 comment on the mother carrying the father's ID as photoid.
     * After the mother is reloaded, it opens the status screen with childId -1.
     */
    private static void goBreed(final Activity mActivity, final Chat father, final Chat mother) {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("photoid", father.ID));
        CommentProxy.getInstance().sendComment(null, mother.ID, 8, 81, nameValues, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (ret == 1 && comment != null) {
                    ChatProxy.getInstance().getChat(mother.ID, true, new ChatCallback() {
                        @Override
                        public void callback(Chat dog2) {
                            if (ret == 1 && dog2 != null) {
                                mActivity.runOnUiThread(() -> ContainerActivity.goZodiacBreedStatus(mActivity, father.ID, mother.ID, -1l));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows a fixed list: command is null, so no request is made and scrolling never pages.
     */
    static public void showDogs(Activity activity, Event interactionEvent, String title, int spanCount, Chat etherdog, List<Chat> dogs, OnDogSelectedListener onDogSelectedListener) {
        showDogs(activity, interactionEvent, title, spanCount, null, etherdog, dogs, onDogSelectedListener);
    }

    /**
     * Shows a remote list: dogs start empty and are filled by running command against the
     * free-claim event.
     */
    static public void showDogs(Activity activity, Event interactionEvent, String title, int spanCount, Chat etherdog, String command, OnDogSelectedListener onDogSelectedListener) {
        showDogs(activity, interactionEvent, title, spanCount, command, etherdog, null, onDogSelectedListener);
    }

    static private void showDogs(Activity mActivity, Event interactionEvent, String title, int spanCount, String command, Chat etherdog, List<Chat> dogs, OnDogSelectedListener onDogSelectedListener) {

        mActivity.runOnUiThread(() -> {
            // Tiles are half of the screen width left after 55dp margins on each side. For
            // example, on a 1080px screen at 3x density: 1080 - 165*2 = 750, giving 375px tiles.
            int screenWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(mActivity, 55) * 2;
            int itemWidth = screenWidth / 2;
            RecyclerView listView = new RecyclerView(mActivity);
            listView.setBackgroundColor(mActivity.getResources().getColor(R.color.back));
            // Orientation 1 is vertical, so spanCount sets the number of columns.
            final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, spanCount, 1, false);
            listView.setLayoutManager(layoutManager);
            ZodiacSimpleListAdapter adapter = new ZodiacSimpleListAdapter(mActivity, itemWidth, interactionEvent, etherdog, dogs, onDogSelectedListener);
            listView.setAdapter(adapter);
            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // load the next page when scrolled to the end; the selected flag marks a running request
                    if (layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1 && dy > 0 && !listView.isSelected()) {
                        if (!TextUtils.isEmpty(command)) {
                            listView.setSelected(true);
                            // Sends the adapter's last item time and next page number so the
                            // server can continue after the dogs already shown. selected stays
                            // true until the callback clears it, which blocks duplicate requests
                            // while scrolling.
                            EventProxy.getInstance().command(AppConfiguration.get().freeClaimId, command, null, adapter.getLastItemTime(), adapter.getNextDataPage(), new CommandCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(() -> {
                                        listView.setSelected(false);
                                        if (ret == 1 && chats.size() > 0) {
                                            // setDogs appends, so each page adds to the dogs
                                            // already listed.
                                            adapter.setDogs(chats);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            });

            // Only spanCount 3 uses the fragment dialog, and every other value uses a full-screen
            // PopupWindow.
            if (spanCount == 3) {
                FragmentDialog.show((FragmentActivity) mActivity, title, listView);
            } else {
                showPopupLayout(mActivity, title, listView);
            }

            // The first page is requested after the container is shown, and the list is marked
            // busy so a quick scroll cannot start a parallel page load.
            if (!TextUtils.isEmpty(command)) {
                listView.setSelected(true);

                EventProxy.getInstance().command(AppConfiguration.get().freeClaimId, command, null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        mActivity.runOnUiThread(() -> {
                            listView.setSelected(false);
                            if (ret == 1 && chats.size() > 0) {
                                adapter.setDogs(chats);
                            }
                        });
                    }
                });
            }
        });

    }

    private static PopupWindow showPopupLayout(Activity activity, String title, View listView) {
        RelativeLayout popupLayout = (RelativeLayout) View.inflate(activity, R.layout.popup_window_layout_1, null);
        TextView titleView = (TextView) popupLayout.findViewById(R.id.window_title_view);
        titleView.setText(title);

        ViewGroup contentLayout = (ViewGroup) popupLayout.findViewById(R.id.window_content_layout);
        contentLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //创建PopupWindow对象
        PopupWindow popupWindow = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        //设置点击窗口外边窗口消失
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that outside touches can dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // 监听触屏事件
        popupLayout.findViewById(R.id.close_btn).setOnClickListener(v -> popupWindow.dismiss());
        // The title and content carry their own click listeners so taps on them are consumed there
        // and do not reach the root layout's dismiss listener below.
        popupLayout.findViewById(R.id.window_title_view).setOnClickListener(v -> CLog.i("", ""));
        popupLayout.findViewById(R.id.window_content_layout).setOnClickListener(v -> CLog.i("", ""));
        // A tap anywhere else on the full-screen layout closes the popup.
        popupLayout.setOnClickListener(v -> popupWindow.dismiss());

        return popupWindow;
    }

    public interface OnDogSelectedListener {
        void onDogSelected(Chat dog);
    }

    /**
     * Grid adapter for the picker. Each tile is checked with canBreedWith against etherdog, and
     * only breedable tiles pass their dog to the listener.
     */
    private static class ZodiacSimpleListAdapter extends RecyclerView.Adapter {
        private Activity mActivity;
        private int tileWidth;
        private Event channel;
        private List<Chat> dogs;
        private Chat etherdog;
        private OnDogSelectedListener onDogSelectedListener;

        ZodiacSimpleListAdapter(Activity activity, int width, Event channel, Chat etherdog, List<Chat> dogs, OnDogSelectedListener onDogSelectedListener) {
            this.mActivity = activity;
            this.tileWidth = width;
            this.channel = channel;
            // A passed list is stored and appended to directly; null starts an empty list so
            // setDogs can always add to it.
            this.dogs = dogs == null ? new ArrayList<>() : dogs;
            this.etherdog = etherdog;
            this.onDogSelectedListener = onDogSelectedListener;
        }

        public void setDogs(List<Chat> chats) {
            dogs.addAll(chats);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ChatZodiacVerticalHolder holder = new ChatZodiacVerticalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_zodiac_vertical, parent, false), false, 0l);
            holder.setChannel(channel);
            holder.setAdapter(this);
            holder.setActivity(mActivity);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Chat dog = dogs.get(position);
            ChatZodiacVerticalHolder holderz = (ChatZodiacVerticalHolder) holder;
            holderz.setTileWidth(tileWidth);
            // Computed per bind so the result follows the dog now at this position.
            boolean canBreed = canBreedWith(etherdog, dog);
            // With a listener the tile is bound with its breedable flag; without one it is a plain
            // display tile with no click handler.
            if (onDogSelectedListener != null) {
                holderz.bindData(dog, canBreed);
            } else {
                holderz.bindData(dog);
            }

            if (onDogSelectedListener != null) {
                holderz.setOnClickListener(v -> {
                    if (canBreed) {
                        onDogSelectedListener.onDogSelected(holderz.chat);
                    } else {
                        // A dog that cannot breed with etherdog only shows a short Snackbar.
                        Snackbar.make(((ChatZodiacVerticalHolder) holder).itemView, "Negative", Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return dogs.size();
        }

        /**
         * Scans from the end for the newest entry with a positive time and returns 0 if there is
         * none. For example, times [5, null, 0] give 5.
         */
        public Long getLastItemTime() {
            for (int i = 1; i <= dogs.size(); i++) {
                Chat chat = dogs.get(dogs.size() - i);
                if (chat.getTime() != null && chat.getTime() > 0) {
                    return chat.getTime();
                }
            }
            return 0L;
        }

        /**
         * Returns 0 for an empty list and otherwise size + 1. For example, 20 loaded dogs give 21.
         */
        public int getNextDataPage() {
            int size = dogs.size();
            if (size > 0) size++;
            return size;
        }
    }

    /**
     * Order matters: only dog2 has to be unmated (PhotoID 0) and past its TakenTime. Both dogs
     * need different IDs and the same SubType, and neither may be the other's OriginalID or
     * FromID.
     */
    private static boolean canBreedWith(Chat dog1, Chat dog2) {
        boolean canBreed = dog2.PhotoID == 0 && dog2.TakenTime < System.currentTimeMillis()
                && dog2.ID.longValue() != dog1.ID.longValue()
                && dog2.SubType == dog1.SubType
                && dog2.ID.longValue() != dog1.OriginalID.longValue() && dog2.ID.longValue() != dog1.FromID.longValue()
                && dog1.ID.longValue() != dog2.OriginalID.longValue() && dog1.ID.longValue() != dog2.FromID.longValue();

        // When both Radius values are 0 the first checks suffice. Otherwise the OriginalIDs and
        // FromIDs must not match in any combination. For example, dogs with Radius 0.5 and 0 that
        // share FromID 7 are rejected.
        if (canBreed) {
            if (dog2.Radius == 0.0 && dog1.Radius == 0.0)
                return canBreed;
            else
                canBreed = dog2.OriginalID.longValue() != dog1.OriginalID.longValue()
                        && dog2.OriginalID.longValue() != dog1.FromID.longValue()
                        && dog2.FromID.longValue() != dog1.FromID.longValue()
                        && dog2.FromID.longValue() != dog1.OriginalID.longValue();
        }
        return canBreed;
    }

    private static void saveNotificationDate(Context context) {
        // The preferences file is per GID, so each configuration keeps its own notification date.
        SharedPreferences sp = context.getSharedPreferences("breed" + AppConfiguration.get().GID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("notification_date", DateUtil.getToday());
        // commit writes synchronously, so the date is stored before popNotification returns.
        editor.commit();
    }

    private static boolean checkNotificationDate(Context context) {
        SharedPreferences sp = context.getSharedPreferences("breed" + AppConfiguration.get().GID, Context.MODE_PRIVATE);
        String breedDate = sp.getString("notification_date", "");
        // True only when the stored string equals today's date string, so a missing key never
        // counts as today.
        return breedDate.equals(DateUtil.getToday());
    }

    public static void clear() {
        // Removes the five autobreed keys for the current GID. The notification date lives in a
        // separate preferences file and is left unchanged.
        PersistStorage storage = PersistStorage.getStorage("autobreed_" + AppConfiguration.get().GID);
        storage.remove("father");
        storage.remove("mother");
        storage.remove("child");
        storage.remove("progress");
        storage.remove("check_in");
        storage.commit();
    }
}
