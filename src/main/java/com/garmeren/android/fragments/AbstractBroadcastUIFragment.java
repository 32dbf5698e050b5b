/*
 * Base fragment for a broadcast screen that shows one chat item and its event, sends comments,
 * likes, payments and uploads to the server, and relays live messages through IMService. An inner
 * EventBusReceiver is registered in onCreate and unregistered in onDestroy; it turns bus events
 * from the player UI and the call flow into server calls and IM messages. SendCommentCache is a
 * background thread that batches gift and emoji comments into one IM message every four seconds.
 * Incoming live messages go through refreshData, which after a few calls may randomly start a
 * monster drop or trap popup, with progress tracked in the state field. refreshData does nothing
 * and configView skips the buy button until setData supplies the event and chat. Subclasses
 * provide the comment list, live count and time display through the abstract methods.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.common.player.ClickCloseEventFromPlayerUI;
import com.garmeren.android.common.player.ClickShareEventFromPlayerUI;
import com.garmeren.android.common.player.FullScreenEventFromPlayerUI;
import com.garmeren.android.common.player.SwitchCommentEventFromPlayerUI;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.AcceptCallEvent;
import com.garmeren.android.events.AllowCallInEvent;
import com.garmeren.android.events.CallCancelCommentEvent;
import com.garmeren.android.events.CallRtcSuccessCancel;
import com.garmeren.android.events.CallRtcSuccessEvent;
import com.garmeren.android.events.IMJoinPartEvent;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.events.SendCallComment;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.LikeBroadcastEvent;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.events.broadcast.SwitchMuteEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.service.IMService;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.GiftResultPopup;
import com.garmeren.android.view.MonsterDropPopup;
import com.garmeren.android.view.MonsterResultPopup;
import com.garmeren.android.view.MonsterTrapPopup;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used to show the broadcast data: Event, Chat, Comment etc.
 * </br>
 * This class is base class for all the broadcasts
 */
public abstract class AbstractBroadcastUIFragment extends Fragment {
    /**
     * Values of state: STATE_VIDEO allows a new monster popup, STATE_CAPTURE is set once a popup
     * is about to show, and STATE_RESULT follows a successful catch until a result popup callback
     * or onResume sets it back to STATE_VIDEO.
     */
    protected static final int STATE_VIDEO = 0;
    protected static final int STATE_CAPTURE = 1;
    protected static final int STATE_RESULT = 2;
    protected static final int STATE_LEAVE = 3;
    /**
     * Current chat item and event from setData; mChat is also replaced by refreshData and by
     * sendAcceptCallIRC after it reloads the chat.
     */
    protected Chat mChat;
    protected Event mEvent;
    /**
     * Stored by setChatId; the methods here read mChat.ID instead.
     */
    protected Long chatId;
    /**
     * Sent as the photoid parameter with every comment this class posts; changed through
     * setPhotoId.
     */
    protected int photoid = 0;
    /**
     * Set first in onDestroy so that later activity results and result-popup callbacks stop
     * touching views.
     */
    protected boolean isDestroy = false;
    /**
     * Non-null only while a goPay payment is in flight; onActivityResult forwards request code 22
     * to it, and the pay callback destroys and clears it.
     */
    protected PayProxy mPayProxy;
    /**
     * Batching thread started in onCreate and stopped in onDestroy; sendIRCMessage hands it
     * comment types 17 and 18.
     */
    protected SendCommentCache sendCache;
    /**
     * Activity captured in onCreate; popups and the part message in onDestroy use it.
     */
    public Activity realActivity;
    /**
     * Current popups, kept so onPause can dismiss them; onDestroy clears them.
     */
    private MonsterDropPopup dropPopup;
    private MonsterTrapPopup trapPopup;
    /**
     * Created by the first uploadComment call and reused afterwards.
     */
    private TransferMgr transferMgr;
    /**
     * Orientation bookkeeping shared by the sensor listener, the close button and the player UI
     * handlers. mIsLand is the last requested orientation: 0 portrait, 1 landscape, 2 reverse
     * landscape. mClick is set when the user forced portrait, and mClickPort and mClickLand record
     * that, while mClick was set, the sensor reached a portrait or a landscape angle.
     */
    private boolean mClickLand;
    private boolean mClickPort;
    private boolean mClick;
    private View buyBtn;
    private View closeBtn;
    private View fullScreen;
    private EventBusReceiver mReceiver;
    private int mIsLand;
    /**
     * Counts refreshData calls absorbed before monster drops are considered.
     */
    private int triggerCount = 0;
    /**
     * Monster-popup state, one of the STATE_ constants; onResume and the result callbacks reset it
     * to STATE_VIDEO.
     */
    private int state = STATE_VIDEO;
    /**
     * Seeded from the clock; decides the one-in-three drop chance and which returned chats become
     * monsters.
     */
    private Random random = new Random(System.currentTimeMillis());
    private boolean flag1 = false;
    /**
     * account id of the accepted caller
     */
    private int mID;
    /**
     * Decor view system UI flags captured in onCreate.
     */
    private int mSystemUiVisibility;

