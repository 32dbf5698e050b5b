/*
 * An out action from fromId with no payload; its JSON carries action 6, which parseCommand maps to
 * OutCommand.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class OutCommand extends BaseCommand {

    public OutCommand(String fromId) {
        super(OUT, fromId);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
