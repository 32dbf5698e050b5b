/*
 * Carries a boolean enable flag tied to fromId, with action code 9; toString writes both the
 * inherited fields and this flag as Gson JSON.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class OperableCommand extends BaseCommand{

    public boolean enable = false;

    public OperableCommand(String fromId, boolean enable) {
        super(OPERABLE, fromId);
        this.enable = enable;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
