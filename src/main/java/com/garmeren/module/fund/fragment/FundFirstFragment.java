package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.util.List;

/**
 * First step of fund creation: the campaign's title and story, and whether to place it where the
 * user is.
 */
public class FundFirstFragment extends Fragment {
    private EditText titleEditBox;
    private EditText descriptionEditBox;
    private CheckBox locationCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Asked for here, so the Next item shows while this step is on screen.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_fund_first, container, false);
        titleEditBox = (EditText) view.findViewById(R.id.title_edit_box);
        descriptionEditBox = (EditText) view.findViewById(R.id.description_edit_box);
        locationCheckBox = (CheckBox) view.findViewById(R.id.location_check_box);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so items from the host or an earlier step do not stay beside
        // Next.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Next only hides the keyboard from both fields. The base method returns false, so the
        // press is not consumed here.
        if (item.getItemId() == R.id.action_next) {
            SystemUtil.hideSoftKeyboard(titleEditBox);
            SystemUtil.hideSoftKeyboard(descriptionEditBox);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds "title" and "description", and "geocode" ("lat,lng") when the location box is ticked
     * and a valid location is known.
     */
    public void setApiParams(List<NameValue> params) {
        // Both texts are trimmed, so leading and trailing spaces are never sent.
        params.add(new NameValue("title", titleEditBox.getText().toString().trim()));
        params.add(new NameValue("description", descriptionEditBox.getText().toString().trim()));
        // No geocode is sent if the box is not ticked or the stored location does not pass
        // validation.
        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            // Joined with no space, for example "40.7,-74.0".
            params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }
    }

    /**
     * "" when valid, otherwise one message per missing field, one a line.
     */
    public String validateForm() {
        // When both fields are blank, the result is "Please enter a title\nPlease tell your
        // story". A field holding only spaces counts as blank.
        String errorString = "";
        if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
            errorString += "Please enter a title";
        }
        if (TextUtils.isEmpty(descriptionEditBox.getText().toString().trim())) {
            // A newline is added only between two messages, never before the first.
            if (!TextUtils.isEmpty(errorString)) {
                errorString += "\n";
            }
            errorString += "Please tell your story";
        }
        return errorString;
    }
}
