/*
 * Holds one participant's data: an id, held cards, a state code, money, current bet, seat position
 * and dealer flag. Equality rests on the id alone, and toString writes every public instance field
 * to JSON through Gson.
 */
package com.garmeren.android.poker.core.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Player {
    public static final int STATE_WAIT = 0;
    public static final int STATE_READY = STATE_WAIT + 1;
    public static final int STATE_CALL = STATE_READY + 1;
    public static final int STATE_CHECK = STATE_CALL + 1;
    public static final int STATE_RAISE = STATE_CHECK + 1;
    public static final int STATE_FOLD = STATE_RAISE + 1;
    public static final int STATE_WINNER = STATE_FOLD + 1;
    public static final int STATE_LOSER = STATE_WINNER + 1;

    /**
     * Labels indexed by the state codes above, so STATES[state] gives a name; for example
     * STATE_FOLD is 5 and STATES[5] is "Fold".
     */
    public static final String STATES[] = {"Wait", "Ready", "Call", "Check", "Raise", "Fold", "Winner", "Loser"};

    public String id;
    public ArrayList<Card> hands = new ArrayList<>();
    public int state = STATE_WAIT;
    public int money = 0;
    public int bet = 0;
    public int position = 0;
    public boolean isDealer = false;

    @Override
    public boolean equals(Object obj) {
        // Two players match only when the argument's id is non-null and equals this id; state,
        // money and seat play no part.
        if (obj instanceof Player) {
            Player player = (Player) obj;
            if (player.id == null) {
                return false;
            }
            return player.id.equals(this.id);
        }
        return false;
    }

    /**
     * Clears money and bet and returns to the wait state; id, hands, position and the dealer flag
     * keep their values.
     */
    public void reset() {
        money = 0;
        bet = 0;
        state = STATE_WAIT;
    }

    public Player() {

    }

    public Player(String id, int money) {
        this.id = id;
        this.money = money;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
