/*
 * Holds the integer action codes that all commands share and rebuilds a typed command from JSON.
 * Each subclass fixes its code through the constructor and writes itself with Gson, and that JSON
 * includes the inherited action and fromId. parseCommand reads action first, then lets Gson fill
 * the matching subclass.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCommand {

    /**
     * These are the wire codes stored in action, so the sender and the receiver must use the same
     * numbers.
     */
    public static final int CONNECTED = 0;

    public static final int DEAL = 1;

    public static final int CALL = 2;

    public static final int CHECK = 3;

    public static final int RAISE = 4;

    public static final int FOLD = 5;

    public static final int OUT = 6;

    public static final int RESULT = 7;

    public static final int DISCONNECT = 8;

    public static final int OPERABLE = 9;

    public static final int FINISH = 10;

    public int action;
    public String fromId;

    public BaseCommand(int action, String fromId) {
        this.action = action;
        this.fromId = fromId;
    }

    /**
     * Returns null when the text is not a JSON object, has no integer action, or has an action
     * with no branch below. The JSON error is only printed.
     */
    public static BaseCommand parseCommand(String text) {
        try {
            JSONObject jsonObject = new JSONObject(text);
            int action = jsonObject.getInt("action");

            // Gson maps the re-serialized object onto the chosen subclass and ignores keys that
            // the subclass does not declare.
            Gson gson = new Gson();
            if (action == CONNECTED) {
                return gson.fromJson(jsonObject.toString(), ConnectCommand.class);
            } else if (action == CALL) {
                return gson.fromJson(jsonObject.toString(), CallCommand.class);
            } else if (action == CHECK) {
                return gson.fromJson(jsonObject.toString(), CheckCommand.class);
            } else if (action == RAISE) {
                return gson.fromJson(jsonObject.toString(), RaiseCommand.class);
            } else if (action == FOLD) {
                return gson.fromJson(jsonObject.toString(), FoldCommand.class);
            } else if (action == OUT) {
                return gson.fromJson(jsonObject.toString(), OutCommand.class);
            } else if (action == RESULT) {
                return gson.fromJson(jsonObject.toString(), ResultCommand.class);
            } else if (action == DISCONNECT) {
                return gson.fromJson(jsonObject.toString(), DisconnectCommand.class);
            } else if (action == DEAL) {
                return gson.fromJson(jsonObject.toString(), DealCommand.class);
            } else if (action == FINISH) {
                return gson.fromJson(jsonObject.toString(), FinishCommand.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
