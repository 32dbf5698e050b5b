/*
 * Builds and drives one horoscope card in a pager, showing the sign picked by position from
 * parallel twelve-entry tables. The constructor inflates the card and caches its views. bindData
 * fills the title, date range and icon, shows today's reading, and wires the
 * today/tomorrow/yesterday tabs and a calendar. Each tab handler restyles the three tabs, then
 * passes its Chat and a per-holder lucky number to initData. A calendar pick either goes straight
 * to setAnalysns, is mapped onto a tab, or goes through showDialog, which spends points before
 * calling setAnalysns. Network callbacks hop to the UI thread before touching views.
 */
package com.garmeren.module.xingzuo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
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
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.HVViewPager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Holder for a single sign's card; the pager gets the card through getView, and the card's tag
 * points back to this holder.
 */
public class CalculatePagerHolder extends CardDeforeHolder {

    private CardView cardView;
    private Activity mContext;

    private FontTextView careerText;
    private FontTextView loveText;
    private FontTextView wellnessText;
    private FontTextView generalText;

    private FontTextView titleCalculate;
    private FontTextView dataCalculate;
    private RoundedImageView imageCoverCalculate;

    /**
     * Filled by initData from the text lengths of the career, general, love and wellness readings,
     * in that order.
     */
    private MaterialRatingBar rating1, rating2, rating3, rating4;
    private FontTextView luckyNumber;

    /**
     * The three tab labels and the indicator views under them; icon_violet marks the selected tab
     * and white_color the others.
     */
    private FontTextView todayView;
    private FontTextView tomorrowView;
    private FontTextView yestodayView;
    private View tdView;
    private View tmView;
    private View ysView;

    /**
     * Supplied once at construction; today's Chat arrives later through bindData.
     */
    private Chat tomorrowChat;
    private Chat yestodayChat;
    private Activity mActivity;
    /**
     * Index 0 to 11 into every sign table, into ismyHoroscope and into the list fetched by
     * setAnalysns.
     */
    private int position;
    /**
     * An entry of 0 at position makes bindData show lockLayout; bindData never hides it.
     */
    private int[] ismyHoroscope;
    private LinearLayout lockLayout;

    private HVViewPager viewPager;

    private RoundedImageView dateBtn;
    /**
     * Toggled by dateBtn; setAnalysns sets it back to false when it closes the calendar, so the
     * next tap opens it again.
     */
    private boolean isShowCalender = false;
    private CalendarView calendarView;
    private LinearLayout calenderLayout;
    /**
     * Mode switch: 100 hides the date button, 0 sends every calendar pick straight to setAnalysns,
     * and any other value maps the pick onto a tab or the points dialog.
     */
    private int radius;
    /**
     * Zero-based month of the last calendar pick; setAnalysns uses it to index
     * StringUtil.monthString for non-Chinese labels, so month 2 picks the third entry.
     */
    private int mothPosition;

    /**
     * This table and the three below it share one index order, so entry i of each belongs to the
     * same sign as position i.
     */
    public static final String[] contellationArr = new String[]{"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
            "天秤座", "天蝎座", "射手座", "魔羯座", "水瓶座", "双鱼座"};
    /**
     * Date range that bindData shows in parentheses beside the title.
     */
    public static final String[] contellationArr2 = new String[]{"3.21-4.19", "4.20-5.20", "5.21-6.21", "6.22-7.22", "7.22-8.22",
            "8.23-9.22", "9.23-10.23", "10.24-11.22", "11.23-12.23", "12.24-1.19", "1.20-2.18", "2.19-3.20"};
    public static final String[] contellationArr1 = new String[]{"aries", "taurus", "gemini", "cancer", "leo", "virgo",
            "libra", "scorpio", "sagittarius", "capricorn", "aquarius", "pisces"};

    /**
     * Cover icons that bindData loads into imageCoverCalculate.
     */
    public static final int[] contellationArr3 = new int[]{R.mipmap.aries, R.mipmap.taurus, R.mipmap.gemini, R.mipmap.cancer, R.mipmap.leo, R.mipmap.virgo,
            R.mipmap.libra, R.mipmap.scorpio, R.mipmap.sagittarius, R.mipmap.capricorn, R.mipmap.aquarius, R.mipmap.pisces};

    private static int[] constellates = new int[]{R.string.aries, R.string.taurus, R.string.gemini, R.string.cancer,
            R.string.leo, R.string.virgo, R.string.libra, R.string.scorpio, R.string.sagitarius, R.string.capricorn, R.string.aquarius, R.string.pisces};

    /**
     * Set by the constructor from the locale language; it chooses between the Chinese
     * month-and-day label and the monthString label in setAnalysns.
     */
    private boolean isChainese = true;

    /**
     * Refilled on each successful localFortune command, keeping only the Chat elements of the
     * result.
     */
    private List<Chat> dataChats = new ArrayList<>();

