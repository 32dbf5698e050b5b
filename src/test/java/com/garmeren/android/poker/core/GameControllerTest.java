package com.garmeren.android.poker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.CheckCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.FoldCommand;
import com.garmeren.android.poker.core.command.OperableCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.model.Card;
import com.garmeren.android.poker.core.model.CardComparator;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Heads-up games between a host's and a guest's GameController, their commands going across as
 * the JSON the IRC channel carries.
 */
@RunWith(RobolectricTestRunner.class)
public class GameControllerTest {
    private static final int BLIND = 10;
    private static final int MONEY = 1000;

    /**
     * Commands waiting to reach the other side, in send order. They are delivered only when pump
     * runs.
     */
    private final Deque<Runnable> wire = new ArrayDeque<>();
    private Side host;
    private Side guest;

    private class Side implements GameController.GameCallback {
        final String id;
        GameController controller;
        Side other;
        boolean myTurn;
        ResultCommand result;

        Side(String id) {
            this.id = id;
        }

        @Override
        public void destroy() {
        }

        @Override
        public void initial(String hostId, String guestId) {
        }

        @Override
        public void callback(BaseCommand command) {
            // OperableCommand only says whether this side may act. It stays local and is never
            // sent.
            if (command instanceof OperableCommand) {
                myTurn = ((OperableCommand) command).enable;
            } else {
                if (command instanceof ResultCommand) {
                    result = (ResultCommand) command;
                }
                send(command);
            }
        }

        void send(BaseCommand command) {
            // A round trip through toString and parseCommand, so the receiver gets only what the
            // JSON carries.
            final BaseCommand sent = BaseCommand.parseCommand(command.toString());
            wire.add(() -> {
                if (sent instanceof ResultCommand) {
                    // The receiver's result is set before its controller handles the command.
                    other.result = (ResultCommand) sent;
                }
                other.controller.onReceiveCommand(sent);
            });
        }

        /** The player's own move: the other side hears of it first. */
        void play(BaseCommand move) {
            assertTrue(id + " may not move now", myTurn);
            myTurn = false;
            send(move);
            controller.onReceiveCommand(move);
            // Delivers everything queued, including replies the delivery triggers.
            pump();
        }

        Player me() {
            return controller.getTable().getTruePlayer(id);
        }

        /**
         * What this player must add to match the highest bet.
         */
        int toCall() {
            return controller.getTable().maxBet - me().bet;
        }
    }

    private void pump() {
        while (!wire.isEmpty()) {
            wire.poll().run();
        }
    }

    @Before
    public void startGame() {
        host = new Side("host");
        guest = new Side("guest");
        host.other = guest;
        guest.other = host;
        // The host starts alone. The ConnectCommand below seats the guest, and pumping delivers
        // the first deal.
        host.controller = new GameController(BLIND, "host", MONEY, null, 0);
        host.controller.setCallback(host);
        guest.controller = new GameController(BLIND, "host", MONEY, "guest", MONEY);
        guest.controller.setCallback(guest);
        host.controller.onReceiveCommand(new ConnectCommand("guest", MONEY));
        pump();
    }

    private static void assertTablesAgree(Side a, Side b) {
        for (String id : new String[]{"host", "guest"}) {
            assertEquals(id + " money", a.controller.getTable().getTruePlayer(id).money, b.controller.getTable().getTruePlayer(id).money);
        }
        assertEquals(a.controller.getTable().pool, b.controller.getTable().pool);
    }

    @Test
    public void dealCheckCallAndResultKeepTheChipsAndBothTablesAgree() {
        // hand 1: the host deals and is the small blind, who acts first
        assertEquals(2, host.me().hands.size());
        assertEquals(2, guest.me().hands.size());
        // The blinds are BLIND and 2*BLIND: 10 + 20 = 30.
        assertEquals(BLIND * 3, (int) guest.controller.getTable().pool);
        assertTrue(host.myTurn);
        assertFalse(guest.myTurn);

        // As small blind the host has put in 10, so it calls 10 more to match the big blind's 20.
        host.play(new CallCommand("host", host.toCall()));
        assertEquals(0, guest.toCall());
        guest.play(new CheckCommand("guest"));
        // Relies on flop, turn and river being consecutive state values. Checks on the river end
        // the hand.
        for (int street = Table.STATE_FLOPS; street <= Table.STATE_RIVER; street++) {
            assertEquals(street, host.controller.getTable().state);
            assertEquals(street, guest.controller.getTable().state);
            host.play(new CheckCommand("host"));
            guest.play(new CheckCommand("guest"));
        }
        assertEquals(3, guest.controller.getTable().flops.size());
        assertNotNull(guest.controller.getTable().river);

        assertNotNull(host.result);
        assertEquals(host.result.winnerId, guest.result.winnerId);
        assertTablesAgree(host, guest);
        Player winner = host.controller.getTable().getTruePlayer(host.result.winnerId);
        Player loser = host.controller.getTable().getFalsePlayer(host.result.winnerId);
        // Each put in 20, so the winner is up 20 and the loser down 20.
        assertEquals(MONEY + BLIND * 2, winner.money);
        assertEquals(MONEY - BLIND * 2, loser.money);
        assertEquals(0, (int) host.controller.getTable().pool);
    }

