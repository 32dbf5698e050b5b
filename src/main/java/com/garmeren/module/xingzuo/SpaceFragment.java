/*
 * Shows a zodiac event's cover image for one symbol with the user's points, and runs timed "meteor
 * shower" rounds in which chats fall across the screen. onCreateView registers with the bus, binds
 * views, then fetches the event, which fills ircInterval, ircMax and irc and loads the cover.
 * After the cover loads, FishAlarm is registered once per instance, and the first visit also
 * schedules a repeating alarm, recorded by the "fishFlag" preference. A round starts from the
 * dialog's confirm button or from a PopFishEvent. craatDiamonds sends the irc command, picks
 * chats, animates the progress bar and, 3 seconds later, drops them through FallingLayout. Points
 * are fetched again on UpDateActionBarPoints, which a claimed ObtainMeteoroliteEvent posts after
 * its comment is sent.
 */
package com.garmeren.module.xingzuo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.broadcastreceiver.FishAlarm;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.linglongcat.animationview.FallingLayout;
import com.garmeren.module.linglongcat.events.PopFishEvent;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.garmeren.module.xingzuo.events.ObtainMeteoroliteEvent;
import com.garmeren.module.xingzuo.view.MagicProgressBar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 *  星座宇宙Fragment
 */
public class SpaceFragment extends Fragment {

    /**
     * Seeded with the current time; addDiamond and addImage draw image counts and screen positions
     * from it.
     */
    private Random random = new Random(System.currentTimeMillis());
    private ImageView imageView,diamondView,diamond1, diamond2, diamond3;
    private int imageViewsSize = 0;
    /**
     * w and h give only the aspect ratio that addImage uses to derive the usable width from the
     * screen height.
     */
    int w = 1920;
    int h = 1160;
    private RelativeLayout diamondLayout;
    private FallingLayout mFallingLayout;

    private FontTextView pointsView;
    private View footView;
    private FontTextView textInfo;
    private RoundedImageView diceBtn;
    /**
     * eventId and symbol are set on the instance by newInstance and are not stored in the
     * arguments Bundle.
     */
    private Long eventId;
    private int symbol;
    private MagicProgressBar progressBar;
    private LinearLayout diamondGrayLayout;
    /**
     * ircInterval is the alarm period in seconds and irc the command id sent for each round. Both
     * stay null until initData's callback parses them, and ircMax stays 0 until then.
     */
    private Long ircInterval,irc;
    private int ircMax;
    /**
     * Reused by every round: cleared, then refilled with the chats picked for that round.
     */
    private List<Chat> chatList = new ArrayList<>();
    private LinearLayout  progressBarLayout;
    /**
     * Non-null only once lodeCover has registered it, which lets onDestroy tell whether there is
     * anything to unregister.
     */
    private FishAlarm fishAlarm = null;
    /**
     * Copy of the "fishFlag" preference; true means no repeating alarm has been scheduled from
     * this code yet.
     */
    private boolean fishFlag = true;
    /**
     * Acts as a counter: 1 before the receiver is registered, 2 after, so a second cover load does
     * not register it again.
     */
    private int fishFlag1 = 1;
    private IntentFilter mIntentFilter = null;
    private SharedPreferences sharedPreferences;
    /**
     * The same action is used by both PendingIntents and by the receiver's filter, so the alarm
     * broadcasts reach FishAlarm.
     */
    public static String ACTION_ALARM = "com.garmeren.livebox.action_alarm";
    private boolean isStart = false;


    /**
     * Passes eventId and symbol as fields instead of arguments; the empty Bundle is still
     * attached.
     */
    public static SpaceFragment newInstance(Long eventId,int symbol) {
        Bundle bundle = new Bundle();
        SpaceFragment fragment = new SpaceFragment();
        fragment.setArguments(bundle);
        fragment.eventId = eventId;
        fragment.symbol = symbol;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        footView = inflater.inflate(R.layout.fragment_space, container, false);
        // Paired with the unregister in onDestroy; the @Subscribe methods below get events only
        // while registered.
        EventBus.getBus().register(this);
        initView(footView);
        // initData and upDataPoint each start an independent network request, so the event and the
        // points may arrive in either order.
        initData();
        upDataPoint();

        return footView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
        if (fishAlarm != null) {
            getActivity().unregisterReceiver(fishAlarm);
            fishAlarm.unRegister();
        }
    }


