package com.garmeren.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.SwitchLanguageEvent;
import com.garmeren.android.transfer.TransferMgr;

/**
 * The app's own settings (ContainerActivity FRAGMENT_SETTING, the "settings" row of the More
 * screen): the language (as the system, English, Chinese), the font scale, and the terms of
 * service and privacy policy pages. A new language or font is saved and the open screens close,
 * to be built again in it.
 */
public class SettingFragment extends Fragment {

    /**
     * Same order as FONT_NAMES. Index 1 (1.0) is the normal size.
     */
    static final float[] FONT_SCALES = {0.85f, 1.0f, 1.15f, 1.3f};
    private static final String[] FONT_NAMES = {"Small", "Normal", "Large", "Larger"};

    private TextView languageView;
    private TextView fontView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        languageView = (TextView) view.findViewById(R.id.tv_language_message);
        fontView = (TextView) view.findViewById(R.id.text_view);
        view.findViewById(R.id.switch_language_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseLanguage();
            }
        });
        view.findViewById(R.id.text_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFont();
            }
        });
        view.findViewById(R.id.terms_service_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(AppConfiguration.get().terms, "terms");
            }
        });
        view.findViewById(R.id.privacy_policy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(AppConfiguration.get().privacy, "policy");
            }
        });
        showValues();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((DefaultActivity) getActivity()).setActionBarTitle(getString(R.string.action_settings));
    }

    private String[] languageNames() {
        // Index 0 is the system language, 1 English, 2 Chinese, matching the saved language value.
        return new String[]{"System", getString(R.string.english), getString(R.string.chineses)};
    }

    private void showValues() {
        // A saved language outside 0..2 shows the nearest end of the list.
        languageView.setText(languageNames()[Math.max(0, Math.min(2, AppConfiguration.get().language))]);
        fontView.setText(FONT_NAMES[fontIndex(AppConfiguration.get().font)]);
    }

    /**
     * The listed scale nearest to the saved one.
     */
    static int fontIndex(float font) {
        // Starts at normal. Only a strictly nearer scale replaces it, so a tie keeps the earlier
        // winner. For example, 1.2 is 0.35, 0.2, 0.05 and 0.1 away, giving 2 ("Large").
        int best = 1;
        for (int i = 0; i < FONT_SCALES.length; i++) {
            if (Math.abs(FONT_SCALES[i] - font) < Math.abs(FONT_SCALES[best] - font)) {
                best = i;
            }
        }
        return best;
    }

    private void chooseLanguage() {
        new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog)
                .setSingleChoiceItems(languageNames(), AppConfiguration.get().language, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Picking the language already set neither saves nor rebuilds the screens.
                        if (which != AppConfiguration.get().language) {
                            AppConfiguration.get().language = which;
                            applied();
                        }
                    }
                }).show();
    }

    private void chooseFont() {
        new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog)
                .setSingleChoiceItems(FONT_NAMES, fontIndex(AppConfiguration.get().font), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Exact float comparison works because saved values come from FONT_SCALES.
                        // A saved scale not in the list always counts as a change.
                        if (FONT_SCALES[which] != AppConfiguration.get().font) {
                            AppConfiguration.get().font = FONT_SCALES[which];
                            applied();
                        }
                    }
                }).show();
    }

    /**
     * Saved before the event is posted so the screens built again read the new values.
     */
    private void applied() {
        AppConfiguration.save();
        showValues();
        EventBus.getBus().post(new SwitchLanguageEvent());
    }

    private void showPage(String url, String tag) {
        // A missing address does nothing rather than opening an empty page.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, PrivacyFragment.newInstance(TransferMgr.signUrl(url), tag))
                .addToBackStack(null)
                .commit();
    }
}
