/*
 * A fold action from fromId with no payload; toString gives the JSON that parseCommand turns back
 * into a FoldCommand.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class FoldCommand extends BaseCommand {

    public FoldCommand(String fromId) {
        super(FOLD, fromId);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
