/*
 * First step of creating a profile: asks for the user's sex with two radio buttons and saves the
 * answer as soon as one is checked. A check calls submit, which sends a "sex" field through
 * UserProxy and posts LoginSwitchEvent(-4) on the bus when the save succeeds. The fragment
 * registers on the bus in onCreate and unregisters in onDestroy.
 */
package com.garmeren.module.cupid.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.FontTextView;

public class CreateCupidProfileStepOneFragment extends Fragment {
    private RadioGroup rgpSex;
    private OptionListDialog.OnOptionActionListener itemDialogListener;

    private String firstName;
    private String lastName;
    private String iconUrl;
    private String eventId;

    /**
     * The four values are kept only in fields and the arguments Bundle stays empty, so they are
     * not restored when the system recreates the fragment.
     */
    public static CreateCupidProfileStepOneFragment newInstance(String firstName, String lastName, String iconUrl, String eventId) {
        CreateCupidProfileStepOneFragment fragment = new CreateCupidProfileStepOneFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.firstName = firstName;
        fragment.lastName = lastName;
        fragment.iconUrl = iconUrl;
        fragment.eventId = eventId;
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_cupid_profile, container, false);
        rgpSex = (RadioGroup) view.findViewById(R.id.rgp_sex);
        FontTextView title = (FontTextView) view.findViewById(R.id.text_title);
        RadioButton rbnCheckOne = (RadioButton) view.findViewById(R.id.rbn_check_one);
        RadioButton rbnCheckTwo = (RadioButton) view.findViewById(R.id.rbn_check_two);
        title.setText("嗨,您的性别为...");
        rbnCheckOne.setText(getString(R.string.male));
        rbnCheckTwo.setText(getString(R.string.female));
        // The listener is attached after both buttons are labelled, so each later check submits
        // the choice.
        initListener();


        return view;
    }

    private void initListener() {
        rgpSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Any id other than rbn_check_one submits female, including the -1 that RadioGroup
                // reports when the check is cleared.
                if(checkedId == R.id.rbn_check_one){
                    submit(true);
                }else {
                    submit(false);
                }
            }
        });
    }

    /**
     * Every choice saves the chosen sex (1 male, 2 female) to the profile; once it is saved, the
     * same LoginSwitchEvent(-4) step is posted.
     */
    private void submit(boolean bool) {
        List<NameValue> sex = NameValue.list();
        sex.add(new NameValue("sex", bool ? 1 : 2));
        UserProxy.getInstance().updateProfile(sex, new BaseCallback() {
            @Override
            public void callback() {
                // When ret is not 1, nothing is posted.
                if (ret == 1) {
                    EventBus.getBus().post(new LoginSwitchEvent(-4));
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroy() {
        // Otto throws IllegalArgumentException when the object is not registered; catching it here
        // means super.onDestroy still runs.
        try {
            EventBus.getBus().unregister(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
