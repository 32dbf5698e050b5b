package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Like;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of a room (subtype 7: members or staff, 9: customers); a tap opens a profile.
 */
public class MemberActivity extends SelectRoomActivity {

    public static void listMember(Activity activity, Long roomId, int subType) {
        Intent intent = new Intent(activity, MemberActivity.class);
        intent.putExtra("roomId", roomId);
        intent.putExtra("subType", subType);
        intent.putExtra("max", 1);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.members));
    }

    @Override
    protected void load() {
        Long roomId = getIntent().getLongExtra("roomId", 0);
        Like room = LikeProxy.getInstance().getLikeInCache(roomId);
        Long channelId = room != null && room.FollowingID != null && room.FollowingID != 0 ? room.FollowingID : ROOMS_CHANNEL;
        LikeProxy.getInstance().getMembers(channelId, roomId, getIntent().getIntExtra("subType", 7), true, new CommentListCallback() {
            @Override
            public void callback(List<Comment> members) {
                List<Entry> list = new ArrayList<>();
                if (ret == 1 && members != null) {
                    list.addAll(members);
                }
                showEntries(list);
            }
        });
    }

    @Override
    protected String titleOf(Entry entry) {
        return entry.getAccountName();
    }

    @Override
    protected Long iconIdOf(Entry entry) {
        return Math.abs(entry.getAccountId());
    }

    @Override
    protected void deliver(List<Entry> picked) {
        ActivityHelper.goProfile(this, Math.abs(picked.get(0).getAccountId()));
    }
}
