package com.garmeren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.garmeren.android.R;

/**
 * Asks what the user works on: the service offered (value 0) or the machines fixed (value 1);
 * the text goes back under "result" and becomes the profile's user type.
 */
public class WorkFixChooseActivity extends DefaultActivity {

    private EditText textBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply);
        int value = getIntent().getIntExtra("value", 0);
        setActionBarTitle(getString(value == 0 ? R.string.offer_service : R.string.machine_tech));
        textBox = (EditText) findViewById(R.id.message_edit_box);
        textBox.setMinLines(1);
        findViewById(R.id.photo_select_btn).setVisibility(android.view.View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            String text = textBox.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                textBox.setError(getString(R.string.enter_content));
            } else {
                Intent data = new Intent();
                data.putExtra("result", text);
                setResult(RESULT_OK, data);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
