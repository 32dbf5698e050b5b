/*
 * Hosts one screen at a time, chosen by the integer "flag" extra. The static launch helpers put
 * that flag into the Intent along with the extra keys the chosen screen needs. onCreate reads
 * those keys back with defaults, builds the matching fragment in a switch and places it in
 * R.id.fragment_container. A few cases first fetch data through UserProxy or EventProxy, then set
 * the title or the fragment later on the UI thread. The fragment field holds the most recently
 * assigned fragment, and onActivityResult forwards results to it. The static events list is the
 * only state handed over outside the Intent, from go(Activity, List, int, int) to the
 * FRAGMENT_CUPID_TYPE case.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.garmeren.android.ComponentFragment;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.events.SwitchLanguageEvent;
import com.garmeren.android.fragments.AddContactFragment;
import com.garmeren.android.fragments.AppMusicFragment;
import com.garmeren.android.fragments.BackUpAccountFragment;
import com.garmeren.android.fragments.BindStripeAccountFragment;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.fragments.CashAdmireFragment;
import com.garmeren.android.fragments.EnterTextFragment;
import com.garmeren.android.fragments.ForgetPasswordFragment;
import com.garmeren.android.fragments.InviteFriendsFragment;
import com.garmeren.android.fragments.LargeImageFragment;
import com.garmeren.android.fragments.MonsterDetailFragment;
import com.garmeren.android.fragments.MoreFragment;
import com.garmeren.android.fragments.NewFriendsFragment;
import com.garmeren.android.fragments.ProfileUpdateFragment;
import com.garmeren.android.fragments.QrCodeFragment;
import com.garmeren.android.fragments.QrcodeSigninFragment;
import com.garmeren.android.fragments.RoomUpdateFragment;
import com.garmeren.android.fragments.SettingFragment;
import com.garmeren.android.fragments.VideoFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.view.audio.fragment.AudioChooseFragment;
import com.garmeren.module.cobefriends.CobeIncubatorFragment;
import com.garmeren.module.cobefriends.CobeShopFragemnt;
import com.garmeren.module.cupid.event.ShowPairEvent;
import com.garmeren.module.cupid.event.ShowQuizEvent;
import com.garmeren.module.cupid.fragment.CollegeMapDetailFragment;
import com.garmeren.module.cupid.fragment.PairFragment;
import com.garmeren.module.cupid.fragment.UserProfileDetailFragment;
import com.garmeren.module.eos.fragment.ChooseContactFragment;
import com.garmeren.module.eos.fragment.InviteQrCodeFragment;
import com.garmeren.module.ibaa.IbaaCoinDetailsFragment;
import com.garmeren.module.ibaa.StationMapChannelFragment;
import com.garmeren.module.multirtc.fragment.VroomContactFragment;
import com.garmeren.module.sat.SatUserStatusFragment;
import com.garmeren.module.xingzuo.CalculatePageerFragment;
import com.garmeren.module.xingzuo.SpaceFragment;
import com.garmeren.module.zodiac.ClaimZodiacFragment;
import com.garmeren.module.zodiac.ImportEtherdogsFragment;
import com.garmeren.module.zodiac.TransferZodiacFragment;
import com.garmeren.module.zodiac.ZodiacBreedListFragment;
import com.garmeren.module.zodiac.ZodiacBreedStatusFragment;
import com.garmeren.module.zodiac.ZodiacLotteryFragment;
import com.garmeren.module.zorro.fragment.QuizContainerFragment;
import com.garmeren.module.zorro.fragment.SetNotificationFragment;
import com.garmeren.module.zorro.fragment.VoteLandingPageFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Single host activity for many unrelated screens; the screen is decided once per launch from the
 * Intent, and afterwards only event-bus handlers or network callbacks swap in another fragment.
 */
public class ContainerActivity extends DefaultActivity {

    /**
     * Extra key for the class name that PluginManager.getPlugin resolves when flag is
     * FRAGMENT_REFLECT; reflectForResult expects its Bundle to carry this key.
     */
    public static final String CLASS_PATH = "class_path";

    /**
     * Values stored under the "flag" extra and matched as case labels in onCreate, so each must
     * stay a distinct compile-time constant; two equal values would not compile as case labels.
     */
    public static final int FRAGMENT_MORE = 0;
    public static final int FRAGMENT_ADD_FROM_CONTACT = 1;
    public static final int FRAGMENT_NEW_FRIENDS = 2;
    public static final int FRAGMENT_QRCODE = 3;
    public static final int FRAGMENT_IMAGE = 4;
    public static final int FRAGMENT_UPDATE_USERINFO = 5;
    public static final int FRAGMENT_UPDATE_PASSWORD = 7;
    public static final int FRAGMENT_UPDATE_ROOM = 8;
    public static final int FRAGMENT_ENTER_TEXT = 9;
    public static final int FRAGMENT_SETTING = 10;
    public static final int FRAGMENT_ENTER_CASH_AMOUNT = 11;
    public static final int FRAGMENT_VIDEO = 12;
    public static final int FRAGMENT_QRCODE_SIGNIN = 13;
    public static final int FRAGMENT_BIND_STRIPE_ACCOUNT = 14;

