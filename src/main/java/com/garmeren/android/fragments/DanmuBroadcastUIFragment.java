package com.garmeren.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A broadcast with its comments flying across the picture ("danmu"), each once, on one of a few
 * lanes. With the input bar a comment can be written; without it (a full-screen channel) the
 * comments only fly.
 */
public class DanmuBroadcastUIFragment extends AbstractBroadcastUIFragment {

    static final int LANES = 6;
    static final long FLY_TIME = 8000;

    private boolean withInput;
    private FrameLayout danmuLayout;
    private final List<Comment> shown = new ArrayList<>();
    private final Set<Long> flown = new HashSet<>();
    private final Random random = new Random();

    public static DanmuBroadcastUIFragment newInstance(boolean withInput) {
        DanmuBroadcastUIFragment fragment = new DanmuBroadcastUIFragment();
        fragment.withInput = withInput;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_broadcast_danmu_ui, container, false);
        danmuLayout = (FrameLayout) root.findViewById(R.id.danmu_layout);
        final EditText commentBox = (EditText) root.findViewById(R.id.comment_edit_box);
        commentBox.setVisibility(withInput ? View.VISIBLE : View.GONE);
        commentBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND && !TextUtils.isEmpty(v.getText().toString().trim())) {
                    sendComment(1, null, photoid, v.getText().toString().trim(), null, null);
                    v.setText("");
                    return true;
                }
                return false;
            }
        });
        configView(root);
        return root;
    }

    @Override
    public void refreshData(Chat chat, final List<Comment> comments) {
        super.refreshData(chat, comments);
        if (comments == null || getActivity() == null) {
            return;
        }
        final List<Comment> news = new ArrayList<>(comments);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Comment comment : news) {
                    fly(comment);
                }
            }
        });
    }

    /**
     * Sends a text comment across the screen, from right to left, once per comment.
     */
    private void fly(Comment comment) {
        if (danmuLayout == null || TextUtils.isEmpty(comment.Message) || (comment.ID != null && !flown.add(comment.ID))) {
            return;
        }
        shown.add(comment);
        final TextView textView = new TextView(getActivity());
        textView.setText(comment.Message);
        textView.setTextColor(Color.WHITE);
        textView.setShadowLayer(2, 1, 1, Color.BLACK);
        textView.setSingleLine(true);
        int laneHeight = Util.dip2px(getActivity(), 28);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = laneHeight * random.nextInt(LANES);
        danmuLayout.addView(textView, params);
        int width = Math.max(danmuLayout.getWidth(), getResources().getDisplayMetrics().widthPixels);
        ObjectAnimator animator = ObjectAnimator.ofFloat(textView, "translationX", width, -width);
        animator.setDuration(FLY_TIME);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                danmuLayout.removeView(textView);
            }
        });
        animator.start();
    }

    @Override
    public void clearForSwitch() {
        shown.clear();
        flown.clear();
        if (danmuLayout != null) {
            danmuLayout.removeAllViews();
        }
    }

    @Override
    public void refreshTime(int playTime, int totalTime) {
    }

    @Override
    public void setParams(boolean withLocation, boolean canComment, int filter, int recordMode) {
    }

    @Override
    public List<Comment> getShownCommentList() {
        return new ArrayList<>(shown);
    }

    @Override
    public void afterSendComment(Comment comment) {
        fly(comment);
    }

    @Override
    public void updateLiveCount(int delta) {
    }
}
