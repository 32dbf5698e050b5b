/*
 * A check action with no data beyond fromId; its Gson JSON carries action 3, so parseCommand
 * rebuilds a CheckCommand.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class CheckCommand extends BaseCommand {

    public CheckCommand(String fromId) {
        super(CHECK, fromId);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