    /**
     * Inflates without attaching, so the caller must add getView() to the pager itself.
     */
    public CalculatePagerHolder(Activity context, ViewGroup viewGroup, Chat mChat, Chat tomorrowChat, Chat yestodayChat, int position, HVViewPager viewPager, int[] ismyHoroscope, int radius) {
        this.mActivity = context;
        this.tomorrowChat = tomorrowChat;
        this.yestodayChat = yestodayChat;
        this.position = position;
        this.viewPager = viewPager;
        this.ismyHoroscope = ismyHoroscope;
        this.radius = radius;

        // Only the language code matters here, so a locale such as zh_TW also counts as Chinese.
        String lang = context.getResources().getConfiguration().locale.getLanguage();

        if ("zh".equals(lang)) {
            isChainese = true;
        } else {
            isChainese = false;
        }

        // viewGroup only supplies layout params because attachToRoot is false.
        View view = LayoutInflater.from(context).inflate(R.layout.calculate_page_item_view, viewGroup, false);
        cardView = (CardView) view.findViewById(R.id.fund_card_view);
        // The tag lets code that holds the CardView get back to this holder.
        cardView.setTag(this);

        careerText = (FontTextView) view.findViewById(R.id.text_career);
        loveText = (FontTextView) view.findViewById(R.id.text_love);
        wellnessText = (FontTextView) view.findViewById(R.id.text_wellness);
        generalText = (FontTextView) view.findViewById(R.id.text_general);
        titleCalculate = (FontTextView) view.findViewById(R.id.title_calculate);

        dataCalculate = (FontTextView) view.findViewById(R.id.data_calculate);
        imageCoverCalculate = (RoundedImageView) view.findViewById(R.id.image_cover_calculate);

        rating1 = (MaterialRatingBar) view.findViewById(R.id.rating1);
        rating2 = (MaterialRatingBar) view.findViewById(R.id.rating2);
        rating3 = (MaterialRatingBar) view.findViewById(R.id.rating3);
        rating4 = (MaterialRatingBar) view.findViewById(R.id.rating4);

        luckyNumber = (FontTextView) view.findViewById(R.id.lucky_number);

        todayView = (FontTextView) view.findViewById(R.id.tv_today);
        tomorrowView = (FontTextView) view.findViewById(R.id.tv_tomorrow);
        yestodayView = (FontTextView) view.findViewById(R.id.tv_yestoday);

        tdView = view.findViewById(R.id.view_today);
        tmView = view.findViewById(R.id.view_tomorrow);
        ysView = view.findViewById(R.id.view_yestoday);

        lockLayout = (LinearLayout) view.findViewById(R.id.lock_layout);

        dateBtn = (RoundedImageView) view.findViewById(R.id.date_btn);
        calendarView = (CalendarView) view.findViewById(R.id.calendar_view);
        calenderLayout = (LinearLayout) view.findViewById(R.id.calender_layout);

    }

