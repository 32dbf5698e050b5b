package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;

import com.garmeren.android.utils.SpellUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Answer of EventProxy.command: the entries of each kind, in the order of Item.ITEM_CATEGORY
 * (location, photo, chat, map, quiz, like, comment).
 */
public class CommandCallback extends BaseCallback {
    public List<Event> events = new ArrayList<>();
    public List<Photo> photos = new ArrayList<>();
    public List<Chat> chats = new ArrayList<>();
    public List<Geo> geos = new ArrayList<>();
    public List<Quiz> quizs = new ArrayList<>();
    public List<Like> likes = new ArrayList<>();
    public List<Comment> comments = new ArrayList<>();

    /**
     * Called once the lists are filled (or ret and error are set).
     */
    @Override
    public void callback() {
    }

    /**
     * The list of one kind, by its Item type; an unknown type gives a list of its own that
     * nothing reads.
     */
    public List getList(int type) {
        switch (type) {
            case Item.ITEM_TYPE_EVENT:
                return events;
            case Item.ITEM_TYPE_PHOTO:
                return photos;
            case Item.ITEM_TYPE_CHAT:
                return chats;
            case Item.ITEM_TYPE_GEO:
                return geos;
            case Item.ITEM_TYPE_QUIZ:
                return quizs;
            case Item.ITEM_TYPE_LIKE:
                return likes;
            case Item.ITEM_TYPE_COMMENT:
                return comments;
            default:
                return new ArrayList();
        }
    }

    /**
     * Sorts the channels and chats of the answer by title, numbers by their value ("2" before
     * "10"), other titles alphabetically; channel is the channel being listed.
     */
    public void sortByTitle(Event channel) {
        Comparator<Entry> byTitle = new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return compareTitles(a.getTitle(), b.getTitle());
            }
        };
        // Only channels and chats are sorted; the other kinds keep the order they were added in.
        Collections.sort(events, byTitle);
        Collections.sort(chats, byTitle);
    }

    /**
     * Sorts the channels and chats of the answer by the spelling of their account names, which
     * each entry keeps in t_Spell for the list's index letters.
     */
    public void sortByAccountName() {
        Comparator<Entry> bySpell = new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                // Reads t_Spell as set just above, so the spellings must be filled before sorting.
                return a.t_Spell.compareTo(b.t_Spell);
            }
        };
        for (Entry entry : events) {
            entry.t_Spell = SpellUtil.getSpells(entry.getAccountName());
        }
        for (Entry entry : chats) {
            entry.t_Spell = SpellUtil.getSpells(entry.getAccountName());
        }
        Collections.sort(events, bySpell);
        Collections.sort(chats, bySpell);
    }

    /**
     * Blank or null titles count as "" and, not being numbers, sort among the text titles.
     * Examples: "2" before "10", "-3" before "2", "7" equal to "007", and any number before "abc".
     */
    private static int compareTitles(String a, String b) {
        String x = a == null ? "" : a.trim();
        String y = b == null ? "" : b.trim();
        // At most 18 digits, so parseLong can't overflow; a longer digit string is compared as
        // text.
        boolean xNumber = x.matches("-?\\d{1,18}");
        boolean yNumber = y.matches("-?\\d{1,18}");
        if (xNumber && yNumber) {
            return Long.compare(Long.parseLong(x), Long.parseLong(y));
        } else if (xNumber != yNumber) {
            // A number always sorts before a text title.
            return xNumber ? -1 : 1;
        }
        // Case is ignored, so "apple" and "Apple" compare equal and keep their order in the stable
        // sort.
        return x.compareToIgnoreCase(y);
    }

    /**
     * Every entry of the answer, kind after kind (as a list of the Entry type the caller reads).
     */
    @SuppressWarnings("unchecked")
    public <T extends Entry> List<T> getAll() {
        // Kinds are added in the same order as the fields, events first, comments last.
        List all = new ArrayList<>();
        all.addAll(events);
        all.addAll(photos);
        all.addAll(chats);
        all.addAll(geos);
        all.addAll(quizs);
        all.addAll(likes);
        all.addAll(comments);
        // The cast isn't checked: a T that doesn't match every kind only fails when an element is
        // read as T.
        return (List<T>) all;
    }
}
