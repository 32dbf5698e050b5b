package com.garmeren.android.model;

/**
 * A radio station of the bundled station list (assets/radiostation.json): id, name (na), geohash
 * of its place (lo), language (la), genre code (ge), band (ba), dial (di) and city (ci).
 */
public class RadioStationBean {
    /**
     * The index is the genre code, and code 0 gives an empty name.
     */
    private static final String[] GENRES = {
            "", "News", "Talk", "Music", "Sports", "Religion", "Culture", "Education", "Traffic"
    };

    private Long id;
    private String na;
    private String lo;
    private String la;
    private String ge;
    private String ba;
    private String di;
    private String ci;

    public Long getId() {
        return id;
    }

    public String getNa() {
        return na;
    }

    public String getLo() {
        return lo;
    }

    public String getLa() {
        return la;
    }

    public String getGe() {
        return ge;
    }

    public String getBa() {
        return ba;
    }

    public String getDi() {
        return di;
    }

    public String getCi() {
        return ci;
    }

    /**
     * The genre's name for its code ("3" gives "Music"); an unknown code is shown as given.
     */
    public String getGE(String code) {
        // A null code gives an empty name.
        if (code == null) {
            return "";
        }
        try {
            // Surrounding spaces are ignored, so " 3 " gives "Music". A non-number or an
            // out-of-range code such as "12" comes back unchanged.
            int index = Integer.parseInt(code.trim());
            if (index >= 0 && index < GENRES.length) {
                return GENRES[index];
            }
        } catch (NumberFormatException ignored) {
        }
        return code;
    }
}
