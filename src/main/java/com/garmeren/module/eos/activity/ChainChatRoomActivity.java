/*
 * Opens a chat room screen. goChatRoom packs a flag, the chat room onChain and a title into the
 * intent, and onCreate builds a ChainChatRoomFragment only when the flag equals
 * FRAGMENT_FRIENDS_CHAT_ROOM. The activity stays on the shared event bus from onCreate to
 * onDestroy and passes activity results to the fragment.
 */
package com.garmeren.module.eos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.module.eos.fragment.ChainChatRoomFragment;

/**
 * 聊天室功能
 */
public class ChainChatRoomActivity extends DefaultActivity {
    //fragment 是一个Key值，不同的key代表不同的功能
    public static final int FRAGMENT_FRIENDS_CHAT_ROOM = 1;//好友添加的聊天室

    /**
     * Stays null for any flag other than FRAGMENT_FRIENDS_CHAT_ROOM, and then nothing is added to
     * the container.
     */
    private Fragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // Registers with the shared bus; the activity is unregistered in onDestroy to avoid
        // being held by the bus.
        EventBus.getBus().register(this);

        ActionBar actionBar = getSupportActionBar();
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);

        //初始化chatroom页面
        int type = getIntent().getIntExtra("flag", -1);
        // The flag defaults to -1, so a launch without it shows no chat room.
        if (type == FRAGMENT_FRIENDS_CHAT_ROOM){
            if (actionBar != null) {
                actionBar.show();
            }
            // The same title extra sets the action bar title and is handed to the fragment.
            setActionBarTitle(getIntent().getStringExtra("title"));
            fragment = ChainChatRoomFragment.newInstance(getIntent().getStringExtra("onChain"),
                    getIntent().getStringExtra("title"));
        }
        // The fragment is added rather than replaced, as the container starts empty.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .show(fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for requests started through this activity reach the chat room fragment.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @param type 当前fragment 代表的是什么
     */
    public static void goChatRoom(Activity activity, int type, String chatroomOnChain,String title) {
        Intent intent = new Intent(activity, ChainChatRoomActivity.class);
        // Stored under "flag", the key onCreate reads.
        intent.putExtra("flag", type);
        intent.putExtra("onChain", chatroomOnChain);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
}