    @Test
    public void foldGivesThePoolToTheOtherPlayerAndTheNextHandSwapsTheDealer() {
        // Folding as small blind forfeits the host's 10.
        host.play(new FoldCommand("host"));
        assertEquals("guest", host.result.winnerId);
        assertTablesAgree(host, guest);
        assertEquals(MONEY + BLIND, guest.me().money);
        assertEquals(MONEY - BLIND, host.me().money);

        // the side told of the result deals the next hand five seconds later, as its dealer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        pump();
        assertEquals(2, host.controller.getRound());
        assertTrue(guest.me().isDealer);
        assertTrue(host.controller.getTable().getTruePlayer("guest").isDealer);
        assertTrue(guest.myTurn);
        // In hand 2 the guest posts the small blind (1010 - 10 = 1000) and the host the big blind
        // (990 - 20 = 970).
        assertEquals(MONEY + BLIND - BLIND, guest.me().money);
        assertEquals(MONEY - BLIND - BLIND * 2, host.me().money);
    }

    @Test
    public void aRaiseMustBeCalledBeforeTheFlop() {
        // 10 to call plus 40 puts the host at 60 against the guest's 20, leaving the guest 40 to
        // call.
        host.play(new RaiseCommand("host", host.toCall() + 40));
        assertEquals(Table.STATE_HANDS, guest.controller.getTable().state);
        assertEquals(40, guest.toCall());
        guest.play(new CallCommand("guest", guest.toCall()));
        assertEquals(Table.STATE_FLOPS, host.controller.getTable().state);
        assertEquals(Table.STATE_FLOPS, guest.controller.getTable().state);
        // Each has put in 20 + 40 = 60, so the pool is 120.
        assertEquals(BLIND * 2 * 2 + 40 * 2, (int) guest.controller.getTable().pool);
        // Bets go back to zero when a new street starts.
        assertEquals(0, guest.me().bet);
        assertTablesAgree(host, guest);
        assertTrue(host.myTurn);
    }

    /**
     * Values come in rank, suit pairs; an odd trailing value is dropped.
     */
    private static List<Card> cards(int... rankSuit) {
        Card[] cards = new Card[rankSuit.length / 2];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = new Card(rankSuit[i * 2], rankSuit[i * 2 + 1]);
        }
        return Arrays.asList(cards);
    }

    @Test
    public void handsRankByTypeThenByTheirCards() {
        // Mixed suits and no five ranks in a row (2, 7, 9, J, K), so this is a high card.
        List<Card> board = cards(2, 0, 7, 1, 9, 2, 11, 3, 13, 0);
        List<Card> flush = cards(3, 0, 5, 0, 2, 0, 7, 0, 9, 0, 11, 3, 13, 1);
        // 7 through J makes a straight.
        List<Card> straight = cards(10, 1, 8, 3, 2, 0, 7, 1, 9, 2, 11, 3, 13, 0);
        // Ace (14) counts low here: A-2-3-4-5 is a straight. The jack-high straight beats it.
        List<Card> wheel = cards(14, 1, 3, 2, 4, 3, 5, 0, 2, 0, 9, 1, 13, 2);
        assertEquals(CardComparator.FLUSH, CardComparator.recognise(flush));
        assertEquals(CardComparator.STRAIGHT, CardComparator.recognise(straight));
        assertEquals(CardComparator.STRAIGHT, CardComparator.recognise(wheel));
        assertEquals(CardComparator.HIGH_CARD, CardComparator.recognise(board));
        assertTrue(CardComparator.compareInSameType(straight, wheel));

        // Both hold K J 9 7 5 2. The ace beats the queen in the best five cards.
        List<Card> aceKicker = cards(13, 1, 14, 2, 2, 0, 7, 1, 9, 2, 11, 3, 5, 0);
        List<Card> queenKicker = cards(13, 2, 12, 2, 2, 1, 7, 2, 9, 3, 11, 0, 5, 1);
        assertEquals(CardComparator.HIGH_CARD, CardComparator.recognise(aceKicker));
        assertTrue(CardComparator.compareInSameType(aceKicker, queenKicker));
        // The same ranks in other suits: neither beats the other, so compareInSameType is true
        // only for a strictly better hand.
        List<Card> sameAgain = cards(13, 3, 14, 0, 2, 2, 7, 3, 9, 0, 11, 1, 5, 2);
        assertFalse(CardComparator.compareInSameType(aceKicker, sameAgain));
        assertFalse(CardComparator.compareInSameType(sameAgain, aceKicker));
    }

    @Test
    public void theBestHandWinsAtAShowdownOfThree() {
        Table table = new Table(BLIND);
        String[] ids = {"aces", "twos", "fives"};
        // Pairs of aces, twos and fives. The board pairs none of them, so the higher pair wins.
        int[][] hands = {{14, 0, 14, 1}, {2, 2, 2, 3}, {5, 1, 5, 3}};
        for (int i = 0; i < ids.length; i++) {
            Player player = new Player(ids[i], MONEY);
            player.position = table.findEmptyPosition();
            player.state = Player.STATE_CALL;
            player.hands.addAll(cards(hands[i]));
            table.players.add(player);
        }
        table.flops.addAll(cards(3, 0, 8, 1, 10, 2));
        table.turn = new Card(12, 3);
        table.river = new Card(13, 0);
        assertEquals("aces", table.findWinner().id);
    }
}
