/*
 * First step of composing a forum topic: it collects a title and a body. When the next action is
 * chosen and both are filled in, it posts a `ForumStepOneEvent` on the bus with the trimmed text.
 */
package com.garmeren.module.forum;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;

public class ForumStepOneFragment extends Fragment {
    private FragmentActivity mActivity;
    private View contentView;
    private EditText titleEditBox;
    private EditText contentEditBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.forum_topic_step, container, false);
        // Without this call the fragment's `onCreateOptionsMenu` would not be invoked, so the next
        // action would never appear.
        setHasOptionsMenu(true);

        mActivity = getActivity();
        titleEditBox = (EditText) contentView.findViewById(R.id.title_edit_box);
        contentEditBox = (EditText) contentView.findViewById(R.id.content_edit_box);

        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_next){
            // Text is trimmed first, so whitespace-only input counts as empty. If both fields are
            // empty, only the title prompt is shown. The event is posted only when both fields
            // have text.
            if(TextUtils.isEmpty(titleEditBox.getText().toString().trim()) || TextUtils.isEmpty(contentEditBox.getText().toString().trim())) {
                if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
                    Snackbar.make(contentEditBox, R.string.enter_title, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(contentEditBox, R.string.enter_content, Snackbar.LENGTH_SHORT).show();
                }
            }else{                EventBus.getBus().post(new ForumStepOneEvent(titleEditBox.getText().toString().trim(), contentEditBox.getText().toString().trim()));

            }

        }
        // The superclass result is returned even after handling the next action.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Arguments are set but carry nothing for this step.
     */
    public static Fragment newInstance() {
        Fragment fragment = new ForumStepOneFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
