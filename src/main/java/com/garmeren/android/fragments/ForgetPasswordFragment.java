package com.garmeren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.KeyBean;
import com.squareup.otto.Subscribe;

/**
 * Recovers a chain account from its backup (ContainerActivity FRAGMENT_FORGET_ACCOUNT) in three
 * steps: pick the backup picture (PassWordOneStepFragemt), answer with the backup password
 * (PassWordTwoStepFragemt), then set a new password and sign in (PassWordThreeStepFragemt). Each
 * step hands on its KeyBean through the bus; a bean with keyString2 has passed step two.
 */
public class ForgetPasswordFragment extends Fragment {

    /**
     * Last step shown. It takes the results while the container is still empty, as commit() does
     * not run at once.
     */
    private Fragment current;

    public static ForgetPasswordFragment newInstance() {
        return new ForgetPasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDestroy, so step events are heard even while the view is
        // rebuilt.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forget_password, container, false);
        // Only on a fresh start. After recreation the child manager restores the step that was
        // showing.
        if (savedInstanceState == null) {
            show(PassWordOneStepFragemt.newInstance(), false);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    private void show(Fragment step, boolean back) {
        current = step;
        if (back) {
            // Steps two and three go on the back stack, so back returns to the step before. Step
            // one is never put on it.
            getChildFragmentManager().beginTransaction().replace(R.id.step_container, step).addToBackStack(null).commit();
        } else {
            getChildFragmentManager().beginTransaction().replace(R.id.step_container, step).commit();
        }
    }

    @Subscribe
    public void whenStepDone(KeyBean bean) {
        if (bean.getKeyString2() == null) {
            show(PassWordTwoStepFragemt.newInstance(bean), true);
        } else {
            show(PassWordThreeStepFragemt.newInstance(bean), true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The steps start their pickers from the activity, which hands the results here.
        Fragment step = getChildFragmentManager().findFragmentById(R.id.step_container);
        if (step != null) {
            step.onActivityResult(requestCode, resultCode, data);
        } else if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }
}