    private void initView(View view) {
        mFallingLayout = view.findViewById(R.id.falling_layout);
        imageView = view.findViewById(R.id.image_large);
        diamondLayout = view.findViewById(R.id.diamond_layout);
        diamondView = view.findViewById(R.id.box_space);
        pointsView = view.findViewById(R.id.points_view);
        diamond1 = view.findViewById(R.id.diamond_image1);
        diamond2 = view.findViewById(R.id.diamond_image2);
        diamond3 = view.findViewById(R.id.diamond_image3);
        diceBtn = view.findViewById(R.id.restart);
        textInfo = view.findViewById(R.id.text_info);
        progressBarLayout = view.findViewById(R.id.progress_bar_layout);
        progressBar = view.findViewById(R.id.progress_bar);

        // The "zjl" preferences file holds the "fishFlag" boolean. Because it outlives the
        // fragment, an alarm scheduled on one visit is not scheduled again on the next.
        sharedPreferences = getActivity().getSharedPreferences("zjl", Context.MODE_PRIVATE);

        diceBtn.setOnClickListener(clickedView -> new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog).setTitle(R.string.start_liuxingyu_info).setPositiveButton(R.string.sure, (dialog, which) -> {
            if (ircInterval == null)
                return;
            Intent intent = new Intent();
            intent.setAction(ACTION_ALARM);
            // Request code 0 with FLAG_UPDATE_CURRENT matches the PendingIntent in lodeCover.
            // setRepeating therefore replaces any alarm already set for it instead of adding a
            // second one.
            PendingIntent pi = PendingIntent.getBroadcast(getActivity(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            // The alarm repeats every ircInterval seconds; the factor 1001 makes each period one
            // millisecond per second longer than exact seconds. ircInterval is null until
            // initData's callback runs, so confirming before then does nothing.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000,  ircInterval * 1001 , pi);

            // Clearing the flag stops lodeCover from rescheduling the alarm on later cover loads.
            SharedPreferences.Editor xingzuoTimeEditor = sharedPreferences.edit();
            xingzuoTimeEditor.putBoolean("fishFlag",false);
            xingzuoTimeEditor.commit();

            // While isStart is true, PopFishEvent no longer starts a round, so the alarm's first
            // ring, a second after, does not start the user-started shower twice.
            isStart = true;
            craatDiamonds(irc);
            textInfo.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.VISIBLE);
            dialog.dismiss();
        }).setNegativeButton(getActivity().getString(R.string.cancel), (dialog, which) -> dialog.dismiss()).show());
    }

