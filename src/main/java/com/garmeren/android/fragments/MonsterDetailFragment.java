/*
 * Shows one monster item (title, type, description, points, likes, owner avatar, cover image and
 * location) and lets the viewer like, edit, share, buy, list or withdraw it. The Event path built
 * by newInstanceToEvent draws a read-only view in one step. The Chat path built by newInstance
 * chains asynchronous requests: getLoaction fills the location, getEvent loads the related event's
 * labels and then calls goPay, and goPay loads the user's profile and then calls showUI to bind
 * views and click handlers. buyOrSell sends the chosen action and refreshes through updataChat,
 * which re-runs that chain. The fields mchat, mEvent, profile, isUsered, isSelled and message are
 * shared along the chain; callbacks switch to the UI thread and stop when getActivity() is null.
 */
package com.garmeren.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.EditChatActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.unity3d.UnityPlayerActivity;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MonsterDetailFragment extends BaseItemFragment {
    /**
     * File paths consumed by postComment; the loop there starts at index 1, so index 0 is never
     * uploaded.
     */
    private List<String> mPath = new ArrayList<>();
    /**
     * Counter used only in postComment: with exactly three paths, the first successful image
     * comment increments it instead of finishing the activity.
     */
    private int mTotle;
    /**
     * Event loaded by getEvent; buyOrSell reads its "tMorePoints" text, so getEvent must have
     * finished before a buy can be checked.
     */
    private Event mEvent;
    /**
     * Current user's profile from goPay; buyOrSell compares its Points with the item's price
     * before buying.
     */
    private Event profile;

    RoundedImageView imgMonster;
    RoundedImageView imgOwner;
    FontTextView tvTitle, tvBadge;
    FontTextView tvType, tvLikes, tvBio;
    FontTextView tvPrice, tvOwner, tvLoaction, tvBuyOrSell, tvShare;
    /**
     * True when the current account equals the absolute value of mchat.AccountID; set in showUI
     * and read by both click handlers to choose edit-versus-like and which dialog to show.
     */
    boolean isUsered = false;
    /**
     * Set in getEvent for the owner only: false when Points is negative, true when positive; with
     * Points of zero neither branch runs and the previous value stays.
     */
    boolean isSelled = false;
    LinearLayout bottomLayout;
    /**
     * Price field of the dialog inflated in showUI; buyOrSell reads it for action "1", both when
     * sending and again in the success callback.
     */
    EditText editText;

    View rootView;
    /**
     * Type label chosen from a code in 0..6; a code outside that range leaves the previous value
     * in place.
     */
    String subType;
    /**
     * Template taken from the event's "redeemPointsMsg"; showUI replaces "$p" in it with the
     * item's points.
     */
    String redeemMessage;
    /**
     * Item being shown; replaced by updataChat after every successful fetch and by setData for
     * matching chats.
     */
    Chat mchat;
    /**
     * Confirmation text for the plain dialog; for a non-owner it stays empty when redeemMessage is
     * empty.
     */
    String message = "";

    /**
     * Set only by newInstanceToEvent; the cast there requires the Entry to be an Event.
     */
    private Event baseMonsterEvent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_monster_detail, container, false);
        imgMonster = (RoundedImageView) rootView.findViewById(R.id.monster_avator);
        imgOwner = (RoundedImageView) rootView.findViewById(R.id.monster_ower_avator);
        tvTitle = (FontTextView) rootView.findViewById(R.id.tv_title);
        tvLoaction = (FontTextView) rootView.findViewById(R.id.tv_loaction_value);
        tvType = (FontTextView) rootView.findViewById(R.id.tv_type);
        tvLikes = (FontTextView) rootView.findViewById(R.id.tv_likes);
        tvBio = (FontTextView) rootView.findViewById(R.id.tv_message);
        tvPrice = (FontTextView) rootView.findViewById(R.id.tv_price);
        tvOwner = (FontTextView) rootView.findViewById(R.id.tv_owner_value);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.linear_bottom);
        tvBuyOrSell = (FontTextView) rootView.findViewById(R.id.tv_buyorsell);
        tvBadge = (FontTextView) rootView.findViewById(R.id.tv_badge);
        tvShare = (FontTextView) rootView.findViewById(R.id.tv_share);

        // The listener is set before any data arrives; shareAction returns at once while mchat is
        // null, which is always the case on the Event path.
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAction();
            }
        });

        // Two display paths depend on how the fragment was built: newInstanceToEvent sets
        // baseMonsterEvent, and when its StartUp is 78 everything is drawn from that event.
        // Otherwise they run only when mchat, set by newInstance, is non-null, because
        // getLoaction and getEvent both read it.
        if (baseMonsterEvent != null && baseMonsterEvent.StartUp == 78) {
            showEventUI();
        } else if (mchat != null) {
            getLoaction();
            getEvent();
        }
        return rootView;
    }

    /**
     * Read-only display of baseMonsterEvent: the bottom bar with buy/sell and the badge is hidden,
     * so no purchase or edit is possible from this view.
     */
    private void showEventUI() {
        bottomLayout.setVisibility(View.GONE);
        // Rank maps to the same seven type labels that showUI derives from SubType; for example,
        // Rank 4 gives the monster_fire string.
        if (baseMonsterEvent.Rank == 0) {
            subType = getString(R.string.monster_all);
        } else if (baseMonsterEvent.Rank == 1) {
            subType = getString(R.string.monster_metal);
        } else if (baseMonsterEvent.Rank == 2) {
            subType = getString(R.string.monster_pant);
        } else if (baseMonsterEvent.Rank == 3) {
            subType = getString(R.string.monster_water);
        } else if (baseMonsterEvent.Rank == 4) {
            subType = getString(R.string.monster_fire);
        } else if (baseMonsterEvent.Rank == 5) {
            subType = getString(R.string.monster_earth);
        } else if (baseMonsterEvent.Rank == 6) {
            subType = getString(R.string.monster_air);
        }
        tvType.setText(getString(R.string.type) + " " + subType);
        tvTitle.setText(baseMonsterEvent.DeviceName);
        tvBio.setText(baseMonsterEvent.Description);
        tvPrice.setText(String.valueOf(baseMonsterEvent.Points));
        tvLikes.setText(getString(R.string.like) + ":" + String.valueOf(baseMonsterEvent.TotalLike));
        tvOwner.setText(baseMonsterEvent.getAccountName());
        // The avatar uses the absolute account id, the initials from first and last name, and a
        // colour derived from the signed id, drawn at the view's layout width.
        FaceLoader.load(imgOwner.getContext(), Math.abs(baseMonsterEvent.AccountID), Util.getShortName(baseMonsterEvent.FirstName, baseMonsterEvent.LastName), Util.getBackgroundColor(baseMonsterEvent.AccountID), imgOwner.getLayoutParams().width, imgOwner);
        // A cover is loaded only for a non-empty URL. It is signed by TransferMgr, resized to a
        // width-by-width square and centre-cropped.
        if (!TextUtils.isEmpty(baseMonsterEvent.CoverUrl)) {
            Picasso.with(getActivity())
                    .load(TransferMgr.signUrl(baseMonsterEvent.CoverUrl))
                    .resize(imgMonster.getLayoutParams().width, imgMonster.getLayoutParams().width)
                    .centerCrop()
                    .into(imgMonster);
        }
    }

    /**
     * Fetches the current account's profile and, if ret is 1 and a profile came back, stores it
     * and runs showUI on the UI thread. Because getEvent calls this last, showUI always sees the
     * labels, isSelled and redeemMessage that getEvent set.
     */
    private void goPay() {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null && getActivity() != null) {
                    // Stored before posting to the UI thread; the buy check in buyOrSell relies on
                    // it being non-null, which holds because the buy button's listener is only set
                    // in showUI.
                    profile = event;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUI();
                        }
                    });

                }
            }
        });
    }

    /**
     * Loads the event at mchat.FollowingID and chooses the action label from ownership and the
     * sign of Points. For example, with the account id 42 and a chat AccountID of -42 with Points
     * of -100, the owner check passes, Points is below zero, and the "tSell" text is shown with
     * isSelled false.
     */
    private void getEvent() {
        EventProxy.getInstance().getEvent(mchat.FollowingID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mEvent is assigned on the UI thread before goPay, so it is set by
                            // the time any button handler can call buyOrSell.
                            mEvent = event;
                            if (AppConfiguration.get().ACCOUNT_ID == Math.abs(mchat.AccountID) && mchat.Points < 0) {
                                if (event.hasTransferInfo("tSell")) {
                                    String value = event.getTransferInfo("tSell");
                                    tvBuyOrSell.setText(value);
                                    isSelled = false;
                                }
                            } else if (AppConfiguration.get().ACCOUNT_ID == Math.abs(mchat.AccountID) && mchat.Points > 0) {
                                if (event.hasTransferInfo("tNoSell")) {
                                    String value = event.getTransferInfo("tNoSell");
                                    tvBuyOrSell.setText(value);
                                    isSelled = true;
                                }
                            } else {
                                if (event.hasTransferInfo("tBuy")) {
                                    String value = event.getTransferInfo("tBuy");
                                    tvBuyOrSell.setText(value);
                                }
                            }
                            if (event.hasTransferInfo("tShare")) {
                                String value = event.getTransferInfo("tShare");
                                tvShare.setText(value);
                            }
                            if (event.hasTransferInfo("tPoints")) {
                                event.getTransferInfo("tPoints");
                            }
                            // When the key is absent, redeemMessage keeps any earlier value, so a
                            // refresh does not clear it.
                            if (event.hasTransferInfo("redeemPointsMsg")) {
                                redeemMessage = event.getTransferInfo("redeemPointsMsg");
                            }
                            // Runs last so the profile request starts only after every label and
                            // message from the event has been applied.
                            goPay();
                        }
                    });
                }
            }
        });
    }

    /**
     * Reverse-geocodes the item's Lat/Log; the cache flag from the callback is ignored.
     */
    private void getLoaction() {
        GeocoderProxy proxy = new GeocoderProxy(getActivity());
        proxy.searchAddressByGeo(mchat.Lat, mchat.Log, new SearchAddressCallback() {
            @Override
            public void callback(boolean cache, final GpsLocation result) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With no address, it shows the distance from the position stored in
                            // AppConfiguration to the item, formatted by Util.convertDistance.
                            if (result != null) {
                                tvLoaction.setText(result.address);
                            } else {
                                Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, mchat.Lat, mchat.Log);
                                tvLoaction.setText(Util.convertDistance(tvLoaction.getContext(), distance));
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in the base class field; tileWidth is the screen width, measured once per creation.
        this.savedInstanceState = savedInstanceState;
        tileWidth = SystemUtil.getScreenWidth(getActivity());
    }

    /**
     * The Entry must be a Chat, or the cast throws ClassCastException. The item is kept in fields
     * only, and the arguments bundle stays empty.
     */
    public static MonsterDetailFragment newInstance(Entry item) {
        MonsterDetailFragment fragment = new MonsterDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mItem = item;
        fragment.mchat = (Chat) fragment.mItem;

        return fragment;
    }

    /**
     * Same construction as newInstance, but the Entry must be an Event and it drives the read-only
     * showEventUI path.
     */
    public static MonsterDetailFragment newInstanceToEvent(Entry item) {
        Bundle args = new Bundle();
        MonsterDetailFragment fragment = new MonsterDetailFragment();
        fragment.setArguments(args);
        fragment.mItem = item;
        fragment.baseMonsterEvent = (Event) fragment.mItem;

        return fragment;
    }

    /**
     * Binds the Chat path after goPay. Ownership picks the badge label and the confirmation text;
     * for a non-owner with a template "Pay $p points" and Points of 250, message becomes "Pay 250
     * points". Listeners are re-registered on every refresh, replacing the previous ones.
     */
    private void showUI() {
        if (AppConfiguration.get().ACCOUNT_ID == Math.abs(mchat.AccountID)) {
            isUsered = true;
            tvBadge.setText(getActivity().getString(R.string.edit));
            if (isSelled) {
                message = "收回么要?";
            } else {
                message = getString(R.string.Are_you_sure_to_sell_it);
            }
        } else {
            isUsered = false;
            tvBadge.setText(getActivity().getString(R.string.like));
            if (!TextUtils.isEmpty(redeemMessage)) {
                message = redeemMessage;
                message = message.replace("$p", String.valueOf(mchat.Points));
            }
        }

        tvBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUsered) {
                    // Editing opens only for a positive chat ID.
                    if (mchat.ID > 0) {
                        EditChatActivity.goActivity(v.getContext(), mchat.ID);
                    }
                } else {
                    likeItem();
                }
            }
        });

        tvBuyOrSell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner whose item is not listed gets a price dialog prefilled with the
                // absolute points; for example, Points of -100 shows 100.
                if (isUsered && isSelled == false) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.popview_monster_point, null);
                    editText = (EditText) view.findViewById(R.id.edit_point);
                    editText.setText(String.valueOf(Math.abs(mchat.Points)));
                    TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
                    TextView tvSure = (TextView) view.findViewById(R.id.tv_sure);
                    TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog).create();
                    dialog.setView(view);
                    dialog.show();
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    tvSure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A blank or whitespace-only price shows a toast instead of sending;
                            // the dialog is dismissed in both cases.
                            if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                                buyOrSell("1");
                            } else {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.tip_point_not_null), Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    });
                } else {
                    // Every other case asks for confirmation with message. The state then maps to
                    // an action code: a non-owner sends "0" (buy), and an owner with isSelled true
                    // sends "3".
                    new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog).setMessage(message).setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String photoID = "0";
                            if (isUsered) {
                                if (isSelled) {
                                    photoID = "3";
                                } else {
                                    photoID = "1";
                                }
                            }
                            buyOrSell(photoID);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
                }
            }
        });
        // SubType is mapped to the same labels that showEventUI uses for Rank.
        if (mchat.SubType == 0) {
            subType = getString(R.string.monster_all);
        } else if (mchat.SubType == 1) {
            subType = getString(R.string.monster_metal);
        } else if (mchat.SubType == 2) {
            subType = getString(R.string.monster_pant);
        } else if (mchat.SubType == 3) {
            subType = getString(R.string.monster_water);
        } else if (mchat.SubType == 4) {
            subType = getString(R.string.monster_fire);
        } else if (mchat.SubType == 5) {
            subType = getString(R.string.monster_earth);
        } else if (mchat.SubType == 6) {
            subType = getString(R.string.monster_air);
        }
        tvType.setText(getString(R.string.type) + " " + subType);
        tvTitle.setText(mchat.Title);
        tvBio.setText(mchat.Message);
        tvPrice.setText(String.valueOf(mchat.Points));
        tvLikes.setText(getString(R.string.like) + ":" + String.valueOf(mchat.m_Like));
        tvOwner.setText(mchat.getAccountName());
        FaceLoader.load(imgOwner.getContext(), Math.abs(mchat.AccountID), Util.getShortName(mchat.m_FirstName, mchat.m_LastName), Util.getBackgroundColor(mchat.AccountID), imgOwner.getLayoutParams().width, imgOwner);
        if (!TextUtils.isEmpty(mchat.FileUrl)) {
            Picasso.with(getActivity())
                    .load(TransferMgr.signUrl(mchat.FileUrl))
                    .resize(imgMonster.getLayoutParams().width, imgMonster.getLayoutParams().width)
                    .centerCrop()
                    .into(imgMonster);
        }
        // Tapping the image opens UnityPlayerActivity with a fixed key and asset location,
        // whichever monster is shown.
        imgMonster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = "Barbarian";
                UnityPlayerActivity.show(getContext(), key, "http://192.168.0.108:8080/test/Barbarian", 1);
            }
        });
    }

    @Override
    public void setData(Entry item) {
        // Only a Chat whose Type is 78 replaces mchat and starts a refresh; the base class
        // receives every item either way.
        if (item instanceof Chat) {
            Chat chat = (Chat) item;
            if (chat.Type == 78) {
                mchat = (Chat) item;
                updataChat();
            }
        }
        super.setData(item);
    }

    /**
     * Performs one of three actions picked by its code. "0" buys through a comment, while "1" (set
     * price) and "3" (withdraw) update the chat's points through ChatProxy.chatApi. A successful
     * response triggers updataChat so the screen reflects the new state.
     */
    private void buyOrSell(final String photoID) {
        if (photoID.equals("0")) {
            // Buying is blocked when the profile has fewer points than the price; for example, 50
            // points against a price of 120 shows the "tMorePoints" text, or the
            // monster_point_more string if the event has none.
            if (profile.Points < mchat.Points) {
                String message = "";
                if (mEvent.hasTransferInfo("tMorePoints")) {
                    message = mEvent.getTransferInfo("tMorePoints");
                } else {
                    message = getString(R.string.monster_point_more);
                }
                new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog).setMessage(message).setPositiveButton(getString(R.string.sure), null).show();
                return;
            }
            List<NameValue> values = NameValue.list();
            values.add(new NameValue("photoid", photoID));
            // The comment carries the current action label as its message text, so it reflects
            // whatever getEvent last set.
            values.add(new NameValue("message", tvBuyOrSell.getText().toString().trim()));
            CommentProxy.getInstance().sendComment(mchat.FollowingID, mchat.ID, 6, 78, values, new CommentCallback() {
                @Override
                public void callback(final Comment entry) {
                    if (ret == 1 && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updataChat();
                            }
                        });
                    }
                }
            });
        } else {
            List<NameValue> values = NameValue.list();
            if (photoID.equals("3")) {
                // Withdrawing sends the negated points; for example, Points of 100 sends "-100",
                // which getEvent then reads as the owner's unlisted state.
                values.add(new NameValue("points", String.valueOf(0 - mchat.Points)));
            } else if (photoID.equals("1")) {
                // Setting a price sends the dialog text exactly as typed, after trimming.
                values.add(new NameValue("points", editText.getText().toString().trim()));
            }
            ChatProxy.getInstance().chatApi(mchat.FollowingID, mchat.ID, values, new ChatCallback() {
                @Override
                public void callback(Chat chat) {
                    if (ret == 1 && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For a price change, the label is updated from the dialog text on
                                // the UI thread right away, before updataChat brings in the
                                // server's value.
                                if (photoID.equals("1")) {
                                    tvPrice.setText(editText.getText().toString().trim());
                                }

                            }
                        });
                        updataChat();
                    }
                }
            });
        }
    }

    /**
     * Refetches the chat by ID and, on success, replaces mchat and re-runs getLoaction and
     * getEvent. That chain ends in showUI again, which refreshes labels, flags and listeners.
     */
    private void updataChat() {
        ChatProxy.getInstance().getChat(mchat.ID, true, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                if (ret == 1 && getActivity() != null) {
                    mchat = chat;
                    getLoaction();
                    getEvent();
                }
            }
        });
    }

    /**
     * Uploads each path from index 1 onward and, for each finished upload, posts a comment holding
     * its URL. Paths containing ".img" go under a time-stamped key, and paths containing ".mp4"
     * keep their file name. Each successful comment finishes the activity, except the first image
     * comment when there are exactly three paths. onFailure is empty, so a failed upload neither
     * posts nor finishes.
     */
    private void postComment(final Chat mChat) {
        if (mPath.size() > 1) {
            for (int i = 1; i < mPath.size(); i++) {
                if (mPath.get(i).contains(".img")) {
                    String message = "host post";
                    // For example, account 7 and following id 12 give "flash/7/sc12-<current
                    // millis>.jpg", so repeated uploads get distinct keys.
                    final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + mChat.getFollowingId() + "-" + System.currentTimeMillis() + ".jpg";
                    TransferMgr transferMgr = new TransferMgr(getActivity());
                    transferMgr.upload(key, mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long transferId, String bucket, String key) {
                            // Image URLs are built from the S3 domain in TransferConfig, while
                            // video URLs below use the bucket name.
                            String path = "http://" + TransferConfig.get().getS3Domain() + "/" + key;

                            List<NameValue> values = NameValue.list();
                            values.add(new NameValue("pageurl", path));
                            values.add(new NameValue("message", message));
                            CommentProxy.getInstance().sendComment(mChat.getFollowingId(), mChat.getId(), 6, 48, values, new CommentCallback() {
                                @Override
                                public void callback(Comment entry) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    if (mTotle == 0 && mPath.size() == 3) {
                                                        mTotle++;
                                                    } else {
                                                        getActivity().finish();
                                                    }

                                                } else {
                                                    Toast.makeText(getActivity(), R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long transferId) {

                        }
                    });
                } else if (mPath.get(i).contains(".mp4")) {
                    TransferMgr transferMgr = new TransferMgr(getActivity());
                    File file = new File(mPath.get(i));
                    // The video key uses mchat.FollowingID, while the comment it triggers uses the
                    // mChat parameter.
                    transferMgr.upload("flash/" + mchat.FollowingID + "/" + file.getName(), mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long transferId, String bucket, String key) {
                            final String path = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;

                            List<NameValue> values = NameValue.list();
                            values.add(new NameValue("pageurl", path));
                            values.add(new NameValue("message", "host post"));
                            CommentProxy.getInstance().sendComment(mChat.getFollowingId(), mChat.getId(), 6, 48, values, new CommentCallback() {
                                @Override
                                public void callback(Comment entry) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    getActivity().finish();
                                                } else {
                                                    Toast.makeText(getActivity(), R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long transferId) {

                        }
                    });
                }
            }
        } else {
            // With one path or none, nothing is uploaded and the activity finishes at once.
            getActivity().finish();
        }
    }

    /**
     * share action
     */
    public void shareAction() {
        if (mchat == null) {
            return;
        }
        // The share item is created under a fixed event id together with the chat's ID, title and
        // message.
        final long eventID = 1470426L;
        ChatProxy.getInstance().newShareItem(eventID, mchat.ID, mchat.Title, mchat.Message, 6, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1 && chat != null && getActivity() != null) {
                    // The share title is "From <owner> (<app name>)". The text is the Title, or
                    // the Message when the Title is empty. The image is the signed FileUrl, or
                    // null when there is none.
                    final ShareEntry entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + getActivity().getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(mchat.Title) ? mchat.Title : mchat.Message, chat.getShareUrl(), !TextUtils.isEmpty(mchat.FileUrl) ? TransferMgr.signUrl(mchat.FileUrl) : null, chat.getAccountName(), "", mchat);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The entry is built on the callback thread, but sending must run on
                            // the UI thread because it starts UI from the activity.
                            ShareHelper.sendShare(getActivity(), entry);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts a "DisLike it." comment with photoid 0 on the item; the callback posts an empty
     * runnable, so nothing on screen changes.
     */
    private void disLikeItem() {
        //post message;
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("message", "DisLike it."));
        values.add(new NameValue("photoid", 0));
        CommentProxy.getInstance().sendComment(mchat.getFollowingId(), mchat.getId(), 6, 13, values, new CommentCallback() {
            @Override
            public void callback(Comment entry) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts a "Like it." comment with photoid 0 on the item. The callback's runnable is empty, so
     * the likes label keeps its old count after this call.
     */
    @Override
    public void likeItem() {
        //post message;
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("message", "Like it."));
        values.add(new NameValue("photoid", 0));
        CommentProxy.getInstance().sendComment(mchat.getFollowingId(), mchat.getId(), 6, 2, values, new CommentCallback() {
            @Override
            public void callback(Comment entry) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });
    }
}
