// Stand-in for Tophold KView's com.tophold.trade.view.kview.Quotes: one candle (open, high, low,
// close, time).
package com.tophold.trade.view.kview;

public class Quotes {
    public double o;
    public double h;
    public double l;
    public double c;
    public long t;

    public Quotes(double o, double h, double l, double c, long t) {
        this.o = o;
        this.h = h;
        this.l = l;
        this.c = c;
        this.t = t;
    }
}
