/*
 * Shows one Chat entry as the detail header of a pet. It builds the pet's picture and background
 * from its gene extras, shows the generation, owner and message, and wires buttons that differ for
 * the signed-in owner and for other viewers. bindData sets the shared linglongcat field, and every
 * click handler and network callback reads it later, so they expect bindData to have run with a
 * Chat. Proxy callbacks move their view work to the main thread through runOnUiThread or
 * mainHandler. Parent and cattery lists go through showCats, which opens either a FragmentDialog
 * or a full-screen PopupWindow. The holder joins the event bus when it is built, so it can rebind
 * on chat-change events and close its popup on dismiss events.
 */
package com.garmeren.module.linglongcat.holder;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EditChatActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.FragmentDialog;
import com.garmeren.module.linglongcat.events.ItemBackEvent;
import com.garmeren.module.linglongcat.events.PopWindowDismissEvent;
import com.garmeren.module.zodiac.ChatZodiacVerticalHolder;
import com.garmeren.module.zodiac.ZodiacBreedIncubator;
import com.garmeren.module.zodiac.utils.ZodiacUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class ItemLinglongcatHeadViewHolder extends BaseViewHolder<Entry> {

    /**
     * Null until bindData receives a Chat. shareDog returns early in that case; the other handlers
     * read it directly.
     */
    public Chat linglongcat;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that built the
     * holder. showCats and shareDog use it to leave proxy callback threads.
     */
    private Handler mainHandler;
    private TextView generateView;
    private RoundedImageView backBtn;
    private View shareBtn;
    private ImageView profileView;
    private View favBtn, editBtn, donationBtn, clawBtn, parentBtn;
    private ImageView actionBtn;
    private View contentView, themView;
    private RelativeLayout infoLayout, themLayoiut;
    private LinearLayout pageViewLayout;
    private ImageView ownerImageView;
    private TextView ownerNameView;
    private FontTextView msgView, fansBtn;
    /**
     * Holds the dialog opened by the three-column showCats path; it is only assigned, never read
     * here.
     */
    private FragmentDialog dialog;
    /**
     * Set by showPopupLayout and set back to null by the popup's dismiss listener, so
     * whenClickParent only acts on a popup that has not been dismissed.
     */
    private PopupWindow popupWindow;

    public ItemLinglongcatHeadViewHolder(View contentView) {
        super(contentView);
        this.contentView = contentView;
        // Subscribing here lets the bus deliver PopWindowDismissEvent and ChatChangedEvent to this
        // instance for as long as it stays registered.
        EventBus.getBus().register(this);
        pageViewLayout = contentView.findViewById(R.id.item_cat);
        themLayoiut = contentView.findViewById(R.id.theme_layout);
        infoLayout = contentView.findViewById(R.id.info_layout);
        themView = contentView.findViewById(R.id.theme_view);

        mainHandler = new Handler();
        profileView = contentView.findViewById(R.id.item_image_view);
        backBtn = contentView.findViewById(R.id.item_back);
        backBtn.setOnClickListener(view -> back());
        shareBtn = contentView.findViewById(R.id.item_share);
        shareBtn.setOnClickListener(view -> shareDog());
        generateView = contentView.findViewById(R.id.generation_view);
        ownerImageView = contentView.findViewById(R.id.user_head_view);

        favBtn = contentView.findViewById(R.id.item_fav);
        editBtn = contentView.findViewById(R.id.item_edit);
        donationBtn = contentView.findViewById(R.id.item_donation);

        clawBtn = contentView.findViewById(R.id.item_claw);

        parentBtn = contentView.findViewById(R.id.item_parent);
        actionBtn = contentView.findViewById(R.id.item_action);
        fansBtn = contentView.findViewById(R.id.item_fans);
        msgView = contentView.findViewById(R.id.message_view);
        ownerNameView = contentView.findViewById(R.id.user_name_view);
    }

    /**
     * Inside MainActivity the holder posts ItemBackEvent and lets a subscriber handle it, instead
     * of finishing the main activity. In any other host activity it just finishes that activity.
     */
    private void back() {
        if (mActivity instanceof MainActivity) {
            EventBus.getBus().post(new ItemBackEvent());
        } else {
            mActivity.finish();
        }
    }

    @Override
    public void bindData(Entry entry) {
        // Entries that are not a Chat are ignored, so the views keep whatever an earlier bind put
        // in them.
        if (entry instanceof Chat) {
            linglongcat = (Chat) entry;

            // Takes the fourth character of the gene string and reads it as one hex digit. For
            // example, "a" gives 10 and "3" gives 3. The gene must have at least four characters,
            // and that one must be a hex digit, or charAt or Integer.valueOf throws.
            String chromosome = "" + linglongcat.getExtraInfo("gene").charAt(3);
            themLayoiut.setBackgroundColor(ImageUtil.getZodiacBgColor(linglongcat.SubType, Integer.valueOf(chromosome, 16)));
            // The flag passed after SubType is true only for Radius 0, which is also the number
            // shown as the generation. The plain gene and the xgene extras are passed unchanged.
            Bitmap bitmap = ImageUtil.composeZodiac(mActivity, linglongcat.SubType,
                    linglongcat.Radius == 0,
                    linglongcat.getExtraInfo("gene"),
                    linglongcat.getExtraInfo("xgene"), true);
            profileView.setImageBitmap(bitmap);
            generateView.setText(mActivity.getResources().getString(R.string.generation) + " ");
            // DecimalFormat "0" prints Radius with no fraction digits, so a Radius of 3 gives the
            // generation label, a space, then "3".
            generateView.append(new DecimalFormat("0").format(linglongcat.Radius));

            // The owner face uses the absolute AccountID and a size taken from the owner image
            // view's layout-params height.
            FaceLoader.load(mActivity, Math.abs(linglongcat.AccountID), Util.getShortName(linglongcat.m_FirstName, linglongcat.m_LastName),
                    Util.getBackgroundColor(linglongcat.AccountID), ownerImageView.getLayoutParams().height, ownerImageView);
            // When the chat has no cached account name, the profile is fetched. The first and last
            // name are copied into the chat as well as shown, and this happens on the UI thread.
            if (!TextUtils.isEmpty(linglongcat.getAccountName())) {
                ownerNameView.setText(linglongcat.getAccountName());
            } else {
                UserProxy.getInstance().getProfile(linglongcat.AccountID, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        // The callback only acts when ret is 1, the event is non-null and the
                        // activity is not destroyed, so a late reply never touches views of a
                        // closed activity.
                        if (ret == 1 && event != null && !mActivity.isDestroyed()) {
                            mActivity.runOnUiThread(() -> {
                                linglongcat.m_FirstName = event.FirstName;
                                linglongcat.m_LastName = event.LastName;
                                ownerNameView.setText(event.getAccountName());
                            });
                        }
                    }
                });
            }

            // The owner gets the edit and donation buttons. Any other viewer gets claw and
            // favourite, and favourite is drawn red when CacheMap already holds this ID, the same
            // cache that favCat writes.
            if (AppConfiguration.get().ACCOUNT_ID.longValue() == linglongcat.AccountID.longValue()) {
                editBtn.setVisibility(View.VISIBLE);
                donationBtn.setVisibility(View.VISIBLE);
            } else {
                clawBtn.setVisibility(View.VISIBLE);
                favBtn.setVisibility(View.VISIBLE);
                if (CacheMap.hasFavItemId(mActivity, linglongcat.ID))
                    favBtn.setBackgroundResource(R.drawable.oval_red_simple);
            }
            // For the owner, the breeding menu is wired only when PhotoID is 0 and TakenTime, in
            // milliseconds, is already past. For other viewers the icon only reflects whether
            // PhotoID is 0, and no action click is set.
            if (AppConfiguration.get().ACCOUNT_ID.longValue() == linglongcat.AccountID.longValue()) {
                if (linglongcat.PhotoID == 0 && linglongcat.TakenTime < System.currentTimeMillis()) {
                    actionBtn.setImageResource(R.mipmap.bachelordom);
                    actionBtn.setOnClickListener(view -> showAction());
                } else {
                    actionBtn.setImageResource(R.mipmap.breed);
                }
            } else {
                if (linglongcat.PhotoID == 0) {
                    actionBtn.setImageResource(R.mipmap.bachelordom);
                } else {
                    actionBtn.setImageResource(R.mipmap.breed);
                }
            }
            msgView.setText(linglongcat.Message);
            editBtn.setOnClickListener(view -> editCat());
            donationBtn.setOnClickListener(view -> transferCat());
            parentBtn.setOnClickListener(view -> showParent());
            favBtn.setOnClickListener(view -> favCat());
            clawBtn.setOnClickListener(view -> showKennel());

            // A buy is started only when the viewer is not the owner; for the owner the click does
            // nothing.
            fansBtn.setText("\uD83C\uDFF7 " + linglongcat.Points);
            fansBtn.setOnClickListener(view -> {
                if (AppConfiguration.get().ACCOUNT_ID.longValue() != linglongcat.AccountID.longValue())
                    new ZodiacUtils().buy(linglongcat, mActivity, fansBtn);
            });
        }
    }

    /**
     * Sends a command to the configured freeClaimId with ":@" plus the owner's absolute account
     * id. The callback's chats list opens in a three-column grid, which showCats shows as a
     * FragmentDialog.
     */
    private void showKennel() {
        EventProxy.getInstance().command(AppConfiguration.get().freeClaimId,
                ":@" + Math.abs(linglongcat.AccountID), null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        showCats(mActivity.getString(R.string.cattery), 3, chats);
                    }
                });
    }

    /**
     * Offers option 1 every time, and option 2 unless PhotoID is 1. Option 1 calls selectParent
     * with false and option 2 with true; any other index does nothing.
     */
    private void showAction() {
        List<NameValue> actions = NameValue.list();
        actions.add(new NameValue(itemView.getResources().getString(R.string.as_father),1));
        if(linglongcat.PhotoID!=1)
            actions.add(new NameValue(itemView.getResources().getString(R.string.as_mother),2));
        OptionListDialog.show((FragmentActivity) mActivity, actions, (i)->{
            if(i==1){
                ZodiacBreedIncubator.selectParent(mActivity, channel, linglongcat,false);
            }else if(i==2){
                ZodiacBreedIncubator.selectParent(mActivity, channel, linglongcat,true);
            }
        });
    }

    private void editCat() {
        EditChatActivity.goActivityTextOnly(itemView.getContext(), linglongcat.getId());
    }

    private void transferCat() {
        ContainerActivity.goTransferZodiac(mActivity, linglongcat.getTitle(), linglongcat.getId());
    }

    /**
     * Loads the chat at FromID, then the chat at OriginalID, and shows the pair in a two-column
     * popup in that order. Both ids must be positive and both fetches must return ret 1 with a
     * chat, or nothing is shown.
     */
    private void showParent() {
        if (linglongcat.FromID != null && linglongcat.FromID > 0) {
            ChatProxy.getInstance().getChat(linglongcat.FromID, new ChatCallback() {
                @Override
                public void callback(Chat father) {
                    if (ret == 1 && father != null && linglongcat.OriginalID != null && linglongcat.OriginalID > 0) {
                        ChatProxy.getInstance().getChat(linglongcat.OriginalID, new ChatCallback() {
                            @Override
                            public void callback(Chat mother) {
                                if (ret == 1 && mother != null) {
                                    List<Chat> parents = Arrays.asList(father, mother);
                                    showCats(mActivity.getString(R.string.parent), 2, parents);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Sends a copy of this chat's fields with referenceid set to its ID and type 11. On success
     * the ID is saved to CacheMap, which bindData checks to draw the button red on later binds.
     */
    private void favCat() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("address", linglongcat.Address));
        params.add(new NameValue("radius", linglongcat.Radius));
        params.add(new NameValue("points", linglongcat.Points));
        params.add(new NameValue("audiourl", linglongcat.AudioUrl));
        params.add(new NameValue("fileurl", linglongcat.FileUrl));
        // Joins latitude, longitude and Radius with commas. Lat 31.2, Log 121.5 and Radius 2 give
        // "31.2,121.5,2".
        params.add(new NameValue("geocode", linglongcat.Lat + "," + linglongcat.Log + "," + linglongcat.Radius));
        params.add(new NameValue("message", linglongcat.Message));
        params.add(new NameValue("pageurl", linglongcat.PageUrl));
        params.add(new NameValue("photoid", linglongcat.PhotoID));
        params.add(new NameValue("referenceid", linglongcat.ID));
        params.add(new NameValue("subtype", linglongcat.SubType));
        params.add(new NameValue("title", linglongcat.Title));
        params.add(new NameValue("extrainfo", linglongcat.ExtraInfo));
        params.add(new NameValue("type", 11));

        ChatProxy.getInstance().chatApi(138529L, null,
                params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat) {
                        if (ret == 1) {
                            CacheMap.saveFavItemId(mActivity, linglongcat.ID);
                            mActivity.runOnUiThread(() -> {
                                favBtn.setBackgroundResource(R.drawable.oval_red_simple);
                                // Removing the listener after success stops a second favourite
                                // request from this view until the next bind sets it again.
                                favBtn.setOnClickListener(null);
                                // Posts a refresh event for other list views and confirms the
                                // action with a Snackbar.
                                EventBus.getBus().post(new RefreshChatItemListEvent());
                                Snackbar.make(mActivity.getWindow().getDecorView(), R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
    }

    private void showCats(String title, int spanCount, List<Chat> dogs) {
        showCats(title, spanCount, dogs, null);
    }

    /**
     * An empty list shows nothing. All view building is posted to mainHandler because the callers
     * run inside proxy callbacks.
     */
    private void showCats(String title, int spanCount, final List<Chat> dogs, final OnCatSelectedListener onDogSelectedListener) {
        if (dogs.size() > 0) {
            mainHandler.post(() -> {
                // Tile width is the screen width minus two 55dp margins, split in half. On a
                // 1080px screen where dip2px gives 165, that is (1080 - 330) / 2 = 375.
                final int width = (SystemUtil.getScreenWidth(mActivity) - Util.dip2px(mActivity, 55) * 2) / 2;
                RecyclerView listView = new RecyclerView(mActivity);
                listView.setBackgroundColor(mActivity.getResources().getColor(R.color.back));
                listView.setLayoutManager(new GridLayoutManager(mActivity, spanCount, GridLayoutManager.VERTICAL, false));
                listView.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        // Each row holder shares this holder's channel and activity and gets a
                        // reference to this adapter.
                        final ChatZodiacVerticalHolder holder = new ChatZodiacVerticalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_zodiac_vertical, parent, false), false, 0L);
                        holder.setChannel(channel);
                        holder.setAdapter(this);
                        holder.setActivity(mActivity);
                        return holder;
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        final Chat chat = dogs.get(position);
                        ChatZodiacVerticalHolder catHolder = (ChatZodiacVerticalHolder) holder;
                        // The same computed width goes to every tile, whatever the span count.
                        catHolder.setTileWidth(width);
                        // Validity is worked out only when a selection listener is supplied, as
                        // it only changes the binding and click handling then; the current
                        // callers pass null.
                        boolean isValid = onDogSelectedListener != null && canBreedWith(chat);
                        if (onDogSelectedListener != null) {
                            catHolder.bindData(chat, isValid);
                        } else {
                            catHolder.bindData(chat);
                        }
                        if (onDogSelectedListener != null) {
                            catHolder.setOnClickListener(v -> {
                                if (isValid)
                                    onDogSelectedListener.onDogSelected(catHolder.chat);
                                else
                                    Snackbar.make(listView, "Negative", Snackbar.LENGTH_SHORT).show();
                            });
                        }
                    }

                    @Override
                    public int getItemCount() {
                        return dogs.size();
                    }
                });
                // A span count of 3 (the cattery) opens a FragmentDialog. Any other count, such as
                // 2 for the parents, opens the full-screen popup.
                if (spanCount == 3) {
                    dialog = FragmentDialog.show((FragmentActivity) mActivity, title, listView);
                } else {
                    showPopupLayout(title, listView);
                }
            });
        }
    }

    /**
     * Puts the given view under a title in the popup layout and shows it centred over the
     * activity's decor view.
     */
    private void showPopupLayout(String name, View view) {
        RelativeLayout windowLayout = (RelativeLayout) View.inflate(itemView.getContext(), R.layout.popup_window_layout_1, null);
        TextView titleView = windowLayout.findViewById(R.id.window_title_view);
        titleView.setText(name);
        ViewGroup contentLayout = windowLayout.findViewById(R.id.window_content_layout);
        contentLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The window fills the screen. It takes focus, and with a background drawable plus
        // outside-touchable set, touches outside its content can dismiss it.
        popupWindow = new PopupWindow(windowLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // The dismiss listener clears the field. Dismissal by the close button, an outside touch
        // or whenClickParent all lead here.
        popupWindow.setOnDismissListener(() -> popupWindow = null);
        windowLayout.findViewById(R.id.close_btn).setOnClickListener(v -> popupWindow.dismiss());
        // The title and content listeners only log an empty message.
        windowLayout.findViewById(R.id.window_title_view).setOnClickListener(v -> CLog.i("", ""));
        windowLayout.findViewById(R.id.window_content_layout).setOnClickListener(v -> CLog.i("", ""));
    }

    @Subscribe
    public void whenClickParent(PopWindowDismissEvent event) {
        if (event != null) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }

    @Override
    public void setTileWidth(int width) {
        themView.getLayoutParams().height = width;
    }

    /**
     * Asks the proxy for a share item for this chat's ID, title and message with type 6.
     */
    private void shareDog() {
        if (linglongcat == null)
            return;
        ChatProxy.getInstance().newShareItem(1470426L, linglongcat.ID, linglongcat.Title, linglongcat.Message,
                6, new ChatCallback() {
                    @Override
                    public void callback(final Chat item, List<Comment> comments) {
                        if (ret == 1 && item != null) {
                            final ShareEntry entry;
                            // The share text uses Title, or Message when Title is empty. FileUrl
                            // is signed through TransferMgr when present and null otherwise. The
                            // app icon is decoded as the preview bitmap.
                            entry = new ShareEntry(5, "From " + item.getAccountName() + " (" + shareBtn.getContext().getResources()
                                    .getString(R.string.app_name) + ")", !TextUtils.isEmpty(linglongcat.Title) ? linglongcat.Title : linglongcat.Message, item.getShareUrl(),
                                    (!TextUtils.isEmpty(linglongcat.FileUrl)) ? TransferMgr.signUrl(linglongcat.FileUrl) : null,
                                    linglongcat.getAccountName(), "", linglongcat, BitmapFactory.decodeResource(itemView.getResources(), R.mipmap.ic_launcher));
                            // Sharing opens UI, so it is posted from the callback thread to
                            // mainHandler.
                            mainHandler.post(() -> ShareHelper.sendShare(mActivity, entry));
                        }
                    }
                });
    }

    /**
     * Decides whether a listed chat may pair with the bound one; it is only called when showCats
     * has a selection listener.
     */
    private boolean canBreedWith(Chat chat) {
        // The candidate must have PhotoID 0 and a TakenTime already past, must differ in ID, and
        // must share SubType. Neither chat may be the other's FromID or OriginalID, so a chat
        // never pairs with its own parent or child.
        boolean isValid = (chat.PhotoID == 0 && chat.TakenTime < System.currentTimeMillis() && chat.ID.longValue() != linglongcat.ID.longValue() && chat.SubType == linglongcat.SubType
                && chat.ID.longValue() != linglongcat.OriginalID.longValue() && chat.ID.longValue() != linglongcat.FromID.longValue()
                && linglongcat.ID.longValue() != chat.OriginalID.longValue() && linglongcat.ID.longValue() != chat.FromID.longValue());
        if (isValid) {
            // Two generation-0 chats (both Radius 0) pass here. Any other pair fails if any of the
            // four cross comparisons of FromID and OriginalID match. For example, if both have
            // FromID 5, the result is false unless both have Radius 0.
            isValid = (chat.Radius == 0 && linglongcat.Radius == 0) || (chat.OriginalID.longValue() != linglongcat.OriginalID.longValue() && chat.OriginalID.longValue() != linglongcat.FromID.longValue() && chat.FromID.longValue() != linglongcat.FromID.longValue() && chat.FromID.longValue() != linglongcat.OriginalID.longValue());
        }
        return isValid;
    }

    /**
     * Reads the current configuration to pick the layout. Landscape places the theme and info
     * areas side by side with equal weights; portrait stacks them, with weight 2 for theme and 1
     * for info.
     */
    public void setOrientation() {
        // setPadding takes pixels, so the padding is 30px on every density.
        infoLayout.setPadding(30, 30, 30, 30);
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            themLayoiut.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            pageViewLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            themLayoiut.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2f));
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            pageViewLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    @Subscribe
    public void whenChatChanged(ChatChangedEvent chatChangedEvent) {
        if (chatChangedEvent.type == 0) {
            this.bindData(chatChangedEvent.chat);
        }
    }

    /**
     * Receives the chat picked in showCats; clicks reach it only when canBreedWith passed for that
     * row.
     */
    private interface OnCatSelectedListener {
        void onDogSelected(Chat chat);
    }
}
