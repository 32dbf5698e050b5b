package com.garmeren.android.unity3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Plain stand-in for the Unity 3D player, which can't be had here: it opens and names the scene
 * (key) and the asset bundle address it was asked to show, without rendering anything.
 */
public class UnityPlayerActivity extends Activity {

    public static void show(Context context, String key, String url, int mode) {
        Intent intent = new Intent(context, UnityPlayerActivity.class);
        intent.putExtra("key", key);
        intent.putExtra("url", url);
        intent.putExtra("mode", mode);
        // A context that is not an activity, such as a service or the application, can start an
        // activity only with FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        // A missing extra shows as "null". mode travels in the intent but is not read here.
        textView.setText(getIntent().getStringExtra("key") + "\n" + getIntent().getStringExtra("url"));
        setContentView(textView);
    }
}
