package com.garmeren.module.xingzuo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.HVPagerAdapter;
import com.garmeren.android.widget.HVViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The horoscope calculation pager (Container 40): one card per constellation with its fortune of
 * yesterday, today and tomorrow (the three "localFortune" lists, each in constellation order). It
 * opens on the constellation asked for, the one the user has claimed; the others stay locked.
 */
public class CalculatePageerFragment extends Fragment {
    private final List<Chat> yestodayList = new ArrayList<>();
    private final List<Chat> chatList = new ArrayList<>();
    private final List<Chat> tomorrowList = new ArrayList<>();
    private int monthOfYear;
    private int dayOfMonth;
    private int symbol;
    private int fromFlag;
    private int radius;

    /**
     * symbol is the constellation, one-based (1 aries .. 12 pisces); radius is the oracle value
     * the cards use to decide whether other dates may be looked up.
     */
    public static CalculatePageerFragment newInstance(List<Chat> yestodayList, List<Chat> chatList, List<Chat> tomorrowList,
                                                      int monthOfYear, int dayOfMonth, int symbol, int fromFlag, int radius) {
        CalculatePageerFragment fragment = new CalculatePageerFragment();
        fragment.setArguments(new Bundle());
        fragment.yestodayList.addAll(yestodayList);
        fragment.chatList.addAll(chatList);
        fragment.tomorrowList.addAll(tomorrowList);
        fragment.monthOfYear = monthOfYear;
        fragment.dayOfMonth = dayOfMonth;
        fragment.symbol = symbol;
        fragment.fromFlag = fromFlag;
        fragment.radius = radius;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calculate_pager, container, false);
        final HVViewPager pager = (HVViewPager) view.findViewById(R.id.calculate_pager);
        // Never more cards than the shortest of the three lists, and at most 12: lists of 12, 12
        // and 11 give 11 cards.
        final int count = Math.min(12, Math.min(chatList.size(), Math.min(yestodayList.size(), tomorrowList.size())));
        final int[] ismyHoroscope = new int[12];
        // Only the claimed constellation is marked; a symbol outside 1..12 marks none.
        if (symbol >= 1 && symbol <= 12) {
            ismyHoroscope[symbol - 1] = 1;
        }
        pager.setAdapter(new HVPagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's view is its own key, as instantiateItem returns it.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                CalculatePagerHolder holder = new CalculatePagerHolder(getActivity(), container, chatList.get(position),
                        tomorrowList.get(position), yestodayList.get(position), position, pager, ismyHoroscope, radius);
                container.addView(holder.getView());
                holder.bindData(chatList.get(position));
                return holder.getView();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                View card = (View) object;
                ((CardDeforeHolder) card.getTag()).release();
                container.removeView(card);
            }
        });
        // When the claimed constellation has no card (e.g. symbol 12 with 11 cards), the pager
        // stays on the first page.
        if (symbol >= 1 && symbol <= count) {
            pager.setCurrentItem(symbol - 1);
        }
        return view;
    }
}
