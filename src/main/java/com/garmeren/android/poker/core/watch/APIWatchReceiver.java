package com.garmeren.android.poker.core.watch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.model.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Watches a finished game: the commands recorded as the room's chats, split into hands at each
 * new deal. Once loaded, the last hand is replayed; load(idx) replays another.
 */
public class APIWatchReceiver extends WatchReceiver {
    private final List<List<BaseCommand>> hands = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public APIWatchReceiver(Context context, Like room) {
        super(context, room);
    }

    @Override
    public void init() {
        LikeProxy.getInstance().getChatsFromServer(mRoom.getFollowingId(), mRoom.getId(), null, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                if (ret != 1 || chats == null) {
                    return;
                }
                final List<List<BaseCommand>> loaded = split(chats);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hands.clear();
                        hands.addAll(loaded);
                        load(hands.size() - 1);
                    }
                });
            }
        });
    }

    /**
     * The recorded commands in the order played, one list a hand; a hand starts with the deal of
     * the hole cards that follows another kind of command.
     */
    static List<List<BaseCommand>> split(List<Chat> chats) {
        List<Chat> sorted = new ArrayList<>(chats);
        Collections.sort(sorted, new Comparator<Chat>() {
            @Override
            public int compare(Chat lhs, Chat rhs) {
                return lhs.ID.compareTo(rhs.ID);
            }
        });
        List<List<BaseCommand>> result = new ArrayList<>();
        BaseCommand previous = null;
        for (Chat chat : sorted) {
            BaseCommand command = IRCWatchReceiver.parse(chat.Message);
            if (command == null) {
                continue;
            }
            boolean newHand = command instanceof DealCommand && ((DealCommand) command).tableState == Table.STATE_HANDS
                    && !(previous instanceof DealCommand && ((DealCommand) previous).tableState == Table.STATE_HANDS);
            if (newHand || result.isEmpty()) {
                result.add(new ArrayList<BaseCommand>());
            }
            result.get(result.size() - 1).add(command);
            previous = command;
        }
        return result;
    }

    @Override
    public void load(int idx) {
        if (mCallback == null || idx < 0 || idx >= hands.size()) {
            return;
        }
        for (BaseCommand command : hands.get(idx)) {
            mCallback.onLoad(command);
        }
    }

    @Override
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