    /**
     * Numeric form of the event's "irc" transfer info, parsed in setData; a value of 0 keeps
     * refreshData from using it as a monster source.
     */
    private Long irc = 0L;
    private OrientationEventListener orientationEventListener;
    /**
     * Handles the trap popup outcome. On success it either opens the shop URL in the browser, or
     * submits a catch result for every offered monster the user pressed and shows the result
     * popup; either way it records the catch time for this chat in CacheMap and moves to
     * STATE_RESULT. A decline returns to STATE_VIDEO. In both cases full screen is turned off and
     * the close button shown again.
     */
    private MonsterTrapPopup.MonsterCallback trapCallback = new MonsterTrapPopup.MonsterCallback() {
        @Override
        public void callback(boolean result, List<Long> pressed, List<Chat> monsters) {
            if (result) {
                String shopurl = mChat.getExtraInfo("shopurl");
                if (!TextUtils.isEmpty(shopurl)) {
                    BrowserActivity.goActivity(buyBtn.getContext(), buyBtn.getContext().getResources().getString(R.string.shop_now), shopurl);
                } else {
                    for (Chat monster : monsters) {
                        if (pressed.contains(monster.ID)) {
                            submitCatchResult(monster);
                        }
                    }
                    new MonsterResultPopup(realActivity, pressed, monsters, resultCallback).config().show();
                }
                // On the shop URL path no result popup follows, so state stays STATE_RESULT until
                // onResume resets it.
                state = STATE_RESULT;
                CacheMap.saveMonster(getActivity(), mChat.ID, System.currentTimeMillis());
            } else {
                state = STATE_VIDEO;
            }
            // Leaves the full screen that trapMonster entered when it showed the popup.
            EventBus.getBus().post(new OpenFullScreenEvent(false));
            closeBtn.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Same outcome handling as trapCallback for one dropped monster, except that the catch result
     * is submitted even when the shop URL is opened, the gift result popup replaces the
     * multi-monster one, and full screen is not touched.
     */
    private MonsterDropPopup.MonsterCallback dropCallback = new MonsterDropPopup.MonsterCallback() {
        @Override
        public void callback(boolean result, Chat monster) {
            if (result) {
                String shopurl = mChat.getExtraInfo("shopurl");
                if (!TextUtils.isEmpty(shopurl)) {
                    BrowserActivity.goActivity(buyBtn.getContext(), buyBtn.getContext().getResources().getString(R.string.shop_now), shopurl);
                } else {
                    new GiftResultPopup(realActivity, monster, giftResultCallback).config().show();
                }
                state = STATE_RESULT;
                submitCatchResult(monster);
                CacheMap.saveMonster(getActivity(), mChat.ID, System.currentTimeMillis());
            } else {
                state = STATE_VIDEO;
            }
            closeBtn.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Result popups end the cycle by returning to STATE_VIDEO; the isDestroy check keeps a popup
     * that outlives the fragment from touching its close button.
     */
    private MonsterResultPopup.ResultCallback resultCallback = new MonsterResultPopup.ResultCallback() {
        @Override
        public void callback(List<Chat> monsters) {
            state = STATE_VIDEO;
            if (!isDestroy) {
                closeBtn.setVisibility(View.VISIBLE);
            }
        }
    };
    private GiftResultPopup.ResultCallback giftResultCallback = new GiftResultPopup.ResultCallback() {
        @Override
        public void callback(Chat monster) {
            state = STATE_VIDEO;
            if (!isDestroy) {
                closeBtn.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Registers the bus receiver and starts the batch thread. SendCommentCache reads getActivity()
     * while it is constructed, so it has to be created here, while the fragment is attached. Only
     * OrientBroadcastUIFragment subclasses get sensor-driven rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CLog.e("BroadcastUI", "------- onCreate --------");
        super.onCreate(savedInstanceState);
        realActivity = getActivity();
        mReceiver = new EventBusReceiver();
        EventBus.getBus().register(mReceiver);
        sendCache = new SendCommentCache();
        sendCache.start();

        mSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        if (this instanceof OrientBroadcastUIFragment) {
            enableOrientListener();
        }
    }

    /**
     * Maps sensor angles to requested orientations while system auto-rotate is on: 0 to 30 and 330
     * and above mean portrait, 230 to 310 landscape, and 31 to 94 reverse landscape. Other angles,
     * including the listener's -1 for an unknown orientation, change nothing. A request is made
     * only when the angle's orientation differs from mIsLand, so repeated readings in one range
     * cause no further requests.
     */
    private void enableOrientListener() {
        orientationEventListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {

                // Read on every reading, so toggling system auto-rotate takes effect at once;
                // while it is off the fragment keeps whatever orientation was last requested.
                boolean autoRotateOn = (Settings.System.getInt(getActivity().getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) == 1);

                if (!autoRotateOn) {
                    return;
                }

                if ((orientation >= 0) && (orientation <= 30) || (orientation >= 330)) {
                    //设置竖屏
                    if (mClick) {
                        if (mIsLand > 0 && !mClickLand)
                            return;
                        mClickPort = true;
                        mClick = false;
                        mIsLand = 0;
                    } else {
                        // Portrait is requested only if the last request was a landscape one.
                        if (mIsLand > 0) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            mIsLand = 0;
                            mClick = false;
                        }
                    }
                } else if (((orientation >= 230) && (orientation <= 310))) {
                    //设置横屏
                    if (mClick) {
                        if (mIsLand != 1 && !mClickPort)
                            return;
                        mClickLand = true;
                        mClick = false;
                        mIsLand = 1;
                    } else {
                        if (mIsLand != 1) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            mIsLand = 1;
                            mClick = false;
                        }
                    }
                } else if (((orientation > 30) && (orientation < 95))) {
                    if (mClick) {
                        if (mIsLand != 2 && !mClickPort)
                            return;
                        mClickLand = true;
                        mClick = false;
                        mIsLand = 2;
                    } else {
                        if (mIsLand != 2) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            mIsLand = 2;
                            mClick = false;
                        }
                    }
                }
            }
        };

        // Stays enabled until onDestroy disables it.
        orientationEventListener.enable();
    }

    /**
     * Binds the buy and close buttons found in root; a layout may lack either one. The buy button
     * is wired only when mChat is already set. Its visibility follows whether the chat has a shop
     * URL, and refreshData keeps it in sync later.
     */
    public void configView(View root) {
        // buy button
        buyBtn = root.findViewById(R.id.buy_it_btn);
        if (buyBtn != null && mChat != null) {
            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shop URL is read at click time, so it comes from whichever mChat was set
                    // last.
                    BrowserActivity.goActivity(buyBtn.getContext(), buyBtn.getContext().getResources().getString(R.string.shop_now), mChat.getExtraInfo("shopurl"));
                }
            });
            String shopurl = mChat.getExtraInfo("shopurl");
            if (!TextUtils.isEmpty(shopurl)) {
                buyBtn.setVisibility(View.VISIBLE);
            } else {
                buyBtn.setVisibility(View.GONE);
            }
        }

