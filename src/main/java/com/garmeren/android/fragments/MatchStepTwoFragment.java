package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.MatchFormStepTwoEvent;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Step two of a match post: when it starts, what it is about, what can be earned and its price.
 * The start is typed as yyyy-MM-dd HH:mm and handed on in milliseconds, as the match page reads
 * it; the price must be a number.
 */
public class MatchStepTwoFragment extends Fragment {

    private EditText timeBox;
    private EditText projectBox;
    private EditText earnBox;
    private EditText cashBox;

    public static MatchStepTwoFragment newInstance() {
        return new MatchStepTwoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_match_step_two, container, false);
        timeBox = (EditText) view.findViewById(R.id.duration_edit_box);
        projectBox = (EditText) view.findViewById(R.id.message_edit_box);
        earnBox = (EditText) view.findViewById(R.id.point_edit_box);
        cashBox = (EditText) view.findViewById(R.id.price_edit_box);
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cash = cashBox.getText().toString().trim();
                // parse with a ParsePosition returns null on failure instead of throwing. Text
                // after a valid start is ignored. The format is lenient, so a minute of 75 rolls
                // into the next hour, and the device's time zone is used.
                Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(timeBox.getText().toString().trim(), new ParsePosition(0));
                if (start == null) {
                    // The box's own hint is shown as the error text.
                    timeBox.setError(timeBox.getHint());
                } else if (TextUtils.isEmpty(projectBox.getText().toString().trim())) {
                    projectBox.setError(getString(R.string.enter_content));
                } else if (!isNumber(cash)) {
                    cashBox.setError(getString(R.string.please_enter_price));
                } else {
                    // Sent as epoch milliseconds in a string: one hour after the epoch is
                    // "3600000".
                    EventBus.getBus().post(new MatchFormStepTwoEvent(String.valueOf(start.getTime()),
                            projectBox.getText().toString().trim(), earnBox.getText().toString().trim(), cash));
                }
            }
        });
        return view;
    }

    /**
     * Passes whatever Double.parseDouble takes, such as "-5", "1e3", "NaN" or "Infinity". Empty
     * text and null both fail.
     */
    static boolean isNumber(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
