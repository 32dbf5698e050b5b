/*
 * A raise action from fromId that carries the bet amount; toString gives JSON that parseCommand
 * rebuilds as a RaiseCommand through action 4.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class RaiseCommand extends BaseCommand {

    public int bet;

    public RaiseCommand(String fromId, int bet) {
        super(RAISE, fromId);
        this.bet = bet;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
