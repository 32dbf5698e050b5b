/*
 * Models a card table with up to four seats: it builds a 52-card deck, posts blinds at the start
 * of each hand, deals random cards, picks who acts next and decides the winner. reset must run
 * before dealCard, because it refills the deck that dealCard draws from and removes cards from.
 * dealPos moves forward by one on each reset and drives both the dealer choice in reset and the
 * seat chosen by findStartPlayer. findEmptyPosition hands out seat indexes by marking a private
 * array.
 */
package com.garmeren.android.poker.core.model;

import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Table {
    public static final int MAX = 4;

    /**
     * Offsets added to dealPos in findStartPlayer; the dealer and the small blind share offset 0,
     * so the dealer's seat is the one that posts the small blind.
     */
    public static final int OFFSET_DEALER = 0;
    public static final int OFFSET_SMALLBLIND = 0;
    public static final int OFFSET_BIGBLIND = 1;
    public static final int OFFSET_FIRST = 2;

    public static final int STATE_HANDS = 0;//初始状态
    public static final int STATE_FLOPS = 1;//发完3张
    public static final int STATE_TURN = 2;//发完1张
    public static final int STATE_RIVER = 3;//发完1张

    public boolean isBusy = false;

    /**
     * Picks the index of the card that dealCard removes from the deck.
     */
    private final Random random = new SecureRandom();
    private ArrayList<Card> stack = new ArrayList<>();
    public ArrayList<Player> players;
    public ArrayList<Card> flops;
    public Card turn;
    public Card river;
    public int smallBlind = 0;
    /**
     * Starts at -1, so the first reset moves it to 0 and the player at position 0 becomes the
     * first dealer.
     */
    public int dealPos = -1;
    public int maxBet;
    public int maxPlayer = 4;
    public int state = STATE_HANDS;
    public Integer pool = 0;//底池
    /**
     * Sized from maxPlayer in the constructor, so changing maxPlayer later does not resize it.
     */
    private int[] positions;

    public Table(int smallBlind) {
        this.smallBlind = smallBlind;
        this.players = new ArrayList<>();
        this.flops = new ArrayList<>();
        positions = new int[maxPlayer];
        Arrays.fill(positions, 0);
    }

    /**
     * id must be non-null because it is the receiver of equals; returns null when no player has
     * that id.
     */
    public Player getTruePlayer(String id) {
        for (Player player : players) {
            if (id.equals(player.id)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Returns the first listed player whose id differs from the given one, or null when every id
     * matches or the list is empty.
     */
    public Player getFalsePlayer(String id) {
        for (Player player : players) {
            if (!id.equals(player.id)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Claims the lowest free seat index by marking it 1 and returns it, or -1 once all seats are
     * taken; nothing in this class frees a seat again.
     */
    public int findEmptyPosition() {
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] == 0) {
                positions[i] = 1;
                return i;
            }
        }
        return -1;
    }

    public void resetStack() {
        stack.clear();
        // 4 suits, ranks 2..14
        for (int i = 0; i < 4; i++) {
            for (int j = 2; j < 15; j++) {
                stack.add(new Card(j, i));
            }
        }
    }

    public void reset() {
        resetStack();
        dealPos++;
        pool = 0;
        state = STATE_HANDS;
        flops.clear();
        this.turn = null;
        this.river = null;

        maxBet = smallBlind * 2;

        // With two players and smallBlind 10 this matches the posts below: the dealer pays 10, the
        // other player pays 20, maxBet is 20 and pool is 30.
        pool = smallBlind * 3;

        for (Player player : players) {
            // The dealer is the player whose position equals dealPos modulo the player count; for
            // example, with 2 players and dealPos 3 the player at position 1 deals. The dealer
            // posts the small blind and every other player posts twice that.
            if (dealPos % players.size() == player.position) {
                player.money -= smallBlind;
                player.bet = smallBlind;
                player.isDealer = true;
            } else {
                player.money -= (smallBlind * 2);
                player.bet = smallBlind * 2;
                player.isDealer = false;
            }
            // Every player, including one that was waiting, becomes Ready with empty hands.
            player.state = Player.STATE_READY;
            player.hands.clear();
        }
    }

    public Card dealCard() {
        // Each card is removed once drawn, so none repeats within a hand; nextInt throws on an
        // empty deck, so at most 52 cards can be dealt between resets.
        int index = random.nextInt(stack.size());
        Card card = stack.remove(index);
        return card;
    }


    public Player findStartPlayer(int offset) {
        // With 2 players, dealPos 1 and OFFSET_FIRST, pos is 3 % 2 = 1; returns null if no player
        // sits at that position.
        int pos = (dealPos + offset) % players.size();
        for (Player player : players) {
            if (player.position == pos) {
                return player;
            }
        }
        return null;
    }

    public Player findNextPlayer(Player player0, Player player1) {
        int count = 0;
        Player player = player0;
        for (int i = 0; i < players.size(); i++) {
            if (players.get(i).state != Player.STATE_WAIT && players.get(i).state != Player.STATE_FOLD) {
                count++;
            }
        }
        // Fewer than two players still in, that is neither waiting nor folded, leaves no one else
        // to act.
        if (count < 2) {
            return null;
        }

        // Walks forward in list order from player0 and wraps around, skipping folded or waiting
        // players and anyone who has already acted and reached maxBet; player1 stops the walk even
        // if it would be skipped.
        do {
            int nextPos = (players.indexOf(player) + 1) % players.size();
            player = players.get(nextPos);
        } while ((player.state == Player.STATE_FOLD || player.state == Player.STATE_WAIT || (player.bet >= maxBet && player.state != Player.STATE_READY)) && !player.equals(player1));
        return player;
    }


    public Player findWinner() {
        List<Player> plist = new ArrayList<>();
        for (Player player : players) {
            if (player.state != Player.STATE_WAIT && player.state != Player.STATE_FOLD) {
                plist.add(player);
            }
        }

        // With exactly one active player, everyone is marked Loser and that player is then marked
        // Winner, with no card comparison.
        if (plist.size() > 0 && plist.size() < 2) {
            for (Player player : players) {
                player.state = Player.STATE_LOSER;
            }
            plist.get(0).state = Player.STATE_WINNER;
            return plist.get(0);
        }
        List<Card> max2 = null;
        int maxLevel = 0;
        Player max = null;
        for (int i = 0; i < plist.size(); i++) {
            Player player = plist.get(i);
            List<Card> clist = new ArrayList<>();
            // Only active players are set to Loser here, so folded and waiting players keep their
            // states, unlike in the single-player branch above.
            player.state = Player.STATE_LOSER;
            clist.addAll(player.hands);
            clist.addAll(flops);
            // turn and river are added only when dealt, so a showdown before the river compares
            // fewer cards.
            if (turn != null) {
                clist.add(turn);
            }
            if (river != null) {
                clist.add(river);
            }
            int level = CardComparator.recognise(clist);
            // A higher level from CardComparator.recognise takes the lead; an equal level goes to
            // compareInSameType against max2, which always holds the current leader's cards.
            if (level > maxLevel) {
                maxLevel = level;
                max = player;
            } else if (level == maxLevel) {
                // Ties of hand type are compared against the current leader's cards.
                if (CardComparator.compareInSameType(clist, max2)) {
                    max = player;
                }
            }
            if (max == player) {
                max2 = clist;
            }
        }
        max.state = Player.STATE_WINNER;
        return max;
    }

    @Override
    public String toString() {
        // Builds a JSON summary of table state and each player's seat data; hands, board cards and
        // player states are left out.
        Gson gson = new Gson();
        Map<String, Object> map = new HashMap<>();
        map.put("state", state);
        map.put("maxbet", maxBet);
        map.put("dealerPos", dealPos);
        map.put("pool", pool);
        List<Map<String, Object>> plist = new ArrayList<>();
        for (Player player : players) {
            Map<String, Object> pmap = new HashMap<>();
            pmap.put("id", player.id);
            pmap.put("isDealer", player.isDealer);
            pmap.put("bet", player.bet);
            pmap.put("money", player.money);
            pmap.put("position", player.position);
            plist.add(pmap);
        }
        map.put("players", plist);
        return gson.toJson(map);
    }
}
