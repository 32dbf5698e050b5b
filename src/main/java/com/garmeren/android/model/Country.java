package com.garmeren.android.model;

/**
 * A country of the phone-code list (res/raw/country.json): its name and calling code.
 */
public class Country {
    /**
     * These fields match the keys of the list's JSON entries.
     */
    public String name;
    public String code;
}