    public static final int FRAGMENT_ADD_MUSIC = 15;
    /**
     * Numbered 32 although it sits among the values from 15 upward; the switch matches by value,
     * so the order of declarations here does not matter.
     */
    public static final int FRAGMENT_ZODIAC_BREED_LIST = 32;

    public static final int FRAGMENT_APP_MUSIC = 16;
    /**
     * No case in the onCreate switch handles this flag or FRAGMENT_ZORRO_QUZI, so launching with
     * either reaches default, leaves fragment null and adds nothing.
     */
    public static final int FRAGMENT_ZORRO_PULL = 17;
    public static final int FRAGMENT_ZORRO_QUZI = 18;
    public static final int FRAGMENT_SAT_USER_STATUS = 19;
    public static final int FRAGMENT_SAT_SUBJECT_CHAT = 20;

    public static final int FRAGMENT_CUPID_TRIVIA = 21;
    public static final int FRAGMENT_CUPID_TYPE = 22;
    public static final int FRAGMENT_OTHERS_CUPID_PROFILE = 23;
    public static final int FRAGMENT_VOTE_RECEIVE_TYPE = 24;
    public static final int FRAGMENT_SET_ALAMR = 25;
    public static final int FRAGMENT_NOTIFICATION_TYPE = 26;
    public static final int FRAGMENT_MONSTER_PROFILE = 27;
    public static final int FRAGMENT_CLAIM_ZODIAC = 28;
    public static final int FRAGMENT_TRANSFER_ZODIAC = 29;
    public static final int FRAGMENT_BREED_ZODIAC = 30;
    public static final int FRAGMENT_ZODIAC_LOTTERY = 31;
    public static final int FRAGMENT_IBAACN_COIN_DETAILS = 33; //IBAACN币详情
    public static final int FRAGMENT_CHOOSE_VROOM_MEMBERS = 34; // 邀请好友加入vroom
    public static final int FRAGMENT_IMPORT_ZODIAC = 35;
    public static final int FRAGMENT_COBE_INCUBATOR = 36;
    /**
     * Private, unlike the other flags, so other classes can reach the member-choosing screen for
     * this value only through goMessageTarget.
     */
    private static final int FRAGMENT_CHOOSE_MESSAGE_MEMBERS = 37;
    public static final int FRAGMENT_COBE_SHOP = 38;
    public static final int FRAGMENT_BROADCASTING_STATION = 39;
    public static final int FRAGMENT_CALCULATE = 40;
    public static final int FRAGMENT_SPACE = 41;
    public static final int FRAGMENT_INVITE_FRIENDS = 42; // 邀请好友二维码页面
    public static final int FRAGMENT_ADD_FRIEND_QRCODE = 43; // 被扫添加好友二维码页面
    public static final int FRAGMENT_BACK_UP_ACCOUNT = 44;
    public static final int FRAGMENT_FORGET_ACCOUNT = 46;
    /**
     * Also the default that onCreate uses when the Intent has no "flag" extra, so an Intent built
     * from a bare Bundle, as in reflectForResult, takes the plugin route.
     */
    public static final int FRAGMENT_REFLECT = -1;
    /**
     * Twelve names in a fixed order; public and static, so other classes can index it from 0 to 11
     * without an instance.
     */
    public static final String[] contellationArr = {"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "魔羯座", "水瓶座", "双鱼座"};

    /**
     * Fetched in onCreate before the switch, because many cases call hide, show or
     * setActionBarTitle while choosing the screen.
     */
    private ActionBar actionBar;
    /**
     * Reassigned by onCreate, by the async callbacks and by both bus handlers; onActivityResult
     * forwards to whichever instance was assigned last.
     */
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // Registering is what makes the @Subscribe methods below receive events; it is paired with
        // unregister in onDestroy so the bus drops its reference to this activity.
        EventBus.getBus().register(this);
        actionBar = getSupportActionBar();
        // Turns on tinting of the status bar for this window; done before any case hides the
        // action bar.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);

        // A missing "flag" yields FRAGMENT_REFLECT, so an Intent with no flag is treated as a
        // plugin launch and not as FRAGMENT_MORE, whose value is 0.
        int flag = getIntent().getIntExtra("flag", FRAGMENT_REFLECT);
        // Read only by FRAGMENT_CUPID_TYPE as the position in the static events list; it defaults
        // to 0, the first item.
        int index = getIntent().getIntExtra("index", 0);
        // Read only by FRAGMENT_COBE_INCUBATOR; when the caller omits "from", the fragment
        // receives 1, the value of FRAGMENT_ADD_FROM_CONTACT.
        int from = getIntent().getIntExtra("from", FRAGMENT_ADD_FROM_CONTACT);
        // Set by goChooseMembers and read only by FRAGMENT_CHOOSE_VROOM_MEMBERS; false when
        // absent.
        boolean eosChain = getIntent().getBooleanExtra("eosChain", false);
        switch (flag) {
            case FRAGMENT_REFLECT:
                // The plugin is cast to Fragment and then to ComponentFragment, so the class named
                // under CLASS_PATH must be both or the cast throws ClassCastException. The whole
                // extras Bundle, including CLASS_PATH itself, is then handed to it through
                // setBundle.
                fragment = (Fragment) PluginManager.getPlugin(getIntent().getStringExtra(CLASS_PATH));
                ((ComponentFragment) fragment).setBundle(getIntent().getExtras());
                break;

            case FRAGMENT_MORE:
                fragment = new MoreFragment();
                break;
            case FRAGMENT_ADD_FROM_CONTACT:
                // The title comes from goContact, which fills it from the contact_friends string
                // resource.
                fragment = AddContactFragment.newInstance(getIntent().getStringExtra("title"));
                break;
            case FRAGMENT_NEW_FRIENDS:
                fragment = new NewFriendsFragment();
                break;
            case FRAGMENT_QRCODE:
                // Title, content and byte data are written by go(Context, int, String, String,
                // byte[]); a missing byte array arrives as null.
                fragment = QrCodeFragment.newInstance(getIntent().getStringExtra("title"),getIntent().getStringExtra("content"),getIntent().getByteArrayExtra("data"));
                break;
            case FRAGMENT_IMAGE:
                // The action bar is hidden so the image fills the screen; "content" comes from
                // go(Context, int, String).
                actionBar.hide();
                fragment = LargeImageFragment.newInstance(getIntent().getStringExtra("content"));
                break;
            case FRAGMENT_UPDATE_USERINFO:
                // The same fragment class serves two flags: mode 0 here for profile info, and mode
                // 1 under FRAGMENT_UPDATE_PASSWORD.
                fragment = ProfileUpdateFragment.newInstance(0);
                break;
            case FRAGMENT_UPDATE_PASSWORD:
                fragment = ProfileUpdateFragment.newInstance(1);
                break;
            case FRAGMENT_UPDATE_ROOM:
                // "number" is read as a long with default 0; go(Context, int, Long) writes it.
                fragment = RoomUpdateFragment.newInstance(getIntent().getLongExtra("number", 0));
                break;
            case FRAGMENT_SETTING:
                fragment = new SettingFragment();
                break;
            case FRAGMENT_ENTER_TEXT:
                // With the six-argument goForResult the "extra" key is never set, so the fourth
                // argument arrives as null; the seven-argument overload supplies it.
                fragment = EnterTextFragment.newInstance(getIntent().getStringExtra("title"), getIntent().getStringExtra("hint"), getIntent().getStringExtra("content"),getIntent().getStringExtra("extra"));
                break;
            case FRAGMENT_ENTER_CASH_AMOUNT:
                // Reached through goForCash, which starts this activity for a result with request
                // code 24 and puts the target under "title".
                fragment = CashAdmireFragment.newInstance(getIntent().getStringExtra("title"));
                break;
            case FRAGMENT_VIDEO:
                actionBar.hide();
                fragment = VideoFragment.newInstance(getIntent().getStringExtra("content"));
                break;
            case FRAGMENT_QRCODE_SIGNIN:
                fragment = QrcodeSigninFragment.newInstance(getIntent().getStringExtra("content"));
                break;
            case FRAGMENT_BIND_STRIPE_ACCOUNT:
                fragment = BindStripeAccountFragment.newInstance();
                break;
            case FRAGMENT_ADD_MUSIC:
                fragment = AudioChooseFragment.newInstance(getIntent().getStringExtra("title"));
                break;
            case FRAGMENT_APP_MUSIC:
                // A literal title, not a string resource, so it is not translated when the
                // language changes.
                setActionBarTitle("App Music");
                fragment = AppMusicFragment.newInstance(getIntent().getLongExtra("number", 0));
                break;
            case FRAGMENT_SAT_USER_STATUS:
                // The same "text" extra serves as both the bar title and the fragment's text
                // argument; "number" and "text" come from go(Context, int, Long, String).
                setActionBarTitle(getIntent().getStringExtra("text"));
                fragment = SatUserStatusFragment.newInstance(getIntent().getLongExtra("number", 0), getIntent().getStringExtra("text"), 1);
                break;
            case FRAGMENT_CUPID_TRIVIA:

                // The profile request runs asynchronously and its callback posts to the UI thread,
                // so the title changes only after the reply arrives. The fragment below is built
                // at once and does not wait for it.
                UserProxy.getInstance().getProfile(getIntent().getLongExtra("accountId", 0), true, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setActionBarTitle(event.DeviceName);
                            }
                        });

                    }
                });

                // channelId and chatIds come from go(Context, int, long, long[], String, long);
                // the "title" that overload also writes is not read in this case.
                fragment = CardFragment.newInstance(this, 2, getIntent().getLongExtra("channelId", 0), getIntent().getLongArrayExtra("chatIds"));
                break;

            case FRAGMENT_CUPID_TYPE:
                actionBar.show();
                // events is the static list stored by the most recent go(Activity, List, int, int)
                // call, and index selects an item within it.
                fragment = CollegeMapDetailFragment.newInstance(events, index);
                break;
            case FRAGMENT_OTHERS_CUPID_PROFILE:
                actionBar.show();
                fragment = UserProfileDetailFragment.newInstances(getIntent().getLongExtra("number", 0));
                break;
            case FRAGMENT_SAT_SUBJECT_CHAT:
                break;
            case FRAGMENT_VOTE_RECEIVE_TYPE:
                actionBar.hide();
                // Unlike the other cases, "number" is read here as an int, matching go(Context,
                // int, int, Long, Long, int), which stores the index as an int. If a long were
                // stored under "number", getIntExtra would return the default 0.
                fragment = VoteLandingPageFragment.newInstance(getIntent().getLongExtra("channelId", 0), getIntent().getIntExtra("number", 0), getIntent().getLongExtra("chatId", 0), getIntent().getIntExtra("endingFlag", 0));
                break;
            case FRAGMENT_SET_ALAMR:
                actionBar.show();
                // "eventId", "chatId" and "times" are written by goSetAlamrFragment, whose caller
                // must pass this flag for these keys to be read.
                setActionBarTitle(getString(R.string.remind_me));

                fragment = SetNotificationFragment.newInstance(this, getIntent().getLongExtra("eventId", 0), getIntent().getLongExtra("chatId", 0), getIntent().getStringArrayExtra("times"));
                break;
            case FRAGMENT_NOTIFICATION_TYPE:
                actionBar.show();
                // The title and fragment are set only when the event request returns ret == 1, and
                // then on the UI thread, after onCreate's commit: the fragment is added there.
                EventProxy.getInstance().getEvent(getIntent().getLongExtra("channelId", 0), true, new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        // Any other ret leaves both the title and the container unchanged.
                        if (ret == 1) {
                            runOnUiThread(() -> {
                                setActionBarTitle(event.getTitle());
                                fragment = QuizContainerFragment.newInstance(ContainerActivity.this, event, 0, null);
                                // commitAllowingStateLoss is used because the reply can arrive
                                // after the activity has saved its state, when a plain commit
                                // would throw IllegalStateException.
                                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
                            });
                        }
                    }
                });
                break;
            case FRAGMENT_MONSTER_PROFILE:
                actionBar.show();
                // Here "number", written by go(Context, int, Long), is used as the event id; the
                // fragment is built and added only when the reply has ret == 1, as in the case
                // above.
                EventProxy.getInstance().getEvent(getIntent().getLongExtra("number", 0), true, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setActionBarTitle(event.getTitle());
                                    fragment = MonsterDetailFragment.newInstanceToEvent(event);
                                    // Same reason for commitAllowingStateLoss as in the
                                    // notification case: the callback can run after state has been
                                    // saved.
                                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
                                }
                            });
                        }
                    }
                });
                break;
            case FRAGMENT_CLAIM_ZODIAC:
                actionBar.hide();
                fragment = ClaimZodiacFragment.newInstance();
                break;
            case FRAGMENT_TRANSFER_ZODIAC:
                // The three-argument goTransferZodiac never sets "contractName", so that launch
                // passes null; the four-argument overload supplies it.
                fragment = TransferZodiacFragment.newInstance(getIntent().getStringExtra("title"), getIntent().getLongExtra("tid", 0),getIntent().getStringExtra("contractName"));
                break;
            case FRAGMENT_BREED_ZODIAC:
                actionBar.hide();
                // The three ids come from goZodiacBreedStatus; any id that is missing arrives as
                // 0.
                fragment = ZodiacBreedStatusFragment.newInstance(getIntent().getLongExtra("father_id", 0), getIntent().getLongExtra("mother_id", 0), getIntent().getLongExtra("child_id", 0));
                break;
            case FRAGMENT_ZODIAC_BREED_LIST:
                fragment = ZodiacBreedListFragment.newInstance();
                break;

            case FRAGMENT_ZODIAC_LOTTERY:
                actionBar.hide();
                // "type" comes from goZodiacLottery and defaults to 0.
                fragment = ZodiacLotteryFragment.newInstance(getIntent().getIntExtra("type", 0));
                break;
            case FRAGMENT_IBAACN_COIN_DETAILS:
                actionBar.hide();
                fragment = IbaaCoinDetailsFragment.newInstance(getIntent().getLongExtra("number", 0));
                break;
            case FRAGMENT_CHOOSE_VROOM_MEMBERS:
                // "fid" defaults to -1, not 0, when the caller did not set it.
                fragment = VroomContactFragment.newInstance(getIntent().getStringExtra("title"), getIntent().getLongExtra("fid", -1), eosChain);
                break;
            case FRAGMENT_IMPORT_ZODIAC:
                fragment = ImportEtherdogsFragment.newInstance();
                break;
            case FRAGMENT_COBE_INCUBATOR:
                fragment = CobeIncubatorFragment.newInstance(from);
                break;
            case FRAGMENT_CHOOSE_MESSAGE_MEMBERS:
                fragment = ChooseContactFragment.newInstance(getIntent().getStringExtra("title"), getIntent().getLongExtra("fid", -1));
                break;
            case FRAGMENT_COBE_SHOP:
                // "itemId" defaults to 1 when absent; none of the helpers in this class write it.
                fragment = CobeShopFragemnt.newInstance(getIntent().getLongExtra("itemId", 1));
                break;
            case FRAGMENT_BROADCASTING_STATION:
                setActionBarTitle(getIntent().getStringExtra("text"));
                // "number" and "text" come from go(Context, int, Long, String), with the same key
                // pair as FRAGMENT_SAT_USER_STATUS.
                fragment = StationMapChannelFragment.newInstance(getIntent().getLongExtra("number", 0), "", true);
                break;
            case FRAGMENT_CALCULATE:
                // goCalculate stores hourOfDay under "fromFlag" and minute under "radius", so the
                // values are read back by those key names. "radius" defaults to 100 when absent.
                int monthOfYear = getIntent().getIntExtra("monthOfYear", 0);
                int dayOfMonth = getIntent().getIntExtra("dayOfMonth", 0);
                int symbol = getIntent().getIntExtra("symbol", 0);
                int fromFlag = getIntent().getIntExtra("fromFlag", 0);
                int radius = getIntent().getIntExtra("radius", 100);
                setActionBarTitle(getString(R.string.trend));
                String monthDayString;
                String yesday;
                String temDay;
                // Each string keeps characters 5 to 6 of the DateUtil.getmoutianMD result plus
                // everything from index 8, dropping index 7; for a ten-character string abcde12x34
                // the result is 1234. Offset 0 feeds yesday, -1 feeds monthDayString and 1 feeds
                // temDay.
                yesday = DateUtil.getmoutianMD(0).substring(5, 7) + DateUtil.getmoutianMD(0).substring(8);
                monthDayString = DateUtil.getmoutianMD(-1).substring(5, 7) + DateUtil.getmoutianMD(-1).substring(8);
                temDay = DateUtil.getmoutianMD(1).substring(5, 7) + DateUtil.getmoutianMD(1).substring(8);
                // Held in a local variable so the nested callbacks can capture it for all three
                // requests.
                Long eventId = getIntent().getLongExtra("eventId", 0);
                // Three "localFortune" commands run strictly one after another. Each next request
                // starts only from the previous reply's UI-thread block when that reply has ret ==
                // 1. The order is offset -1 into yestodayList, then offset 0 into chatList, then
                // offset 1 into tomorrowList. A reply with any other ret stops the chain, and the
                // lists filled so far stay as they are.
                EventProxy.getInstance().command(eventId, "localFortune", monthDayString, null, true, new CommandCallback() {
                    @Override
                    public void callback() {
                        super.callback();
                        if (ret == 1) {
                            runOnUiThread(() -> {
                                // Only Chat entries from the reply are kept and all other Entry
                                // types are dropped; the list is cleared first so a repeated reply
                                // does not append duplicates.
                                List<Entry> list = getAll();
                                yestodayList.clear();
                                for (int i = 0; i < list.size(); i++) {
                                    Object object = list.get(i);
                                    if (object instanceof Chat) {
                                        yestodayList.add((Chat) list.get(i));
                                    }
                                }
                                // Started only after yestodayList is filled, so the requests never
                                // overlap.
                                EventProxy.getInstance().command(eventId, "localFortune", yesday, null, true, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        super.callback();
                                        if (ret == 1) {
                                            runOnUiThread(() -> {
                                                List<Entry> list = getAll();
                                                chatList.clear();
                                                for (int i = 0; i < list.size(); i++) {
                                                    Object object = list.get(i);
                                                    if (object instanceof Chat) {
                                                        chatList.add((Chat) list.get(i));
                                                    }
                                                }


                                                // The third request, for offset 1, starts only after
                                                // chatList is filled.
                                                EventProxy.getInstance().command(eventId, "localFortune", temDay, null, true, new CommandCallback() {
                                                    @Override
                                                    public void callback() {
                                                        super.callback();
                                                        if (ret == 1) {
                                                            runOnUiThread(() -> {
                                                                List<Entry> list = getAll();
                                                                tomorrowList.clear();
                                                                for (int i = 0; i < list.size(); i++) {
                                                                    Object object = list.get(i);
                                                                    if (object instanceof Chat) {
                                                                        tomorrowList.add((Chat) list.get(i));
                                                                    }
                                                                }
                                                                // Assigned only after the third reply, when all
                                                                // three lists are filled, together with the four
                                                                // ints read from the Intent before the chain began.
                                                                fragment = CalculatePageerFragment.newInstance(yestodayList, chatList, tomorrowList, monthOfYear, dayOfMonth, symbol, fromFlag, radius);

                                                            });
                                                        }
                                                    }
                                                });
                                            });
                                        }
                                    }
                                });
                            });
                        }
                    }
                });
                break;
            case FRAGMENT_SPACE:
                // The title and "eventId" and "symbol" come from goSpace; a missing symbol arrives
                // as 0.
                setActionBarTitle(getIntent().getStringExtra("title"));
                fragment = SpaceFragment.newInstance(getIntent().getLongExtra("eventId", 0), getIntent().getIntExtra("symbol", 0));
                break;
            case FRAGMENT_INVITE_FRIENDS:
                actionBar.show();
                // "onChain" and "title" come from go(Activity, String, String, int).
                String onChain = getIntent().getStringExtra("onChain");
                setActionBarTitle(getIntent().getStringExtra("title"));
                fragment = InviteFriendsFragment.newInstance(onChain);
                break;
            case FRAGMENT_ADD_FRIEND_QRCODE:
                // Written by the six-argument go overload, which adds "onChain" to the title,
                // content and data keys used by FRAGMENT_QRCODE.
                fragment = InviteQrCodeFragment.newInstance(getIntent().getStringExtra("title"),getIntent().getStringExtra("content"),getIntent().getStringExtra("onChain"),getIntent().getByteArrayExtra("data"));
                break;
            case FRAGMENT_BACK_UP_ACCOUNT:
                fragment = BackUpAccountFragment.newInstance();
                break;
            case FRAGMENT_FORGET_ACCOUNT:
                // There is no break here, so control falls into default, whose only statement is
                // break; the effect is the same as ending this case.
                fragment = ForgetPasswordFragment.newInstance();
            default:
                break;
        }

        // Only cases that assigned fragment synchronously reach the container here.
        // FRAGMENT_SAT_SUBJECT_CHAT and unknown flags leave it null, so nothing is added. A screen
        // recreated (e.g. turned) gets its new fragment in place of the restored one.
        if (fragment != null) {
            // onCreate runs before any state is saved, so a plain commit is used here, unlike in
            // the async callbacks.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,fragment).show(fragment).commit();
        }
    }


    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops bus events from reaching an activity that is
        // being torn down.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * 切换语言监听
     * @param event 切换语言事件
     */
    @Subscribe
    public void whenSwitchLanguage(SwitchLanguageEvent event){
        // Closes the activity on any language switch; the fields of the event are not read.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards to the fragment field, so results go to the fragment most recently assigned by
        // onCreate, a callback or a bus handler.
        fragment.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * The id is stored under "channelId", which FRAGMENT_NOTIFICATION_TYPE reads as the event to
     * fetch; the caller passes the flag.
     */
    public static void goNotificationChannel(Context context, int flag, long fid) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("channelId", fid);
        context.startActivity(intent);
    }

    public static void goTransferZodiac(Activity context, String title, long tid) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_TRANSFER_ZODIAC);
        intent.putExtra("title", title);
        intent.putExtra("tid", tid);
        // Starts the screen for a result with the fixed request code 49, which the calling
        // activity must match in its own onActivityResult.
        context.startActivityForResult(intent,49);
    }

    public static void goTransferZodiac(Activity context, String title, long tid,String contractName) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_TRANSFER_ZODIAC);
        intent.putExtra("title", title);
        intent.putExtra("tid", tid);
        intent.putExtra("contractName", contractName);
        // Uses the same request code 49 as the three-argument overload, so the caller cannot tell
        // the two launches apart by code.
        context.startActivityForResult(intent,49);
    }

    public static void goClaimZodiac(Activity context) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_CLAIM_ZODIAC);
        // Fixed request code 50; the claim screen hides the action bar.
        context.startActivityForResult(intent,50);
    }


    public static void goImportZodiac(Context context) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_IMPORT_ZODIAC);
        context.startActivity(intent);
    }

    public static void goZodiacMotherList(Activity context) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_ZODIAC_BREED_LIST);
        context.startActivity(intent);
    }

    /**
     * The three ids are read back under the keys "father_id", "mother_id" and "child_id".
     */
    public static void goZodiacBreedStatus(Context context, Long fatherId, Long motherId, Long childId) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_BREED_ZODIAC);
        intent.putExtra("father_id", fatherId);
        intent.putExtra("mother_id", motherId);
        intent.putExtra("child_id", childId);
        context.startActivity(intent);
    }

    public static void goZodiacLottery(Context context, int type) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_ZODIAC_LOTTERY);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * The caller chooses the flag, so these extras take effect only when it passes
     * FRAGMENT_SET_ALAMR.
     */
    public static void goSetAlamrFragment(Context context, int flag, Long eventId, Long chatId, String[] time) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("eventId", eventId);
        intent.putExtra("chatId", chatId);
        intent.putExtra("times", time);
        context.startActivity(intent);
    }

    /**
     * Sets only the flag, for screens that need no extras; any case that reads extras gets their
     * defaults.
     */
    public static void go(Context context, int flag) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        context.startActivity(intent);
    }

    /**
     * Matches FRAGMENT_CUPID_TRIVIA and the quiz bus handler, which both read "channelId" and
     * "chatIds"; "accountId" drives the profile lookup that sets the title.
     */
    public static void go(Context context, int flag,long channelId, long[] chatList,String name,long accountId) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("channelId", channelId);
        intent.putExtra("chatIds", chatList);
        intent.putExtra("title",name);
        intent.putExtra("accountId",accountId);
        context.startActivity(intent);
    }

    /**
     * Used with FRAGMENT_IMAGE, FRAGMENT_VIDEO and FRAGMENT_QRCODE_SIGNIN, which each read only
     * "content".
     */
    public static void go(Context context, int flag, String content) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("content", content);
        context.startActivity(intent);
    }

    /**
     * Stores index under "number" as an int, which FRAGMENT_VOTE_RECEIVE_TYPE reads with
     * getIntExtra.
     */
    public static void go(Context context, int flag, int index, Long channelId, Long chatId, int endingFlag) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("number", index);
        intent.putExtra("chatId", chatId);
        intent.putExtra("channelId", channelId);
        intent.putExtra("endingFlag", endingFlag);
        context.startActivity(intent);
    }

    /**
     * Cases that read "number" with getLongExtra use this overload: room update, app music,
     * another user's cupid profile, monster profile and coin details.
     */
    public static void go(Context context, int flag, Long number) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("number", number);
        context.startActivity(intent);
    }

    /**
     * Pairs "number" with "text", the two keys read by FRAGMENT_SAT_USER_STATUS and
     * FRAGMENT_BROADCASTING_STATION.
     */
    public static void go(Context context, int flag, Long number, String text) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("number", number);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    /**
     * Same as the previous overload, with one more value stored under "cnumber".
     */
    public static void go(Context context, int flag, Long number,Long cnumber, String text) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("number", number);
        intent.putExtra("cnumber", cnumber);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    /**
     * Supplies the title, content and data keys read by FRAGMENT_QRCODE.
     */
    public static void go(Context context, int flag, String title, String content, byte[] data) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("data",data);
        context.startActivity(intent);
    }

    /**
     * Supplies the keys read by FRAGMENT_ADD_FRIEND_QRCODE, which adds "onChain".
     */
    public static void go(Context context, int flag, String title, String content,String onChain, byte[] data) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("data",data);
        intent.putExtra("onChain",onChain);
        context.startActivity(intent);
    }

    /**
     * Leaves "extra" unset, so FRAGMENT_ENTER_TEXT passes null as its fourth argument.
     */
    public static void goForResult(Activity activity, int flag, int requestCode, String title, String hint,String content) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("content", content);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Sets only the title, which is enough for flags whose case reads just "title", such as
     * FRAGMENT_ADD_MUSIC.
     */
    public static void goForResult(Activity activity, int flag, int requestCode, String title) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("title", title);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The full FRAGMENT_ENTER_TEXT launch with all four string keys, started for a result under
     * the caller's request code.
     */
    public static void goForResult(Activity activity, int flag, int requestCode, String title, String hint,String content,String extra) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("content", content);
        intent.putExtra("extra", extra);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fixed request code 24; the target is passed as the screen's title.
     */
    public static void goForCash(Activity activity, String target) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_ENTER_CASH_AMOUNT);
        intent.putExtra("title", target);
        activity.startActivityForResult(intent, 24);
    }

    /**
     * The title is resolved from resources at launch time, in the caller's current language.
     */
    public static void goContact(Activity activity) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_ADD_FROM_CONTACT);
        intent.putExtra("title", activity.getResources().getString(R.string.contact_friends));
        activity.startActivity(intent);
    }

    /**
     * memberId travels under "fid", which FRAGMENT_CHOOSE_VROOM_MEMBERS reads with default -1.
     */
    public static void goChooseMembers(Activity activity, long memberId,boolean eosChain) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_CHOOSE_VROOM_MEMBERS);
        intent.putExtra("fid", memberId);
        intent.putExtra("eosChain", eosChain);
        intent.putExtra("title", activity.getResources().getString(R.string.choose_vroom_members));
        activity.startActivity(intent);
    }

    /**
     * The only way into the private FRAGMENT_CHOOSE_MESSAGE_MEMBERS flag from other classes.
     */
    public static void goMessageTarget(Activity activity,long cid){
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_CHOOSE_MESSAGE_MEMBERS);
        intent.putExtra("fid", cid);
        intent.putExtra("title", activity.getResources().getString(R.string.choose_message_members));
        activity.startActivity(intent);
    }


    /**
     * Static, so it is shared by all instances; it holds whatever list the last go(Activity, List,
     * int, int) call stored and is not written to the Intent.
     */
    private static List<Event> events;


    /**
     * chatList, tomorrowList and yestodayList are filled only by the FRAGMENT_CALCULATE request
     * chain and passed to CalculatePageerFragment.
     */
    private List<Chat> chatList = new ArrayList<>();
    private List<Chat> tomorrowList = new ArrayList<>();
    private List<Chat> yestodayList = new ArrayList<>();

    /**
     * The Bundle is copied into the Intent as is. Without a "flag" key, onCreate uses
     * FRAGMENT_REFLECT and loads the class under CLASS_PATH; with one, that flag's case runs
     * instead.
     */
    public static void reflectForResult(Activity activity, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    @Subscribe
    public void whenShowPair(ShowPairEvent event){
        // Hides the action bar and adds PairFragment with add, not replace, so it sits above the
        // current fragment. The field now points at PairFragment, so later activity results go to
        // it.
        if (event!=null){
            actionBar.hide();
            fragment = PairFragment.newInstance(event.sum,event.correctNumber,event.activeUserId,event.accessedUserId,event.channelId);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,fragment).show(fragment).commit();
            }
        }
    }

    @Subscribe
    public void whenShowQuiz(ShowQuizEvent event){
        if (event!=null){
            // Builds the same kind of fragment as FRAGMENT_CUPID_TRIVIA from this activity's own
            // launch extras, and adds it on top of the container's current contents.
            fragment = CardFragment.newInstance(this, 2, getIntent().getLongExtra("channelId", 0), getIntent().getLongArrayExtra("chatIds"));
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,fragment).show(fragment).commit();
            }
        }
    }

    /**
     * The list goes through the static field, not the Intent; only the flag and index are stored
     * as extras.
     */
    public static void go(Activity activity,List<Event> events,int index, int flag) {
        ContainerActivity.events = events;
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("index", index);
        activity.startActivity(intent);
    }

    /**
     * dataString is stored under "dataString", hourOfDay under "fromFlag" and minute under
     * "radius"; FRAGMENT_CALCULATE reads the last two by those names.
     */
    public static void goCalculate(Activity activity, long eventId, String dataString, int monthOfYear, int dayOfMonth, int symbol, int hourOfDay, int minute) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_CALCULATE);
        intent.putExtra("eventId", eventId);
        intent.putExtra("dataString", dataString);
        intent.putExtra("monthOfYear", monthOfYear);
        intent.putExtra("dayOfMonth", dayOfMonth);
        intent.putExtra("symbol", symbol);
        intent.putExtra("fromFlag", hourOfDay);
        intent.putExtra("radius", minute);
        activity.startActivity(intent);
    }

    /**
     * Supplies "eventId", "title" and "symbol", the three keys FRAGMENT_SPACE reads.
     */
    public static void goSpace(Activity activity, long eventId, String title, int symbol) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_SPACE);
        intent.putExtra("eventId", eventId);
        intent.putExtra("title", title);
        intent.putExtra("symbol", symbol);
        activity.startActivity(intent);
    }

    /**
     * Supplies "onChain" and "title" for FRAGMENT_INVITE_FRIENDS; the caller passes the flag.
     */
    public static void go(Activity activity,String onChainType,String title,int flag){
        Intent intent = new Intent(activity,ContainerActivity.class);
        intent.putExtra("flag",flag);
        intent.putExtra("onChain",onChainType);
        intent.putExtra("title",title);
        activity.startActivity(intent);
    }
}
