package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.R;

/**
 * The bar a chat room shows while messages are being selected: forward (0), favourite (1) and
 * delete (2) the selected messages.
 */
public class RoomActionBarHelper {

    public interface OnActionListener {
        void onAction(int actionType);
    }

    private final OnActionListener mListener;
    private View mContentView;

    /**
     * The activity is not kept; only the listener is.
     */
    public RoomActionBarHelper(Activity activity, OnActionListener listener) {
        mListener = listener;
    }

    /**
     * Must run before setVisible, and the view must hold all three buttons. Returns this for
     * chaining.
     */
    public RoomActionBarHelper initView(View view) {
        mContentView = view;
        bind(R.id.action_forward_btn, 0);
        bind(R.id.action_fav_btn, 1);
        bind(R.id.action_delete_btn, 2);
        return this;
    }

    /**
     * Each button carries its own fixed action type. With no listener, clicks do nothing.
     */
    private void bind(int id, final int actionType) {
        mContentView.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAction(actionType);
                }
            }
        });
    }

    public void setVisible(boolean visible) {
        mContentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
