/*
 * Runs a two-seat poker hand and keeps it in step with the other device. Incoming commands reach
 * onReceiveCommand, which updates the shared Table and players; checkNext then decides who acts
 * next, whether to move on to the next street, or whether to settle the pot. Everything sent out
 * (deals, turn prompts, results) goes through GameCallback, so setCallback must be called before
 * any command arrives. The side that deals draws cards in dealCard, while the other side applies
 * the DealCommands it receives.
 */
package com.garmeren.android.poker.core;

import android.os.Handler;

import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.command.OperableCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;

public class GameController {

    private static final String TAG = "GameController";

    private Table mTable;

    /**
     * Counts hands started. It goes up in startGame, or when a HANDS deal addressed to selfId
     * arrives.
     */
    private int round = 0;

    private String hostId;

    /**
     * Holds the guest id when a guest is given to the constructor, otherwise the host id. It is
     * compared with command ids to decide whether this device acts or reports.
     */
    private String selfId;
    private GameCallback mCallback;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the controller
     * must be built on a thread that has one; restart posts its delayed deal there.
     */
    private Handler mainHandler = new Handler();

    public interface GameCallback {
        public void destroy();

        public void initial(String hostId, String guestId);

        public void callback(BaseCommand command);
    }

    /**
     * The host is always seated. A guest is seated, and the table marked busy, only when guestId
     * is non-null; otherwise the second player joins later through a CONNECTED command.
     */
    public GameController(int mode, String hostId, int hostMoney, String guestId, int guestMoney) {
        mTable = new Table(mode);

        Player host = new Player(hostId, hostMoney);
        host.position = mTable.findEmptyPosition();
        mTable.players.add(host);
        this.hostId = hostId;

        if (guestId != null) {
            Player guest = new Player(guestId, guestMoney);
            guest.position = mTable.findEmptyPosition();
            mTable.players.add(guest);
            mTable.isBusy = true;

            this.selfId = guestId;
        } else {
            this.selfId = hostId;
        }
    }

    public void setCallback(GameCallback callback) {
        this.mCallback = callback;
    }