    /**
     * Adds nothing to the base countdown behaviour.
     */
    @Override
    public void setCountdown(boolean isLive, long startTime, int viewId) {
        super.setCountdown(isLive, startTime, viewId);
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void bindData(final Chat data) {
        super.bindData(data);
        // Only shows the lock; any other value leaves the layout's own visibility.
        if (ismyHoroscope[position] == 0) {
            lockLayout.setVisibility(View.VISIBLE);
        }
        titleCalculate.setText(mActivity.getString(StringUtil.constellatesArrl[position]));
        dataCalculate.setText("(" + contellationArr2[position] + ")");
        imageCoverCalculate.setImageResource(contellationArr3[position]);

        // num1 is a field fixed when the holder is created, so rebinding keeps the same lucky
        // number for today.
        initData(data, num1);

        // Resets the tabs to the today-selected state, whatever tab was chosen before this bind.
        todayView.setTextColor(mActivity.getResources().getColor(R.color.icon_violet));
        tomorrowView.setTextColor(mActivity.getResources().getColor(R.color.fore));
        yestodayView.setTextColor(mActivity.getResources().getColor(R.color.fore));

        tdView.setBackgroundResource(R.color.icon_violet);
        tmView.setBackgroundResource(R.color.white_color);
        ysView.setBackgroundResource(R.color.white_color);

        // Today's listener captures this call's data, while the other two read the fields set in
        // the constructor.
        todayView.setOnClickListener(v -> {
            clackToday(data, num1);
        });

        tomorrowView.setOnClickListener(v -> {
            clackTomorrow(tomorrowChat, num2);
        });

        yestodayView.setOnClickListener(v -> {
            clackYestoday(yestodayChat, num3);
        });

        if (radius == 100) {
            dateBtn.setVisibility(View.GONE);
        }

        // Each tap flips the calendar between shown and gone.
        dateBtn.setOnClickListener(v -> {
            isShowCalender = !isShowCalender;
            if (isShowCalender) {
                calenderLayout.setVisibility(View.VISIBLE);
            } else {
                calenderLayout.setVisibility(View.GONE);
            }
        });

        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView calendarView, int year, int month, int dayOfMonth) {
                // CalendarView months are zero-based, so March arrives as 2 and m is built from 3.
                mothPosition = month;
                String m = StringUtil.format2LenStr(month + 1);
                String d = StringUtil.format2LenStr(dayOfMonth);

                // With radius 0 every pick fetches that date's reading with no point check.
                if (radius == 0) {
                    setAnalysns(m, d);
                } else {
                    // Only days in the current month that sit next to today map to tabs. With
                    // today the 15th, 14 opens yesterday, 16 opens tomorrow, 15 opens today, and
                    // 13 opens the dialog. On the 1st, the last day of the previous month also
                    // opens the dialog, because the months differ.
                    Calendar myCalendar = Calendar.getInstance();
                    int today = myCalendar.get(Calendar.DAY_OF_MONTH);
                    int mot = myCalendar.get(Calendar.MONTH);

                    if (mot == month) {
                        if (dayOfMonth < today && (today - dayOfMonth) == 1) {
                            clackYestoday(yestodayChat, num3);
                        } else if (dayOfMonth > today && (dayOfMonth - today) == 1) {
                            clackTomorrow(tomorrowChat, num2);
                        } else if (today == dayOfMonth) {
                            clackToday(data, num1);
                        } else {
                            showDialog(m, d);
                        }
                    } else {
                        showDialog(m, d);
                    }
                }
            }
        });
    }

    /**
     * Asks the server for the readings of the given month and day, then shows this sign's entry as
     * a standalone date view.
     */
    public void setAnalysns(String m, String d) {
        // The command argument is the month string followed by the day string.
        EventProxy.getInstance().command(null, "localFortune", m + d, null, true, new CommandCallback() {

            @Override
            @SuppressLint("ResourceAsColor")
            public void callback() {
                super.callback();
                // ret is set by the callback base; only 1 updates the card, and any other value
                // leaves it unchanged.
                if (ret == 1) {
                    // The callback may run off the main thread, and views must only be touched on
                    // the UI thread.
                    mActivity.runOnUiThread(() -> {
                        List chatList = getAll();
                        dataChats.clear();
                        for (int i = 0; i < chatList.size(); i++) {
                            if (chatList.get(i) instanceof Chat) {
                                dataChats.add((Chat) chatList.get(i));
                            }
                        }

                        // A fresh lucky number for each fetched date. Math.random() lies in [0,1),
                        // so times 9 plus 1 lies in [1,10) and the cast gives 1 to 9.
                        int num1 = (int) (Math.random() * 9 + 1);

                        todayView.setTextColor(mActivity.getResources().getColor(R.color.icon_violet));
                        if (isChainese) {
                            todayView.setText(m + "月" + d + "日");
                        } else {
                            todayView.setText(StringUtil.monthString[mothPosition] + d);
                        }
                        // A fetched date is not relative to today, so the tomorrow and yesterday
                        // tabs are hidden; any clack method shows them again.
                        tomorrowView.setVisibility(View.GONE);
                        yestodayView.setVisibility(View.GONE);

                        tdView.setBackgroundResource(R.color.icon_violet);
                        tmView.setVisibility(View.GONE);
                        ysView.setVisibility(View.GONE);
                        // Relies on the result being ordered by sign and holding more than
                        // position Chat entries.
                        initData(dataChats.get(position), num1);
                        isShowCalender = false;
                        calenderLayout.setVisibility(View.GONE);
                    });
                }
            }
        });
    }

    /**
     * Checks the user's points before allowing a reading for a non-adjacent date. With 25 or more,
     * the positive button claims a comment with referenceid 25 against freeClaimId and, once that
     * succeeds, fetches the date through setAnalysns. With fewer, it offers only OK or a refill
     * button.
     */
    private void showDialog(String m, String d) {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                if (ret == 1) {
                    if (event != null) {
                        mActivity.runOnUiThread(() -> {
                            // Exactly 25 points is enough.
                            if (event.Points >= 25) {
                                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.what_see_more_horoscope).setPositiveButton(R.string.five_points, (dialog, which) -> {
                                    List<NameValue> valueList = NameValue.list();
                                    valueList.add(new NameValue("referenceid", "25"));
                                    CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId, null, 101, 81, valueList, new CommentCallback() {
                                        @Override
                                        public void callback(Comment comment) {
                                            // The fetch runs only after the claim reports success,
                                            // so a failed claim leaves the card as it was.
                                            if (ret == 1) {
                                                mActivity.runOnUiThread(() -> {
                                                    setAnalysns(m, d);
                                                });
                                            }
                                        }
                                    });
                                }).setNegativeButton(mActivity.getString(R.string.cancel), (dialog, which) -> {
                                    dialog.dismiss();
                                }).show();
                            } else {
                                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.insufficent_point).setPositiveButton(R.string.ok, (dialog, which) -> {
                                    dialog.dismiss();
                                }).setNegativeButton(mActivity.getString(R.string.refill), (dialog, which) -> {
                                    // The refill button only shows a short Snackbar anchored on
                                    // careerText and closes the dialog.
                                    Snackbar.make(careerText, "去充值", Snackbar.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Each clack method highlights one tab, puts the Today text back and shows all tabs again,
     * which undoes the single-date view from setAnalysns, then shows its Chat.
     */
    @SuppressLint("ResourceAsColor")
    private void clackToday(Chat data, int num1) {
        todayView.setTextColor(mActivity.getResources().getColor(R.color.icon_violet));
        tomorrowView.setTextColor(mActivity.getResources().getColor(R.color.fore));
        yestodayView.setTextColor(mActivity.getResources().getColor(R.color.fore));

        tdView.setBackgroundResource(R.color.icon_violet);
        tmView.setBackgroundResource(R.color.white_color);
        ysView.setBackgroundResource(R.color.white_color);
        todayView.setText(R.string.today);
        tomorrowView.setVisibility(View.VISIBLE);
        yestodayView.setVisibility(View.VISIBLE);

        tmView.setVisibility(View.VISIBLE);
        ysView.setVisibility(View.VISIBLE);
        initData(data, num1);
    }

    @SuppressLint("ResourceAsColor")
    private void clackTomorrow(Chat tomorrowChat, int num2) {
        tomorrowView.setTextColor(mActivity.getResources().getColor(R.color.icon_violet));
        todayView.setTextColor(mActivity.getResources().getColor(R.color.fore));
        yestodayView.setTextColor(mActivity.getResources().getColor(R.color.fore));

        tmView.setBackgroundResource(R.color.icon_violet);
        tdView.setBackgroundResource(R.color.white_color);
        ysView.setBackgroundResource(R.color.white_color);
        todayView.setText(R.string.today);
        tomorrowView.setVisibility(View.VISIBLE);
        yestodayView.setVisibility(View.VISIBLE);

        tmView.setVisibility(View.VISIBLE);
        ysView.setVisibility(View.VISIBLE);
        initData(tomorrowChat, num2);
    }

    @SuppressLint("ResourceAsColor")
    private void clackYestoday(Chat yestodayChat, int num3) {
        yestodayView.setTextColor(mActivity.getResources().getColor(R.color.icon_violet));
        tomorrowView.setTextColor(mActivity.getResources().getColor(R.color.fore));
        todayView.setTextColor(mActivity.getResources().getColor(R.color.fore));

        ysView.setBackgroundResource(R.color.icon_violet);
        tdView.setBackgroundResource(R.color.white_color);
        tmView.setBackgroundResource(R.color.white_color);
        todayView.setText(R.string.today);
        tomorrowView.setVisibility(View.VISIBLE);
        yestodayView.setVisibility(View.VISIBLE);

        tmView.setVisibility(View.VISIBLE);
        ysView.setVisibility(View.VISIBLE);
        initData(yestodayChat, num3);
    }

    /**
     * Maps the Chat fields to sections: Message to career, FileUrl to general, PageUrl to love,
     * AudioUrl to wellness. All four must be non-null, because their lengths are read.
     */
    private void initData(Chat data, int num) {
        luckyNumber.setText("" + num);
        careerText.setText(data.Message);
        generalText.setText(data.FileUrl);
        loveText.setText(data.PageUrl);
        wellnessText.setText(data.AudioUrl);

        // Each rating is the integer quotient of the text length by 5, plus 1, so a 12-character
        // text gives 12/5 + 1 = 3 and an empty one gives 1.
        rating1.setRating((data.Message.length() / 5) + 1);
        rating2.setRating((data.FileUrl.length() / 5) + 1);
        rating3.setRating((data.PageUrl.length() / 5) + 1);
        rating4.setRating((data.AudioUrl.length() / 5) + 1);
    }

    /**
     * Lucky numbers from 1 to 9 for today, tomorrow and yesterday, drawn once per holder so that
     * switching tabs shows the same number each time.
     */
    int num1 = (int) (Math.random() * 9 + 1);
    int num2 = (int) (Math.random() * 9 + 1);
    int num3 = (int) (Math.random() * 9 + 1);

    @Override
    public CardView getView() {
        return cardView;
    }

    /**
     * The lifecycle hooks from the base holder do nothing for this card.
     */
    @Override
    public void pause() {

    }

    @Override
    public void release() {

    }

    @Override
    public void start() {

    }
}
