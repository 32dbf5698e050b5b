package com.garmeren.android.poker.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.model.Card;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;

import java.util.List;

/**
 * One player's place at the table: name, the two hole cards (face up when showCardFlag is set),
 * the last action, the bet in front and the money.
 */
public class PlayerCardTile {
    private static final String BACK = "\uD83C\uDCA0";

    private final Context mContext;
    private final ViewGroup mParent;
    private LinearLayout tile;
    private TextView nameView, stateView, moneyView;
    private final TextView[] cardViews = new TextView[2];
    private boolean showCardFlag;
    private String name;

    public PlayerCardTile(Context context, ViewGroup parent) {
        this.mContext = context;
        this.mParent = parent;
    }

    /**
     * Builds the tile and adds it to the parent; the tiles stack in the order they are made.
     */
    public PlayerCardTile createTile() {
        tile = new LinearLayout(mContext);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setPadding(8, 8, 8, 8);
        nameView = text(18);
        LinearLayout cards = new LinearLayout(mContext);
        cards.setGravity(Gravity.CENTER);
        for (int i = 0; i < cardViews.length; i++) {
            cardViews[i] = new TextView(mContext);
            cardViews[i].setTextSize(28);
            cardViews[i].setPadding(8, 0, 8, 0);
            cards.addView(cardViews[i]);
        }
        tile.addView(cards);
        stateView = text(14);
        moneyView = text(14);
        mParent.addView(tile, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        clear();
        return this;
    }

    private TextView text(int size) {
        TextView view = new TextView(mContext);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        tile.addView(view);
        return view;
    }

    public void setshowCardFlag(boolean showCardFlag) {
        this.showCardFlag = showCardFlag;
    }

    public void setPlayerInfo(String name, int money) {
        this.name = name;
        nameView.setText(name);
        moneyView.setText(String.valueOf(money));
    }

    /**
     * Shows a player's action: a new hand's deal shows the cards dealt to this player; a call or
     * raise shows its amount.
     */
    public void renderCommand(Player player, BaseCommand command) {
        if (command instanceof DealCommand) {
            DealCommand deal = (DealCommand) command;
            if (deal.tableState == Table.STATE_HANDS && player.id != null && player.id.equals(deal.belongId)) {
                setCards(deal.cards);
            }
        }
        setInfo(player);
        if (command instanceof CallCommand) {
            stateView.append(" " + ((CallCommand) command).bet);
        } else if (command instanceof RaiseCommand) {
            stateView.append(" " + ((RaiseCommand) command).bet);
        }
    }

    /**
     * Shows the player's state, bet and money as they stand.
     */
    public void setInfo(Player player) {
        stateView.setText(Player.STATES[player.state] + (player.bet > 0 ? "  bet " + player.bet : ""));
        moneyView.setText(String.valueOf(player.money));
        stateView.setTextColor(player.state == Player.STATE_WINNER ? Color.rgb(0, 150, 0)
                : player.state == Player.STATE_FOLD || player.state == Player.STATE_LOSER ? Color.GRAY : Color.BLACK);
    }

    public void setCards(List<Card> cards) {
        for (int i = 0; i < cardViews.length; i++) {
            Card card = cards != null && i < cards.size() ? cards.get(i) : null;
            cardViews[i].setText(card == null ? "" : showCardFlag ? card.toString() : BACK);
            cardViews[i].setTextColor(card != null && showCardFlag && card.isRed() ? Color.RED : Color.BLACK);
        }
    }


    public void clear() {
        setCards(null);
        stateView.setText("");
        moneyView.setText("");
        nameView.setText(name == null ? "" : name);
    }
}
