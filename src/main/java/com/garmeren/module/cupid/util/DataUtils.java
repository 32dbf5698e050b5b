package com.garmeren.module.cupid.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Arrays;
import java.util.List;

/**
 * Fixed lists and small checks shared by the cupid, college and account screens.
 */
public class DataUtils {
    private static final String[] COLLEGE_OWNERS = {"N/A", "Public", "Private nonprofit", "Private"};

    /**
     * True on a large or extra-large screen.
     */
    public static boolean isPad(Context context) {
        // The mask keeps only the size bits. The sizes rise from small to xlarge, so ">= LARGE"
        // covers both large and extra-large screens.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The owner of a college by its type code (the college filter's 1 public, 2 private
     * nonprofit, 3 private); any other code is N/A.
     */
    public static String getCollegeOwnerData(int type) {
        // Index 0 is "N/A", and codes 1 to 3 index the array directly. Code 0, negative codes and
        // codes of 4 or more all give "N/A".
        return type > 0 && type < COLLEGE_OWNERS.length ? COLLEGE_OWNERS[type] : COLLEGE_OWNERS[0];
    }

    /**
     * The security questions offered when backing up an account.
     */
    public static List<String> getQuestionList(Context context, int type) {
        // Arrays.asList is fixed-size, so callers cannot add or remove questions from this list.
        return Arrays.asList("What was the name of your first pet?", "In which city were you born?",
                "What was the name of your first school?", "What is your favourite book?",
                "What was the model of your first car?", "What is your mother's maiden name?");
    }

    /**
     * The hints offered for the backup password that protects the security answers.
     */
    public static List<String> getPasswordChars(Context context, int type) {
        return Arrays.asList("At least 6 letters or digits", "At least 8 letters, digits or symbols",
                "A phrase of several words");
    }
}
