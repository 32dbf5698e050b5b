package com.garmeren.module.ibaa;

import java.util.List;

/**
 * One block of coin market data, as the coin channel's posts carry it in JSON: price points as
 * [time in ms, price in USD] pairs, the 24 hour volume and the market cap, both in USD.
 */
public class FormBean {
    /**
     * Each element is one point: index 0 is the time in ms and index 1 is the price in USD.
     */
    private List<double[]> price_usd;
    /**
     * Field names keep the JSON keys as the posts carry them.
     */
    private double volume_24h;
    private double market_cap;

    public List<double[]> getPrice_usd() {
        return price_usd;
    }

    public double getVolume_24h() {
        return volume_24h;
    }

    public double getMarket_cap() {
        return market_cap;
    }
}
