/*
 * Lets the user pick a college type, an SAT range and, when saving, a maximum distance, starting
 * from the values held in AppConfiguration. The views are read first and the listeners attached
 * after, and each listener keeps its field and label in step with the controls. Pressing the done
 * action posts a FilterCollegeRefresh event with the chosen values, writes them back to
 * AppConfiguration only when the isSave argument is true, and finishes the hosting activity. The
 * fragment stays registered on the EventBus from onCreate until onDestroy.
 */
package com.garmeren.module.cupid.fragment;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.FilterCollegeRefresh;
import com.garmeren.android.view.RangeSeekBar;

public class CollegeDataFilterFragment extends Fragment {


    private RadioGroup typeChooseBar;
    private RangeSeekBar satChooseBar;
    private RangeSeekBar distanceBar;
    private TextView distanceTextChoose;
    private TextView scoreTextChoose;
    private int collegeType;
    private int minSat;
    private int maxSat;
    private int distance;
    private View contentView;
    private boolean isSave;

    public CollegeDataFilterFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory so the isSave flag is in the arguments; onCreateView reads it and would
     * throw if no arguments were set.
     */
    public static CollegeDataFilterFragment newInstance(boolean isSave) {
        CollegeDataFilterFragment fragment = new CollegeDataFilterFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSave",isSave);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_college_data_filter, container, false);
        // Read before init because initView uses it to decide whether to show the distance
        // controls.
        isSave = getArguments().getBoolean("isSave");
        setHasOptionsMenu(true);
        init();
        return contentView;
    }

    /**
     * initView must run first: it sets the bars and checks a radio button before any listener is
     * attached, so those initial changes do not overwrite the fields loaded from AppConfiguration.
     */
    private void init() {
        initView();
        initListener();
    }

    private void initListener() {
        satChooseBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Float thumb values are truncated, so 1250.8 becomes 1250.
                minSat = (int) leftValue;
                maxSat = (int) rightValue;
                // Built the same way as the starting label in initView, joining the parts with
                // backspace characters.
                scoreTextChoose.setText(getString(R.string.sat_between)+"\b"+minSat+"\b"+getString(R.string.age_and)+"\b"+maxSat);
            }
        });
        distanceBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Only the left value is used as the distance.
                distance = (int) leftValue;
                distanceTextChoose.setText(getString(R.string.up_to)+distance+getString(R.string.miles));
            }
        });

        typeChooseBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Maps the checked button to a type code: public 1, private nonprofit 2, private
                // 3, and anything else, including the both button, 0. initView uses the same codes
                // in reverse.
                if (checkedId == R.id.rbtn_public) {
                    collegeType = 1;
                } else if (checkedId == R.id.rbtn_private_nonprofit) {
                    collegeType = 2;
                } else if (checkedId == R.id.rbtn_private) {
                    collegeType = 3;
                } else {
                    collegeType = 0;
                }
            }
        });
    }

    private void initView() {
        satChooseBar = (RangeSeekBar) contentView.findViewById(R.id.sat_choose_bar);
        distanceBar = (RangeSeekBar) contentView.findViewById(R.id.distance_choose_bar);
        typeChooseBar = (RadioGroup) contentView.findViewById(R.id.type_choose_bar);
        distanceTextChoose = (TextView) contentView.findViewById(R.id.distance_text_choose);
        scoreTextChoose = (TextView) contentView.findViewById(R.id.score_text_choose);
        TextView distance_title = (TextView) contentView.findViewById(R.id.tv_distance_title);

        RadioButton rbtn_both = (RadioButton) contentView.findViewById(R.id.rbtn_both);
        RadioButton rbtn_public = (RadioButton) contentView.findViewById(R.id.rbtn_public);
        RadioButton rbtn_private = (RadioButton) contentView.findViewById(R.id.rbtn_private);
        RadioButton rbtn_private_nonprofit = (RadioButton) contentView.findViewById(R.id.rbtn_private_nonprofit);

        distanceBar.setValue(AppConfiguration.get().cupid_college_distance);
        distanceTextChoose.setText(getString(R.string.up_to)+AppConfiguration.get().cupid_college_distance+getString(R.string.miles));
        scoreTextChoose.setText(getString(R.string.sat_between)+"\b"+AppConfiguration.get().cupid_minSat+"\b"+getString(R.string.age_and)+"\b"+AppConfiguration.get().cupid_maxSat);
        // The fields are set straight from the stored values, because the listeners are not
        // attached yet and will not fill them.
        collegeType = AppConfiguration.get().cupid_college_type;
        minSat = AppConfiguration.get().cupid_minSat;
        maxSat = AppConfiguration.get().cupid_maxSat;
        satChooseBar.setValue(minSat,maxSat);
        // Without saving, distance is forced to 0 and its controls are hidden, so the posted event
        // carries a distance of 0.
        if (isSave) {
            distance = AppConfiguration.get().cupid_college_distance;
        }else {
            distance = 0;
            distanceBar.setVisibility(View.GONE);
            distanceTextChoose.setVisibility(View.GONE);
            distance_title.setVisibility(View.GONE);
        }

        // Any stored type other than 0, 1 or 2 checks the private button.
        if (AppConfiguration.get().cupid_college_type == 0) {
            rbtn_both.setChecked(true);
        } else if (AppConfiguration.get().cupid_college_type ==1) {
            rbtn_public.setChecked(true);
        } else if (AppConfiguration.get().cupid_college_type == 2){
            rbtn_private_nonprofit.setChecked(true);
        } else {
            rbtn_private.setChecked(true);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_done){
            // A range with both SAT ends at 0 is refused with a toast and the screen stays open;
            // any other range, such as 0 to 1600, is accepted.
            if (minSat == 0 && maxSat == 0) {
                Toast.makeText(getActivity(),"please choose type...",Toast.LENGTH_SHORT).show();
            } else {
                // The event is posted before the values are saved, and it carries isSave as well
                // as the chosen values.
                EventBus.getBus().post(new FilterCollegeRefresh(collegeType,minSat,maxSat,distance,isSave));
                if (isSave) {
                    AppConfiguration.get().cupid_college_type = collegeType;
                    AppConfiguration.get().cupid_minSat = minSat;
                    AppConfiguration.get().cupid_maxSat = maxSat;
                    AppConfiguration.get().cupid_college_distance = distance;
                }

                getActivity().finish();
            }
        }
        // The super result is returned for every item, including after done.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters to match the registration made in onCreate.
        EventBus.getBus().unregister(this);
    }
}
