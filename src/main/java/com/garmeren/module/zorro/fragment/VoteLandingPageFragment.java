/*
 * Shows the screen after a vote: the vote count, a reminder checkbox, back and share buttons, and
 * an optional ad slot. endingFlag chooses between the coins/message view and the reminder view,
 * and the checkbox state drives a one-day broadcast alarm carrying channelId. Two background
 * requests start in onCreateView: a profile lookup that may lead to loading ads, and a channel
 * event lookup for the reminder text. A chat lookup starts when share is tapped. Each callback
 * checks that the fragment is still attached before posting work to the UI thread.
 */
package com.garmeren.module.zorro.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.widget.FontTextView;

public class VoteLandingPageFragment extends Fragment {
    /**
     * Broadcast action for the reminder alarm; both the first scheduling and the checkbox listener
     * build their Intent with it.
     */
    public static String ACTION = "com.garmeren.livebox.BOOT_COMPLETED";
    /**
     * The two endingFlag values onCreateView handles; any other value leaves the layout's own
     * visibilities and checkbox state.
     */
    private static int RECEIVEFLAG = 0;
    private static int ENDINGFLAG = 1;
    private FontTextView numberTv;
    private FontTextView  message;
    private Button backBtn;
    private Button shareBtn;

    private LinearLayout adsContainer;

    /**
     * These fields are set only by newInstance and are not stored in an arguments Bundle, so they
     * exist only on that instance.
     */
    private int number;
    private Long channelId;
    private int endingFlag;
    private Long chatId;
    private AdsProxy adsProxy;
    private CheckBox remindCb;
    private LinearLayout remindMeLayout, cointsLAyout;
    private FontTextView remindMeInfo;

    public static VoteLandingPageFragment newInstance(Long channelId, int number, Long chatId, int endingFlag) {
         VoteLandingPageFragment fragment = new VoteLandingPageFragment();
         fragment.channelId= channelId;
         fragment.number = number;
         fragment.chatId = chatId;
         fragment.endingFlag = endingFlag;
         return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vote_landing_page, container, false);
        numberTv = (FontTextView) view.findViewById(R.id.number_vote_landing);
        backBtn = (Button) view.findViewById(R.id.back_vote_landing);
        shareBtn = (Button) view.findViewById(R.id.share_vote_landing);
        adsContainer = (LinearLayout) view.findViewById(R.id.ads_container);
        // The count is shown as plain decimal text, for example 12 becomes "12".
        numberTv.setText(number+"");

        remindCb = (CheckBox) view.findViewById(R.id.cb_remind);
        remindMeLayout = (LinearLayout)view.findViewById(R.id.remind_layout);
        cointsLAyout = (LinearLayout)view.findViewById(R.id.ll_container);
        remindMeInfo = (FontTextView)view.findViewById(R.id.tv_info_remind);
        message = (FontTextView) view.findViewById(R.id.message_vote_landing);

        //根据投票是否结束显示不同的案文
        if (endingFlag == RECEIVEFLAG){
            cointsLAyout.setVisibility(View.VISIBLE);
            message.setVisibility(View.VISIBLE);
            remindMeLayout.setVisibility(View.GONE);
            // setChecked runs before the listener is attached, so it does not fire it; the check
            // just below schedules the alarm instead.
            remindCb.setChecked(false);
        }else if (endingFlag == ENDINGFLAG){
            cointsLAyout.setVisibility(View.GONE);
            message.setVisibility(View.GONE);
            remindMeLayout.setVisibility(View.VISIBLE);
            remindCb.setChecked(true);
        }

        // The checkbox starts from endingFlag and the reminder follows it; the user can turn it
        // off. Request code 0 and an equal Intent give the same PendingIntent, so AlarmManager
        // replaces an earlier pending alarm rather than adding a second one.
        if (remindCb.isChecked()){
            // 24*60*60*1000 is 86,400,000 ms, well within int range.
            AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ACTION);
            intent.putExtra("channelId",channelId);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Fire the reminder one day from now
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 24*60*60*1000, alarmIntent);
        }
        // Each toggle rebuilds the same PendingIntent. Checking reschedules the alarm a full day
        // from the tap, and unchecking cancels the one pending.
        remindCb.setOnCheckedChangeListener((button, checked) -> {
            AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ACTION);
            intent.putExtra("channelId", channelId);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (checked) {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 24 * 60 * 60 * 1000, alarmIntent);
            } else {
                alarmMgr.cancel(alarmIntent);
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat is fetched fresh on every tap before sharing, so the shared text and
                // URL reflect the server's current copy.
                ChatProxy.getInstance().getChat(chatId, true, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat) {
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) return;
                                // The title reads "From <account> (<app name>)". The body is the
                                // chat Title, or its Message when Title is empty. The file URL is
                                // signed through TransferMgr, or null when the chat has none.
                                final ShareEntry entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + getContext().getResources().getString(R.string.app_name) + ")",
                                        !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message, chat.getShareUrl(),
                                        !TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null,
                                        chat.getAccountName(), "", chat);
                                // Already on the UI thread; this posts the share as a further task
                                // that runs after the current one returns.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShareHelper.sendShare(getActivity(), entry);
                                    }
                                });
                            }
                        });
                    }

                });
            }
        });

        // Ads are considered only when DateUtil.isCreatToday says the account was not created
        // today; the channel event then decides.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!DateUtil.isCreatToday(event.CreateTime)) {
                            EventProxy.getInstance().getEvent(channelId, true, new EventCallback() {
                                @Override
                                public void callback(final Event channelEvent) {
                                    if (getActivity() == null) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() == null) return;
                                            String topAds = channelEvent.getTransferInfo("topAds");
                                            // topAds "0" always suppresses ads and "1" always
                                            // shows them. Any other value, including null, falls
                                            // back to the global AppConfiguration topAds being 1.
                                            if (!"0".equals(topAds) && (1 == AppConfiguration.get().topAds || "1".equals(topAds))) {
                                                adsContainer.setVisibility(View.VISIBLE);
                                                // The proxy is kept in a field after it fills
                                                // adsContainer.
                                                adsProxy = new AdsProxy();
                                                adsProxy.insertAds(getActivity(), adsContainer, 2);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });

        // The reminder text is filled in only when the callback's ret is 1; otherwise the view
        // keeps its layout text.
        EventProxy.getInstance().getEvent(channelId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            remindMeInfo.setText(event.getTransferInfo("remindMe"));
                        }
                    });
                }
            }
        });
        return view;
    }

}
