/*
 * Second step of a fund form: it collects a goal amount, a category picked from a server menu, and
 * an optional external URL. Each field has a tip view that shows only while the field is empty.
 * The host is expected to call validateForm and then one of the setApiParams overloads, which add
 * this step's values to a shared parameter list. The chosen category's event ID is kept as the
 * category view's tag, and both of those methods read it.
 */
package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;

import java.util.List;

public class FundSecondFragment extends Fragment {
    /**
     * The event whose kmenu transfer info points to the category menu.
     */
    public Long postEventId;

    private EditText goalEditBox;
    private TextView categoryEditBox;
    private EditText urlEditBox;

    private View dollarTipView;
    private View categoryTipView;
    private View urlTipView;

    public static FundSecondFragment newInstance(Long postEventId) {
        FundSecondFragment fundSecondFragment = new FundSecondFragment();
        fundSecondFragment.postEventId = postEventId;

        return fundSecondFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_fund_second, container, false);
        goalEditBox = (EditText) view.findViewById(R.id.goal_edit_box);
        categoryEditBox = (TextView) view.findViewById(R.id.category_edit_box);
        urlEditBox = (EditText) view.findViewById(R.id.url_edit_box);

        dollarTipView = view.findViewById(R.id.dollar_tip);
        categoryTipView = view.findViewById(R.id.category_tip);
        urlTipView = view.findViewById(R.id.url_tip);

        // Each of the three watchers shows its tip when the field becomes empty and hides it when
        // there is text.
        goalEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(TextUtils.isEmpty(charSequence)){
                    dollarTipView.setVisibility(View.VISIBLE);
                }else{
                    dollarTipView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        categoryEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(TextUtils.isEmpty(charSequence)){
                    categoryTipView.setVisibility(View.VISIBLE);
                }else{
                    categoryTipView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        urlEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(TextUtils.isEmpty(charSequence)){
                    urlTipView.setVisibility(View.VISIBLE);
                }else{
                    urlTipView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Opening the category picker takes two requests: the parent event, to read its kmenu
        // value, and then the ":" command on that numeric id, which lists the category events.
        View.OnClickListener categoryClickLisntener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventProxy.getInstance().getEvent(postEventId, new EventCallback() {
                    @Override
                    public void callback(Event parentEvent) {
                        if(ret == 1 && parentEvent != null){
                            String iMenuDomain = parentEvent.getTransferInfo("kmenu");
                            // A kmenu value that is not a number ends the click without showing
                            // anything.
                            if(Util.isLong(iMenuDomain)){
                                Long iMenuDomainId = Long.parseLong(iMenuDomain);
                                EventProxy.getInstance().command(iMenuDomainId, ":", null, null, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        if(ret == 1 && events != null && events.size() > 0){
                                            final List<NameValue> options = NameValue.list();
                                            // The first option is the "Select Category" entry with
                                            // value -1; each category follows with its index in
                                            // events as its value.
                                            options.add(new NameValue("Select Category", -1));
                                            for(int i = 0; i < events.size(); i++){
                                                Event event = events.get(i);
                                                options.add(new NameValue(event.DeviceName, i));
                                            }
                                            if(getActivity() != null){
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        OptionListDialog.show(getActivity(), options, new OptionListDialog.OnOptionActionListener() {
                                                            @Override
                                                            public void onOptionSelected(int position) {
                                                                // A negative position leaves the current choice as
                                                                // it was; otherwise the event's name is shown and
                                                                // its ID stored as the tag.
                                                                if(position >= 0){
                                                                    Event event = events.get(position);
                                                                    categoryEditBox.setText(event.DeviceName);
                                                                    categoryEditBox.setTag(event.ID);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });

            }
        };

        categoryEditBox.setOnClickListener(categoryClickLisntener);
        // Tapping the tip view opens the same picker as tapping the field.
        categoryTipView.setOnClickListener(categoryClickLisntener);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so only this step's next action is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Adds the goal as points, the category ID as originalid when one was chosen, and a
     * transferinfo string. With URL "u" and category "C" it becomes " #extUrl=u #category=C"; with
     * neither, no transferinfo is added.
     */
    public void setApiParams(List<NameValue> paramsPrefix){
        paramsPrefix.add(new NameValue("points", goalEditBox.getText().toString()));

        String transferInfo = "";
        if(!TextUtils.isEmpty(urlEditBox.getText().toString())){
            transferInfo += " #extUrl=" + urlEditBox.getText().toString();
        }
        if(categoryEditBox.getTag() != null){
            paramsPrefix.add(new NameValue("originalid", categoryEditBox.getTag().toString()));
            transferInfo += " #category=" + categoryEditBox.getText().toString();
        }

        if(!TextUtils.isEmpty(transferInfo)){
            paramsPrefix.add(new NameValue("transferinfo", transferInfo));
        }
    }

    /**
     * Like the other overload, but the goal is sent as cashpoints.
     */
    public void setApiParams(List<NameValue> paramsPrefix, Integer currency){
        paramsPrefix.add(new NameValue("cashpoints", goalEditBox.getText().toString()));

        String transferInfo = "";
        if(!TextUtils.isEmpty(urlEditBox.getText().toString())){
            transferInfo += " #extUrl=" + urlEditBox.getText().toString();
        }
        if(categoryEditBox.getTag() != null){
            paramsPrefix.add(new NameValue("originalid", categoryEditBox.getTag().toString()));
            transferInfo += " #category=" + categoryEditBox.getText().toString();
        }

        // Here transferinfo starts with the fixed "#iCMD=:", followed by the URL and category
        // text built above. originalid is still sent.
        paramsPrefix.add(new NameValue("transferinfo", "#iCMD=:" + transferInfo));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_next) {
            // Next only hides the keyboard for both text fields; the item is still passed to the
            // superclass and its result returned.
            SystemUtil.hideSoftKeyboard(goalEditBox);
            SystemUtil.hideSoftKeyboard(urlEditBox);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns "" when the form is complete; otherwise the messages are joined by a newline, as in
     * "Please enter goal\nPlease select a category" when both are missing. A category counts only
     * through the tag set by the picker, not through the visible text.
     */
    public String validateForm(){
        String errorString = "";
        if(TextUtils.isEmpty(goalEditBox.getText().toString())){
            errorString += "Please enter goal";
        }
        if(categoryEditBox.getTag() == null){
            if(!TextUtils.isEmpty(errorString)){
                errorString += "\n";
            }
            errorString += "Please select a category";
        }

        return errorString;
    }
}
