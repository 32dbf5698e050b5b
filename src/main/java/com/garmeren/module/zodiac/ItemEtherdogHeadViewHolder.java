/*
 * Shows the header for one Chat item drawn as a composed zodiac image, with its title, generation,
 * message, owner avatar and name, and a row of action buttons. bindData fills the views and wires
 * the buttons; which buttons appear, and what they do, depends on whether the signed-in account
 * owns the item. The handlers call ChatProxy or UserProxy asynchronously, then switch back to the
 * UI thread through runOnUiThread or mainHandler before touching views. The holder registers on
 * the event bus when it is built, so a ChatChangedEvent of type 0 rebinds it through
 * whenChatChanged.
 */
package com.garmeren.module.zodiac;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EditChatActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.zodiac.utils.ZodiacUtils;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class ItemEtherdogHeadViewHolder extends BaseViewHolder<Chat> {
    /**
     * Item currently shown; set by bindData and read by every click handler, so clicks before the
     * first bind find it null.
     */
    public Chat etherdog;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the holder;
     * shareDog uses it to get back there from the network callback.
     */
    private Handler mainHandler;

    private ImageView profileView;
    private TextView titleView;
    private View backBtn;
    private View shareBtn;

    private ImageView ownerImageView;
    private TextView ownerNameView;
    private ImageView leftProfileBtn;
    private ImageView rightProfileBtn;
    private TextView leftActionBtn;

    private TextView centerActionBtn;
    private TextView rightActionBtn;
    private TextView generateView;
    private TextView messageView;

    private ProgressDialog progress;

    public ItemEtherdogHeadViewHolder(View itemView) {
        super(itemView);
        EventBus.getBus().register(this);
        mainHandler = new Handler();
        profileView = itemView.findViewById(R.id.item_image_view);
        titleView = itemView.findViewById(R.id.item_title_view);
        backBtn = itemView.findViewById(R.id.item_back);
        backBtn.setOnClickListener(view -> mActivity.finish());
        shareBtn = itemView.findViewById(R.id.item_share);
        shareBtn.setOnClickListener(view -> {
            shareDog();
        });
        leftProfileBtn = itemView.findViewById(R.id.left_profile_btn);
        rightProfileBtn = itemView.findViewById(R.id.right_profile_btn);
        leftActionBtn = itemView.findViewById(R.id.left_action_btn);
        centerActionBtn = itemView.findViewById(R.id.center_action_btn);
        rightActionBtn = itemView.findViewById(R.id.right_action_btn);
        ownerImageView = itemView.findViewById(R.id.user_head_view);
        // etherdog is read at click time, so the avatar opens the profile of whichever item was
        // bound last.
        ownerImageView.setOnClickListener(view -> UserInfoActivity.goActivity(itemView.getContext(), etherdog.AccountID, true));
        ownerNameView = itemView.findViewById(R.id.user_name_view);
        generateView = itemView.findViewById(R.id.generation_view);
        messageView = itemView.findViewById(R.id.message_view);
    }

    /**
     * Width is ignored; the header's layout does not depend on the tile size.
     */
    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(Chat data) {
        // data is already a Chat, so this test only rejects null, which leaves the previous
        // binding on screen.
        if (!(data instanceof Chat)) {
            return;
        }
        etherdog = data;
        // A Radius of exactly 0 passes true as the third argument; any other generation passes
        // false. The "gene" and "xgene" extra-info values feed the composed image.
        Bitmap imageBitmap = ImageUtil.composeZodiac(mActivity, etherdog.SubType, etherdog.Radius.doubleValue() == 0 ? true : false, etherdog.getExtraInfo("gene"), etherdog.getExtraInfo("xgene"), false);
        profileView.setImageBitmap(imageBitmap);
        titleView.setText(etherdog.Title + " " + etherdog.ID);
        messageView.setText(etherdog.Message);

        generateView.setText(mActivity.getResources().getString(R.string.generation) + " ");
        // Pattern "0" prints the generation with no decimals, so a Radius of 2.0 appends "2" after
        // the label. Halves use DecimalFormat's default half-even rounding, so 2.5 also gives "2".
        DecimalFormat decimalFormat = new DecimalFormat("0");
        generateView.append(decimalFormat.format(etherdog.Radius));
        // The absolute account ID is the avatar key, so negative and positive IDs load the same
        // face; the avatar is sized to the view's layout height.
        FaceLoader.load(mActivity, Math.abs(etherdog.AccountID), Util.getShortName(etherdog.m_FirstName, etherdog.m_LastName), Util.getBackgroundColor(etherdog.AccountID), ownerImageView.getLayoutParams().height, ownerImageView);

        leftActionBtn.setText("🏷 " + etherdog.Points);
        // Buying runs only for other accounts' items; when the owner taps the price, nothing
        // happens.
        leftActionBtn.setOnClickListener(view -> {
            if (AppConfiguration.get().ACCOUNT_ID.longValue() != etherdog.AccountID.longValue()) {
                new ZodiacUtils().buy(etherdog, mActivity, leftActionBtn);
            }
        });
        rightActionBtn.setOnClickListener(view -> {
            showParent();
        });
        // Owners get edit and transfer on the profile buttons; everyone else gets favorite and the
        // owner's kennel list.
        if (AppConfiguration.get().ACCOUNT_ID.longValue() == etherdog.AccountID.longValue()) {
            leftProfileBtn.setImageResource(R.mipmap.edit_persion_info);
            leftProfileBtn.setOnClickListener((view) -> {
                editDog();
            });

            rightProfileBtn.setImageResource(R.mipmap.transfer);
            rightProfileBtn.setOnClickListener((view) -> {
                transferDog();
            });
        } else {
            leftProfileBtn.setImageResource(R.mipmap.heart);
            // An item already saved by favDog gets the red background and no click listener, so it
            // cannot be favorited twice.
            if (CacheMap.hasFavItemId(mActivity, etherdog.ID)) {
                leftProfileBtn.setBackgroundResource(R.drawable.oval_red_simple);
            } else {
                leftProfileBtn.setOnClickListener((view) -> {
                    favDog();
                });
            }
            rightProfileBtn.setImageResource(R.mipmap.claw);
            rightProfileBtn.setOnClickListener((view) -> {
                showKennel();
            });
        }
        // Only an owner of a single item gets a clickable Breed button. Every other case shows a
        // muted label and sets no listener here.
        if (AppConfiguration.get().ACCOUNT_ID.longValue() == etherdog.AccountID.longValue()) {
            if (ZodiacUtils.isSingle(etherdog)) {
                centerActionBtn.setText(mActivity.getString(R.string.breed));
                centerActionBtn.setOnClickListener(view -> showAction());
            } else {
                centerActionBtn.setText(mActivity.getString(R.string.breeding));
                centerActionBtn.setTextColor(mActivity.getResources().getColor(R.color.foreLight));
            }
        } else {
            if (ZodiacUtils.isSingle(etherdog)) {
                centerActionBtn.setText(mActivity.getString(R.string.single));
            } else {
                centerActionBtn.setText(mActivity.getString(R.string.breeding));
            }
            centerActionBtn.setTextColor(mActivity.getResources().getColor(R.color.foreLight));
        }
        // If the item has no account name, the owner's profile is fetched. On success the first
        // and last names are copied into the item and shown on the UI thread, unless the activity
        // is already destroyed.
        if (!TextUtils.isEmpty(etherdog.getAccountName())) {
            ownerNameView.setText(etherdog.getAccountName());
        } else {
            UserProxy.getInstance().getProfile(etherdog.AccountID, new EventCallback() {
                @Override
                public void callback(Event event) {
                    if (ret == 1 && event != null && !mActivity.isDestroyed()) {
                        mActivity.runOnUiThread(() -> {
                            etherdog.m_FirstName = event.FirstName;
                            etherdog.m_LastName = event.LastName;
                            ownerNameView.setText(event.getAccountName());
                        });
                    }
                }
            });
        }
    }

    private void shareDog() {
        if (etherdog == null) {
            return;
        }

        // A share item is created on the server first. The share URL comes from the returned
        // topic, and the sheet is only shown when ret is 1 and a topic came back.
        ChatProxy.getInstance().newShareItem(1470426L, etherdog.ID, etherdog.Title, etherdog.Message, 6, new ChatCallback() {
            @Override
            public void callback(Chat topic, List<Comment> comments) {
                if (ret == 1 && topic != null) {
                        // The text falls back to the message when the title is empty. The image
                        // URL is signed only when FileUrl is non-empty, otherwise it is null.
                        ShareEntry entry = new ShareEntry(5,
                                "From " + topic.getAccountName() + " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")",
                                TextUtils.isEmpty(etherdog.Title) ? etherdog.Message : etherdog.Title,
                                topic.getShareUrl(),
                                TextUtils.isEmpty(etherdog.FileUrl) ? null : TransferMgr.signUrl(etherdog.FileUrl),
                                etherdog.getAccountName(),
                                "",
                                etherdog,
                                BitmapFactory.decodeResource(itemView.getResources(), R.mipmap.ic_launcher));
                        mainHandler.post(() -> {
                            ShareHelper.sendShare(mActivity, entry);
                        });
                    }
            }
        });
    }

    private void transferDog() {
        ContainerActivity.goTransferZodiac(mActivity, etherdog.getTitle(), etherdog.getId());
    }

    /**
     * The list title defaults to the nest string; SubType 16 selects the kennel string and 23 the
     * cattery string. The ":@" prefix with the owner's absolute account ID is passed along with
     * mode 3.
     */
    private void showKennel() {
        int title = R.string.nest;
        if (etherdog.SubType == 16) {
            title = R.string.kennel;
        } else if (etherdog.SubType == 23) {
            title = R.string.cattery;
        }
        ZodiacBreedIncubator.showDogs(mActivity, channel, mActivity.getString(title), 3, etherdog, ":@"+Math.abs(etherdog.AccountID), null);
    }

    /**
     * Parents are fetched one after the other: the item from FromID first, then the one from
     * OriginalID. The dialog opens only when both IDs are positive and both fetches succeed, and
     * it lists the FromID item before the OriginalID item, with mode 2.
     */
    private void showParent() {
        if (etherdog.FromID == null || etherdog.FromID <= 0) {
            return;
        }
        ChatProxy.getInstance().getChat(etherdog.FromID, new ChatCallback() {
            @Override
            public void callback(Chat father) {
                if (ret == 1 && father != null && etherdog.OriginalID != null && etherdog.OriginalID > 0) {
                    ChatProxy.getInstance().getChat(etherdog.OriginalID, new ChatCallback() {
                        @Override
                        public void callback(Chat mother) {
                            if (ret == 1 && mother != null) {
                                List<Chat> items = Arrays.asList(father, mother);
                                ZodiacBreedIncubator.showDogs(mActivity, channel, mActivity.getString(R.string.parent), 2, etherdog, items, null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a new type-11 chat that copies this item's fields and points back to it through
     * referenceid. The geocode is written as "lat,log,radius".
     */
    private void favDog() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("address", etherdog.Address));
        params.add(new NameValue("radius", etherdog.Radius));
        params.add(new NameValue("points", etherdog.Points));
        params.add(new NameValue("audiourl", etherdog.AudioUrl));
        params.add(new NameValue("fileurl", etherdog.FileUrl));
        params.add(new NameValue("geocode", etherdog.Lat + "," + etherdog.Log + "," + etherdog.Radius));
        params.add(new NameValue("message", etherdog.Message));
        params.add(new NameValue("pageurl", etherdog.PageUrl));
        params.add(new NameValue("photoid", etherdog.PhotoID));
        params.add(new NameValue("referenceid", etherdog.ID));
        params.add(new NameValue("subtype", etherdog.SubType));
        params.add(new NameValue("title", etherdog.Title));
        params.add(new NameValue("extrainfo", etherdog.ExtraInfo));
        params.add(new NameValue("type", 11));
        // On success the ID is cached first, so later binds show the red heart (see bindData). The
        // listener is then cleared so the current view cannot post again.
        ChatProxy.getInstance().chatApi(138529L, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                if (ret == 1) {
                    CacheMap.saveFavItemId(mActivity, etherdog.ID);
                    mActivity.runOnUiThread(() -> {
                        leftProfileBtn.setBackgroundResource(R.drawable.oval_red_simple);
                        leftProfileBtn.setOnClickListener(null);
                        Snackbar.make(mActivity.getWindow().getDecorView(), R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    private void editDog() {
        EditChatActivity.goActivityTextOnly(itemView.getContext(), etherdog.getId());
    }

    /**
     * Both options carry 1 and 2 as values. The mother option is left out when PhotoID equals 1,
     * so such items can only be chosen as a father.
     */
    private void showAction() {
        List<NameValue> actions = NameValue.list();
        actions.add(new NameValue(itemView.getResources().getString(R.string.as_father), 1));
        if (etherdog.PhotoID != 1) {
            actions.add(new NameValue(itemView.getResources().getString(R.string.as_mother), 2));
        }
        // The listener's position is compared with the same 1 and 2. Position 1 calls selectParent
        // with false and position 2 with true; any other position does nothing.
        OptionListDialog.show((FragmentActivity) mActivity, actions, (position) -> {
            if (position == 1) {
                ZodiacBreedIncubator.selectParent(mActivity, channel, etherdog, false);
            } else if (position == 2) {
                ZodiacBreedIncubator.selectParent(mActivity, channel, etherdog, true);
            }
        });
    }

    /**
     * Every registered holder receives the event. Type 0 rebinds with whatever chat the event
     * carries, which also replaces etherdog; other types are ignored.
     */
    @Subscribe
    public void whenChatChanged(ChatChangedEvent event) {
        if (event.type == 0) {
            bindData(event.chat);
        }
    }

    private interface OnDogSelectedListener{
        void onDogSelected(Chat selected);
    }
}
