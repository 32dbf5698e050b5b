/*
 * Shows one coin's price page: price and supply figures from an event, plus a price chart with
 * day, week, month, quarter and year ranges. onCreateView binds the views and then getData sends
 * two requests. The event request fills the header, ads and action bar through upDataUI. The chart
 * command returns chats whose Message JSON is parsed into FormBean objects, and each chat's
 * SubType decides whether its points go to one of the five period lists or whether it supplies the
 * volume and market-cap figures. The radio group and updateChart later redraw from those lists, so
 * all chart state lives in the fragment's fields.
 */
package com.garmeren.module.ibaa;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.view.AdsBanner;
import com.google.gson.Gson;
import com.tophold.trade.view.kview.KView;
import com.tophold.trade.view.kview.KViewListener;
import com.tophold.trade.view.kview.Quotes;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IbaaCoinDetailsFragment extends Fragment {

    private static final String TAG = IbaaCoinDetailsFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the event id and onCreateView reads it back.
     */
    private static final String ARG_EVENT_ID = "event_id";

    private Long mEventID;
    private KView kView;
    /**
     * Scratch list reused for each chat's points: it is cleared per chat and its contents are
     * copied into a period list with addAll, so clearing it does not touch the period lists.
     */
    List<Quotes> mQuotesList;
    private TextView text_updata, text_price, text_rate, text_volume_value, textLastUpdate, text_market_cap_value, text_maxSupply_value, text_circulatingSupply_value;

    private TextView text_wave, text_totalsupply_value;
    private TextView text_wave_time;
    private RadioGroup radioGroup;
    private RadioButton radioButton_one;
    /**
     * Parsed chat with SubType 0, which supplies volume and market cap; it stays null until such a
     * chat has arrived.
     */
    private FormBean formBean;

    private Chat mChat;
    private List<Chat> chatList = new ArrayList<>();
    /**
     * Chart points per period, filled by getData and updateChart and read by setData and
     * getCheckedQuotes.
     */
    private List<Quotes> mQuotesList_D = new ArrayList<>();
    private List<Quotes> mQuotesList_W = new ArrayList<>();
    private List<Quotes> mQuotesList_M = new ArrayList<>();
    private List<Quotes> mQuotesList_Q = new ArrayList<>();
    private List<Quotes> mQuotesList_Y = new ArrayList<>();

    View currentView;

    /**
     * SubType values carried by the chart chats: 0 marks the summary chat, and 1 to 5 the chart
     * periods.
     */
    private static int SUBTYPE_O = 0;
    private static int SUBTYPE_D = 1; // DAILY
    private static int SUBTYPE_W = 2; // WEEKLY
    private static int SUBTYPE_M = 3; // MONTHLY
    private static int SUBTYPE_Q = 4; // QUARTERLY
    private static int SUBTYPE_Y = 5; // YEARLY

    ScrollView scrollView;

    private EventActionBarHelper actionBarHelper;
    private AdsBanner adsBanner;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_ibaacoin_details, container, false);

        // Views are bound before getData so that the request callbacks find them set.
        initView(currentView);
        // mEventID is null when the system recreates the fragment without going through
        // newInstance, so it is read back from the arguments.
        if (mEventID == null && getArguments() != null) {
            mEventID = (Long)getArguments().getSerializable(ARG_EVENT_ID);
        }
        getData();
        return currentView;
    }

    public void initView(View v) {

        mQuotesList = new ArrayList<>();


        scrollView = (ScrollView)v.findViewById(R.id.scroll_view);

        textLastUpdate = (TextView)v.findViewById(R.id.text_last_updatatime);
        text_updata = (TextView)v.findViewById(R.id.text_updata);
        text_price = (TextView)v.findViewById(R.id.text_price);
        text_rate = (TextView)v.findViewById(R.id.text_rate);
        text_wave = (TextView)v.findViewById(R.id.text_wave);
        text_wave_time = (TextView)v.findViewById(R.id.text_wave_time);
        text_volume_value = (TextView)v.findViewById(R.id.text_volume_value);
        text_market_cap_value = (TextView)v.findViewById(R.id.text_market_cap_value);
        text_totalsupply_value = (TextView)v.findViewById(R.id.text_totalsupply_value);
        text_circulatingSupply_value = (TextView)v.findViewById(R.id.text_circulatingSupply_value);
        text_maxSupply_value = (TextView)v.findViewById(R.id.text_maxSupply_value);
        kView = (KView)v.findViewById(R.id.akv_kv_kview);
        kView.setShowMinor(false);

        radioGroup = (RadioGroup)v.findViewById(R.id.radio_coin);
        radioButton_one = (RadioButton)v.findViewById(R.id.radio_coin_day);
        // Day is checked before the listener is registered, so this initial check triggers no
        // redraw; getData draws the daily list itself once it has loaded.
        radioButton_one.setChecked(true);
        // Each button swaps in its period list and its change label; setData returns early while
        // that list is still empty.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_coin_quarter) {
                    text_wave_time.setText(getString(R.string.change_in_quarter));
                    setData(mQuotesList_Q);
                } else if (checkedId == R.id.radio_coin_day) {
                    text_wave_time.setText(getString(R.string.change_in_day));
                    setData(mQuotesList_D);
                } else if (checkedId == R.id.radio_coin_week) {
                    setData(mQuotesList_W);
                    text_wave_time.setText(getString(R.string.change_in_week));
                } else if (checkedId == R.id.radio_coin_month) {
                    setData(mQuotesList_M);
                    text_wave_time.setText(getString(R.string.change_in_month));
                } else if (checkedId == R.id.radio_coin_year) {
                    setData(mQuotesList_Y);
                    text_wave_time.setText(getString(R.string.change_in_year));
                }
            }
        });

        adsBanner = (AdsBanner)v.findViewById(R.id.ads_banner);
    }

    public void getData() {

        // The header update is posted to the UI thread, and it is skipped when ret is not 1 or the
        // fragment has no activity.
        EventProxy.getInstance().getEvent(mEventID, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upDataUI(event);
                        }
                    });
                }
            }
        });

        // The ":" command returns the chart chats; each chat's Message is JSON for a FormBean
        // holding price pairs and summary figures.
        EventProxy.getInstance().command(mEventID, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    if (chats.size() > 0 && getActivity() != null) {
                        // chatList holds only the chats of this callback, so their points are
                        // appended to the period lists once.
                        chatList.clear();
                        chatList.addAll(chats);
                        Gson gson = new Gson();
                        for (int i = 0; i < chatList.size(); i++) {
                            FormBean bean = gson.fromJson(chatList.get(i).Message, FormBean.class);
                            mQuotesList.clear();

                            if (bean.getPrice_usd() != null) {
                                for (int j = 0; j < bean.getPrice_usd().size(); j++) {
                                    // Each price_usd entry is read as a pair, index 0 the
                                    // timestamp and index 1 the USD price; e.g. [1000, 2450.5]
                                    // becomes a quote at time 1000 with price 2450.5.
                                    double[] kdata = bean.getPrice_usd().get(j);
                                    long time = (long)kdata[0];
                                    double price_usd = kdata[1];
                                    // All four price arguments get the same value, so each quote
                                    // carries a single price.
                                    Quotes quotes = new Quotes(price_usd, price_usd, price_usd, price_usd, time);
                                    mQuotesList.add(quotes);
                                }
                            }

                            // Points go to the list matching the chat's SubType; SubType 0 keeps
                            // the bean for volume and market cap, and any other value is ignored.
                            if (chatList.get(i).SubType.intValue() == SUBTYPE_Q) {
                                mQuotesList_Q.addAll(mQuotesList);
                            } else if (chatList.get(i).SubType.intValue() == SUBTYPE_D) {
                                mQuotesList_D.addAll(mQuotesList);
                            } else if (chatList.get(i).SubType.intValue() == SUBTYPE_W) {
                                mQuotesList_W.addAll(mQuotesList);
                            } else if (chatList.get(i).SubType.intValue() == SUBTYPE_M) {
                                mQuotesList_M.addAll(mQuotesList);
                            } else if (chatList.get(i).SubType.intValue() == SUBTYPE_Y) {
                                mQuotesList_Y.addAll(mQuotesList);
                            } else if (chatList.get(i).SubType.intValue() == SUBTYPE_O) {
                                formBean = bean;
                            }
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The first load always draws the daily range, which matches the
                                // button checked in initView.
                                setData(mQuotesList_D);
                                upvolumeAndarket(formBean);
                            }
                        });

                    }
                }

            }
        });

    }

    /**
     * Change over the range drawn by the last setData call.
     */
    private double wave;

    private void setData(List<Quotes> quotesList) {
        // nothing to show until the chart data has been loaded
        if (quotesList.isEmpty()) {
            return;
        }

        // Difference between the o values of the last and first quotes; e.g. 100 to 110 gives a
        // wave of 10 and, two lines below, a rate of 10 / 100 * 100 = 10.0%.
        wave = quotesList.get(quotesList.size() - 1).o - quotesList.get(0).o;
        // A zero change counts as a rise and is shown in green.
        if (wave >= 0) {
            text_rate.setTextColor(Color.GREEN);
        } else {
            text_rate.setTextColor(Color.RED);
        }
        text_wave.setText(String.valueOf(getTwoDecimal(wave)));
        text_rate.setText(String.valueOf(getTwoDecimal((wave / quotesList.get(0).o) * 100)) + "%");

        // The listener callbacks are left empty, so scrolling loads no more data and long touches
        // do nothing.
        kView.setKViewData(quotesList, new KViewListener.MasterTouchListener() {
            @Override
            public void needLoadMore() {

            }

            @Override
            public void onLongTouch(Quotes quotes, Quotes quotes2) {

            }

            @Override
            public void onUnLongTouch() {

            }
        });
    }

    /**
     * The event id is set on the field and kept in the arguments, so it survives the fragment
     * being recreated from saved state.
     */
    public static IbaaCoinDetailsFragment newInstance(Long eventID) {
        IbaaCoinDetailsFragment fragment = new IbaaCoinDetailsFragment();
        fragment.mEventID = eventID;
        Bundle args = new Bundle();
        args.putSerializable(ARG_EVENT_ID, eventID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills the header from the event; getData's event callback runs it on the UI thread.
     */
    public void upDataUI(Event event) {

        // The banner loads and shows only when the event's transfer info bottomAds is exactly "1";
        // otherwise it is hidden.
        if (event.hasTransferInfo("bottomAds") && "1".equals(event.getTransferInfo("bottomAds"))) {
            adsBanner.loadAds();
            adsBanner.setVisibility(View.VISIBLE);
        } else {
            adsBanner.setVisibility(View.GONE);
        }
        textLastUpdate.setText("Updated " + DateUtil.getDateTimeAgo(getActivity(), event.ModifyTime) + " ago");

        // Tapping the update text reloads the chart through updateChart with the "::" command key.
        text_updata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateChart("::");
            }
        });

        // CashPoints is divided by 100 to get the dollar price, e.g. 123456 shows as $1234.56.
        double event_price = event.CashPoints;
        text_price.setText("$" + String.valueOf(getTwoDecimal(event_price / 100)));

        // The supply figures come from event counters: VoteNumber as total supply, TotalPhoto as
        // circulating supply and TotalChat as max supply.
        text_totalsupply_value.setText(String.valueOf(event.VoteNumber));
        text_circulatingSupply_value.setText(String.valueOf(event.TotalPhoto));
        text_maxSupply_value.setText(String.valueOf(event.TotalChat.intValue()));

        // A new action bar helper is made on each event update; onResume and onDestroy forward to
        // it only once it exists.
        actionBarHelper = new EventActionBarHelper(getActivity(), event);
        actionBarHelper.loadView(currentView);
        actionBarHelper.setBackgroundColor(getResources().getColor(R.color.barTint));
        actionBarHelper.configTopPanelUI(false);
        actionBarHelper.setTitle(event.DeviceName);
    }

    public void upvolumeAndarket(FormBean formBean) {

        // Values are shown in billions, e.g. a volume of 2.55E10 becomes 25.5 and shows as 25.5B;
        // String.valueOf on the rounded double drops trailing zeros.
        text_volume_value.setText(String.valueOf(getTwoDecimal(formBean.getVolume_24h() / 1E9)) + "B");
        text_market_cap_value.setText(String.valueOf(getTwoDecimal(formBean.getMarket_cap() / 1E9)) + "B");

    }

    /**
     * Formats a numeric string with digit grouping and no fraction digits in the default locale,
     * e.g. "1234567.6" gives "1,234,568" where the separator is a comma; a non-numeric string
     * throws NumberFormatException.
     */
    public static String addComma(String str) {

        DecimalFormat decimalFormat = new DecimalFormat(",###");
        return decimalFormat.format(Double.parseDouble(str));
    }

    @Override
    public void onResume() {
        super.onResume();
        // actionBarHelper stays null until the event callback has run upDataUI.
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adsBanner.destroy();
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
    }

    /**
     * Rounds to two decimals by formatting and parsing back, e.g. 1234.567 becomes "1234.57" and
     * then 1234.57. Locale.US keeps '.' as the decimal separator so Double.valueOf can parse the
     * text. The pattern drops a leading zero, as in ".50", which Double.valueOf still reads as
     * 0.5.
     */
    private double getTwoDecimal(double num) {
        DecimalFormat dFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        String yearString = dFormat.format(num);
        Double temp = Double.valueOf(yearString);
        return temp;
    }

    /**
     * Maps the checked button to its period list; day, or no checked button at all, falls back to
     * the daily list.
     */
    private List<Quotes> getCheckedQuotes() {
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.radio_coin_quarter) {
            return mQuotesList_Q;
        } else if (checkedId == R.id.radio_coin_week) {
            return mQuotesList_W;
        } else if (checkedId == R.id.radio_coin_month) {
            return mQuotesList_M;
        } else if (checkedId == R.id.radio_coin_year) {
            return mQuotesList_Y;
        }
        return mQuotesList_D;
    }

    /**
     * Parses the reply the same way getData does, but uses the caller's key and passes an extra
     * true to command. Afterwards the chart redraws the period that is checked rather than always
     * the daily one.
     */
    public void updateChart(String key) {
        EventProxy.getInstance().command(mEventID, key, null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    if (chats.size() > 0 && getActivity() != null) {
                        chatList.clear();
                        chatList.addAll(chats);
                        Gson gson = new Gson();
                        for (int i = 0; i < chatList.size(); i++) {
                            FormBean bean = gson.fromJson(chatList.get(i).Message, FormBean.class);
                            mQuotesList.clear();
                            if (bean.getPrice_usd() != null) {
                                for (int j = 0; j < bean.getPrice_usd().size(); j++) {
                                    double[] kdata = bean.getPrice_usd().get(j);
                                    long time = (long)kdata[0];
                                    double price_usd = kdata[1];
                                    Quotes quotes = new Quotes(price_usd, price_usd, price_usd, price_usd, time);
                                    mQuotesList.add(quotes);
                                }
                            }

                            if (chatList.get(i).SubType.intValue() == SUBTYPE_Q) {
                                mQuotesList_Q.addAll(mQuotesList);
                            } else if (chatList.get(i).SubType.intValue() == SUBTYPE_D) {
                                mQuotesList_D.addAll(mQuotesList);
                            } else if (chatList.get(i).SubType.intValue() == SUBTYPE_W) {
                                mQuotesList_W.addAll(mQuotesList);
                            } else if (chatList.get(i).SubType.intValue() == SUBTYPE_M) {
                                mQuotesList_M.addAll(mQuotesList);
                            } else if (chatList.get(i).SubType.intValue() == SUBTYPE_Y) {
                                mQuotesList_Y.addAll(mQuotesList);
                            } else if (chatList.get(i).SubType.intValue() == SUBTYPE_O) {
                                formBean = bean;
                            }
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setData(getCheckedQuotes());
                                upvolumeAndarket(formBean);
                            }
                        });

                    }
                }

            }
        });
    }

}
