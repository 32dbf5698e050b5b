package com.garmeren.android.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The choices a wepro profile offers: 2 what the user is looking for, 3 how to meet for the first
 * time.
 */
public class LocalDataHelper {
    private static final String[] LOOKING_FOR = {
            "A co-founder", "A mentor", "Investors", "A new job", "Freelance work", "Business partners",
            "Employees", "Advice", "New friends"
    };
    private static final String[] MEET = {
            "Coffee", "Breakfast", "Lunch", "Dinner", "After work", "Weekends", "A phone call", "A video call"
    };

    /**
     * Each call returns a new list, so a caller may change it. Any kind other than 2 or 3 gives an
     * empty list.
     */
    public static List<String> getData(int kind) {
        if (kind == 2) {
            return new ArrayList<>(Arrays.asList(LOOKING_FOR));
        } else if (kind == 3) {
            return new ArrayList<>(Arrays.asList(MEET));
        }
        return new ArrayList<>();
    }
}
