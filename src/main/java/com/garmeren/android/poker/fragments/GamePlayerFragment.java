/*
 * Plays back a two-player poker hand on screen. A watch receiver delivers commands: the API
 * receiver when the room's SubType is 99 or above, the IRC receiver otherwise. Each command first
 * updates the local Table and the two Player models in updateContext, and renderCommand then draws
 * it onto one table tile and two player tiles. A command belongs to the host when its sender
 * equals the host IRC id from the room's extra info; any other sender counts as the opponent.
 * playRecord needs onViewCreated to have run, because it uses the players and receiver built
 * there.
 */
package com.garmeren.android.poker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.CheckCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.command.FoldCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.event.PlayFinishEvent;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;
import com.garmeren.android.poker.core.watch.APIWatchReceiver;
import com.garmeren.android.poker.core.watch.IRCWatchReceiver;
import com.garmeren.android.poker.core.watch.WatchReceiver;
import com.garmeren.android.poker.view.PlayerCardTile;
import com.garmeren.android.poker.view.TableCardTile;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

public class GamePlayerFragment extends Fragment {

    private View outBtn;
    private PlayerCardTile otherTile;
    private PlayerCardTile hostTile;
    private TableCardTile tableTile;

    private Like room;
    private WatchReceiver mReceiver;

    /**
     * Pot total; replaced by a fresh table in onViewCreated, so the one made in onCreate serves
     * only until the view exists.
     */
    private Table mTable;
    /**
     * Sender id that decides whether a command updates and draws the host or the opponent.
     */
    private String hostIrcId;
    private Player mHostPlayer;
    private Player mOpponentPlayer;

    /**
     * Finish requests from the out button and from PlayFinishEvent are dropped while this is null.
     */
    private OnPlayFinishListener mListener;