    private void initData() {
        // Result arrives on a callback thread, which is why the fields are set inside
        // runOnUiThread.
        EventProxy.getInstance().getEvent(eventId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                // ret == 1 is the success test used by every callback here. The getActivity check
                // drops results that arrive after the fragment has detached.
                if (ret == 1 && event != null && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // These keys are read only when all are present; a non-numeric value makes
                        // the parse throw on the UI thread.
                        if (event.hasTransferInfo("ircInterval") && event.hasTransferInfo("ircMax") && event.hasTransferInfo("irc")) {
                            ircInterval = Long.parseLong(event.getTransferInfo("ircInterval"));
                            ircMax = Integer.parseInt(event.getTransferInfo("ircMax"));
                            irc = Long.parseLong(event.getTransferInfo("irc"));
                        }
                        // The cover loads even when the shower keys are missing. ircInterval then
                        // stays null, and onSuccess skips all alarm setup.
                        lodeCover(event);
                    });
                }
            }
        });
    }

    private void  lodeCover(Event mEvent) {
        if (mEvent == null || TextUtils.isEmpty(mEvent.CoverUrl))
            return;

        // The symbol is appended to the base URL, so a CoverUrl ending in "cover_" with symbol 5
        // loads "...cover_5.jpg".
        String url = mEvent.CoverUrl + symbol + ".jpg";

        Picasso.with(getActivity()).load(url).into(imageView,new Callback() {
            @Override
            public void onSuccess() {
                // Alarm setup waits for both a loaded cover and parsed shower settings. Checking
                // ircInterval guards the unboxing in ircInterval * 1001.
                if (mEvent.hasTransferInfo("irc") && ircInterval != null) {
                    // Re-read on every load, so a flag cleared by the dialog on an earlier visit
                    // is seen here.
                    fishFlag = sharedPreferences.getBoolean("fishFlag",true);
                    if (fishFlag1 == 1) {
                        mIntentFilter = new IntentFilter(ACTION_ALARM);
                        fishAlarm =new FishAlarm();
                        getActivity().registerReceiver(fishAlarm, mIntentFilter);
                        fishFlag1 = fishFlag1 + 1;
                    }
                    if (fishFlag) {
                        Intent intent = new Intent();
                        intent.setAction(ACTION_ALARM);
                        PendingIntent pi = PendingIntent.getBroadcast(getActivity(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                        // Same period as the dialog's alarm but starting 2 seconds out. Since both
                        // use the same PendingIntent, whichever call comes last decides the
                        // schedule.
                        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000,  ircInterval * 1001 , pi);

                        SharedPreferences.Editor xingzuoTimeEditor = sharedPreferences.edit();
                        xingzuoTimeEditor.putBoolean("fishFlag",false);
                        xingzuoTimeEditor.commit();

                    }
                }

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Starts a meteor-shower round: runs the irc command, picks up to four chats at random,
     * animates the progress bar, then drops the diamonds after 3 seconds.
     */
    private void craatDiamonds(Long irc) {
        // Null or zero means the event has no shower configured, so no command is sent.
        if (irc == null || irc == 0)
            return;

        EventProxy.getInstance().command(irc, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                super.callback();
                if (ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Each of the four indices in floatNums is used only if it is below
                        // chatList1's size, and non-Chat elements are skipped. A short list
                        // therefore yields fewer than four chats, possibly none.
                        int[] floatNums = Util.randSort(1, 4, 4);
                        chatList.clear();
                        List chatList1 = getAll();
                        if (chatList1 != null && chatList1.size() > 0) {
                            for (int i = 0; i < 4; i++) {
                                if (chatList1.size() > floatNums[i]) {
                                    if (chatList1.get(floatNums[i]) instanceof Chat)
                                        chatList.add((Chat) chatList1.get(floatNums[i]));
                                }
                            }
                        }

                        // Every 300 ms the UI thread raises the bar by 6 percent until getPercent
                        // reaches 100; starting from 0 that takes 17 steps, about 5.1 seconds. The
                        // percent is not reset here, so a bar already at 100 ends the loop at
                        // once.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (progressBar.getPercent() < 100) {
                                    try {
                                        Thread.sleep(300);
                                        if (getActivity() != null)
                                            getActivity().runOnUiThread(() -> progressBar.setSmoothPercent(progressBar.getPercent() + 6));
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                        // Posting on textInfo runs the drop on the UI thread 3 seconds after the
                        // command succeeds, while the bar may still be filling.
                        textInfo.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addDiamondImage(chatList);
                            }
                        }, 3000);
                    });

                }
            }
        });
    }

    private void addDiamondImage(List<Chat> chatList) {
        // An empty pick is padded with five blank Chat objects, so a round always has something to
        // drop.
        if (chatList.size() == 0) {
            for (int i = 0; i < 5; i++) {
                chatList.add(new Chat());
            }
        }
        textInfo.setVisibility(View.GONE);
        mFallingLayout.addFallingBody(ircMax, getActivity(), chatList, null, diamondView);
        // The progress bar is hidden once the drop starts; textInfo reappears only after the
        // 90-second clean-up below.
        progressBarLayout.setVisibility(View.GONE);
        // After 90 seconds the falling bodies are removed and the info text is shown again, ending
        // the round.
        mFallingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFallingLayout.clean();
                textInfo.setVisibility(View.VISIBLE);
            }
        }, 90 * 1000);
    }


    /**
     *  发钻石
     * @param irc
     */
    private void addDiamond(int ircMax, Long irc) {
        // Unlike craatDiamonds there is no null check, so irc must be non-null here.
        if (irc == 0)
            return;

        EventProxy.getInstance().command(irc, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                super.callback();
                if (ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chats != null) {
                                // nextInt(ircMax + 1) returns 0 to ircMax, and 0 is raised to 1;
                                // with ircMax 3 the result is 1, 2 or 3. ircMax must be at least
                                // 0, or nextInt throws.
                                imageViewsSize = random.nextInt(ircMax + 1);
                                if (imageViewsSize == 0) {
                                    imageViewsSize = 1;
                                }
                                if (imageViewsSize == ircMax + 1) {
                                    imageViewsSize = 1;
                                }
                                // As in craatDiamonds, only indices below chats' size are used, so
                                // at most ircMax chats are collected.
                                int[] floatNums = Util.randSort(1, ircMax, ircMax);
                                chatList.clear();
                                if (chats != null && chats.size() > 0) {
                                    for (int i = 0; i < ircMax; i++) {
                                        if (chats.size() > floatNums[i])
                                            chatList.add(chats.get(floatNums[i]));
                                    }
                                }
                                addImage(chatList);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     *  发钻石图片
     * @param chatList
     */
    private void addImage(List<Chat> chatList) {
        if (chatList != null){
            diamondLayout.setVisibility(View.VISIBLE);
            // Old images are removed first, so each call replaces the previous set instead of
            // adding to it.
            diamondLayout.removeAllViews();

            // Example at density 3 with a 1100 px screen: 100dp is 300 px, so height is 800. Width
            // is 1920 * 800 / 1160 = 1324 minus 300, giving 1024, and tops fall in 0 to 265. Width
            // must stay positive for nextInt.
            int height = SystemUtil.getScreenHeight(getActivity()) - Util.dip2px(getContext(),100);
            int width = (w * height / h) - Util.dip2px(getContext(),100) ;
            int halfHeight = height /2;

            for (int k = 0; k < chatList.size(); k++) {
                int left = random.nextInt(width);
                int top = random.nextInt(halfHeight * 2/3);

                ImageView imageView = new ImageView(getActivity());
                // Each chat gets a 40dp square at a random margin. Its picture is loaded only when
                // FileUrl is non-empty; otherwise the view stays blank.
                RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(Util.dip2px(getContext(),40), Util.dip2px(getContext(),40));
                imageViewParams.topMargin = top;
                imageViewParams.leftMargin = left;
                diamondLayout.addView(imageView,imageViewParams);
                if (!TextUtils.isEmpty(chatList.get(k).FileUrl)) {
                    Picasso.with(getActivity()).load(chatList.get(k).FileUrl).into(imageView);
                }
            }
        }
    }


    private void upDataPoint() {
        // Fetches the current account's profile; its Points value is appended to the zodiac points
        // label on the UI thread.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                if (ret == 1 && event != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pointsView.setText(getString(R.string.zodiac_points) + event.Points);
                        }
                    });
                }
            }
        });
    }


    @Subscribe
    public void whenUpdateActionBarPoints(UpDateActionBarPoints updateActionBarPoints){
        // Any non-null event triggers a fresh fetch; the event's contents are not read.
        if (updateActionBarPoints != null) {
            upDataPoint();
        }
    }


    @Subscribe
    public void whenObtainMeteorolite(ObtainMeteoroliteEvent obtainEvent){
        // Only events flagged isUpdatePoints send the comment, which references the chat's ID
        // through the "referenceid" property.
        if (obtainEvent.isUpdatePoints) {
            getActivity().runOnUiThread(() -> {
                List<NameValue> properties = NameValue.list();
                properties.add(new NameValue("referenceid", obtainEvent.mChat.ID));
                CommentProxy.getInstance().sendComment(obtainEvent.mChat.FollowingID, obtainEvent.mChat.ID, 6, 23, properties, new CommentCallback() {
                    @Override
                    public void callback(Comment comment) {
                        // The callback does not test ret or comment before posting
                        // UpDateActionBarPoints. This fragment receives that event itself and
                        // refreshes the points.
                        CLog.e("TAG", "=======领取成功=======");
                        if (getActivity() == null)
                            return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new UpDateActionBarPoints(true));
                            }
                        });
                    }
                });
            });
        }
    }

    /**
     * Shares its name with the points handler above; Otto tells them apart by parameter type, so
     * this one receives only PopFishEvent.
     */
    @Subscribe
    public void whenUpdateActionBarPoints(PopFishEvent popFishEvent){
        // Alarm broadcasts arrive as PopFishEvent and start a round, except the first one after
        // the user started one from the dialog; the later ones start rounds again.
        if (popFishEvent != null && !isStart) {
            craatDiamonds(irc);
        }
        // Reset after every PopFishEvent, so one dialog start skips exactly one event.
        isStart = false;
    }

    private void startAnimation(ImageView diamond1, ImageView diamond2, ImageView diamond3) {
    }

}
