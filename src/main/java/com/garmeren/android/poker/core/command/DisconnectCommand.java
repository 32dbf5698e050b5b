/*
 * A disconnect notice from fromId with no other data; parseCommand recognizes it by action 8 and
 * rebuilds a DisconnectCommand.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class DisconnectCommand extends BaseCommand{

    public DisconnectCommand(String fromId) {
        super(DISCONNECT, fromId);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