    public void onReceiveCommand(BaseCommand command) {
        // Both lookups key on the sender id; the action branches below update self as the player
        // who sent the command.
        Player self = mTable.getTruePlayer(command.fromId);
        Player other = mTable.getFalsePlayer(command.fromId);

        switch (command.action) {
            case BaseCommand.CONNECTED:
                // Only the first connection is taken; a CONNECTED that arrives with two players
                // seated is ignored.
                if (mTable.players.size() < 2) {
                    ConnectCommand cmd = (ConnectCommand) command;
                    Player user = new Player(cmd.fromId, cmd.money);
                    user.position = mTable.findEmptyPosition();
                    mTable.players.add(user);
                    mCallback.initial(hostId, command.fromId);

                    startGame(user);
                }
                break;
            case BaseCommand.DEAL:
                DealCommand dealCommand = (DealCommand) command;
                if (dealCommand.tableState == Table.STATE_HANDS) {
                    // A hand deal addressed to this device marks a new hand here, so round and the
                    // table are reset before the cards below are stored.
                    if (dealCommand.belongId.equals(selfId)) {
                        round++;
                        mTable.reset();
                    }
                }
                mTable.state = dealCommand.tableState;
                if (dealCommand.tableState == Table.STATE_HANDS) {
                    if (self.id.equals(dealCommand.belongId)) {
                        self.hands.addAll(dealCommand.cards);
                    } else {
                        other.hands.addAll(dealCommand.cards);
                    }
                    // Only once this device's own hand has arrived does it move the turn on, so
                    // the turn prompt follows both deals.
                    if (selfId.equals(dealCommand.belongId)) {
                        checkNext(other);
                    }
                } else {
                    // On a community-card street both street bets start from zero. The
                    // OperableCommand flag is true when findStartPlayer(0) is this device.
                    self.bet = 0;
                    other.bet = 0;

                    Player start = mTable.findStartPlayer(0);
                    if (dealCommand.tableState == Table.STATE_FLOPS) {
                        mTable.flops.addAll(dealCommand.cards);
                        mCallback.callback(new OperableCommand(selfId, start.id.equals(selfId)));
                    } else if (dealCommand.tableState == Table.STATE_TURN) {
                        mTable.turn = dealCommand.cards.get(0);
                        mCallback.callback(new OperableCommand(selfId, start.id.equals(selfId)));
                    } else if (dealCommand.tableState == Table.STATE_RIVER) {
                        mTable.river = dealCommand.cards.get(0);
                        mCallback.callback(new OperableCommand(selfId, start.id.equals(selfId)));
                    }
                }
                break;
            case BaseCommand.CALL:
                CallCommand callCommand = (CallCommand) command;
                // A call moves chips from the stack to the pot. For example, money 1000 with a
                // call of 50 gives money 950, bet +50 and pool +50.
                self.money -= callCommand.bet;
                self.bet += callCommand.bet;
                self.state = Player.STATE_CALL;
                mTable.pool += callCommand.bet;
                checkNext(self);
                break;
            case BaseCommand.CHECK:
                self.state = Player.STATE_CHECK;
                checkNext(self);
                break;
            case BaseCommand.RAISE:
                RaiseCommand raiseCommand = (RaiseCommand) command;
                // maxBet becomes the raiser's total for the street, not the raise amount: a bet of
                // 20 followed by a raise of 40 sets maxBet to 60.
                self.bet += raiseCommand.bet;
                self.money -= raiseCommand.bet;
                self.state = Player.STATE_RAISE;
                mTable.maxBet = self.bet;
                mTable.pool += raiseCommand.bet;
                checkNext(self);
                break;
            case BaseCommand.FOLD:
                self.state = Player.STATE_FOLD;
                checkNext(self);
                break;
            case BaseCommand.OUT:
                self.state = Player.STATE_WAIT;
                // Passing null makes checkNext settle through judgeResult(true) when no next
                // player is found, which sends a FinishCommand.
                checkNext(null);
                break;
            case BaseCommand.RESULT:
                ResultCommand resultCommand = (ResultCommand) command;
                // Pays the pot to the named winner, then deals a new hand 5000 ms later through
                // restart.
                if (self.id.equals(resultCommand.winnerId)) {
                    self.money += mTable.pool;
                    self.state = Player.STATE_WINNER;
                    other.state = Player.STATE_LOSER;
                } else {
                    other.money += mTable.pool;
                    other.state = Player.STATE_WINNER;
                    self.state = Player.STATE_LOSER;
                }
                mTable.maxBet = 0;
                mTable.pool = 0;

                restart();
                break;
            case BaseCommand.DISCONNECT:
                // The sender may no longer be seated, in which case there is nothing to update.
                if (self == null) {
                    return;
                }
                self.state = Player.STATE_WAIT;
                checkNext(null);
                break;
            default:
                break;
        }
    }

    /**
     * The order matters: round is bumped and the table reset before dealCard, which reads
     * mTable.state to choose what to deal.
     */
    private void startGame(Player current) {
        mTable.isBusy = true;
        round++;

        mTable.reset();
        dealCard(current);
    }

