package com.garmeren.module.market;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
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
import com.garmeren.android.events.FormStepOneEvent;

/**
 * First step of a market post: the title and description of the goods, sent on the bus with Next.
 */
public class FormStepOneFragment extends Fragment {
    private EditText titleEditBox;
    private EditText contentEditBox;

    public static Fragment newInstance() {
        return new FormStepOneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.forum_topic_step, container, false);
        setHasOptionsMenu(true);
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
        if (item.getItemId() == R.id.action_next) {
            String title = titleEditBox.getText().toString().trim();
            String content = contentEditBox.getText().toString().trim();
            if (TextUtils.isEmpty(title)) {
                Snackbar.make(contentEditBox, R.string.enter_title, Snackbar.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(content)) {
                Snackbar.make(contentEditBox, R.string.enter_content, Snackbar.LENGTH_SHORT).show();
            } else {
                EventBus.getBus().post(new FormStepOneEvent(title, content));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
