package com.garmeren.module.wepro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.events.GoHomeEvent;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The interests step of a wepro profile (sign-in screen 48; a LinkedIn industry is ticked
 * already) and the interests editor of the profile. Saving ends the sign-in at the home screen,
 * or closes the editor.
 */
public class WeproStepFragment extends Fragment {
    /**
     * Must equal WeproEditActivity.STYLE_INTEREST, which the saver matches on.
     */
    private static final int STYLE_INTEREST = 4;
    /**
     * The checkbox order follows this list. The labels themselves are the saved text, so renaming
     * one changes what gets stored.
     */
    private static final List<String> INTERESTS = Arrays.asList("Technology", "Finance", "Marketing", "Design",
            "Sales", "Health", "Education", "Startups", "Engineering", "Media");

    private final List<CheckBox> boxes = new ArrayList<>();

    public static WeproStepFragment newInstance() {
        return newInstance(null);
    }

    public static WeproStepFragment newInstance(String linkedInfo) {
        WeproStepFragment fragment = new WeproStepFragment();
        Bundle args = new Bundle();
        args.putString("linkedInfo", linkedInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wepro_step, container, false);
        LinearLayout box = (LinearLayout) view.findViewById(R.id.interests_box);
        String industry = industry(getArguments().getString("linkedInfo"));
        for (String interest : INTERESTS) {
            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setText(interest);
            // Compared ignoring case. At most one box starts ticked, and none when there is no
            // industry or it does not match.
            checkBox.setChecked(interest.equalsIgnoreCase(industry));
            box.addView(checkBox);
            boxes.add(checkBox);
        }
        view.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    private static String industry(String linkedInfo) {
        if (TextUtils.isEmpty(linkedInfo)) {
            return null;
        }
        try {
            // A missing "industry" key gives null rather than "".
            return new JSONObject(linkedInfo).optString("industry", null);
        } catch (JSONException e) {
            return null;
        }
    }

    private void save() {
        List<String> chosen = new ArrayList<>();
        for (CheckBox box : boxes) {
            if (box.isChecked()) {
                chosen.add(box.getText().toString());
            }
        }
        // At least one interest must be ticked; otherwise nothing is sent.
        if (chosen.isEmpty()) {
            Toast.makeText(getActivity(), R.string.tip_please_enter_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // Ticking Technology and Design saves "Technology,Design", which the interest section
        // splits on the commas.
        WeproSectionSaver.save(STYLE_INTEREST, "Interest", TextUtils.join(",", chosen), new WeproSectionSaver.Done() {
            @Override
            public void saved(final boolean success) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!success) {
                            Toast.makeText(getActivity(), R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        } else if (getActivity() instanceof LoginActivity) {
                            // In the sign-in flow saving ends at the home screen. Elsewhere the
                            // profile reloads and the editor closes.
                            EventBus.getBus().post(new GoHomeEvent(1));
                        } else {
                            EventBus.getBus().post(new WeprofileNeedRefreshEvent());
                            getActivity().finish();
                        }
                    }
                });
            }
        });
    }
}
