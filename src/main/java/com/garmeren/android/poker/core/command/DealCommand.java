/*
 * A deal message naming a belongId, a tableState value and a list of cards; toString serializes
 * all of these, plus the inherited fields, with Gson.
 */
package com.garmeren.android.poker.core.command;

import com.garmeren.android.poker.core.model.Card;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DealCommand extends BaseCommand {

    public int tableState;
    public String belongId;
    /**
     * The list is empty after the constructor, and Gson writes it as a JSON array with one element
     * per Card.
     */
    public List<Card> cards = new ArrayList<>();

    public DealCommand(String fromId, String belongId, int tableState) {
        super(DEAL, fromId);
        this.belongId = belongId;
        this.tableState = tableState;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
