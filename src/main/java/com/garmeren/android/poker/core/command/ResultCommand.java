/*
 * Reports a winnerId along with fromId. winnerId stays null until it is assigned, and a null field
 * is left out of Gson's default output.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class ResultCommand extends BaseCommand {

    public String winnerId;

    public ResultCommand(String fromId) {
        super(RESULT, fromId);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
