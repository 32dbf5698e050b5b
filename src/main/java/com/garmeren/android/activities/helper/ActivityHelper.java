/*
 * Static navigation and action hub that turns chats, events and command strings into screen
 * launches, dialogs and server calls. goItem and goEvent route a tapped chat or event to a screen
 * by its type codes. goPost and goToPost pick a posting flow for an event. executeActionCommand
 * parses scheme-style command strings and dispatches them to those same helpers. Many routes first
 * fetch data through the proxy singletons and continue in callbacks, where the inherited ret field
 * equals 1 on the success paths tested here, and they hop back to the UI thread before touching
 * views. The only shared state is the askedFloatWindow flag, plus the AppConfiguration singleton,
 * which supplies the current account, profile and defaults.
 */
package com.garmeren.android.activities.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AllAppsActivity;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.CaptureActivity;
import com.garmeren.android.activities.ChatFormActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ContainerImmerseActivity;
import com.garmeren.android.activities.CreateBotActivity;
import com.garmeren.android.activities.CustomFormActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.ItemImmerseActivity;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.MonsterAddActivity;
import com.garmeren.android.activities.MyPetAddActivity;
import com.garmeren.android.activities.PaymentActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.activities.PollSubmitActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.common.push.PushProxy;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.ethereum.EthUtil;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.LogoutEvent;
import com.garmeren.android.events.OpenDrawEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.AddContentDialog;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.module.eos.activity.AddEosStoryActivity;
import com.garmeren.module.eos.activity.EosActivity;
import com.garmeren.module.eos.activity.EosMessageActivity;
import com.garmeren.module.forum.ForumFormActivity;
import com.garmeren.module.fund.activity.CreateFundActivity;
import com.garmeren.module.job.JobFormActivity;
import com.garmeren.module.linglongcat.events.ItemSkipEvent;
import com.garmeren.module.market.MarketFormActivity;
import com.garmeren.module.market.MatchFormActivity;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.garmeren.module.multirtc.util.VerifiersDialog;
import com.garmeren.module.multirtc.util.VerifiersResultListener;
import com.garmeren.module.poker.CreatePokerGameFragment;
import com.garmeren.module.sat.SatActivity;
import com.garmeren.module.sat.SatAmaSetPointActivity;
import com.garmeren.module.shop.ShopAddActivity;
import com.garmeren.module.team.LeaveTeamEvent;
import com.garmeren.module.team.SelectProfileActivity;
import com.garmeren.module.zodiac.WalletActivity;
import com.garmeren.module.zodiac.ZodiacBreedIncubator;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

public class ActivityHelper {

    /**
     * Set once the overlay-permission prompt of broadcast action "11" has been shown. It is never
     * reset in this class, so for the rest of the process that action skips the prompt and starts
     * the screen broadcast even if permission is still missing.
     */
    private static boolean askedFloatWindow;

    public static void goProfile(Context ctx, Long profileId) {
        // Defaults to showing the bottom menu on the profile screen.
        goProfile(ctx, profileId, true);
    }

    public static void goProfile(Context ctx, Long profileId, boolean haveBottomMenu) {
        UserInfoActivity.goActivity(ctx, profileId, haveBottomMenu);
    }

    public static void goCardItem(Context ctx, Long cardID, List<Long> idArray, String title, long accountID) {
        // Copies the boxed ID list into a primitive array for ContainerActivity; an empty list
        // opens nothing at all.
        if (idArray.size() > 0) {
            long[] ids = new long[idArray.size()];
            for (int i = 0; i < idArray.size(); i++) {
                ids[i] = idArray.get(i);
            }
            ContainerActivity.go(ctx, ContainerActivity.FRAGMENT_CUPID_TRIVIA, cardID, ids, title, accountID);
        }
    }

