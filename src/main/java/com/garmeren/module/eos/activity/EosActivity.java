/*
 * Shows the account fragment under an action bar titled "Account Name", with the right action
 * button set to a cross icon that only shows a short toast when tapped. The go helper starts it
 * from any context.
 */
package com.garmeren.module.eos.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.module.eos.fragment.EosAccountFragment;

public class EosActivity extends DefaultActivity {
    private static final String TAG = "EosActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setActionBarTitle("Account Name");
        // actionRightBtn comes from DefaultActivity; its icon is set here and its click handler in
        // initListener.
        actionRightBtn.setImageResource(R.mipmap.add_cross_white);

        EosAccountFragment fragment = EosAccountFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_container, fragment);
        // The back stack entry is never popped, because onBackPressed finishes the activity
        // directly.
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

        initListener();
    }

    private void initListener() {
        actionRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(EosActivity.this, "wait.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closing outright keeps back from popping the only fragment and leaving an empty
        // container.
        finish();
    }

    public static void go(Context context) {
        Intent intent = new Intent(context, EosActivity.class);
        context.startActivity(intent);
    }
}