    private void restart() {
        // After the delay, the hand is dealt with the player other than selfId passed on as the
        // current player.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Player current = mTable.getFalsePlayer(selfId);
                startGame(current);
            }
        }, 5000);
    }

    public Table getTable() {
        return mTable;
    }

    public int getRound() {
        return round;
    }

    /**
     * Draws cards for the current table state and sends each DealCommand through the callback.
     * HANDS sends one command per player carrying that player's two cards. With a current player
     * the turn continues through checkNext; with null the street's first player is announced.
     */
    private void dealCard(Player current) {
        if (mTable.state == Table.STATE_HANDS) {
            for (Player player : mTable.players) {
                DealCommand dealCommand = new DealCommand(selfId, player.id, mTable.state);
                player.hands.add(mTable.dealCard());
                player.hands.add(mTable.dealCard());

                dealCommand.cards.addAll(player.hands);
                mCallback.callback(dealCommand);
            }
        } else if (mTable.state == Table.STATE_FLOPS) {
            DealCommand dealCommand = new DealCommand(selfId, null, mTable.state);
            mTable.flops.add(mTable.dealCard());
            mTable.flops.add(mTable.dealCard());
            mTable.flops.add(mTable.dealCard());

            dealCommand.cards.addAll(mTable.flops);
            mCallback.callback(dealCommand);
        } else if (mTable.state == Table.STATE_TURN) {
            DealCommand dealCommand = new DealCommand(selfId, null, mTable.state);
            mTable.turn = mTable.dealCard();

            dealCommand.cards.add(mTable.turn);
            mCallback.callback(dealCommand);
        } else if (mTable.state == Table.STATE_RIVER) {
            DealCommand dealCommand = new DealCommand(selfId, null, mTable.state);
            mTable.river = mTable.dealCard();

            dealCommand.cards.add(mTable.river);
            mCallback.callback(dealCommand);
        }

        if (current != null) {
            checkNext(current);
        } else {
            Player next = mTable.findStartPlayer(0);
            mCallback.callback(new OperableCommand(selfId, next.id.equals(selfId)));
        }
    }

    private void checkNext(Player current) {
        // A null result means no one is left to act. Getting current back means the action has
        // returned to the same player, which ends the street unless that player is still READY.
        Player next = mTable.findNextPlayer(current, current);
        Player start = mTable.findStartPlayer(0);
        if (next == null) {
            if (current == null) {
                judgeResult(true);
            } else if (start.id.equals(selfId)) {
                judgeResult(false);
            }
        } else {
            if (!next.id.equals(current.id) || next.state == Player.STATE_READY) {
                mCallback.callback(new OperableCommand(selfId, next.id.equals(selfId)));
            } else {
                // betting round is over: move on to the next table stage
                mTable.state++;
                // Moving past the river means showdown.
                if (mTable.state > Table.STATE_RIVER) {
                    if (start.id.equals(selfId)) {
                        judgeResult(false);
                    }
                } else {
                    Player self = mTable.getTruePlayer(selfId);
                    // Only the dealer's device draws community cards; the other device gets them
                    // through DealCommand.
                    if (self.isDealer) {
                        dealCard(null);
                    }

                    for (Player player : mTable.players) {
                        player.bet = 0;
                        // Folded and waiting players keep their state, so they stay out of later
                        // streets.
                        if (player.state != Player.STATE_FOLD && player.state != Player.STATE_WAIT) {
                            player.state = Player.STATE_READY;
                        }
                    }
                    mTable.maxBet = 0;
                    mCallback.callback(new OperableCommand(selfId, start.id.equals(selfId)));
                }
            }
        }
    }

    /**
     * passive is true when a player left or disconnected. In that case a FinishCommand is sent
     * instead of a ResultCommand; in both cases the pot, maxBet and every bet are cleared after
     * paying findWinner.
     */
    private void judgeResult(boolean passive) {
        Player winner = mTable.findWinner();
        winner.money += mTable.pool;
        mTable.pool = 0;
        mTable.maxBet = 0;
        for (Player player : mTable.players) {
            player.bet = 0;
        }

        if (!passive) {
            ResultCommand resultCommand = new ResultCommand(selfId);
            resultCommand.winnerId = winner.id;
            mCallback.callback(resultCommand);
        } else {
            FinishCommand finishCommand = new FinishCommand(selfId);
            finishCommand.winnerId = winner.id;
            mCallback.callback(finishCommand);
        }
    }
}
