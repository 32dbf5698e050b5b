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

import java.util.ArrayList;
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
     * Every entry of the answer, kind after kind (as a list of the Entry type the caller reads).
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getAll() {
        List all = new ArrayList<>();
        all.addAll(events);
        all.addAll(photos);
        all.addAll(chats);
        all.addAll(geos);
        all.addAll(quizs);
        all.addAll(likes);
        all.addAll(comments);
        return (List<T>) all;
    }
}
