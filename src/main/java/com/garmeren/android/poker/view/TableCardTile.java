package com.garmeren.android.poker.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.model.Card;
import com.garmeren.android.poker.core.model.Table;

/**
 * The middle of the table: the five board cards as they are dealt (flop, turn, river), the pool,
 * and the hand's winner once it is decided.
 */
public class TableCardTile {
    private final Context mContext;
    private final ViewGroup mParent;
    private final TextView[] boardViews = new TextView[5];
    private TextView poolView;
    private TextView resultView;

    public TableCardTile(Context context, ViewGroup parent) {
        this.mContext = context;
        this.mParent = parent;
    }

    /**
     * Must run before renderCommand or clear, since the views exist only after it.
     */
    public TableCardTile createTile() {
        LinearLayout tile = new LinearLayout(mContext);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setPadding(8, 16, 8, 16);
        LinearLayout board = new LinearLayout(mContext);
        board.setGravity(Gravity.CENTER);
        for (int i = 0; i < boardViews.length; i++) {
            boardViews[i] = new TextView(mContext);
            boardViews[i].setTextSize(28);
            boardViews[i].setPadding(6, 0, 6, 0);
            board.addView(boardViews[i]);
        }
        tile.addView(board);
        poolView = new TextView(mContext);
        poolView.setGravity(Gravity.CENTER);
        tile.addView(poolView);
        resultView = new TextView(mContext);
        resultView.setGravity(Gravity.CENTER);
        tile.addView(resultView);
        mParent.addView(tile, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public void renderCommand(Table table, BaseCommand command) {
        if (command instanceof DealCommand) {
            DealCommand deal = (DealCommand) command;
            // A new hand's hole-card deal wipes the last hand's board and winner.
            if (deal.tableState == Table.STATE_HANDS) {
                clear();
            } else if (deal.tableState == Table.STATE_FLOPS) {
                // The flop fills places 0 to 2; extra cards are ignored, and missing ones leave
                // places blank.
                for (int i = 0; i < 3 && i < deal.cards.size(); i++) {
                    show(i, deal.cards.get(i));
                }
            } else if (!deal.cards.isEmpty()) {
                // The turn goes to place 3 and every other later deal to place 4, using only its
                // first card.
                show(deal.tableState == Table.STATE_TURN ? 3 : 4, deal.cards.get(0));
            }
        } else if (command instanceof ResultCommand) {
            resultView.setText("Winner: " + ((ResultCommand) command).winnerId);
        } else if (command instanceof FinishCommand) {
            resultView.setText("Winner: " + ((FinishCommand) command).winnerId);
        }
        // The pool is refreshed on every command, even right after a clear.
        poolView.setText("Pool " + table.pool);
    }

    private void show(int index, Card card) {
        // index must be 0 to 4.
        boardViews[index].setText(card.toString());
        boardViews[index].setTextColor(card.isRed() ? Color.RED : Color.BLACK);
    }


    /**
     * Board and winner are blanked; the pool is refilled on the next command.
     */
    public void clear() {
        for (TextView view : boardViews) {
            view.setText("");
        }
        poolView.setText("");
        resultView.setText("");
    }
}
