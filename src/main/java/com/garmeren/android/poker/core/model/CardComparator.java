package com.garmeren.android.poker.core.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Texas hold'em hand ranking over a player's cards (hole cards plus the board, up to seven): the
 * best five of them count. Types run from 1 (high card) to 9 (straight flush).
 */
public class CardComparator {
    public static final int HIGH_CARD = 1;
    public static final int PAIR = 2;
    public static final int TWO_PAIR = 3;
    public static final int THREE_OF_A_KIND = 4;
    public static final int STRAIGHT = 5;
    public static final int FLUSH = 6;
    public static final int FULL_HOUSE = 7;
    public static final int FOUR_OF_A_KIND = 8;
    public static final int STRAIGHT_FLUSH = 9;

    /**
     * The type of the best hand in cards.
     */
    public static int recognise(List<Card> cards) {
        // Shifting off the 20 tie-break bits leaves the type alone.
        return (int) (best(cards) >> 20);
    }

    /**
     * True when the best hand of cards beats the best hand of others, false on a tie or a loss.
     */
    public static boolean compareInSameType(List<Card> cards, List<Card> others) {
        // The type sits above the ranks, so a higher type always wins before any rank is looked
        // at.
        return best(cards) > best(others);
    }

    /**
     * The value of the best five-card hand: the type in the high bits, then the ranks that
     * break ties, most important first, four bits each.
     */
    static long best(List<Card> cards) {
        // Five or fewer cards are valued as they stand; under five, no straight or flush can
        // count.
        if (cards.size() <= 5) {
            return value(cards);
        }
        // Tries every five-card subset: 21 of them for seven cards, 6 for six.
        long best = 0;
        int n = cards.size();
        // Reused for each subset; value only reads it, so clearing is enough.
        List<Card> five = new ArrayList<>(5);
        for (int a = 0; a < n; a++)
            for (int b = a + 1; b < n; b++)
                for (int c = b + 1; c < n; c++)
                    for (int d = c + 1; d < n; d++)
                        for (int e = d + 1; e < n; e++) {
                            five.clear();
                            five.add(cards.get(a));
                            five.add(cards.get(b));
                            five.add(cards.get(c));
                            five.add(cards.get(d));
                            five.add(cards.get(e));
                            best = Math.max(best, value(five));
                        }
        return best;
    }

    /**
     * The value of a hand of at most five cards; straights and flushes need all five.
     */
    private static long value(List<Card> cards) {
        // Indexed by rank, so every rank must lie within 0 to 14.
        int[] counts = new int[15];
        for (Card card : cards) {
            counts[card.rank]++;
        }
        // ranks ordered by how many there are, then by rank, highest first
        Integer[] ranks = new Integer[cards.size()];
        for (int i = 0; i < ranks.length; i++) {
            ranks[i] = cards.get(i).rank;
        }
        final int[] c = counts;
        // Example: K,K,7,7,A sorts to K,K,7,7,A, with the pairs before the lone ace and the higher
        // pair first.
        Arrays.sort(ranks, (x, y) -> c[x] != c[y] ? c[y] - c[x] : y - x);

        boolean flush = cards.size() == 5;
        for (Card card : cards) {
            flush &= card.suit == cards.get(0).suit;
        }
        int straightHigh = 0;
        // A straight needs five distinct ranks, so the leading count must be 1; then top minus
        // bottom is 4.
        if (cards.size() == 5 && counts[ranks[0]] == 1) {
            if (ranks[0] - ranks[4] == 4) {
                straightHigh = ranks[0];
            } else if (ranks[0] == 14 && ranks[1] == 5) {
                // the wheel A-2-3-4-5: the ace counts low
                straightHigh = 5;
            }
        }

        int type;
        int first = counts[ranks[0]];
        // Size of the next group, whose first card sits right after the leading group; 0 when no
        // cards remain.
        int second = ranks.length > first ? counts[ranks[first]] : 0;
        // Checked from strongest to weakest, so the first match is the hand's type.
        if (straightHigh > 0 && flush) {
            type = STRAIGHT_FLUSH;
        } else if (first == 4) {
            type = FOUR_OF_A_KIND;
        } else if (first == 3 && second >= 2) {
            type = FULL_HOUSE;
        } else if (flush) {
            type = FLUSH;
        } else if (straightHigh > 0) {
            type = STRAIGHT;
        } else if (first == 3) {
            type = THREE_OF_A_KIND;
        } else if (first == 2 && second == 2) {
            type = TWO_PAIR;
        } else if (first == 2) {
            type = PAIR;
        } else {
            type = HIGH_CARD;
        }

        long value = type;
        if (straightHigh > 0) {
            // A straight ranks by its top card alone, so the wheel (5 high) loses to a 6-high
            // straight.
            value = (value << 20) | ((long) straightHigh << 16);
        } else {
            long kickers = 0;
            for (int i = 0; i < 5; i++) {
                // Five four-bit slots, with missing cards filled by 0. Example: kings with A,7,3
                // gives 0xDDE73, and with the pair type 0x2DDE73.
                kickers = (kickers << 4) | (i < ranks.length ? ranks[i] : 0);
            }
            value = (value << 20) | kickers;
        }
        return value;
    }
}