    /**
     * The room is also kept in the arguments as JSON, so a fragment recreated by the system reads
     * it back in onCreate. The listener is set on a field only, so a recreated fragment has none.
     */
    public static GamePlayerFragment newInstance(Like room, OnPlayFinishListener listener) {
        GamePlayerFragment f = new GamePlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("room", new Gson().toJson(room));
        f.setArguments(bundle);
        f.room = room;
        f.mListener = listener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null only when the fragment was built without newInstance, so the room is rebuilt from
        // the JSON argument.
        if (room == null) {
            room = new Gson().fromJson(getArguments().getString("room"), Like.class);
        }
        mTable = new Table(0);
        // Registered here and unregistered in onDestroy, so whenPlayFinish receives events for the
        // whole fragment lifetime.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_player, container, false);

        outBtn = view.findViewById(R.id.out_btn);
        outBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same SubType threshold that picks the API receiver in configDataReceiver;
                // those rooms hand closing to the listener, others finish the hosting activity.
                if (room.SubType >= 99) {
                    if (mListener != null) {
                        mListener.onFinish();
                    }
                } else {
                    getActivity().finish();
                }
            }
        });

        LinearLayout parent = view.findViewById(R.id.table_layout);
        // All three tiles are created against the same parent, in the order opponent, table, host.
        otherTile = new PlayerCardTile(getContext(), parent).createTile();
        otherTile.setshowCardFlag(true);
        tableTile = new TableCardTile(getContext(), parent).createTile();
        hostTile = new PlayerCardTile(getContext(), parent).createTile();
        hostTile.setshowCardFlag(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        hostIrcId = room.getExtraInfo("pokerIrcHostId");
        hostTile.setPlayerInfo(room.getAccountName(), 0);
        otherTile.setPlayerInfo(room.getExtraInfo("opponentUserName"), 0);

        // Models start from zero on every view creation; the ids must be read first because the
        // players and the receiver depend on them.
        mTable = new Table(0);
        mHostPlayer = new Player(hostIrcId, 0);
        mOpponentPlayer = new Player(room.getExtraInfo("opponentIrcId"), 0);

        configDataReceiver();
    }

    private void configDataReceiver() {
        // Live commands are both applied and drawn. While loading, every command updates the
        // models but only deals are drawn, so later actions change the numbers without their own
        // rendering.
        WatchReceiver.DataCallback dataCallback = new WatchReceiver.DataCallback() {
            @Override
            public void onReceive(BaseCommand command) {
                updateContext(command);
                renderCommand(command);
            }

            @Override
            public void onLoad(BaseCommand command) {
                updateContext(command);
                if (command instanceof DealCommand) {
                    renderCommand(command);
                }
            }
        };

        if (room.SubType >= 99) {
            mReceiver = new APIWatchReceiver(getContext(), room);
        } else {
            mReceiver = new IRCWatchReceiver(getContext(), room);
        }
        // The receiver is kept for playRecord and destroyed in onDestroy.
        mReceiver.init();
        mReceiver.setCallback(dataCallback);
    }

    // Player states: 1 dealt, 2 call, 3 check, 4 raise, 5 fold, 6 winner, 7 loser
    private void updateContext(BaseCommand command) {
        if (command instanceof ConnectCommand) {
            return;
        }
        // The sender of a deal becomes dealer. At the hands stage the dealer posts CashPoints and
        // the other player twice that, booked as negative money, and the pool holds the sum; e.g.
        // CashPoints 10 gives dealer bet 10 and money -10, the other bet 20 and money -20, pool
        // 30. Later stages only clear the round bets and leave money and pool.
        if (command instanceof DealCommand) {
            DealCommand dealCommand = (DealCommand) command;
            if (dealCommand.fromId.equals(hostIrcId)) {
                mHostPlayer.isDealer = true;
                mOpponentPlayer.isDealer = false;
                if (dealCommand.tableState == Table.STATE_HANDS) {
                    mHostPlayer.bet = room.CashPoints;
                    mHostPlayer.money = -room.CashPoints;
                    mOpponentPlayer.bet = room.CashPoints * 2;
                    mOpponentPlayer.money = - room.CashPoints * 2;
                    mTable.pool = room.CashPoints * 3;
                } else {
                    mHostPlayer.bet = 0;
                    mOpponentPlayer.bet = 0;
                }
            } else {
                mHostPlayer.isDealer = false;
                mOpponentPlayer.isDealer = true;
                if (dealCommand.tableState == Table.STATE_HANDS) {
                    mHostPlayer.bet = room.CashPoints * 2;
                    mHostPlayer.money = -room.CashPoints * 2;
                    mOpponentPlayer.bet = room.CashPoints;
                    mOpponentPlayer.money = -room.CashPoints ;
                    mTable.pool = room.CashPoints * 3;
                } else {
                    mHostPlayer.bet = 0;
                    mOpponentPlayer.bet = 0;
                }
            }
            mHostPlayer.state = Player.STATE_READY;
            mOpponentPlayer.state = Player.STATE_READY;
        } else if (command instanceof CheckCommand) {
            if (command.fromId.equals(hostIrcId)) {
                mHostPlayer.state = Player.STATE_CHECK;
            } else {
                mOpponentPlayer.state = Player.STATE_CHECK;
            }
        } else if (command instanceof  CallCommand) {
            CallCommand callCommand = (CallCommand) command;
            // Calls and raises add the same amount to the pool and to the sender's bet, and take
            // it from the sender's money. After a hands deal the pool therefore stays equal to
            // minus the sum of both moneys.
            mTable.pool += callCommand.bet;
            if (callCommand.fromId.equals(hostIrcId)) {
                mHostPlayer.state = Player.STATE_CALL;
                mHostPlayer.money -= callCommand.bet;
                mHostPlayer.bet += callCommand.bet;
            } else {
                mOpponentPlayer.state = Player.STATE_CALL;
                mOpponentPlayer.money -= callCommand.bet;
                mOpponentPlayer.bet += callCommand.bet;
            }
        } else if (command instanceof RaiseCommand) {
            RaiseCommand raiseCommand = (RaiseCommand) command;
            mTable.pool += raiseCommand.bet;
            if (raiseCommand.fromId.equals(hostIrcId)) {
                mHostPlayer.state = Player.STATE_RAISE;
                mHostPlayer.money -= raiseCommand.bet;
                mHostPlayer.bet += raiseCommand.bet;
            } else {
                mOpponentPlayer.state = Player.STATE_RAISE;
                mOpponentPlayer.money -= raiseCommand.bet;
                mOpponentPlayer.bet += raiseCommand.bet;
            }
        } else if (command instanceof FoldCommand) {
            // Folding only zeroes the folder's bet; pool and money stay as they are until the
            // result command moves the pool.
            if (command.fromId.equals(hostIrcId)) {
                mHostPlayer.state = Player.STATE_FOLD;
                mHostPlayer.bet = 0;
            } else {
                mOpponentPlayer.state = Player.STATE_FOLD;
                mOpponentPlayer.bet = 0;
            }
        } else if (command instanceof ResultCommand) {
            ResultCommand resultCommand = (ResultCommand) command;
            // Any winner id other than the host counts as the opponent. The winner gets the whole
            // pool, and both bets and the pool drop to 0; e.g. moneys -20 and -20 with pool 40 end
            // as +20 and -20.
            if (resultCommand.winnerId.equals(hostIrcId)) {
                mHostPlayer.money += mTable.pool;
                mHostPlayer.bet = 0;
                mHostPlayer.state = Player.STATE_WINNER;
                mOpponentPlayer.bet = 0;
                mOpponentPlayer.state = Player.STATE_LOSER;
            } else {
                mOpponentPlayer.money += mTable.pool;
                mOpponentPlayer.bet = 0;
                mOpponentPlayer.state = Player.STATE_WINNER;
                mHostPlayer.bet = 0;
                mHostPlayer.state = Player.STATE_LOSER;
            }

            mTable.pool = 0;
        }
    }

    private void renderCommand(BaseCommand command) {
        if (command instanceof ConnectCommand) {
            return;
        }
        // The table tile is drawn from the already-updated model. Hands deals render cards on both
        // player tiles, while later stages only refresh their info to show the zeroed bets.
        if (command instanceof DealCommand) {
            DealCommand dealCommand = (DealCommand) command;
            tableTile.renderCommand(mTable, command);
            if (dealCommand.tableState == Table.STATE_HANDS) {
                hostTile.renderCommand(mHostPlayer, dealCommand);
                otherTile.renderCommand(mOpponentPlayer, dealCommand);
            } else {
                hostTile.setInfo(mHostPlayer);
                otherTile.setInfo(mOpponentPlayer);
            }
        } else if (command instanceof CheckCommand) {
            if (command.fromId.equals(hostIrcId)) {
                hostTile.renderCommand(mHostPlayer, command);
            } else {
                otherTile.renderCommand(mOpponentPlayer, command);
            }
        } else if (command instanceof  CallCommand) {
            CallCommand callCommand = (CallCommand) command;
            if (callCommand.fromId.equals(hostIrcId)) {
                hostTile.renderCommand(mHostPlayer, callCommand);
            } else {
                otherTile.renderCommand(mOpponentPlayer, callCommand);
            }
            // Calls and raises change the pool, so the table tile is redrawn too; checks and folds
            // redraw only the acting player's tile.
            tableTile.renderCommand(mTable, command);
        } else if (command instanceof RaiseCommand) {
            RaiseCommand raiseCommand = (RaiseCommand) command;
            if (raiseCommand.fromId.equals(hostIrcId)) {
                hostTile.renderCommand(mHostPlayer, raiseCommand);
            } else {
                otherTile.renderCommand(mOpponentPlayer, raiseCommand);
            }
            tableTile.renderCommand(mTable, command);
        } else if (command instanceof FoldCommand) {
            if (command.fromId.equals(hostIrcId)) {
                hostTile.renderCommand(mHostPlayer, command);
            } else {
                otherTile.renderCommand(mOpponentPlayer, command);
            }
        } else if (command instanceof ResultCommand) {
            ResultCommand resultCommand = (ResultCommand) command;
            tableTile.renderCommand(mTable, resultCommand);
            hostTile.renderCommand(mHostPlayer, resultCommand);
            otherTile.renderCommand(mOpponentPlayer, resultCommand);
        }
    }

    @Override
    public void onDestroy() {
        // Null when the view was never created, since the receiver is only built in onViewCreated.
        if (mReceiver != null) {
            mReceiver.destroy();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenPlayFinish(PlayFinishEvent event) {
        if (mListener != null) {
            mListener.onFinish();
        }
    }

    public interface OnPlayFinishListener {
        void onFinish();
    }

    public void playRecord(int idx) {
        // Bets and pool accumulate across calls and raises, so models and tiles are cleared before
        // the receiver loads entry idx.
        mTable.reset();
        mHostPlayer.reset();
        mOpponentPlayer.reset();
        tableTile.clear();
        hostTile.clear();
        otherTile.clear();
        mReceiver.load(idx);
    }
}
