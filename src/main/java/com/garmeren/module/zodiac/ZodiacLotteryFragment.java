/*
 * Hosts the zodiac lottery screen: newInstance records a type on the new fragment, and
 * onCreateView inflates the lottery layout. ResultCode names three possible draw outcomes. A
 * non-cancelable progress dialog is shown on the UI thread and hidden from any thread.
 */
package com.garmeren.module.zodiac;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;

public class ZodiacLotteryFragment extends Fragment {

    private static final String TAG = "Lottery";

    enum ResultCode {
        SUCCESS,
        FAILED,
        UNAVILIABLE,
    }

    private ProgressDialog progress;
    private View wheelView;
    private int type;

    private TextView resultTitleView;
    private TextView resultDescView;
    private ImageView resultImageView;
    private TextView resultBtn;
    private View resultLayout;

    private boolean spinning = false;


    /**
     * The type is set on the field directly rather than passed through fragment arguments.
     */
    public static ZodiacLotteryFragment newInstance(int type) {
        ZodiacLotteryFragment questFragment = new ZodiacLotteryFragment();
        questFragment.type = type;
        return questFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_zodiac_lottery, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private void showProgress() {
        progress = new ProgressDialog(getContext());
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Dismissal is posted to the activity's UI thread, so background callbacks may call this; it
     * does nothing when detached or when no dialog is showing.
     */
    private void hideProgress() {
        if (getActivity() != null && progress != null && progress.isShowing()) {
            getActivity().runOnUiThread(() -> {
                progress.dismiss();
                progress = null;
            });
        }
    }
}
