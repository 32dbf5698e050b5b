package com.garmeren.module.market;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.FormStepTwoEvent;

/**
 * Second step of a market post: the price, sent on the bus with Next.
 */
public class FormStepTwoFragment extends Fragment {
    private EditText priceEditBox;

    public static Fragment newInstance() {
        return new FormStepTwoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu is never called, so there would be no
        // Next button.
        setHasOptionsMenu(true);
        FrameLayout contentView = new FrameLayout(inflater.getContext());
        // 16 dp turned into pixels: at density 2.0 the padding is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        contentView.setPadding(padding, padding, padding, padding);
        priceEditBox = new EditText(inflater.getContext());
        priceEditBox.setId(R.id.price_edit_box);
        priceEditBox.setHint(R.string.price);
        // Number keyboard with a decimal point allowed, so "12.5" can be typed.
        priceEditBox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        contentView.addView(priceEditBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            // Trimmed, so a price of only spaces counts as empty: the snackbar shows and nothing
            // is posted.
            String price = priceEditBox.getText().toString().trim();
            if (TextUtils.isEmpty(price)) {
                Snackbar.make(priceEditBox, R.string.price, Snackbar.LENGTH_SHORT).show();
            } else {
                EventBus.getBus().post(new FormStepTwoEvent(price));
            }
            // Next is consumed whether or not the price was posted.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
