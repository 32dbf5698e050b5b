/*
 * Shows a zodiac sign picker in which a month wheel, a day wheel and a looping cover-flow carousel
 * all end in setConstellationData, which updates the carousel, image and label for one sign index.
 * On creation, refresh pulls the user's sign records from the chain into chatList, and setPrediet
 * uses them to label the single action button either calculate or redeem. A button click reads
 * that label back. It then either opens the calculation screen or runs a points check, a comment
 * send and an on-chain claim, which calls refresh again. monthPos, dayPos, symbol, chatList and
 * radius are the shared state.
 */
package com.garmeren.module.xingzuo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.xingzuo.adapter.Adapter;
import com.garmeren.module.xingzuo.listener.LoopScrollListener;
import com.garmeren.module.xingzuo.view.CoverFlowLayoutManger;
import com.garmeren.module.xingzuo.view.LoopView;
import com.garmeren.module.xingzuo.view.RecyclerCoverFlow;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrendFragment  extends Fragment {
    private FontTextView calculatedBtn;
    private LoopView monthView, dayView;
    private View footView;

    /**
     * Set from the locale language "zh"; chooses between numbered Chinese month and day labels and
     * the English month names.
     */
    private boolean isChainese;
    private DatePickerDialog dateDialog;
    /**
     * Today's date, captured in onCreateView; it gives the initial wheel positions and the default
     * date of the date dialog.
     */
    private int year, monthOfYear1, dayOfMonth1;
    /**
     * Written only by the date dialog's listener.
     */
    private int selectedMonth, selectedDay;
    /**
     * Built as year-month-day with a one-based month and no padding, so a March 7 pick gives month
     * part 3 and day part 7; it stays null until a date is picked and is passed to goCalculate as
     * is.
     */
    private String dataText;
    private List<String> monthList = new ArrayList<>(), dayList = new ArrayList<String>();
    /**
     * Zero-based indexes of the month and day wheels, so January is 0 and the 1st is 0; every
     * constellation lookup adds 1 to each.
     */
    private int monthPos = 0, dayPos = 0;
    private Event mEvent;
    private String monthOfYearText;
    //星座类型
    private RoundedImageView imageConstellation;
    private FontTextView textConstellation;
    /**
     * Carousel index reduced modulo 12; passed one-based to both goCalculate and redeem.
     */
    private int symbol;
    private String dayOfMonthText;
    private ProgressDialog progress;
    private RecyclerCoverFlow recyclerCoverFlow;
    /**
     * Starts at 100.0 and is only ever lowered by setPrediet, to the smallest Radius found in
     * chatList; goCalculate gets it truncated to int.
     */
    private double radius = 100.0;//最小的神谕值
    /**
     * Each successful refresh appends its records here, and nothing in this class removes them.
     */
    private List<Chat> chatList = new ArrayList<>();
    private EventActionBarHelper actionBarHelper;

    /**
     * The event is kept both as JSON in the arguments and in the field, because the field is gone
     * when the system recreates the fragment and only the Bundle survives.
     */
    public static TrendFragment newInstance(Event event) {
        Bundle args = new Bundle();
        args.putString("event", new Gson().toJson(event));
        TrendFragment f = new TrendFragment();
        f.setArguments(args);
        f.mEvent = event;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        footView = inflater.inflate(R.layout.fragment_trend, container, false);
        if (mEvent == null) {
            mEvent = new Gson().fromJson(getArguments().getString("event"), Event.class);
        }
        if ("zh".equals(getActivity().getResources().getConfiguration().locale.getLanguage())) {
            isChainese = true;
        } else {
            isChainese=false;
        }
        recyclerCoverFlow = footView.findViewById(R.id.list);
        calculatedBtn = footView.findViewById(R.id.calculate_btn);
        monthView = footView.findViewById(R.id.month_loop_view);
        dayView = footView.findViewById(R.id.day_loop_view);
        imageConstellation=footView.findViewById(R.id.image_constellation);
        textConstellation = footView.findViewById(R.id.text_constellation);
        // The action bar helper is created only when an event is available, which is why onDestroy
        // checks it for null.
        if (mEvent != null) {
            actionBarHelper = new EventActionBarHelper(getActivity(), mEvent);
            actionBarHelper.loadView(footView);
            actionBarHelper.setTitle(mEvent.DeviceName);
            actionBarHelper.setBackgroundColor(getActivity().getResources().getColor(R.color.barTint));
        }
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        monthOfYear1 = calendar.get(Calendar.MONTH);
        dayOfMonth1 = calendar.get(Calendar.DAY_OF_MONTH);
        calculatedBtn.setOnClickListener(view -> {
            calculated();
        });
        // A new month rebuilds the day list for that month's length before the sign is looked up;
        // with monthPos 2 and dayPos 4 the lookup gets month 3 and day "05".
        monthView.setLoopListener(new LoopScrollListener() {
            @Override
            public void onItemSelect(int item) {
                monthPos = item;
                initDayPickerView();
                int position = DateUtil.getConstellationPosition(monthPos + 1, StringUtil.format2LenStr(dayPos + 1));
                CLog.e("====月======", (monthPos + 1) + "==" + (dayPos + 1) + "=====" + position);
                setConstellationData(position);
            }
        });
        //添加滚动监听
        dayView.setLoopListener(new LoopScrollListener() {
            @Override
            public void onItemSelect(int item) {
                dayPos = item;
                int position = DateUtil.getConstellationPosition(monthPos + 1, StringUtil.format2LenStr(dayPos + 1));
                CLog.e("====日======", (monthPos + 1) + "==" + (dayPos + 1) + "=====" + position);
                setConstellationData(position);
            }
        });
        // These must be set before initDataPicker, which uses them as the wheels' starting
        // positions; on the 15th, dayPos becomes 14.
        monthPos = monthOfYear1;
        dayPos = dayOfMonth1 - 1;
        // Here the day is already one-based, so the raw day of month is formatted, with no + 1.
        setConstellationData(DateUtil.getConstellationPosition(monthOfYear1 + 1, StringUtil.format2LenStr(dayOfMonth1)));
        initDataPicker();
        recyclerCoverFlow.setGreyItem(true);
        recyclerCoverFlow.setAlphaItem(true);
        recyclerCoverFlow.setAdapter(new Adapter(getActivity()));
        // The selected carousel index is folded into 0–11, so index 14 gives sign 2, and then both
        // the display and the button label follow it.
        recyclerCoverFlow.setOnItemSelectedListener(new CoverFlowLayoutManger.OnSelected() {
            @Override
            public void onItemSelected(int i) {
                CLog.e("=============","============="+i);
                symbol = i % 12;
                setConstellationData(symbol);
                setPrediet(symbol);
            }

        });
        // Flag 1 lets the first fetched record choose the sign shown at start.
        refresh(1);
        return footView;
    }

    /**
     * 获取神谕
     * @param flag 刷新类型
     */
    private void refresh(final int flag) {
        // The free-claim event is fetched first, and on the UI thread the stored private key is
        // read, empty if absent, and passed with the event's "onChain" transfer info to
        // getMeZodic. With records, they are appended; only flag 1 then shows the first record's
        // sign, taken as SubType minus 25. Flag 2, used after a redeem, only appends.
        EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new EventCallback() {
            @Override
            public void callback(Event freeEvent) {
                super.callback(freeEvent);
                if (1 == ret && freeEvent != null && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        String privKey=PersistStorage.getStorage("eos_keys_"+AppConfiguration.get().APP).getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID, "");
                        ChainUtil.getMeZodic(freeEvent.getTransferInfo("onChain"), AppConfiguration.get().EOS_ACCOUNT_NAME, null, privKey, true, null,100,102.0,new ChainListCallback(){
                            @Override
                            public void callback(boolean b, List<Chat> chatList) {
                                // The chain callback can arrive after the fragment has left its
                                // activity, and getString and the views need it attached.
                                if (getActivity() == null) return;
                                if (b&&chatList!=null&&chatList.size()>0){
                                    TrendFragment.this.chatList.addAll(chatList);
                                    if (flag==1){
                                        setConstellationData(chatList.get(0).SubType-25);
                                        setPrediet(chatList.get(0).SubType-25);
                                    }
                                }else {
                                    // Reached on failure and also on an empty result, whatever the
                                    // flag, so the display falls back to sign 0.
                                    setConstellationData(0);
                                    setPrediet(0);
                                }
                            }
                        });
                    } );
                }
            }
        });
    }

    /**
     * 设置预测信息，判断当前星座是否兑换，是兑换，否赎回
     * @param symbol
     */
    private void setPrediet(int symbol) {
        // The first loop lowers radius to the minimum Radius. The second loop returns with
        // calculate as soon as a record's SubType minus 25 equals symbol; otherwise the button
        // ends as redeem. With SubTypes 27 and 30, symbol 5 matches 30 and gives calculate, while
        // symbol 4 gives redeem. An empty list also gives redeem.
        if (chatList.size()>0){
            for (int i = 0; i < chatList.size(); i++) {
                if (chatList.get(i).Radius<radius){
                    radius = chatList.get(i).Radius;
                }
            }
            for (int i=0;i<chatList.size();i++){
                if (symbol==chatList.get(i).SubType-25){
                    calculatedBtn.setText(R.string.calculate);
                    calculatedBtn.setClickable(true);
                    return;
                }else {
                    calculatedBtn.setText(R.string.redeem);
                    calculatedBtn.setClickable(true);
                }
            }
        }else {
            calculatedBtn.setText(R.string.redeem);
            calculatedBtn.setClickable(true);
        }
    }

    /**
     * 显示星座图片和名称
     *
     * @param position
     */
    public void setConstellationData(int position) {
        // The position indexes three parallel StringUtil arrays for image, name and second label,
        // so it must be within their bounds.
        recyclerCoverFlow.smoothScrollToPosition(position);
        imageConstellation.setImageResource(StringUtil.contellationArr3[position]);
        textConstellation.setText(getString(StringUtil.constellatesArrl[position]) + "\n(" + StringUtil.contellationArr2[position] + ")");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
    }

    /**
     * 如果是中文 则用中文字符串 不然用英文
     */
    private void initDataPicker() {

        // Twelve labels: in Chinese a two-digit number plus the month string, such as "01"
        // followed by it, and otherwise the entry from monthString.
        for (int i = 0; i < 12; i++) {
            if (isChainese) {
                monthList.add(StringUtil.format2LenStr(i + 1) + getString(R.string.month));
            } else {
                monthList.add(StringUtil.monthString[i]);
            }
        }

        monthView.setDataList((ArrayList) monthList);
        // Puts the wheel on the current month before the day list is built for it.
        monthView.setInitPosition(monthPos);
        initDayPickerView();
    }

    private void initDayPickerView() {
        Calendar calendar = Calendar.getInstance();
        // A fresh list is built each time, so a month change replaces the day items instead of
        // adding to them.
        dayList = new ArrayList<String>();

        // Only the month is changed on today's calendar, so the day count follows the current
        // year; February has 29 days only in a leap year. The day goes to the 1st first, so a
        // shorter month does not roll the date forward.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, monthPos);//注意,Calendar对象默认一月为0

        int selectDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);//本月份天数
        // Labels run "01" up to the month's length, with the day suffix added only in Chinese.
        for (int j = 0; j < selectDay; j++) {
            String day = StringUtil.format2LenStr(j + 1);
            if (isChainese) day = day + getString(R.string.m_day);
            dayList.add(day);
        }
        dayView.setDataList((ArrayList) dayList);
        // The previous day index is kept across month changes.
        dayView.setInitPosition(dayPos);
    }

    private void calculated() {
        // The button's label is the state: it is compared with the calculate string that
        // setPrediet or redeem last set.
        if (getActivity().getString(R.string.calculate).equals(calculatedBtn.getText().toString())) {
            // mEvent comes from newInstance, or from its arguments when the system recreated the
            // fragment. dayPos is passed zero-based while the month and symbol are passed one-based.
            ContainerActivity.goCalculate(getActivity(), mEvent.ID, dataText, monthPos + 1, dayPos, symbol + 1,2, (int) radius);
        } else {//兑换
            // The redeem path fetches the profile; with at least 50 points it asks for
            // confirmation, and otherwise it shows the insufficient-points dialog.
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
                @Override
                public void callback(Event event) {
                    super.callback(event);
                    if (1 == ret && event != null && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (event.Points>=50) {
                                new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog)
                                        .setTitle(R.string.what_see_more_horoscope)
                                        .setPositiveButton(R.string.sure, (di, i) -> {
                                            List<NameValue> params=NameValue.list();
                                            // The confirm action sends a comment on the free-claim
                                            // event with this reference parameter, and only a
                                            // successful result goes on to the chain claim.
                                            params.add(new NameValue("referenceid","50"));

                                            CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId,null,101,81,params, new CommentCallback() {
                                                @Override
                                                public void callback(Comment comment) {
                                                    if (getActivity() == null) return;
                                                    if (1==ret){
                                                        // symbol is read when the comment result arrives, so
                                                        // it is whichever sign is selected at that moment.
                                                        getActivity().runOnUiThread(() ->redeem(symbol+1));
                                                    }else {
                                                        Snackbar.make(calculatedBtn, R.string.redeem_unsuccessful, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        })
                                        .setNegativeButton(getActivity().getString(R.string.cancel), (di, i) -> {
                                            di.dismiss();
                                        }).show();
                            }else {
                                new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog)
                                        .setTitle(R.string.insufficent_point)
                                        .setPositiveButton(R.string.ok, (di, i) -> {
                                            di.dismiss();
                                        })
                                        .setNegativeButton(getActivity().getString(R.string.refill), (di, i) -> {
                                            // The refill choice only shows a snackbar; -1 is the
                                            // value of Snackbar.LENGTH_SHORT.
                                            Snackbar.make(calculatedBtn, "去充值", -1).show();
                                            di.dismiss();
                                        }).show();
                            }

                        });
                    }
                }
            });
        }
    }

    /**
     * The private key is read once, before the event fetch, and is captured by the callbacks that
     * follow.
     */
    private void redeem(final int symbol) {
        String privKey=PersistStorage.getStorage("eos_keys_"+AppConfiguration.get().APP).getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID, "");
        EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new EventCallback() {
            @Override
            public void callback(Event freeEvent) {
                super.callback(freeEvent);
                if (1 == ret && freeEvent != null && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // The progress dialog cannot be cancelled, so it stays up until the claim
                        // callback dismisses it in either branch.
                        progress = new ProgressDialog(getActivity());
                        progress.setCancelable(false);
                        progress.show();
                        ChainUtil.claimConstellation(AppConfiguration.get().EOS_ACCOUNT_NAME, freeEvent.getTransferInfo("onChain"), privKey, symbol, true, new StateCallback() {
                            @Override
                            public void callback(boolean b) {
                                if (getActivity()!=null){
                                    // The claim result is moved to the UI thread before views and
                                    // dialogs are touched.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (b) {
                                                // After a successful claim, refresh(2) appends the
                                                // new records without changing the displayed sign,
                                                // and the button is switched to calculate at once.
                                                refresh(2);
                                                calculatedBtn.setText(R.string.calculate);
                                                calculatedBtn.setClickable(true);
                                                progress.dismiss();
                                                Snackbar.make(calculatedBtn, R.string.redeem_success, Snackbar.LENGTH_SHORT).show();
                                            } else {
                                                progress.dismiss();
                                                Snackbar.make(calculatedBtn, R.string.redeem_unsuccessful, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }

                            }
                        });
                    });

                }
            }
        });

    }

    public void showDatePickerDialog() {
        // The dialog opens on today's date; its listener stores only the picked values and shows
        // nothing.
        dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dataText = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                selectedMonth = monthOfYear;
                selectedDay = dayOfMonth;
            }
        }, year, monthOfYear1, dayOfMonth1);
        dateDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android delivers this only when the host activity handles the change itself; the content
        // row then lays out side by side in landscape and stacked otherwise.
        LinearLayout contentLayout = footView.findViewById(R.id.content_layout);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            contentLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }
}
