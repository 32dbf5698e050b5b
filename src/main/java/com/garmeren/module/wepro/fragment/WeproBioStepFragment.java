package com.garmeren.module.wepro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bio step of a wepro profile (sign-in screen 39, after a LinkedIn sign-in whose headline and
 * summary fill it in) and the bio editor of the profile. Saving moves the sign-in on to the
 * interests (48), or closes the editor.
 */
public class WeproBioStepFragment extends Fragment {
    /**
     * Must equal WeproEditActivity.STYLE_BIO. The saver finds the bio section by this number.
     */
    private static final int STYLE_BIO = 5;
    private String linkedInfo;
    private EditText bioEdit;

    /**
     * linkedInfo is the LinkedIn profile as JSON, or null when the bio is edited outside the
     * sign-in.
     */
    public static WeproBioStepFragment newInstance(String linkedInfo) {
        WeproBioStepFragment fragment = new WeproBioStepFragment();
        Bundle args = new Bundle();
        args.putString("linkedInfo", linkedInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wepro_bio_step, container, false);
        linkedInfo = getArguments().getString("linkedInfo");
        bioEdit = (EditText) view.findViewById(R.id.bio_edit);
        bioEdit.setText(fromLinkedIn(linkedInfo));
        view.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    /**
     * The headline and summary of a LinkedIn profile, one under the other; "" when there is none.
     */
    static String fromLinkedIn(String linkedInfo) {
        // Headline "Engineer" with summary "Builds apps" gives "Engineer\nBuilds apps". Either one
        // alone is returned by itself. Missing keys count as empty, and unparsable JSON gives "".
        if (TextUtils.isEmpty(linkedInfo)) {
            return "";
        }
        try {
            JSONObject json = new JSONObject(linkedInfo);
            String headline = json.optString("headline");
            String summary = json.optString("summary");
            return TextUtils.isEmpty(summary) ? headline : TextUtils.isEmpty(headline) ? summary : headline + "\n" + summary;
        } catch (JSONException e) {
            return "";
        }
    }

    private void save() {
        String bio = bioEdit.getText().toString().trim();
        // A bio of only whitespace is refused and nothing is sent.
        if (TextUtils.isEmpty(bio)) {
            Toast.makeText(getActivity(), R.string.tip_please_enter_text, Toast.LENGTH_SHORT).show();
            return;
        }
        WeproSectionSaver.save(STYLE_BIO, "Bio", bio, new WeproSectionSaver.Done() {
            @Override
            public void saved(final boolean success) {
                // The fragment may be detached by the time the save answers; the result is then
                // dropped.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!success) {
                            Toast.makeText(getActivity(), R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        } else if (getActivity() instanceof LoginActivity) {
                            LoginSwitchEvent next = new LoginSwitchEvent(48);
                            EventBus.getBus().post(next);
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