        // close or exit full screen button.
        closeBtn = root.findViewById(R.id.close_btn);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In orientation-aware subclasses, a close in landscape first returns to
                    // portrait and sets mClick so the sensor listener does not rotate straight
                    // back. Only a close in portrait posts CloseBtnActionEvent, tagged with the
                    // activity's hashCode.
                    if (AbstractBroadcastUIFragment.this instanceof OrientBroadcastUIFragment) {
                        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            mIsLand = 0;
                            mClick = true;
                            mClickPort = false;
                        } else EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
                    } else EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));

                }
            });
        }
    }

    /**
     * Tear-down order: isDestroy is set first so pending callbacks skip views. The batch thread is
     * told to stop and exits once its current sleep and flush complete. A part message with sw -1
     * is sent, which sendJoinPartMessage encodes as ReferenceID 2. The receiver and the sensor
     * listener are removed before the superclass call.
     */
    @Override
    public void onDestroy() {
        isDestroy = true;
        dropPopup = null;
        trapPopup = null;
        if (sendCache != null) {
            sendCache.running = false;
            sendCache = null;
        }
        sendJoinPartMessage(-1, AppConfiguration.get().ACCOUNT_ID);
        if (mReceiver != null) {
            EventBus.getBus().unregister(mReceiver);
        }
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        super.onDestroy();
    }

    /**
     * The context argument is not used.
     */
    public void setChatId(Context context, Long chatId) {
        this.chatId = chatId;
    }

    /**
     * Comment types 17 and 18 go to the batching thread and reach IM within about four seconds as
     * one combined message; every other type is serialized with Gson and sent at once.
     */
    protected void sendIRCMessage(Comment comment) {
        if (comment.CommentType == 17 || comment.CommentType == 18) {
            sendCache.send(comment);
        } else {
            String json = new Gson().toJson((comment));
            IMService.sendMessage(getContext(), json);
        }
    }

    /**
     * The irc field changes only when the event's "irc" transfer info parses as a long; otherwise
     * it keeps its earlier value, 0 at first.
     */
    public void setData(Event event, Chat chat) {
        this.mEvent = event;
        this.mChat = chat;
        if (mEvent != null) {
            String irc = mEvent.getTransferInfo("irc");
            if (Util.isLong(irc)) {
                this.irc = Long.parseLong(irc);
            }
        }
    }

    /**
     * Called for each batch of live comments. The base implementation refreshes the buy button and
     * may start a monster popup, and it never reads the comments list. The gates, in order: an
     * event must be set; an HLSRecorderActivity host showing this fragment never gets popups; the
     * first three calls that pass those checks only raise triggerCount; a chat with a monster
     * recorded in CacheMap is skipped; then, in STATE_VIDEO, each call has a one-in-three chance.
     */
    public void refreshData(Chat chat, List<Comment> comments) {
        mChat = chat;
        if (mChat != null && buyBtn != null) {
            String shopurl = mChat.getExtraInfo("shopurl");
            if (!TextUtils.isEmpty(shopurl)) {
                buyBtn.setVisibility(View.VISIBLE);
            } else {
                buyBtn.setVisibility(View.GONE);
            }
        }
        if (mEvent == null) {
            return;
        }
        if (getActivity() != null && isVisible() && getActivity() instanceof HLSRecorderActivity) {
            return;
        }
        // Example: calls 1 to 3 raise triggerCount to 3 and return; call 4 and every later call go
        // on to the checks below.
        if (triggerCount < 3) {
            triggerCount++;
            return;
        }
        if (CacheMap.hasMonster(realActivity, mChat.ID)) {
            return;
        }
        if (state == STATE_VIDEO && (random.nextInt(3) == 0)) {
            // Source priority: a positive geoId from AppConfiguration together with a valid chat
            // location drops a monster at that spot. Otherwise a positive irc either traps
            // monsters, when the event has "gg" transfer info, or drops one with no location.
            if (AppConfiguration.get().geoId != null && AppConfiguration.get().geoId > 0 && Util.validateLocation(mChat.Lat, mChat.Log)) {
                dropMonster(AppConfiguration.get().geoId, mChat.Lat, mChat.Log);
            } else if (irc != null && irc > 0) {
                if (mEvent.hasTransferInfo("gg")) {
                    trapMonster();
                } else {
                    dropMonster(irc, null, null);
                }
            }
        }
    }

    /**
     * Acts only on a successful result. Request code 24 carries a cash_amount to pay, and code 22
     * is forwarded to the payment in flight. Results that arrive after onDestroy are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (isDestroy) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 24) {
                // A missing extra defaults to 0, which skips the payment.
                final Float amount = data.getFloatExtra("cash_amount", 0f);
                if (amount > 0) {
                    // Checks whether the app for pay type 1 is installed. If it is not, pay type 0
                    // in USD starts at once; otherwise the user chooses between the two listed
                    // methods.
                    boolean wechat = new PayProxy().beInstalled(1, getActivity());
                    if (!wechat) {
                        goPay(0, amount, "USD");
                    } else {
                        CharSequence[] items = new CharSequence[]{"PayPal", getString(R.string.wechat)};
                        final int[] payTypes = new int[]{0, 1};

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.GarmerenDialog);
                        builder.setTitle("Choose appreicate method").setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The list index doubles as the pay type index: 0 gives pay type 0
                                // in USD, and 1 gives pay type 1 in CNY.
                                String currencyCode = which == 0 ? "USD" : "CNY";
                                goPay(payTypes[which], amount, currencyCode);
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            } else if (requestCode == 22 && mPayProxy != null) {
                mPayProxy.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from another screen, such as the browser opened from a popup, makes the
        // fragment eligible for a new monster popup.
        state = STATE_VIDEO;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any open popup when leaving the screen; onResume then resets state.
        if (dropPopup != null) {
            dropPopup.dismiss();
        }
        if (trapPopup != null) {
            trapPopup.dismiss();
        }
    }

    /**
     * Asks EventProxy for candidate chats under irc. When the callback's ret is 1 and chats is
     * non-empty, it removes up to three at random, so none repeats: five chats yield three
     * distinct picks, and two chats yield both. The popup, shown on the UI thread, runs full
     * screen with the close button hidden, and trapCallback handles the outcome.
     */
    private void trapMonster() {
        EventProxy.getInstance().command(irc, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && chats.size() > 0) {
                    List<Chat> monsters = new ArrayList<>();
                    int i = 0;
                    while (i < 3 && chats.size() > 0) {
                        int index = random.nextInt(chats.size());
                        monsters.add(chats.remove(index));
                        i++;
                    }
                    // state is set even when the activity is gone and no popup appears; onResume
                    // resets it.
                    state = STATE_CAPTURE;
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeBtn.setVisibility(View.GONE);
                                EventBus.getBus().post(new OpenFullScreenEvent(true));
                                trapPopup = new MonsterTrapPopup(realActivity, mEvent.HostPhotoUrl, monsters, trapCallback).config().show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Same request as trapMonster, but the location is sent as "lat,lng"; string concatenation
     * turns null coordinates into "null,null". One random chat is offered, and a chat without a
     * FileUrl cancels the drop without changing state.
     */
    private void dropMonster(Long gg, Double lat, Double lng) {
        EventProxy.getInstance().command(gg, ":", lat + "," + lng, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && chats.size() > 0) {
                    int index = random.nextInt(chats.size());
                    final Chat monster = chats.get(index);
                    if (TextUtils.isEmpty(monster.FileUrl)) {
                        return;
                    }
                    state = STATE_CAPTURE;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeBtn.setVisibility(View.GONE);
                                dropPopup = new MonsterDropPopup(realActivity, monster, dropCallback).config().show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reports a caught monster as a type 23 comment that references the monster's ID, posted under
     * the monster's FollowingID and the current chat; the reply is ignored.
     */
    public void submitCatchResult(Chat emoji) {//submit monster catch result
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("referenceid", emoji.ID));
        CommentProxy.getInstance().sendComment(emoji.FollowingID, mChat.ID, 6, 23, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
            }
        });
    }

    protected void setPhotoId(int photoid) {
        this.photoid = photoid;
    }

    /**
     * Starts a payment with a fresh PayProxy, kept in mPayProxy so request code 22 can reach it.
     * The order ID joins the account ID and the current time: account 42 at time 123456 gives
     * "42_123456". On success a type 24 comment carries the currency and amount concatenated, so
     * USD with 5.0f becomes "USD5.0". A failure shows errorMsg as a toast. Both outcomes destroy
     * and clear the proxy.
     */
    private void goPay(final int type, float amount, final String currency) {
        mPayProxy = new PayProxy();
        final PayEntry payEntry = new PayEntry();
        payEntry.description = getString(R.string.app_name) + " appreicate";
        payEntry.amount = amount;
        payEntry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
        payEntry.currency = currency;
        payEntry.productID = "temporder";
        mPayProxy.pay(type, getActivity(), payEntry, new PayCallback() {
            @Override
            public void payCallback(int ret, String errorMsg, Bundle data) {
                if (ret == 1) {
                    sendComment(24, null, photoid, payEntry.currency + payEntry.amount, null, null);
                } else {
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
                if (mPayProxy != null) {
                    mPayProxy.destroy();
                    mPayProxy = null;
                }
            }
        });
    }

    /**
     * Uploads the file and sends it as a photo or video comment.
     */
    public void uploadComment(final String path) {
        // Reuses one upload manager across calls.
        if (transferMgr == null) {
            transferMgr = new TransferMgr(getContext());
        }
        File file = new File(path);
        // Storage key built from the chat owner and the chat: AccountID -7, chat ID 99 and file
        // a.mp4 give "flash/7/99/7-99-a.mp4". Math.abs drops the sign of negative account IDs.
        String key = "flash/" + Math.abs(mChat.AccountID) + "/" + mChat.ID + "/" + Math.abs(mChat.AccountID) + "-" + mChat.ID + "-" + file.getName();
        transferMgr.upload(key, path, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String key) {
                boolean isVideo = path.endsWith(".vod") || path.endsWith(".mp4");
                sendComment(1, null, photoid, isVideo ? getString(R.string.video_comment) : getString(R.string.photo_comment), "http://" + TransferConfig.get().getS3Domain() + "/" + key, null);
                // The local file is deleted whether the upload succeeds or fails, so callers must
                // not rely on it afterwards.
                if (file.exists()) {
                    file.delete();
                }
            }

            @Override
            public void onFailure(Long id) {
                if (file.exists()) {
                    file.delete();
                }
            }
        });
    }

    /**
     * Posts a comment of the given type on the current chat through CommentProxy. On ret 1 with a
     * live activity it finishes on the UI thread: the subclass shows the comment through
     * afterSendComment and it is relayed over IM. Type 2 records a like in CacheMap. When the
     * server returns no comment for type 13, a local type 13 placeholder is shown and the dislike
     * is recorded instead.
     */
    public void sendComment(final int type, Long referenceId, int photoId, String message, String pageUrl, final Integer cashPoints) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", message));
        params.add(new NameValue("photoid", photoId));
        params.add(new NameValue("referenceid", referenceId));
        params.add(new NameValue("pageurl", pageUrl));
        CommentProxy.getInstance().sendComment(mChat.FollowingID, mChat.ID, 6, type, params, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                if (ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (comment != null) {
                                afterSendComment(comment);
                                sendIRCMessage(comment);
                                // Assigned after sendIRCMessage has serialized or batched the
                                // comment, so cashPoints only reaches the local object.
                                comment.t_CashPoint = cashPoints;
                                if (type == 2) {
                                    CacheMap.saveLikeItemId(getActivity(), mChat.getId());
                                }
                            } else {
                                if (type == 13) {
                                    Comment comment = new Comment();
                                    comment.CommentType = 13;
                                    afterSendComment(comment);
                                    CacheMap.dislikeItemId(getActivity(), mChat.getId());
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a type 62 IM message with the host user's name. sw 1 becomes ReferenceID 1 and any
     * other value becomes 2; whenLiveComment turns these into live count changes of +1 and -1.
     * Only JSON building errors are caught.
     */
    private void sendJoinPartMessage(int sw, Long accountId) {
        try {
            User user = UserProxy.getInstance().getHostUser();
            JSONObject message = new JSONObject();
            message.put("AccountID", accountId);
            message.put("CommentType", 62);
            message.put("m_FirstName", user.FirstName);
            message.put("m_LastName", user.LastName);
            message.put("ReferenceID", sw == 1 ? 1 : 2);
            IMService.sendMessage(realActivity, message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the user touches the activity.
     */
    public void onActivityTouched() {
    }

    /**
     * Hook called when a CallRtcSuccessCancel event arrives; empty here.
     */
    public void rtcCallCancel() {
    }

    /**
     * change the broadcast
     */
    public abstract void clearForSwitch();

    public abstract void refreshTime(int playTime, int totalTime);

    public abstract void setParams(boolean withLocation, boolean canComment, int filter, int recordMode);

    public abstract List<Comment> getShownCommentList();

    /**
     * Called after a comment has been sent.
     */
    public abstract void afterSendComment(Comment comment);

    /**
     * Receives +1 or -1 from type 62 join and part messages in whenLiveComment.
     */
    public abstract void updateLiveCount(int delta);

    /**
     * Hook called with a room ID from an accepted call or a CallRtcSuccessEvent; empty here.
     */
    public void callRtcRoom(String roomId) {
    }

    /**
     * Hook called after a non-owner's call-over message is sent; empty here.
     */
    public void changeCallState() {
    }

    // To handle the broadcast event.
    public class EventBusReceiver {
        /**
         * Full screen opens when the player UI switches comments off and closes when it switches
         * them on.
         */
        @Subscribe
        public void whenSwitchCommentFromPlayerUI(SwitchCommentEventFromPlayerUI event) {
            EventBus.getBus().post(new OpenFullScreenEvent(!event.switchFlag));
        }

        /**
         * Creates a share item for the current chat and then shares it. The title is built from
         * the share item's account name and the app name, and the entry carries the chat title (or
         * its message when the title is empty), the share URL, and a signed file URL when the chat
         * has a file.
         */
        @Subscribe
        public void whenClickShareFromPlayerUI(ClickShareEventFromPlayerUI event) {
            ChatProxy.getInstance()
                    .newShareItem(1470426L, mChat.ID, mChat.Title, mChat.Message, 6, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            final Activity activity = getActivity();
                            if (ret == 1 && chat != null && activity != null) {
                                final ShareEntry entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + activity.getResources().getString(R.string.app_name) + ")",
                                        !TextUtils.isEmpty(mChat.Title) ? mChat.Title : mChat.Message,
                                        chat.getShareUrl(),
                                        !TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(mChat.FileUrl) : null, chat.getAccountName(), "", mChat);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShareHelper.sendShare(activity, entry);
                                    }
                                });
                            }
                        }
                    });
        }

        /**
         * Same landscape-first behaviour as the close button in configView, but applied in every
         * subclass.
         */
        @Subscribe
        public void whenClickCloseFromPlayerUI(ClickCloseEventFromPlayerUI event) {
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mIsLand = 0;
                mClick = true;
                mClickPort = false;
            } else {
                EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
            }
        }

        /**
         * Acts only in portrait. mClick stays false, so with auto-rotate on, a later portrait
         * sensor reading in an orientation-aware subclass requests portrait again.
         */
        @Subscribe
        public void whenFullScreenFromPlayerUI(FullScreenEventFromPlayerUI event) {
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                realActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mIsLand = 1;
                mClick = false;
                mClickPort = false;
            }
        }

        /**
         * A like sends type 2 and an unlike type 13, both with the like_it text; sendComment does
         * the local bookkeeping for each.
         */
        @Subscribe
        public void whenLike(LikeBroadcastEvent event) {
            sendComment(event.liked ? 2 : 13, null, photoid, getString(R.string.like_it), null, null);
        }

        /**
         * Only this account's own join (action 1) is echoed as a type 62 join message.
         */
        @Subscribe
        public void whenLiveJoinPart(IMJoinPartEvent event) {
            if (event.accountId.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() && event.action == 1) {
                sendJoinPartMessage(event.action, event.accountId);
            }
        }

        /**
         * Parses an IM message in one of two forms. A ReferenceID whose string form starts with
         * "[" is a batch from SendCommentCache, expanded into one Comment per reference with the
         * sender's name, type and account. Otherwise the text is a single Gson Comment: type 62
         * with ReferenceID 1 or 2 changes the live count by +1 or -1, other type 62 messages are
         * dropped, and all remaining comments go to refreshData. Any parsing or null error is
         * printed and the message skipped.
         */
        @Subscribe
        public void whenLiveComment(IMMessageEvent event) {
            try {
                JSONObject msg = new JSONObject(event.text);
                // getString returns the text of an array value, so a batch such as
                // {"ReferenceID":["5","7"]} matches here.
                if (msg.has("ReferenceID") && msg.getString("ReferenceID").startsWith("[")) {
                    JSONArray arr = msg.getJSONArray("ReferenceID");
                    List<Comment> cmnts = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        // getLong coerces string values such as "5" to numbers, and the string
                        // AccountID written by the batcher too.
                        Long ref = arr.getLong(i);
                        Comment temp = new Comment();
                        // Each expanded comment gets the current time as its ID, so comments in
                        // one batch can share an ID.
                        temp.ID = System.currentTimeMillis();
                        temp.ReferenceID = ref;
                        if (msg.has("m_FirstName")) {
                            temp.m_FirstName = msg.getString("m_FirstName");
                        }
                        if (msg.has("m_LastName")) {
                            temp.m_LastName = msg.getString("m_LastName");
                        }
                        temp.CommentType = msg.getInt("CommentType");
                        temp.AccountID = msg.getLong("AccountID");
                        cmnts.add(temp);
                    }
                    refreshData(mChat, cmnts);
                } else {
                    Gson gson = new Gson();
                    Comment comment = gson.fromJson(event.text, Comment.class);
                    if (comment.CommentType == 62) {
                        int sw = 0;
                        if (comment.ReferenceID == 1) {
                            sw = 1;
                        } else if (comment.ReferenceID == 2) {
                            sw = -1;
                        } else {
                            return;
                        }
                        updateLiveCount(sw);
                    } else {
                        List<Comment> cmnts = new ArrayList<>();
                        cmnts.add(comment);
                        refreshData(mChat, cmnts);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe
        public void sendCallCommentIRC(SendCallComment date) {
            // Fetches the user's profile, then on the UI thread sends a type 56 "Apply Call" IM
            // comment with the profile's name.
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                @Override
                public void callback(final Event event1) {
                    final Activity activity = getActivity();
                    if (ret == 1 && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Comment companent = new Comment();
                                companent.ID = System.currentTimeMillis();
                                companent.AccountID = AppConfiguration.get().ACCOUNT_ID;
                                companent.CommentType = 56;
                                companent.CreateTime = System.currentTimeMillis();
                                companent.m_LastName = event1.LastName;
                                companent.m_FirstName = event1.FirstName;
                                companent.Message = "Apply Call";
                                sendIRCMessage(companent);
                            }
                        });
                    }
                }
            });
        }

        @Subscribe
        public void sendAllowCallCommentIRC(final AllowCallInEvent ev) {
            // Like sendCallCommentIRC, but sends type 53 with PhotoID 1 when call-in is allowed
            // and 0 otherwise.
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                @Override
                public void callback(final Event event1) {
                    final Activity activity = getActivity();
                    if (ret == 1 && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Comment companent = new Comment();
                                companent.ID = System.currentTimeMillis();
                                companent.AccountID = AppConfiguration.get().ACCOUNT_ID;
                                companent.CommentType = 53;
                                companent.CreateTime = System.currentTimeMillis();
                                companent.m_LastName = event1.LastName;
                                companent.m_FirstName = event1.FirstName;
                                companent.Message = "Allow CallIn";
                                companent.PhotoID = ev.isAllowCallIn ? 1L : 0L;
                                sendIRCMessage(companent);
                            }
                        });
                    }
                }
            });
        }

        @Subscribe
        public void sendCallCancelComment(final CallCancelCommentEvent cancelEvent) {
            // Ends a call. When the current account owns the chat, the chat's extra info is first
            // rewritten with callaccountid 0 and saved through chatApi, and only after that
            // succeeds is the profile fetched and the type 54 message sent. Other accounts skip
            // the chat update and also call changeCallState.
            if (mChat.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                List<NameValue> params = NameValue.list();
                Map<String, String> tags = new HashMap();
                tags.putAll(mChat.parseExtraInfo());
                tags.put("callaccountid", "0");
                // Extra info is rebuilt as space-separated tags, "#key=value " or "#key " for
                // empty values: {shopurl=x, live=} becomes "#shopurl=x #live " in HashMap
                // iteration order.
                StringBuffer extraInfo = new StringBuffer();
                for (String key : tags.keySet()) {
                    String value = tags.get(key);
                    if (!TextUtils.isEmpty(value)) {
                        extraInfo.append("#" + key + "=" + value);
                    } else {
                        extraInfo.append("#" + key);
                    }
                    extraInfo.append(" ");
                }
                String content = extraInfo.toString();
                params.add(new NameValue("extrainfo", content));
                // tmp carries the current time with each update.
                params.add(new NameValue("tmp", System.currentTimeMillis()));
                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat, final List<Comment> comments) {
                        if (ret == 1) {
                            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                                @Override
                                public void callback(final Event event) {
                                    final Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This ret is the profile callback's result.
                                            if (ret == 1) {
                                                sendCancelComment(event);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            } else {
                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1) {
                                    sendCancelComment(event);
                                    changeCallState();
                                }
                            }
                        });
                    }
                });
            }
        }

        /**
         * Builds the type 54 "Call Over" message. PhotoID names the other party: the caller
         * recorded in mID, or the chat owner when mID is 0 or equals the current account.
         */
        private void sendCancelComment(Event event1) {
            Comment companent = new Comment();
            companent.ID = System.currentTimeMillis();
            companent.AccountID = AppConfiguration.get().ACCOUNT_ID;
            companent.CommentType = 54;
            companent.CreateTime = System.currentTimeMillis();
            companent.m_LastName = event1.LastName;
            companent.m_FirstName = event1.FirstName;
            companent.Message = "Call Over";
            if (mID == 0 || mID == AppConfiguration.get().ACCOUNT_ID) {
                companent.PhotoID = mChat.getAccountId();
            } else {
                companent.PhotoID = (long) mID;
            }
            sendIRCMessage(companent);
        }

        @Subscribe
        public void sendAcceptCallIRC(final AcceptCallEvent ev) {
            // Accepts a call in chained steps, each going on only when ret is 1: reload the chat,
            // fetch the user's profile, save the chat with callaccountid set to the caller, then
            // on the UI thread unmute, join the RTC room and send a type 55 message whose Message
            // is the room ID and whose PhotoID is the caller.
            ChatProxy.getInstance().getChat(mChat.getId(), true, new ChatCallback() { // get the newest chat item
                @Override
                public void callback(Chat chat, List<Comment> comments) {
                    if (ret == 1) {
                        mChat = chat;
                        // The room ID is a random decimal from 0 to 99999999, for example "4821".
                        final String roomId = Integer.toString(new Random().nextInt(100000000));
                        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                            @Override
                            public void callback(final Event event) {
                                if (ret == 1) {
                                    List<NameValue> params = NameValue.list();
                                    Map<String, String> tags = new HashMap();
                                    tags.putAll(mChat.parseExtraInfo());
                                    tags.put("callaccountid", "" + ev.data.AccountID);
                                    StringBuffer extraInfo = new StringBuffer();
                                    for (String key : tags.keySet()) {
                                        String value = tags.get(key);
                                        if (!TextUtils.isEmpty(value)) {
                                            extraInfo.append("#" + key + "=" + value);
                                        } else {
                                            extraInfo.append("#" + key);
                                        }
                                        extraInfo.append(" ");
                                    }
                                    String content = extraInfo.toString();
                                    params.add(new NameValue("extrainfo", content));
                                    params.add(new NameValue("tmp", System.currentTimeMillis()));
                                    ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat, List<Comment> comments) {
                                            final Activity activity = getActivity();
                                            if (activity == null) {
                                                return;
                                            }
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This ret is the chatApi callback's result.
                                                    if (ret == 1) {
                                                        EventBus.getBus().post(new SwitchMuteEvent(false));
                                                        callRtcRoom(roomId);
                                                        Comment companent = new Comment();
                                                        companent.ID = System.currentTimeMillis();
                                                        // Recorded so that a later cancel names this caller
                                                        // in sendCancelComment.
                                                        mID = ev.data.AccountID.intValue();
                                                        companent.AccountID = AppConfiguration.get().ACCOUNT_ID;
                                                        companent.CommentType = 55;
                                                        companent.CreateTime = System.currentTimeMillis();
                                                        companent.m_LastName = event.LastName;
                                                        companent.m_FirstName = event.FirstName;
                                                        companent.Message = roomId;
                                                        companent.PhotoID = ev.data.AccountID;
                                                        sendIRCMessage(companent);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }

        @Subscribe
        public void callRtcBack(CallRtcSuccessEvent event) {
            // Joins the room ID carried by the event.
            callRtcRoom(event.roomId);
        }

        @Subscribe
        public void callCancelBack(CallRtcSuccessCancel cancel) {
            rtcCallCancel();
        }
    }

    // Collects gift and emoji comments and sends them over IM in batches every few seconds.
    protected class SendCommentCache extends Thread {
        /**
         * Cleared by onDestroy; the loop checks it only between rounds.
         */
        boolean running = true;
        /**
         * Pending reference IDs for types 17 and 18, plus the IDs of every pending comment of
         * either type.
         */
        List<String> giftIds = new ArrayList<>();
        List<String> itemIds = new ArrayList<>();
        List<String> emojiIds = new ArrayList<>();
        Gson gson = new Gson();
        /**
         * Application context taken at construction, so the thread must be created while the
         * fragment is attached.
         */
        Context baseContext = getActivity().getApplicationContext();
        /**
         * Sender details taken from the first batched comment that has them and kept afterwards.
         */
        String firstName, lastName;
        Long accountId;

        /**
         * Synchronized with executeSend, so adds and the clearing after a flush never interleave.
         */
        public synchronized void send(Comment comment) {
            if (TextUtils.isEmpty(firstName)) {
                firstName = comment.m_FirstName;
            }
            if (TextUtils.isEmpty(lastName)) {
                lastName = comment.m_LastName;
            }
            if (accountId == null) {
                accountId = comment.AccountID;
            }
            if (comment.CommentType == 17) {
                giftIds.add("" + comment.ReferenceID);
            }
            if (comment.CommentType == 18) {
                emojiIds.add("" + comment.ReferenceID);
            }
            itemIds.add(("" + comment.ID));
        }

        /**
         * Every four seconds flushes type 17, then type 18. An interrupt skips that round's
         * flushes, and the loop ends when running is false at the next check.
         */
        public void run() {
            while (running) {
                try {
                    sleep(4000);
                    executeSend(17, giftIds);
                    executeSend(18, emojiIds);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Sends nothing for an empty list. Example: type 17 references 5 and 7 from comments 100
         * and 101 produce CommentType "17", ReferenceID and Message both ["5","7"], and ID
         * ["100","101"], with AccountID as a string. Because itemIds is shared, the first flush in
         * a round carries every pending comment ID.
         */
        protected synchronized void executeSend(int commentType, List<String> ids) {
            if (ids.size() > 0) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("CommentType", "" + commentType);
                    json.put("m_FirstName", firstName);
                    json.put("m_LastName", lastName);
                    json.put("AccountID", "" + accountId);
                    JSONArray refArray = new JSONArray();
                    for (String ref : ids) {
                        refArray.put(ref);
                    }
                    json.put("ReferenceID", refArray);
                    json.put("Message", refArray);
                    JSONArray idArray = new JSONArray();
                    for (String ref : itemIds) {
                        idArray.put(ref);
                    }
                    json.put("ID", idArray);
                    // The JSON arrays are copies, so clearing the lists below leaves the queued
                    // message intact; if the activity is gone the batch is not sent but is still
                    // cleared.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                IMService.sendMessage(baseContext, json.toString());
                            }
                        });
                    }
                    itemIds.clear();
                    ids.clear();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
