package com.garmeren.android.poker.core.watch;

import android.content.Context;

import com.garmeren.android.model.Like;
import com.garmeren.android.poker.core.command.BaseCommand;

/**
 * Feeds a watcher the commands of a poker room: live ones as they are played (onReceive) and
 * those of a recorded hand (onLoad).
 */
public abstract class WatchReceiver {

    public interface DataCallback {
        void onReceive(BaseCommand command);

        void onLoad(BaseCommand command);
    }

    protected final Context mContext;
    protected final Like mRoom;
    /**
     * May stay null; both receivers then drop commands instead of calling it.
     */
    protected DataCallback mCallback;

    public WatchReceiver(Context context, Like room) {
        this.mContext = context;
        this.mRoom = room;
    }

    /**
     * The IRC channel the room's game is played on.
     */
    public static String channelOf(Long roomId) {
        // Example: room 42 gives "#CYBPOKER42"; a null id gives "#CYBPOKERnull".
        return "#CYBPOKER" + roomId;
    }

    /**
     * Starts delivery; set the callback first or early commands are dropped.
     */
    public abstract void init();

    public void setCallback(DataCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Replays the recorded hand idx (0 the first) through onLoad.
     */
    public abstract void load(int idx);

    public abstract void destroy();
}
