package com.garmeren.android.irc;

/**
 * What an IRCConnection tells its owner. Calls come on the connection's reader thread.
 */
public interface IRCCallback {
    /** The socket to the server opened (true) or could not be opened (false). */
    void onConnect(boolean success);

    /** The server accepted the nickname: channels can be joined now. */
    void onRegister();

    /** The connection was lost or closed by the server. */
    void onDisonnect();

    /** user (a nickname) left the server. */
    void onQuit(String user);

    /** user joined the channel; also said for our own join. */
    void onJoin(String user);

    /** user left the channel. */
    void onPart(String user);

    /** The text of a message sent to the channel or to us. */
    void onMessage(String msg);
}
