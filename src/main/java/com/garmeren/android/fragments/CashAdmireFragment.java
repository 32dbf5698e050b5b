package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;

/**
 * Asks how much to tip (ContainerActivity FRAGMENT_ENTER_CASH_AMOUNT, request 24): a positive
 * amount goes back as "cash_amount"; the caller then pays it.
 */
public class CashAdmireFragment extends Fragment {

    /**
     * Shown both as the action bar title and above the box.
     */
    private String title;
    private EditText amountBox;

    public static CashAdmireFragment newInstance(String title) {
        CashAdmireFragment fragment = new CashAdmireFragment();
        fragment.title = title;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ((DefaultActivity) getActivity()).setActionBarTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_admire, container, false);
        ((TextView) view.findViewById(R.id.title_view)).setText(title);
        amountBox = (EditText) view.findViewById(R.id.amount_box);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    /**
     * The amount typed, or 0 when it is not a positive number.
     */
    static float amountOf(String text) {
        // Example: " 2.5 " gives 2.5, "-3" and "0" give 0, "abc" or "" fail to parse and give 0;
        // "NaN" also gives 0.
        try {
            float amount = Float.parseFloat(text.trim());
            return amount > 0 ? amount : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            float amount = amountOf(amountBox.getText().toString());
            if (amount <= 0) {
                amountBox.setError(getString(R.string.please_enter_price));
            } else {
                Intent data = new Intent();
                data.putExtra("cash_amount", amount);
                // The amount goes back as a float extra "cash_amount"; only amounts above 0 get
                // here.
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
