package com.garmeren.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.model.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * A broadcast shown with no overlay at all (channel istyle 1): the comments that come in are only
 * kept, to be handed on when the player switches broadcasts.
 */
public class EmptyBroadcastUIFragment extends AbstractBroadcastUIFragment {

    private final List<Comment> comments = new ArrayList<>();

    public static EmptyBroadcastUIFragment newInstance() {
        return new EmptyBroadcastUIFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void refreshData(com.garmeren.android.model.Chat chat, List<Comment> newComments) {
        super.refreshData(chat, newComments);
        if (newComments != null) {
            comments.addAll(newComments);
        }
    }

    @Override
    public void clearForSwitch() {
        comments.clear();
    }

    @Override
    public void refreshTime(int playTime, int totalTime) {
    }

    @Override
    public void setParams(boolean withLocation, boolean canComment, int filter, int recordMode) {
    }

    @Override
    public List<Comment> getShownCommentList() {
        return new ArrayList<>(comments);
    }

    @Override
    public void afterSendComment(Comment comment) {
        comments.add(comment);
    }

    @Override
    public void updateLiveCount(int delta) {
    }
}
