package com.garmeren.module.cupid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.module.cupid.fragment.CollegeDataFilterFragment;

/**
 * The filter screen of the cupid and college homes. Type 1 (cupid) asks for gender, an age range
 * and a distance in km and posts FilterRefresh; type 2 (college home) and 3 (college map detail)
 * host CollegeDataFilterFragment, saved and unsaved.
 */
public class FilterHomeDataActivity extends DefaultActivity {
    /**
     * Type 3 (college map detail) has no constant and is told apart only by not being 1 or 2.
     */
    private static final int CUPID_FILTER = 1;
    private static final int COLLEGE_FILTER = 2;

    private int type;
    private RadioGroup genderGroup;
    private EditText minAgeEdit, maxAgeEdit, distanceEdit;

    public static void goActivty(Activity activity, int type) {
        Intent intent = new Intent(activity, FilterHomeDataActivity.class);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * The cupid filter of a channel whose list comes from its dynamic action url; the home rewrites
     * that url with the filter.
     */
    public static void goActivty(Activity activity, boolean isBriefcase, String actionUrl, String transferInfo) {
        Intent intent = new Intent(activity, FilterHomeDataActivity.class);
        intent.putExtra("type", CUPID_FILTER);
        intent.putExtra("isBriefcase", isBriefcase);
        intent.putExtra("actionUrl", actionUrl);
        intent.putExtra("transferInfo", transferInfo);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_home_data);
        // A missing type opens the cupid filter.
        type = getIntent().getIntExtra("type", CUPID_FILTER);
        View cupidForm = findViewById(R.id.cupid_filter_form);
        if (type == CUPID_FILTER) {
            genderGroup = (RadioGroup) findViewById(R.id.gender_group);
            minAgeEdit = (EditText) findViewById(R.id.min_age_edit);
            maxAgeEdit = (EditText) findViewById(R.id.max_age_edit);
            distanceEdit = (EditText) findViewById(R.id.distance_edit);
        } else {
            // For college types the form is hidden and the fragment fills the container. Only type
            // 2 creates it with true.
            cupidForm.setVisibility(View.GONE);
            // Only on a fresh start; on recreation the fragment manager restores the fragment.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                        CollegeDataFilterFragment.newInstance(type == COLLEGE_FILTER)).commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the cupid form gets a done action; the college fragment brings its own controls.
        if (type == CUPID_FILTER) {
            getMenuInflater().inflate(R.menu.menu_action_done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done && type == CUPID_FILTER) {
            // Blank or non-digit ages fall back to 18 and 99, so a blank minimum with a maximum of
            // 30 gives 18 to 30.
            int minAge = number(minAgeEdit, 18);
            int maxAge = number(maxAgeEdit, 99);
            // A reversed range is refused and the screen stays open.
            if (minAge > maxAge) {
                Toast.makeText(this, R.string.tip_please_enter_text, Toast.LENGTH_SHORT).show();
                return true;
            }
            int checked = genderGroup.getCheckedRadioButtonId();
            // 1 male, 2 female, 0 when nothing is checked.
            int gender = checked == R.id.gender_male ? 1 : checked == R.id.gender_female ? 2 : 0;
            // the home turns the distance into a box of degrees from meters
            EventBus.getBus().post(new FilterRefresh(gender, minAge, maxAge, number(distanceEdit, 0) * 1000));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A sign, space or point inside makes isDigitsOnly fail, so "-5" or "2.5" gives the fallback.
     * The distance is typed in km and sent in meters: 5 becomes 5000, and blank sends 0.
     */
    private static int number(EditText edit, int fallback) {
        String text = edit.getText().toString().trim();
        return TextUtils.isEmpty(text) || !TextUtils.isDigitsOnly(text) ? fallback : Integer.parseInt(text);
    }
}
