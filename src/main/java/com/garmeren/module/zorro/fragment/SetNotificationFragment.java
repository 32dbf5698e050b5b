/*
 * Lets the user tick daily reminder times from a list of "HH:mm" strings and schedules a repeating
 * broadcast for each ticked time. initList builds the list. It prefills ticks from a Boolean list
 * stored as JSON under "listStr" in the "user" preferences, and it pre-ticks the quarter-past slot
 * nearest the current time. When the done action is picked, onOptionsItemSelected cancels earlier
 * alarms by request code, reads the ticks from the AlamrAdapter, schedules the ticked times with
 * setAlarm, saves the ticks and finishes the activity. The times list must be set through
 * newInstance or the arguments before onCreateView runs, because initList and the done action both
 * index into it.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.module.zorro.adapter.AlamrAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SetNotificationFragment extends Fragment {
    /**
     * Broadcast action for every alarm scheduled and cancelled here; cancelling only matches
     * alarms built with this same action.
     */
    public static String ACTION = "com.garmeren.livebox.BOOT_COMPLETED";

    public static String TAG = SetNotificationFragment.class.getSimpleName();
    /**
     * One day in milliseconds (86,400,000), used both to push a past time to tomorrow and as the
     * repeat interval.
     */
    public static long day = 24 * 60 * 60 * 1000;

    /**
     * alamrList feeds the adapter, alamrList1 is the copy handed to cancleAlarm, and alamrTime
     * holds only the ticked times for setAlarm.
     */
    private List<String> alamrList = new ArrayList<>();
    private List<String> alamrList1 = new ArrayList<>();
    private List<Boolean> type;
    /**
     * Tick state per row, index-aligned with strTimesList.
     */
    private List<Boolean> initialType = new ArrayList<>();
    private List<String> alamrTime = new ArrayList<>();
    private String [] strTimesList;
    private RecyclerView recyclerView;
    private Activity mActivity;
    private AlamrAdapter adapter;
    private Event mEvent;
    private Chat mChat;
    private Long eventId;
    private Long chatId;


    /**
     * The ids and times are also kept in the arguments bundle, so they can be restored after the
     * system recreates the fragment.
     */
    public static SetNotificationFragment newInstance(Activity activity, Long eventId, Long chatId, String [] strTimesList) {
        Bundle args = new Bundle();
        SetNotificationFragment fragment = new SetNotificationFragment();
        args.putSerializable("eventId", eventId);
        args.putSerializable("chatId", chatId);
        args.putStringArray("strTimesList", strTimesList);
        fragment.setArguments(args);
        fragment.mActivity = activity;
        fragment.eventId = eventId;
        fragment.chatId = chatId;
        fragment.strTimesList = strTimesList;
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // After the system recreates the fragment, the activity set by newInstance is gone, so the
        // host activity is used instead.
        if (mActivity == null) {
            mActivity = getActivity();
        }
        Bundle args = getArguments();
        // The arguments are read only when newInstance has not already filled the fields.
        if (strTimesList == null && args != null) {
            eventId = (Long) args.getSerializable("eventId");
            chatId = (Long) args.getSerializable("chatId");
            strTimesList = args.getStringArray("strTimesList");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_notification, parent, false);
        initView(view);
        initList();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
            String listStr = sharedPreferences.getString("listStr", null);
            if (TextUtils.isEmpty(listStr)) {
                for(int i = 0;i < 24; i++) {
                    initialType.add(false);
                }
            } else {
                initialType = new Gson().fromJson(listStr, new TypeToken<ArrayList<Boolean>>() {
                }.getType());
            }
            alamrList1.clear();
            for (int j = 0; j < strTimesList.length; j++) {
                alamrList1.add(strTimesList[j]);
            }
            // Cancels request codes 0 to length-1, which covers every code setAlarm numbers, as
            // long as the ticked times never outnumber the listed ones.
            cancleAlarm(alamrList1);
            // The ticks come back in row order; index i maps to strTimesList[i], so the adapter's
            // list must not be longer than the times list.
            type = adapter.getBoollern();
            alamrTime.clear();
            // Example: ticks [false, true, true] over ["08:15","09:15","10:15"] give alamrTime
            // ["09:15","10:15"], which are scheduled with request codes 0 and 1.
            for (int i = 0; i < type.size(); i++) {
                if (type.get(i)) {
                    alamrTime.add(strTimesList[i]);
                }
            }
            setAlarm(alamrTime);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("listStr", new Gson().toJson(type));
            // commit writes synchronously, so the saved ticks are stored before the activity
            // finishes.
            editor.commit();
            getActivity().finish();
        }

        return super.onOptionsItemSelected(item);
    }


    private void initView(View view) {
        recyclerView = view.findViewById(R.id.alamr_listView);
    }


    private void cancleAlarm(List<String> alamrList) {                 //取消之前的推送
        Intent intent = new Intent();
        intent.setAction(ACTION);
        for (int i = 0; i < alamrList.size(); i++) {
            // AlarmManager matches a PendingIntent by request code and intent action, not by
            // extras, so this intent without channelId still removes the alarms setAlarm
            // registered under the same code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, i, intent, 0);
            AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }


    private void setAlarm(List<String> alamrList) {              //提前一分钟抛广播
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.putExtra("channelId", eventId);
        for (int i = 0; i < alamrList.size(); i++) {
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this code,
            // so the current eventId travels as channelId.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
            // The times are "HH:mm" of the day; today's date makes them a moment to schedule.
            long time = DateUtil.getStringToDate(DateUtil.getmoutianMD(0) + " " + alamrList.get(i) + ":00", "yyyy-MM-dd HH:mm:ss");
            // Each alarm fires one minute ahead of its listed time.
            time = time - 1 * 60 * 1000;
            long currentTime = System.currentTimeMillis();
            // Example: at 10:30, "10:15" gives 10:14 today, which has already passed, so the first
            // alarm is at 10:14 tomorrow.
            if (time <= currentTime) {
                time = time + day;
            }
            // Repeats daily with RTC_WAKEUP; inexact repeating lets the system shift each
            // delivery.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, day, pendingIntent);
        }
    }


    private void initList() {                           //创建数据 取之前缓存的数据
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
        String listStr = sharedPreferences.getString("listStr", null);
        // Without stored ticks, 24 unticked rows are assumed, so the set call below needs every
        // matching index to be under 24.
        if (TextUtils.isEmpty(listStr)) {
            for(int i = 0;i < 24; i++) {
                initialType.add(false);
            }
        } else {
            initialType = new Gson().fromJson(listStr, new TypeToken<ArrayList<Boolean>>() {
            }.getType());
        }
        long hour;
        Calendar ca = Calendar.getInstance();
        long minute = ca.get(Calendar.MINUTE);
        // Rounds to a quarter past: a minute under 15 keeps the current hour, and a later minute
        // moves to the next hour. With the hour at 9, 09:10 gives "09:15" and 09:40 gives "10:15".
        if (minute < 15) {
            hour = DateUtil.getCurrentHour();
        } else {
            hour = DateUtil.getCurrentHour() + 1;
        }
        String defaultTime;
        // Pads hours under 10 to two digits so the string can equal an "HH:mm" entry.
        if (hour < 10) {
            defaultTime = "0" + hour + ":15";
        } else {
            defaultTime = hour + ":15";
        }
        alamrList.clear();
        for(int j = 0; j < strTimesList.length; j++) {
            alamrList.add(strTimesList[j]);
        }
        // Only an exact string match gets ticked; stored ticks elsewhere stay as they were, and
        // with no match the list is unchanged.
        for (int i = 0; i < alamrList.size(); i++) {
            if (defaultTime.equals(alamrList.get(i))) {
                initialType.set(i, true);
            }
        }
        // The adapter receives the times and the tick states, index-aligned.
        adapter = new AlamrAdapter(alamrList, mActivity, initialType);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(adapter);
    }



}
