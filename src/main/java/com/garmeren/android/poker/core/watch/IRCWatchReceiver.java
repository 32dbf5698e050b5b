package com.garmeren.android.poker.core.watch;

import android.content.Context;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.service.IMService;
import com.squareup.otto.Subscribe;

/**
 * Watches a game being played: joins the room's IRC channel and passes on each command posted
 * there. A live game keeps no record, so load replays nothing.
 */
public class IRCWatchReceiver extends WatchReceiver {

    public IRCWatchReceiver(Context context, Like room) {
        super(context, room);
    }

    @Override
    public void init() {
        // Subscribes before joining so messages arriving right after the join reach whenMessage.
        EventBus.getBus().register(this);
        IMService.joinChannel(mContext, channelOf(mRoom.getId()));
    }

    @Subscribe
    public void whenMessage(IMMessageEvent event) {
        // Anything that is not a command, or comes while no callback is set, is dropped.
        BaseCommand command = parse(event.text);
        if (command != null && mCallback != null) {
            mCallback.onReceive(command);
        }
    }

    /**
     * The command in a channel message: the JSON from its first brace on; null for anything else.
     */
    static BaseCommand parse(String text) {
        if (text == null || text.indexOf('{') < 0) {
            return null;
        }
        // Example: text "abc {...}" passes "{...}"; a null from parseCommand is dropped by the
        // callers.
        return BaseCommand.parseCommand(text.substring(text.indexOf('{')));
    }

    @Override
    public void load(int idx) {
    }

    @Override
    public void destroy() {
        // Otto throws when unregistering something not registered, so call this once, and only
        // after init.
        EventBus.getBus().unregister(this);
        IMService.partChannel(mContext);
    }
}
