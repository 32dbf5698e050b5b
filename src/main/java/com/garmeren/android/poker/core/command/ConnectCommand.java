/*
 * Announces a connection from fromId along with a money value; toString produces the JSON that
 * parseCommand maps back to ConnectCommand through action 0.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class ConnectCommand extends BaseCommand{

    public int money = 0;

    public ConnectCommand(String fromId, int money) {
        super(CONNECTED, fromId);
        this.money = money;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
