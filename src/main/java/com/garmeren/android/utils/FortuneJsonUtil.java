package com.garmeren.android.utils;

import com.garmeren.android.model.Fortune;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the bundled fortune data: a list of days, each the twelve signs' fortunes in sign order
 * (Aries to Pisces). The day MMdd takes the day at MMdd modulo their count, so every day has one;
 * for example, with three days "0315" takes the first (315 % 3 == 0).
 */
public class FortuneJsonUtil {

    public List<Fortune> getFortuneList(String json, String day) {
        Fortune[][] days = new Gson().fromJson(json, Fortune[][].class);
        // day must be digits; "0315" reads as 315. An empty list of days throws
        // ArithmeticException.
        return Arrays.asList(days[Integer.parseInt(day) % days.length]);
    }
}