    /**
     * Routes a tapped chat to a screen by testing Type, SubType, FromID and ReferenceID in a fixed
     * order, so the first matching branch wins. Negative IDs are passed through Math.abs before
     * use. Several branches fetch data first and continue asynchronously, and when such a fetch
     * fails nothing opens.
     */
    public static void goItem(final Activity mActivity, final Event channel, final Chat chat) {
        // Type 11 with SubType 1 opens a timeline and SubType 3 opens a room. Any other SubType
        // fetches the referenced chat and reruns goItem on it, so the fetched chat is routed by
        // its own fields.
        if (chat.Type == 11) {
            if (chat.SubType == 1) {
                EventTimelineActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
            } else if (chat.SubType == 3) {
                RoomActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
            } else {
                ChatProxy.getInstance().getChat(Math.abs(chat.ReferenceID), new ChatCallback() {

                    @Override
                    public void callback(Chat chat2) {
                        if (ret == 1 && chat2 != null) {
                            // The recursive call runs inside the network callback without
                            // runOnUiThread, unlike the FromID branch below.
                            goItem(mActivity, channel, chat2);
                        }
                    }

                });
            }
        } else if (chat.FromID < 0) {
            // A negative FromID makes the chat point at an event: for example FromID -42 fetches
            // event 42 and hands it to goEvent on the UI thread.
            EventProxy.getInstance().getEvent(Math.abs(chat.FromID), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    if (ret == 1) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                goEvent(mActivity, event);
                            }
                        });
                    }
                }
            });
        } else if (chat.Type == 14 && (channel == null || !channel.hasTransferInfo("Style") || !"53".equals(channel.getTransferInfo("Style")))) {
            // More than one related item turns into an autoplay queue of their IDs.
            if (chat.relationItems != null && chat.relationItems.size() > 1) {
                Long[] ids = new Long[chat.relationItems.size()];
                AutoPlayActivity.goPlay(mActivity, Util.toPrimitives(chat.relationItems.toArray(ids)));
            } else {
                // A chat carrying "memo" extra info opens nothing on this path.
                if (!chat.hasExtraInfo("memo")) {
                    // Plays the referenced item when ReferenceID is nonzero and the chat itself
                    // otherwise; chat.ID is passed as the last argument in both cases.
                    HLSPlayerActivity.play(mActivity, channel != null ? channel.ID : null, (chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID), null, null, chat.ID);
                }
            }
        } else if (chat.Type != 28 && chat.Type != 30 && chat.Type != 81 && chat.Type != 79 && chat.Type != 78 && chat.Type != 29) {
            // With a nonzero reference only SubTypes 1, 3 and 6 open anything; other SubTypes do
            // nothing.
            if (chat.ReferenceID != 0) {
                if (chat.SubType == 1) {
                    EventTimelineActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
                } else if (chat.SubType == 3) {
                    RoomActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
                } else if (chat.SubType == 6) {
                    HLSPlayerActivity.play(mActivity, channel != null ? channel.ID : null, Math.abs(chat.ReferenceID), null, null, chat.ID);
                }
            } else if (chat.Type==1&&chat.SubType==104){
                ItemActivity.goActivity(mActivity, chat.ID);
            } else if (chat.Type == 75) {
                // Data is handed to SatActivity statically before the launch, so showData must
                // come before go.
                SatActivity.showData(chat);
                SatActivity.go(mActivity, 20, chat.FollowingID, chat.ID, chat.Title);
            } else if (chat.Type == 50) {
                // goCardItem takes the chat's following ID as the card and its related items as
                // the list; an empty list opens nothing.
                goCardItem(mActivity, chat.getFollowingId(), chat.relationItems, chat.Title, chat.AccountID);
            } else if (chat.Type == 83) {

            } else if (chat.relationItems != null && chat.relationItems.size() > 1) {
                Long[] ids = new Long[chat.relationItems.size()];
                AutoPlayActivity.goPlay(mActivity, Util.toPrimitives(chat.relationItems.toArray(ids)));
            } else {
                // Chats with "file" extra info open in an in-app browser, and the URL is chosen by
                // the suffix of PageUrl.
                if (chat.hasExtraInfo("file")) {

                    final String para;
                    // PDFs are wrapped in an external web viewer URL, with the signed file URL
                    // percent-encoded by Uri.encode so its own '?' and '&' survive as one
                    // parameter. The suffix tests are case-sensitive and need no dot, so
                    // "report.PDF" falls to the plain signed URL below.
                    if (chat.PageUrl!=null&&chat.PageUrl.endsWith("pdf")) {
                        para = "https://mozilla.github.io/pdf.js/web/viewer.html?file="+Uri.encode(TransferMgr.signUrl(chat.PageUrl));
                    }  else if (chat.PageUrl!=null&&(
                            chat.PageUrl.endsWith("doc")||
                            chat.PageUrl.endsWith("docx")||
                            chat.PageUrl.endsWith("xlsx")||
                            chat.PageUrl.endsWith("xls")||
                            chat.PageUrl.endsWith("ppt")||
                            chat.PageUrl.endsWith("pptx")
                            )) {
                        // Office formats go through an external office viewer page, encoded in the
                        // same way.
                        para = "https://view.officeapps.live.com/op/view.aspx?src="+Uri.encode(TransferMgr.signUrl(chat.PageUrl));
                    } else {
                        // Any other file, including one with a null PageUrl, is passed to signUrl
                        // directly.
                        para = TransferMgr.signUrl(chat.PageUrl);
                    }

                    // The final flag is true only for Type 14 chats in a style-53 channel, the
                    // ones let through by the media branch above.
                    if(channel != null && channel.hasTransferInfo("Style") && "53".equals(channel.getTransferInfo("Style")) && chat.Type == 14){
                        BrowserActivity.open(mActivity, chat.Title, para,chat.ID, 6,chat.FileUrl,true);
                    } else {
                        BrowserActivity.open(mActivity, chat.Title, para,chat.ID, 6,chat.FileUrl,false);
                    }
                } else {
                    // Unlike the Type 14 branch, the last argument is chat.ID only when a
                    // reference exists and 0 otherwise. For example, ReferenceID 0 and ID 9 plays
                    // item 9 with 0.
                    HLSPlayerActivity.play(mActivity, channel != null ? channel.ID : null, (chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID), null, null, chat.ReferenceID != 0 ? chat.ID : 0);
                }
            }
        } else {

            // Home style 302 wins over the type check below. Inside MainActivity an ItemSkipEvent
            // is posted for the host to handle; elsewhere the immersive item screen opens.
            if (AppConfiguration.get().homeStyle == 302) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity instanceof MainActivity) {
                            EventBus.getBus().post(new ItemSkipEvent(1, chat));
                        } else {
                            ItemImmerseActivity.goImmerse(mActivity, chat.ID);
                        }
                    }
                });
            } else if (chat.Type == 81 && chat.SubType == 16) {
                // Type 81 with SubType 16 uses the immersive screen; all other types in this group
                // use the standard item screen.
                ItemImmerseActivity.goImmerse(mActivity, chat.ID);
            } else {
                ItemActivity.goActivity(mActivity, chat.ID);
            }
        }
    }

    public static void goEvent(Activity activity, List<Event> channels, Event channel) {
        // The position passed is the index plus one. For example, a channel at index 2 gives 3,
        // and a channel missing from the list gives 0 because indexOf returns -1.
        ContainerActivity.go(activity, channels, channels.indexOf(channel) + 1, ContainerActivity.FRAGMENT_CUPID_TYPE);
    }

    /**
     * Routes an event to a screen, checking in this order: ID 0, user profile, education, virtual
     * entries by Rank, cupid profile or StartUp 23, a valid web address, a style-75 comment
     * source, StartUp 63, ID 19, and finally any event without "spaceStyle". An event matching
     * none of these opens nothing.
     */
    public static void goEvent(Activity activity, Event channel) {
        if (channel.ID == 0) {
            ContainerActivity.go(activity, ContainerActivity.FRAGMENT_NEW_FRIENDS);
        } else if (channel.isUserProfile()) {
            goProfile(activity, channel.AccountID);
        } else if (channel.isEducation()) {
            User user = UserProxy.getInstance().getHostUser();
            // The browser URL carries the channel ID and the host user's ID and password as query
            // parameters.
            BrowserActivity.open(activity, channel.DeviceName, "https://www.learning-portal.example/index.php?key=" + channel.ID + "&email=" + user.UserID + "&password=" + user.Password + "&top=0", channel.ID, 1,channel.CoverUrl,false);
        } else if (channel.isVirtual()) {
            // Virtual events are menu shortcuts selected by Rank; ranks not listed here open
            // nothing.
            if (channel.Rank == 31) {
                goProfile(activity, AppConfiguration.get().ACCOUNT_ID);
            } else if (channel.Rank == 32) {
                Intent intent = new Intent(activity, CaptureActivity.class);
                // Request code 15 lets the calling activity pick up the scan result in
                // onActivityResult.
                activity.startActivityForResult(intent, 15);
            } else if (channel.Rank == 33) {
                Event profile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
                if (!TextUtils.isEmpty(profile.Address) && profile.Address.contains("room://")) {
                    String chatID = profile.Address.substring(profile.Address.lastIndexOf("/")+1);
                    if(Util.isLong(chatID)){
                        RoomActivity.goActivity(activity,Long.parseLong(chatID));
                    }
                }
            } else if (channel.Rank == 36) {
                ContainerActivity.go(activity, ContainerActivity.FRAGMENT_NEW_FRIENDS);
            } else if(channel.Rank == 100||channel.Rank == 101) {
                // Ranks 100 and 101 both lead to the wallet, which may first create a wallet
                // address (see goWallet).
                goWallet(activity);
            } else if (channel.Rank == 102) {
                EosActivity.go(activity);
            } else if (channel.Rank == 40) {
                ZodiacBreedIncubator.checkin(activity);
            } else if (channel.Rank == 83) {
                EosActivity.go(activity);
            } else if (channel.Rank == 55) {
                ContainerActivity.go(activity, ContainerActivity.FRAGMENT_BROADCASTING_STATION,channel.ID, channel.DeviceName);
            }
        } else if (channel.isCupidProfile()||channel.StartUp==23) {
            ContainerActivity.go(activity, ContainerActivity.FRAGMENT_OTHERS_CUPID_PROFILE,channel.getId(),channel.getAccountName());
        } else if (Util.validateUrl(channel.Address)) {
            BrowserActivity.open(activity, channel.DeviceName, channel.Address, channel.ID, 1,channel.CoverUrl,false);
        } else if(channel.hasTransferInfo("commentSource")&&channel.hasTransferInfo("Style")&&"75".equals(channel.getTransferInfo("Style"))){
            ContainerActivity.go(activity, ContainerActivity.FRAGMENT_SAT_USER_STATUS,channel.ID, channel.DeviceName);
        } else  if (channel.StartUp == 63) {
            EventTimelineActivity.goActivity(activity, channel.ID);
        }  else  if (channel.ID == 19) {
            // ID 19 is tested after StartUp 63, so an event matching both opens its timeline.
            PaymentActivity.goPay(activity);
        } else if (!channel.hasTransferInfo("spaceStyle")) {
            EventTimelineActivity.goActivity(activity, channel.ID);
        }
    }

    /**
     * Fetches the current account's profile and then opens the wallet. If the profile lacks a
     * "czAddress" entry, a new wallet is first created for the account, its public key is written
     * into the profile's transfer info and saved with eventApi, and the wallet screen opens once
     * that call returns. A failed profile fetch opens nothing.
     */
    private static void goWallet(final Activity context) {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID,new EventCallback(){
            @Override
            public void callback(final Event profile) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(ret==1){
                            if (!profile.hasTransferInfo("czAddress")) {
                                // The existing transfer entries are kept; only czAddress is added
                                // before the map is joined back into one string.
                                Map<String,String> map = profile.parseTransferInfo();
                                Map<String,String> wallet = EthUtil.createWallet(AppConfiguration.get().ACCOUNT_ID);
                                map.put("czAddress",wallet.get("publicKey"));

                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("transferinfo",profile.joinTransferInfo(map)));
                                // The wallet opens after this call whatever its ret value, so a
                                // failed save still shows the wallet.
                                EventProxy.getInstance().eventApi(profile.ID,params,new EventCallback(){
                                    @Override
                                    public void callback(Event event) {
                                        context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                WalletActivity.go(context);
                                            }
                                        });
                                    }
                                });
                            } else {
                                WalletActivity.go(context);
                            }
                        }
                    }
                });

            }
        });
    }

    public static void goPost(final Activity activity, final Long eventId) {
        // Passes no action ID, so goToPost chooses a broadcast action from configuration or from
        // the event.
        goPost(activity, eventId, null);
    }

    public static void goPost(final Activity activity, final Long eventId, final String actionID) {
        // Loads the event by ID first. A failed load, a null event or an activity already
        // finishing stops the flow silently, and the posting flow is started on the UI thread.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            goPost(activity, event,actionID);
                        }
                    });
                }
            }
        });
    }

    public static void goPost(final Activity activity, final Event event) {
        goPost(activity, event, null);
    }

    /**
     * A "passCode" entry makes the user pass VerifiersDialog first, and only on success does the
     * same routing as the unprotected path run. StartUp 83 events with an "onChain" entry go to
     * the invite-friends screen instead of a posting form.
     */
    private static void goPost(final Activity activity, final Event event, final String actionID) {
        if (event.hasTransferInfo("passCode")) {
            final VerifiersDialog verifiersDialog = new VerifiersDialog(activity);
            verifiersDialog.init(event.getTransferInfo("passCode"));
            verifiersDialog.show(new VerifiersResultListener() {
                @Override
                public void success() {
                    verifiersDialog.dismiss();
                    if (event.hasTransferInfo("onChain")&&event.StartUp==83) {
                        ContainerActivity.go(activity, event.getTransferInfo("onChain"),event.getTitle(), ContainerActivity.FRAGMENT_INVITE_FRIENDS);
                    } else {
                        goToPost(activity, event,actionID);
                    }
                }

                @Override
                public void error() {
                    // A wrong code only shows a toast, and the routing does not run.
                    Toast.makeText(activity, "Sorry, incorrect password, please try again", Toast.LENGTH_SHORT).show();
                }

            });
        } else if (event.StartUp==83&&event.hasTransferInfo("onChain")) {
            ContainerActivity.go(activity, event.getTransferInfo("onChain"),event.getTitle(), ContainerActivity.FRAGMENT_INVITE_FRIENDS);
        } else {
            goToPost(activity, event, actionID);
        }
    }

    /**
     * Chooses a posting flow by event kind, tested in order: invite with positive Rank, market,
     * cupid profile, story or place, broadcast, virtual room, "liveTo", forum, job, fund,
     * all-apps, match, app music and pet. An event matching none of these does nothing.
     */
    private static void goToPost(final Activity activity, final Event event, final String actionID) {
        // Invite flow: the user types a numeric account ID, which is looked up as they type, and
        // OK sends an invite chat only if that lookup found a user.
        if (event.isInvite() && event.Rank > 0) {
            View view = LayoutInflater.from(activity).inflate(R.layout.normal_enter_dialog, null);
            final EditText editText = (EditText) view.findViewById(R.id.enter_user_id);
            final LinearLayout llUserInfoView = (LinearLayout) view.findViewById(R.id.ll_user_info_view);
            final ImageView ivUserIcon = (ImageView) view.findViewById(R.id.iv_user_icon);
            final TextView tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
            // Number input keeps the text in a form Long.valueOf can parse in afterTextChanged.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.GarmerenDialog);
            builder.setView(view);
            builder.create();
            // The dialog returned by show is the one kept for dismiss and cancel.
            final AlertDialog dialog = builder.show();
            // Each edit hides the user card, and afterTextChanged starts a new profile lookup. The
            // card reappears only when a lookup returns a profile, and OK treats the visible card
            // as proof that the ID exists.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    llUserInfoView.setVisibility(View.GONE);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    llUserInfoView.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!TextUtils.isEmpty(editText.getText().toString())) {
                        UserProxy.getInstance().getProfile(Long.valueOf(editText.getText().toString()), new EventCallback() {
                            @Override
                            public void callback(final Event ev) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1 && ev != null) {
                                            llUserInfoView.setVisibility(View.VISIBLE);
                                            tvUserName.setText(ev.getAccountName());
                                            String shortName = Util.getShortName(ev.FirstName, ev.LastName);
                                            // The absolute AccountID selects both the avatar and
                                            // its background colour.
                                            FaceLoader.load(ivUserIcon.getContext(), Math.abs(ev.AccountID), shortName, Util.getBackgroundColor(Math.abs(ev.AccountID)), ivUserIcon.getLayoutParams().width, ivUserIcon);
                                            llUserInfoView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    goProfile(activity, Math.abs(ev.AccountID));
                                                }
                                            });
                                        } else {
                                            llUserInfoView.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
            (view.findViewById(R.id.tv_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            (view.findViewById(R.id.tv_ok)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(editText.getText().toString())) {
                        // Compares the typed text with the string form of the current account ID:
                        // typing "1001" while signed in as account 1001 shows the toast and sends
                        // nothing.
                        if (editText.getText().toString().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                            Toast.makeText(activity, "you can't invite yourself!", Toast.LENGTH_SHORT).show();
                        } else {
                            // A visible card means the last lookup succeeded; otherwise a toast is
                            // shown and nothing is sent.
                            if (llUserInfoView.getVisibility() == View.VISIBLE) {
                                // The invite is posted as a chat on the event: StartUp becomes the
                                // type, Rank the subtype, the typed ID the original ID, and the
                                // current time goes in as "tmp".
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("type", event.StartUp));
                                params.add(new NameValue("originalid", editText.getText().toString()));
                                params.add(new NameValue("subtype", event.Rank));
                                params.add(new NameValue("tmp", System.currentTimeMillis()));
                                ChatProxy.getInstance().chatApi(event.ID, null, params, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat bean) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // On success the dialog closes, and a
                                                // ChatChangedEvent with code 2 carries the new chat
                                                // to listeners.
                                                if (ret == 1) {
                                                    dialog.cancel();
                                                    EventBus.getBus().post(new ChatChangedEvent(2, bean));
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                Toast.makeText(activity, "User is not exit!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        } else if (event.isMarket()) {
            // A "dynActurl" entry plus at least one of "sField_1" to "sField_5" switches the
            // market event to the generic custom form; otherwise the market form is used.
            if(event.hasTransferInfo("dynActurl")&&
                    (event.hasTransferInfo("sField_1")||event.hasTransferInfo("sField_2")||
                            event.hasTransferInfo("sField_3")||event.hasTransferInfo("sField_4")||
                            event.hasTransferInfo("sField_5")
                    )){
                CustomFormActivity.doCommonForm(activity,event);
            } else {
                MarketFormActivity.doMarketPostForm(activity, event.ID, event.DeviceName,event.isBriefcase());
            }

        } else if (event.isCupidProfile()) {
            ContainerActivity.go(activity, ContainerActivity.FRAGMENT_OTHERS_CUPID_PROFILE,event.getId(),event.getAccountName());
        } else if (event.isStory() || event.isPlace()) {
            StoryActivity.go(activity, event.getId());
        } else if (event.isBroadcast()) {
            // Resolving the action: a non-empty actionID argument is used as is. Otherwise the
            // configured actionId is taken, and an event "actionID" entry overrides it. Example:
            // argument null, configured 3 and event actionID "5" give "5".
            String broadcastAction = actionID;
            if (TextUtils.isEmpty(broadcastAction)) {
                if (AppConfiguration.get().actionId!=null) {
                    broadcastAction = AppConfiguration.get().actionId.toString();
                } else {
                    broadcastAction = null;
                }
                if (event.hasTransferInfo("actionID")) {
                    broadcastAction = event.getTransferInfo("actionID");
                }
            }
            // "liveTo" is checked before the action, so such events start screen casting whatever
            // the action.
            if (event.hasTransferInfo("liveTo")) {
                goScreenCastLive(activity, event);
            } else  if ("0".equals(broadcastAction)) {
                // Action "0" opens the chain story form for "onChain" events, and otherwise the
                // story screen for the configured post ID rather than this event.
                if (event.hasTransferInfo("onChain")) {
                    AddEosStoryActivity.show(activity, event);
                } else {
                    StoryActivity.go(activity, AppConfiguration.get().postId);
                }
            } else if ("1".equals(broadcastAction)) {
                HLSRecorderActivity.goActivity(activity, event.getId(), null,  0);
            } else if ("2".equals(broadcastAction)) {
                HLSRecorderActivity.goActivity(activity, event.getId(), null,  1);
            } else if ("3".equals(broadcastAction)) {
                PickPhotoActivity.pickPhotoForBroadcast(activity, 1);
            } else if ("4".equals(broadcastAction)) {
                PickVideoActivity.pickVideoForContent(activity);
            } else if ("5".equals(broadcastAction)) {
                ChatFormActivity.doLinkForm(activity, event.getId());
            } else if ("6".equals(broadcastAction)) {
                ChatFormActivity.doRemuxForm(activity, event.getId());
            } else if ("7".equals(broadcastAction)) {
                goScreenCastLive(activity, event);
            } else if ("8".equals(broadcastAction)||"9".equals(broadcastAction)||"10".equals(broadcastAction)) {
                // Actions 8, 9 and 10 pass their own number as the recorder mode, alongside modes
                // 0 and 1 used by actions 1 and 2.
                HLSRecorderActivity.goActivity(activity, event.getId(), null,  Integer.parseInt(broadcastAction));
            } else if ("11".equals(broadcastAction)) {

                // The overlay-permission prompt is shown at most once per process. When it is
                // shown, the method returns without broadcasting, and the user has to trigger the
                // action again after granting permission.
                if (!askedFloatWindow && !SystemUtil.canFloatWindow(activity)) {
                    new android.app.AlertDialog.Builder(activity,
                            R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage(R.string.tip_allow_popup_float_window)
                            .setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface di,
                                                            int i) {
                                            // Opens the system overlay-permission page for this
                                            // package; request code 35 lets the caller react when
                                            // the user returns.
                                            Intent intent = new Intent(
                                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                            intent.setData(Uri
                                                    .parse("package:" + activity.getPackageName()));
                                            activity.startActivityForResult(
                                                    intent,
                                                    35);
                                        }
                                    })
                            .setNegativeButton(R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface di,
                                                            int i) {
                                        }
                                    }).show();
                    askedFloatWindow=true;
                    return;
                }
                // The broadcast mode comes from the event's "actionId" entry, a different key from
                // the "actionID" read above.
                ScreenRecordActivity.goBroadcast(activity, event.ID,Integer.parseInt(event.getTransferInfo("actionId")));
            } else  if("24".equals(broadcastAction)) {
                ContainerImmerseActivity.goCobeIncubator(activity, 1);
            } else {
                // The cast requires the activity to be a FragmentActivity on this path.
                AddContentDialog.show((FragmentActivity) activity, event);
            }
        } else if (event.isVroom()) {
            // Virtual rooms are tested before "liveTo", so a room with a "liveTo" entry opens the
            // room.
            goRTCRoom(activity, event);
        } else if (event.hasTransferInfo("liveTo")) {
            goScreenCastLive(activity, event);
        }else  if (event.isForum()) {
            ForumFormActivity.doChatMsgForm(activity, event.ID, event.DeviceName,event.isBriefcase());
        } else  if (event.isJob()) {
            JobFormActivity.doJobPostForm(activity, event.ID, event.DeviceName,event.isBriefcase());
        } else  if (event.isFund()) {
            CreateFundActivity.createFund(activity, event.ID);
        }else  if (event.isAllApps()) {
            AllAppsActivity.creatApp(activity, event);
        } else  if (event.isMatchPost()) {
            MatchFormActivity.doMarchForm(activity,event.ID,event.DeviceName,event.isBriefcase());
        } else  if (event.isAppMusic()) {
            ContainerActivity.go(activity, ContainerActivity.FRAGMENT_APP_MUSIC,event.getId());
        } else  if (event.isMyPet()) {
            MyPetAddActivity.doCommonForm(activity,event,actionID);
        }
    }

    /**
     * Starts a screen broadcast only when overlay windows are allowed; otherwise it offers the
     * permission settings and returns without broadcasting. Unlike action "11", it asks every
     * time.
     */
    private static void goScreenCastLive(final Activity activity, Event event) {
        if (SystemUtil.canFloatWindow(activity)) {
            ScreenRecordActivity.goBroadcast(activity, event.getId(),true);
        } else {
            new android.app.AlertDialog.Builder(activity,
                    R.style.GarmerenDialog)
                    .setTitle(R.string.tips)
                    .setMessage(R.string.tip_allow_popup_float_window)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di,
                                                    int i) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                    intent.setData(Uri
                                            .parse("package:" + activity.getPackageName()));
                                    activity.startActivityForResult(
                                            intent,
                                            35);
                                }
                            })
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di,
                                                    int i) {
                                }
                            }).show();
        }
    }

    /**
     * Loads the event and then applies the event-based check. The callback is never called when
     * the load fails or returns null.
     */
    public static void checkEventCanPost(final Activity activity, long eventId, final AddContentDialog.AddCallback callback) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event bean) {
                if (ret == 1 && bean != null) {
                    // Runs inside the fetch callback without switching to the UI thread.
                    checkEventCanPost(activity, bean, callback);
                }
            }
        });
    }

    /**
     * Decides whether the current user may post to the event and reports through callback(allowed,
     * event). The checks run in order: "global" entry, own event, "iHost" list, "iPremium" with an
     * expired local profile, and "iGroup" membership. A null event is refused. Only the group
     * check is asynchronous, and it answers on the UI thread.
     */
    public static void checkEventCanPost(final Activity activity, final Event event, final AddContentDialog.AddCallback callback) {
        if (event != null) {
            Event profile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
            if(event.hasTransferInfo("global")){
                callback.callback(true, event);
            } else if (event.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                callback.callback(true, event);
            } else if (event.hasTransferInfo("iHost") && !("," + event.getTransferInfo("iHost") + ",").contains(AppConfiguration.get().ACCOUNT_ID.toString())) {
                callback.callback(false, event);
            } else if (event.hasTransferInfo("iPremium") && profile.isExpired()) {
                callback.callback(false, event);
            } else {
                final String groupId = event.getTransferInfo("iGroup");
                // A missing or non-numeric group ID means there is no group rule, so posting is
                // allowed.
                if (!TextUtils.isEmpty(groupId) && Util.isLong(groupId)) {
                    isInGroup(activity, Long.parseLong(groupId), new BaseCallback() {
                        @Override
                        public void callback() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        callback.callback(true, event);
                                    } else {
                                        callback.callback(false, event);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    callback.callback(true, event);
                }
            }
        } else {
            callback.callback(false, event);
        }
    }

    /**
     * Answers through callback.ret (1 for member, 0 for not) before calling callback.callback(). A
     * cached answer is returned at once; otherwise the member list is fetched and the result
     * cached for this account and group. If the fetch fails or returns null, the callback is never
     * invoked.
     */
    public static void isInGroup(final Context context, final long groupId, final BaseCallback callback) {
        int isInGroup = CacheMap.isInGroup(context, AppConfiguration.get().ACCOUNT_ID, groupId);
        // -1 from the cache means no answer is stored yet for this account and group.
        if (isInGroup == -1) {
            LikeProxy.getInstance().getMembers(Long.valueOf(1037556L), groupId, false, new CommentListCallback() {
                @Override
                public void callback(final List<Comment> beans) {
                    if (ret == 1 && beans != null) {
                        // Stops at the first member whose AccountID equals the current account and
                        // caches 1; only a full scan without a match caches 0.
                        for (Comment c : beans) {
                            if (c.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                callback.ret = 1;
                                CacheMap.saveInGroup(context, AppConfiguration.get().ACCOUNT_ID, groupId, 1);
                                callback.callback();
                                return;
                            }
                        }
                        CacheMap.saveInGroup(context, AppConfiguration.get().ACCOUNT_ID, groupId, 0);
                        callback.ret = 0;
                        callback.callback();
                    }
                }
            });
        } else {
            callback.ret = isInGroup;
            callback.callback();
        }
    }
    /**
     * Signs the host user out locally. It clears and saves the stored password and current flag,
     * logs out the login plugin for the user's FBID, unregisters push, clears the GID in
     * configuration, empties the DAO cache and resets the request token. With no host user,
     * nothing is cleared.
     */
    public static void logoutCache(Activity activity) {
        User user=UserProxy.getInstance().getHostUser();
        if(user!=null){
            user.Password=null;
            user.isCurrent=0;
            user.save();
            LoginProxy loginProxy=new LoginProxy();
            // A non-numeric FBID or a failing plugin logout is caught and printed, so the
            // remaining cleanup still runs.
            try {
                loginProxy.logout(loginProxy.constant2plugin(Integer.parseInt(user.FBID)),activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            new PushProxy().unregister(activity);
            AppConfiguration.get().GID=null;
            AppConfiguration.save();
            DaoCore.clearCache();
            CommonProxy.getInstance().setToken("",null);
        }
    }

    public static void logoutLocal(final Activity activity) {
        // Clears local state first so the login screen starts with no session, then posts
        // LogoutEvent for other screens to react to.
        logoutCache(activity);
        LoginActivity.goActivity(activity,-1);
        EventBus.getBus().post(new LogoutEvent());
    }

    public static void executeActionCommand(final FragmentActivity mActivity, final Event currentEvent, String command) {
        if (command.startsWith("redirect://")) {
            final String id = command.substring(command.lastIndexOf("/")+1);
            if (Util.isLong(id)) {
                EventProxy.getInstance().getEvent(Long.parseLong(id), new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        if (ret == 1 && mActivity != null && event != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // StartUp 50 events with an "addQuiz" entry first run the ":"
                                    // command and then load type-6 comments. When the chats list
                                    // and the loaded comments have the same size, the quiz form
                                    // for the addQuiz ID opens; otherwise the event opens
                                    // normally.
                                    if (event.StartUp == 50 && event.hasTransferInfo("addQuiz")) {
                                        EventProxy.getInstance().command(Long.parseLong(id), ":", null, null, true, new CommandCallback() {
                                            @Override
                                            public void callback() {
                                                if (ret == 1) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            CommentProxy.getInstance().getList(event.ID, null, 6, null, true, null, null, new CommentListCallback() {
                                                                @Override
                                                                public void callback(final List<Comment> comments) {
                                                                    mActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (chats.size() == comments.size()) {
                                                                                Long quizID = Long.parseLong(event.getTransferInfo("addQuiz"));
                                                                                PollSubmitActivity.doMarchForm(mActivity,  18, quizID,0, 4, 2);
                                                                            } else {
                                                                                ActivityHelper.goEvent(mActivity, event);
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        ActivityHelper.goEvent(mActivity, event);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } else if (command.startsWith("Invite://")) {
            String id = command.substring(command.lastIndexOf("/")+1);
            if (Util.isLong(id)) {
                // Goes through goPost, so any pass code and the invite dialog apply.
                ActivityHelper.goPost(mActivity, Long.parseLong(id));
            }
        } else if (command.startsWith("me://")) {
            ActivityHelper.goProfile(mActivity, AppConfiguration.get().ACCOUNT_ID);
        } else if (command.startsWith("OnChainSendGroupMsg://")) {
            EosMessageActivity.go(mActivity,currentEvent);
        } else if (command.startsWith("post://")) {
            String id;
            String actionID = null;
            if (command.contains("?")) {
                id = command.substring(command.indexOf("/") + 2, command.indexOf("?"));
                Map<String, String> paramsMap = Util.parseUrlParas(command.substring(command.indexOf("?") + 1));
                if (paramsMap.containsKey("subtype")) {
                    actionID = paramsMap.get("subtype");
                } else  if (paramsMap.containsKey("actionid")) {
                    actionID = paramsMap.get("actionid");
                }
            } else {
                id = command.substring(command.indexOf("/") + 2);
            }

            if (Util.isLong(id)) {
                goPost(mActivity, Long.parseLong(id), actionID);
            } else {
                goPost(mActivity, currentEvent.ID, actionID);
            }
        } else if (command.startsWith("chatAdd://")) {
            showAddDialog(mActivity);
        } else if (command.startsWith("addEvent://")) {
            // Monster events take the monster form whatever the query. Otherwise only a query with
            // startup=63 creates a shop, and anything else does nothing.
            if (currentEvent.isMonster()) {
                MonsterAddActivity.doCommonForm(mActivity,currentEvent);
            } else if (command.contains("?")) {
                Map<String, String> queryArgs = Util.parseUrlParas(command.substring(command.indexOf("?") + 1));
                if (queryArgs.containsKey("startup") && Integer.valueOf(queryArgs.get("startup"))==63) {
                    ShopAddActivity.createShop(mActivity,currentEvent.ID,Integer.valueOf(queryArgs.get("startup")));
                }
            }
        } else if (command.startsWith("groupAdd://")) {
            // Request code 43 returns the entered group title to the caller, with the current
            // event ID as extra data.
            ContainerActivity.goForResult(mActivity, ContainerActivity.FRAGMENT_ENTER_TEXT,
                    43, "Create Group",
                    mActivity.getString(R.string.enter_the_title), "",
                    currentEvent.ID.toString());
        } else if (command.startsWith("addMember://")) {
            addTeamMember(mActivity, currentEvent);
        } else if (command.startsWith("removeMember://")) {
            removeMemberFromTeam(mActivity, currentEvent);
        } else if (command.startsWith("botAdd://")) {
            if (command.contains("?")) {
                String eventId = command.substring(command.lastIndexOf("/")+1,command.lastIndexOf("?"));
                Bundle bundle = new Bundle();
                bundle.putLong("eventid", Long.parseLong(eventId));
                bundle.putString("para_text",command.substring(command.lastIndexOf("?")+1));
                bundle.putString("class_path", CreatePokerGameFragment.class.getName());
                ContainerActivity.reflectForResult(mActivity, bundle, 44);
            } else {
                showAddBotDialog(mActivity, currentEvent);
            }
        } else if (command.startsWith("qrcode://")) {
            Intent intent = new Intent(mActivity, CaptureActivity.class);
            mActivity.startActivityForResult(intent, 15);
        } else if (command.startsWith("appqrcode://")) {
            // The launcher icon is encoded to PNG bytes so it can travel to the QR-code fragment
            // together with the download URL.
            Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(),R.mipmap.ic_launcher);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            byte[] bitmapBytes = os.toByteArray();
            ContainerActivity.go(mActivity,ContainerActivity.FRAGMENT_QRCODE,mActivity.getString(R.string.qr_code_for_app_downloads), AppConfiguration.get().downloadUrl,bitmapBytes);
        } else if (command.endsWith("back")) {
            if(mActivity instanceof MainActivity){
                EventBus.getBus().post(new BackToHomePager());
            }else {
                mActivity.finish();
            }
        } else if (command.startsWith("menu://")) {
            if (command.length() > "menu://".length()) {
                String value = command.substring(command.lastIndexOf("/") + 1);
                if(Util.isLong(value)){
                    EventBus.getBus().post(new OpenDrawEvent(0, mActivity.hashCode(), Long.parseLong(value)));
                } else {
                    EventBus.getBus().post(new OpenDrawEvent(0, mActivity.hashCode(), value));
                }
            } else {
                if (AppConfiguration.get().ltMenu > 0) {
                    EventBus.getBus().post(new OpenDrawEvent(0, mActivity.hashCode()));
                }
            }
        } else if (command.startsWith("leftmenu://") || command.startsWith("rightmenu://")) {
            String menuName = command.substring(command.lastIndexOf("/") + 1);
            OpenDrawEvent openDrawEvent = new OpenDrawEvent(command.startsWith("leftmenu://")?0:1, currentEvent
                    .hashCode());
            if(Util.isLong(menuName)){
                openDrawEvent.extraLong= Long.parseLong(menuName);
            } else {
                openDrawEvent.extraText=menuName;
            }
            EventBus.getBus().post(openDrawEvent);
        } else if (command.startsWith("api://")) {
            ContainerActivity.goForResult(mActivity, ContainerActivity.FRAGMENT_ENTER_TEXT,
                    36, currentEvent.hasTransferInfo("rtform") ? currentEvent.getTransferInfo("rtform").replaceAll("_"," "):mActivity.getString(R.string.create),
                    mActivity.getString(R.string.enter_the_title), "",command.substring("api://".length()));
        } else if (command.startsWith("invite://")) {
            Toast.makeText(mActivity, command, Toast.LENGTH_SHORT).show();
        } else if (command.startsWith("botAsk://")) {
            Toast.makeText(mActivity, command, Toast.LENGTH_SHORT).show();
        } else if (command.startsWith("addTeam")) {
            // No "://" is needed here, so any command starting with "addTeam" opens team creation
            // under request code 45.
            ContainerActivity.goForResult(mActivity, ContainerActivity.FRAGMENT_ENTER_TEXT,
                    45, "Create Team",
                    mActivity.getString(R.string.enter_the_title), "",
                    currentEvent.ID.toString());
        } else if (command.startsWith("addQuiz://")) {
            if (command.length() > 10) {
                if(getPhotoid(command) == 0) {
                    PollSubmitActivity.doMarchForm(mActivity, 17,currentEvent.ID, getRadius(command), getSelection(command), getPhotoid(command));
                } else if (getPhotoid(command) > 0) {
                    PollSubmitActivity.doMarchForm(mActivity,  18,currentEvent.ID, getRadius(command), getSelection(command), getPhotoid(command));
                }
            } else {
                showPullOrQuziDialog(mActivity, currentEvent.ID);
            }
        } else if (command.startsWith("joinchat://")) {
            // The room ID is the text after the last '/'; non-numeric values are ignored.
            String id = command.substring(command.lastIndexOf("/") + 1);
            if(id!=null&&Util.isLong(id)){
                RoomActivity.goActivity(mActivity,Long.parseLong(id));
            }
        } else if (command.startsWith("forward://")) {
            String id = command.substring(command.lastIndexOf("/") + 1);
            if(id!=null&&Util.isLong(id)){
                // Forwards the current event into the chat whose ID ends the command, using
                // parameters built by the event; only success shows a toast.
                ChatProxy.getInstance().chatApi(Long.parseLong(id), null, currentEvent.generateForwardParams(), new ChatCallback() {
                    @Override
                    public void callback(Chat bean, List<Comment> comments) {
                        if(ret==1){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        }else if(command.startsWith("voice://")){
            // Opens the recorder in mode 1 for the configured post ID, not the current event.
            HLSRecorderActivity.goActivity(mActivity, AppConfiguration.get().postId, null, 1);
        }else if(command.startsWith("setAMA://")){
            SatAmaSetPointActivity.setCash(mActivity,currentEvent.ID,1);
        } else if (command.startsWith("setting://")) {
            ContainerActivity.go(mActivity,ContainerActivity.FRAGMENT_MORE);
        } else if (command.startsWith("addCampaign://")) {
            // Only fund events react, and the campaign is created for the configured post ID.
            if(currentEvent.isFund()){
                CreateFundActivity.createFund(mActivity,AppConfiguration.get().postId);
            }
        }else if(command.startsWith("sendMessage://")&&currentEvent.hasTransferInfo("onChain")){
            EosMessageActivity.go(mActivity,currentEvent);
        }else if(command.startsWith("localERAsearch://")){
            // Searches within the current event, using its "itext" entry as the text.
            SearchActivity.search(mActivity,mActivity.getResources().getString(R.string.search),currentEvent.getTransferInfo("itext"),currentEvent.ID,true);
        }else if(command.startsWith("story://")&&currentEvent.hasTransferInfo("onChain")){
            AddEosStoryActivity.show(mActivity,currentEvent);
        }
    }

    /**
     * Shows a sheet offering quiz (form 18), poll (form 17) or cancel. Either form opens with 5
     * for each of the three trailing settings and then closes the sheet.
     */
    private static void showPullOrQuziDialog(final Activity mActivity, final long channelId) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.zorro_pull_or_quzi_select,null);
        final Dialog dialog = new Dialog(mActivity,R.style.dialog_background);
        TextView tvQuzi = (TextView) view.findViewById(R.id.select_quzi);
        TextView tvPull = (TextView) view.findViewById(R.id.select_pull);
        TextView tvAbolish = (TextView) view.findViewById(R.id.select_abolish_poollive);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        // The window attributes are edited in place and applied through onWindowAttributesChanged
        // before show, with full width and y set to the display height.
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        tvQuzi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PollSubmitActivity.doMarchForm(mActivity,  18, channelId, 5, 5, 5);
                dialog.dismiss();
            }
        });
        tvPull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PollSubmitActivity.doMarchForm(mActivity,17, channelId, 5, 5, 5);
                dialog.dismiss();
            }
        });
        tvAbolish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Loads the team with the ":" command and then checks limits. teamMax (default 50) caps the
     * team, and teamFreeMax (default 5) is the size still allowed once the channel has expired.
     * With the defaults and 7 members, an active channel opens the profile picker (request 41) and
     * an expired one does nothing. At the cap, a toast refuses.
     */
    public static void addTeamMember(final Activity activity,final Event channel) {
        EventProxy.getInstance().command(channel.ID, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both limits are read as decimal integers from transfer info, falling
                            // back to 5 and 50 when absent.
                            int amount = channel.hasTransferInfo("teamFreeMax")?Integer.parseInt(channel.getTransferInfo("teamFreeMax")):5;
                            int amountMax = channel.hasTransferInfo("teamMax")?Integer.parseInt(channel.getTransferInfo("teamMax")):50;
                            if (events.size()<amountMax) {
                                if (events.size()<amount || !channel.isExpired()) {
                                    SelectProfileActivity.search(activity, 41);
                                }
                            } else {
                                Toast.makeText(activity,"You can't add more members.",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Offers three bot labels; createBot receives the option reported by OptionListDialog together
     * with the channel ID.
     */
    public static void showAddBotDialog(final FragmentActivity activity, final Event channel) {
        List<NameValue> items = NameValue.list();
        items.add(new NameValue("Youtube", 11));
        items.add(new NameValue("AMA", 12));//AMA
        items.add(new NameValue("Translation", 13));//翻译
        OptionListDialog.show(activity, items, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int option) {
                CreateBotActivity.createBot(activity, channel.ID, option);
            }
        });
    }

    /**
     * The switch cases 0 to 2 match the values paired with the three labels: pick a room (request
     * 16), open new friends, or scan a QR code (request 15).
     */
    public static void showAddDialog(final FragmentActivity mActivity) {
        List<NameValue> items = NameValue.list();
        items.add(new NameValue(mActivity.getString(R.string.create_group), 0));
        items.add(new NameValue(mActivity.getString(R.string.new_friends), 1));
        items.add(new NameValue(mActivity.getString(R.string.scan_qr_code), 2));
        OptionListDialog.show(mActivity, items, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int option) {
                switch (option) {
                    case 0:
                        SelectRoomActivity.pickRoom(mActivity, 16);
                        break;
                    case 1:
                        ContainerActivity.go(mActivity, ContainerActivity.FRAGMENT_NEW_FRIENDS);
                        break;
                    case 2:
                        Intent intent = new Intent(mActivity, CaptureActivity.class);
                        mActivity.startActivityForResult(intent, 15);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Asks for confirmation, then sends ":-" followed by the current profile ID as a command on
     * the team, so profile 42 sends ":-42". Only a successful command posts LeaveTeamEvent.
     */
    private static void removeMemberFromTeam(final FragmentActivity mActivity, final Event mEvent) {
        new AlertDialog.Builder(mActivity,
                R.style.GarmerenDialog)
                .setTitle("Warning")
                .setMessage("Do you want to leave this team ?")
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di,
                                                int i) {
                                EventProxy.getInstance().command(mEvent.ID, ":-"+ AppConfiguration.get().PROFILE_ID,
                                        null, null, new CommandCallback() {

                                            @Override
                                            public void callback() {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (ret == 1) {
                                                            EventBus.getBus().post(new LeaveTeamEvent());
                                                        }
                                                    }
                                                });
                                            }
                                        });

                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di,
                                                int i) {
                                di.dismiss();
                            }
                        }).show();
    }

    public static int getRadius(String url) {
        char a = url.charAt(url.indexOf("=") + 1);
        String b = a + "";
        return Integer.parseInt(b);
    }

    /**
     * Reads only the last character: "...&p=0" gives 0 and "...&p=12" gives 2.
     */
    public static int getPhotoid(String url) {
        char a = url.charAt(url.length() - 1);
        String b = a + "";
        return Integer.parseInt(b);
    }

    public static int getSelection(String url) {
        char a = url.charAt(url.lastIndexOf("&") - 1);
        String b = a + "";
        int e=Integer.parseInt(b);
        return e;
    }

    public static long getChannelId(String url) {
        // Stays 0 when the URL has no '='. For example, "x?id=123;" slices to "123" and gives 123,
        // while a non-numeric slice throws NumberFormatException.
        long id = 0;
        if (url.contains("=")) {
            // digits between '=' and the final character
            String profileID = url.substring(url.indexOf("=") + 1, url.length() - 1);
            id = Long.parseLong(profileID);
        }
        return id;
    }

    public static void goRTCRoom(final Activity activity, final Event channel) {
        // StartUp 83 rooms open member selection, passing whether an "onchain" entry exists; other
        // rooms open the RTC room screen.
        if (channel.StartUp == 83) {
            ContainerActivity.goChooseMembers(activity, channel.getId(),channel.hasTransferInfo("onchain"));
        } else {
            TwilioRoomActivity.goActivity(activity, channel);
        }
    }

}
