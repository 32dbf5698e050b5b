package com.garmeren.android.poker.core.model;

/**
 * A playing card: rank 2 to 14 (11 jack, 12 queen, 13 king, 14 ace) and suit 0 to 3 (spades,
 * hearts, diamonds, clubs). Deals carry cards as JSON, so the fields are plain.
 */
public class Card {
    private static final String RANKS = "23456789TJQKA";
    private static final String[] SUITS = {"\u2660", "\u2665", "\u2666", "\u2663"};

    public int rank;
    public int suit;

    public Card(int rank, int suit) {
        this.rank = rank;
        this.suit = suit;
    }

    public boolean isRed() {
        return suit == 1 || suit == 2;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Card && ((Card) obj).rank == rank && ((Card) obj).suit == suit;
    }

    @Override
    public int hashCode() {
        // Distinct for every valid card and consistent with equals: rank 14, suit 3 gives 59.
        return rank * 4 + suit;
    }

    /**
     * For example "A♠" or "T♥".
     */
    @Override
    public String toString() {
        // Rank 2 is index 0 of RANKS; a rank outside 2 to 14 or a suit outside 0 to 3 throws.
        return RANKS.charAt(rank - 2) + SUITS[suit];
    }
}
