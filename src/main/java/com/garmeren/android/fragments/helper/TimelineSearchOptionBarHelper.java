/*
 * Builds a filter bar and a menu panel from an event's transfer info and turns the user's choices
 * into a search request for the listener. setEvent turns sField_1..5, with optional dField_1..5
 * values, plus sOrder into OptionFilterConfig slots. Each filter change passes the bar's
 * slot-to-value map to handleQuery. handleQuery uses combineNewParas to build a condition string,
 * merges it with the event's ActionUrl through EventProxy.mixQuery, and calls doSearch.
 * setCurrentSearchOption runs a query for the first dField_1 value directly. mEvent must be set by
 * setEvent or setCurrentSearchOption before a filter fires.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.optionfilter.OptionFilterBar;
import com.garmeren.android.widget.optionfilter.OptionFilterConfig;
import com.garmeren.android.widget.optionfilter.OptionMenuPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimelineSearchOptionBarHelper {
    private static final String TAG = "TimelineSearchOptionBarHelper";

    public interface OnSearchClickListener{
        public void doSearch(String keyword, List<NameValue> parameters);
    }

    public FragmentActivity mActivity;
    private View contentView;
    private OnSearchClickListener mListener;
    private OptionFilterBar filterBar;
    private OptionMenuPanel menuPanel;
    private Event mEvent;
    /**
     * Slots 0 to 4 map to these column names when a selected value is an integer.
     */
    private final String[] FIELDS = {"subtype","originalid","fromid","referenceid","photoid","order"};

    public TimelineSearchOptionBarHelper(FragmentActivity activity, View contentView, OnSearchClickListener listener) {
        this.mActivity = activity;
        this.contentView = contentView;
        this.mListener = listener;

        filterBar = (OptionFilterBar)contentView.findViewById(R.id.search_option_layout);
        menuPanel = (OptionMenuPanel)contentView.findViewById(R.id.search_menu_layout);

        // Links the bar and the panel in both directions so that each can reach the other.
        filterBar.setMenuPanel(menuPanel);
        menuPanel.setFilterBar(filterBar);
        filterBar.setListener(new OptionFilterBar.OnFilterListener() {
            @Override
            public void onFilter(int i, int i1) {
                handleQuery(filterBar.getParameters());
            }
        });
    }

    public void setEvent(Event event){
        this.mEvent = event;
        // The bar is shown only when transfer info has dynActurl or sOrder; sFieldToggle and
        // dFieldToggle only switch modes.
        if (mEvent.TransferInfo != null &&
                (mEvent.hasTransferInfo("dynActurl") ||
                        mEvent.hasTransferInfo("sOrder"))) {
            if (mEvent.hasTransferInfo("sFieldToggle"))
                filterBar.setMode(OptionFilterBar.Mode.SINGLE_SELECT);
            if (mEvent.hasTransferInfo("dFieldToggle"))
                menuPanel.setMode(OptionMenuPanel.Mode.IMMEDIATELY);

            List<OptionFilterConfig> configs = new ArrayList<>();
            // Keys 1 to 5 map to slots 0 to 4, e.g. sField_3 "A|B" becomes slot 2, which
            // combineNewParas pairs with "fromid". dField values split on "|" alongside the texts;
            // without dField, values stay unset.
            for (int i = 1; i < 6; i++) {
                if (mEvent.hasTransferInfo("sField_" + i)) {
                    String[] texts = mEvent.getTransferInfo("sField_" + i).split("\\|");
                    OptionFilterConfig config = new OptionFilterConfig();
                    config.index = i-1;
                    config.key = "sField_" + i;
                    config.texts = texts;
                    if (mEvent.hasTransferInfo("dField_" + i)){
                        config.values = mEvent.getTransferInfo("dField_" + i).split("\\|");
                    }
                    configs.add(config);
                }
            }
            if (mEvent.hasTransferInfo("sOrder")) {
                String[] texts = mEvent.getTransferInfo("sOrder").split("\\|");
                OptionFilterConfig config = new OptionFilterConfig();
                // The sort order always takes slot 5, which combineNewParas reads as a sort flag
                // rather than a column.
                config.index = 5;
                config.key = "sOrder";
                config.texts = texts;
                configs.add(config);
            }
            filterBar.setData(configs);

            contentView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.GONE);
        }
    }

    /**
     * Integer values in slots 0 to 4 become field=value joined by " AND ". In slot 5, "1" adds
     * "&s=2", "2" adds "&s=8", and other integers add nothing. Non-integer values are appended as
     * a condition in their own right. For example, {0:"3",5:"1"} gives "subtype=3&s=2", and an
     * empty map gives "".
     */
    private String combineNewParas(Map<Integer,String> parasMap){
        StringBuffer sb = new StringBuffer("");
        String s = "";
        if (parasMap.size() > 0) {
            for (Integer index : parasMap.keySet()) {
                String value = parasMap.get(index);
                if (Util.isInteger(value)) {
                    if (index < 5){
                        if (sb.length()>0)
                            sb.append(" AND ");
                        sb.append(FIELDS[index]);
                        sb.append("=");
                        sb.append(value);
                    } else if ("1".equals(value)){
                        s = s + "&s=2";
                    } else if ("2".equals(value)){
                        s = s + "&s=8";
                    }
                } else {
                    if (sb.length() > 0)
                        sb.append(" AND ");
                    sb.append(value);
                }
            }
        }
        return sb.toString() + s;
    }

    /**
     * mixQuery fills sb, leftQuery and list. When leftQuery is set, each name=value pair is
     * appended to sb and the keyword ":@@"+sb is sent with null parameters. Otherwise ":" is sent
     * with the list. Nothing happens without a listener.
     */
    private void handleQuery(Map<Integer,String> parasMap){
        if (mListener != null) {
            List<NameValue> list = NameValue.list();
            StringBuffer sb = new StringBuffer("");
            AtomicBoolean leftQuery = new AtomicBoolean(false);
            String newQuery = combineNewParas(parasMap);
            EventProxy.getInstance().mixQuery(mEvent.isBriefcase(), mEvent.ActionUrl, newQuery, sb, leftQuery, list);
            if (leftQuery.get()) {
                if (list.size() > 0) {
                    for (NameValue nameValue : list) {
                        sb.append("&");
                        sb.append(nameValue.name);
                        sb.append("=");
                        sb.append(nameValue.value);
                    }
                }
                mListener.doSearch(":@@" + sb.toString(), null);
            } else {
                mListener.doSearch(":", list);
            }
        }
    }

    /**
     * This needs dynActurl, sField_1 and dField_1 to be present; the first dField_1 value goes
     * into slot 0, so "5|7" queries "subtype=5".
     */
    public void setCurrentSearchOption(int id,Event event){
        this.mEvent = event;
        if (mEvent.hasTransferInfo("dynActurl") &&
                mEvent.hasTransferInfo("sField_1") &&
                mEvent.hasTransferInfo("dField_1")) {
            String[] values = mEvent.getTransferInfo("dField_1").split("\\|");
            Map<Integer, String> map = new HashMap<>();
            map.put(0, values[0]);

            handleQuery(map);
        }
    }
}
