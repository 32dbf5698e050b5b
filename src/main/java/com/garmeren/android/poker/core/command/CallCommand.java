/*
 * A call action from the player fromId that carries the bet amount; toString produces JSON that
 * parseCommand reads back as a CallCommand.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class CallCommand extends BaseCommand{

    public int bet;

    public CallCommand(String fromId, int bet) {
        super(CALL, fromId);
        this.bet = bet;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
