package com.garmeren.module.team;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;

/**
 * Asks for a team name and creates the team with CreateTeamTask (its chat, stream and bot
 * channels, the team channel itself with the host as first member). The new team is announced
 * with CreateTeamEvent, which the drawer selects.
 */
public class CreateTeamActivity extends DefaultActivity {
    private EditText titleEditBox;
    /**
     * Kept so "done" after a failed step resumes the same task instead of starting over.
     */
    private CreateTeamTask task;

    public static void createTeam(Activity activity) {
        activity.startActivity(new Intent(activity, CreateTeamActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("Create Team");
        FrameLayout root = new FrameLayout(this);
        // 16dp in pixels.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        titleEditBox = new EditText(this);
        titleEditBox.setId(R.id.title_edit_box);
        titleEditBox.setHint(R.string.enter_the_title);
        titleEditBox.setSingleLine(true);
        root.addView(titleEditBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            String title = titleEditBox.getText().toString().trim();
            // A blank or spaces-only name is refused before any work starts.
            if (TextUtils.isEmpty(title)) {
                Snackbar.make(titleEditBox, R.string.tip_title_not_null, Snackbar.LENGTH_SHORT).show();
                return true;
            }
            SystemUtil.hideSoftKeyboard(titleEditBox);
            // Built once with the first title. A name edited after a failed step is not used when
            // "done" resumes the same task.
            if (task == null) {
                task = new CreateTeamTask(this, title, new CreateTeamTask.CreateCallback() {
                    @Override
                    public void callback(Event team) {
                        // Posted before finishing so the drawer can select the new team.
                        EventBus.getBus().post(new CreateTeamEvent(team));
                        finish();
                    }
                });
            }
            task.start();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
