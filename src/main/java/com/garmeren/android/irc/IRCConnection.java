package com.garmeren.android.irc;

import com.garmeren.android.utils.CLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

/**
 * The app's IRC client (RFC 1459/2812 over a socket): registers with NICK/USER (trying the
 * aliases, then a "_" suffix, when the nickname is taken), answers PING with PONG, joins, leaves
 * and talks in one channel at a time with JOIN/PART/PRIVMSG, and leaves with QUIT. A reader
 * thread turns the server's lines into IRCCallback calls.
 */
public class IRCConnection {
    private static final String TAG = "IRCConnection";
    public static final int PORT = 6667;
    public static final int SSL_PORT = 6697;
    private static final int CONNECT_TIMEOUT = 10000;

    /** The connection being opened and registered, if any; only one at a time. */
    private static IRCConnection connecting = null;

    private final IRCCallback mCallback;
    private String nickname;
    private String currentNick;
    private List<String> aliases = new ArrayList<>();
    private int aliasIndex = 0;
    private String ident;
    private String realName;
    private boolean useSSL = false;
    private Charset charset = Charset.forName("UTF-8");

    private Socket socket;
    private BufferedWriter writer;
    private Thread readerThread;
    /**
     * Written on the reader thread and read on the caller's, hence volatile.
     */
    private volatile boolean registered = false;
    private volatile boolean disposed = false;
    private String channel;

    public IRCConnection(IRCCallback callback) {
        mCallback = callback;
    }

    public static synchronized boolean isConnecting() {
        return connecting != null;
    }

    /** This connection is no longer the one connecting (it registered, failed or was disposed). */
    private void doneConnecting() {
        synchronized (IRCConnection.class) {
            if (connecting == this) {
                connecting = null;
            }
        }
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAliases(List<String> aliases) {
        // Null becomes an empty list, so handleLine can always call size().
        this.aliases = aliases != null ? aliases : new ArrayList<String>();
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    /**
     * An unsupported name throws and leaves the charset as it was. The reader and writer are built
     * in connect, so a change only applies to the next connect.
     */
    public void setEncoding(String encoding) throws UnsupportedEncodingException {
        if (!Charset.isSupported(encoding)) {
            throw new UnsupportedEncodingException(encoding);
        }
        charset = Charset.forName(encoding);
    }

    public boolean isConnected() {
        Socket s = socket;
        // An open socket isn't enough: registered is set only on the server's 001 reply.
        return s != null && s.isConnected() && !s.isClosed() && registered;
    }

    /**
     * Opens the connection and registers; blocks until the socket is open (or fails), the rest
     * goes on on the reader thread. A connection is connected once; a disposed one not at all.
     */
    public void connect(String host) {
        // The slot is claimed under the class lock so two threads can't both pass the check.
        synchronized (IRCConnection.class) {
            if (connecting != null || disposed) {
                return;
            }
            connecting = this;
        }
        // Reset before the reader thread starts, which is the only other thread that writes them.
        registered = false;
        aliasIndex = 0;
        final BufferedReader reader;
        try {
            Socket s = useSSL ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            s.connect(new InetSocketAddress(host, useSSL ? SSL_PORT : PORT), CONNECT_TIMEOUT);
            // Same lock as closeSocket: either dispose sees this socket and closes it, or this
            // sees disposed and closes it here.
            synchronized (this) {
                if (disposed) {
                    // disposed while the socket was opening
                    s.close();
                    return;
                }
                socket = s;
                writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), charset));
                reader = new BufferedReader(new InputStreamReader(s.getInputStream(), charset));
            }
        } catch (IOException e) {
            CLog.e(TAG, "can't connect to " + host + ": " + e);
            // The slot is freed before onConnect(false), so the owner may call connect again from
            // the callback.
            doneConnecting();
            closeSocket();
            if (!disposed) {
                mCallback.onConnect(false);
            }
            return;
        }
        // Said on the thread that called connect, before the reader thread starts.
        mCallback.onConnect(true);
        readerThread = new Thread("irc-reader") {
            @Override
            public void run() {
                read(reader);
            }
        };
        readerThread.start();
        currentNick = nickname;
        send("NICK " + currentNick);
        // With nickname "bob" and no ident or real name this sends "USER bob 0 * :bob".
        send("USER " + (ident != null ? ident : nickname) + " 0 * :" + (realName != null ? realName : nickname));
    }

    private void read(BufferedReader reader) {
        try {
            String line;
            // Ends on end of stream, on disposed, or on the IOException that closing the socket
            // causes.
            while (!disposed && (line = reader.readLine()) != null) {
                handleLine(line);
            }
        } catch (IOException e) {
            if (!disposed) {
                CLog.e(TAG, "connection lost: " + e);
            }
        } finally {
            registered = false;
            doneConnecting();
            closeSocket();
            if (!disposed) {
                mCallback.onDisonnect();
            }
        }
    }

    /**
     * One line from the server: [":" prefix " "] command params [" :" trailing].
     */
    void handleLine(String line) {
        String prefix = null;
        String rest = line;
        if (rest.startsWith(":")) {
            int space = rest.indexOf(' ');
            if (space < 0) {
                return;
            }
            prefix = rest.substring(1, space);
            rest = rest.substring(space + 1);
        }
        String trailing = null;
        int colon = rest.indexOf(" :");
        if (colon >= 0) {
            trailing = rest.substring(colon + 2);
            rest = rest.substring(0, colon);
        }
        String[] parts = rest.trim().split(" +");
        String command = parts[0].toUpperCase(Locale.US);
        // A server prefix has no "!" and is kept whole.
        String nick = prefix != null && prefix.contains("!") ? prefix.substring(0, prefix.indexOf('!')) : prefix;

        if ("PING".equals(command)) {
            // PONG echoes the PING's token, from the trailing part or else the first parameter.
            send("PONG :" + (trailing != null ? trailing : (parts.length > 1 ? parts[1] : "")));
        } else if ("001".equals(command)) {
            if (parts.length > 1) {
                // The first parameter of 001 is the nickname the server accepted, which may be an
                // alias or a suffixed one.
                currentNick = parts[1];
            }
            registered = true;
            // Registration frees the slot, so another connection can start connecting.
            doneConnecting();
            mCallback.onRegister();
        } else if ("433".equals(command) || "432".equals(command) || "436".equals(command)) {
            // the nickname is taken or refused: the next alias, then a suffix
            if (!registered) {
                // Each alias is tried once, in order; then "_" is appended to the last name tried.
                // Aliases ["b1"] give "b1", then "b1_", then "b1__". After registration a refused
                // nickname change is ignored.
                if (aliasIndex < aliases.size()) {
                    currentNick = aliases.get(aliasIndex++);
                } else {
                    currentNick = currentNick + "_";
                }
                send("NICK " + currentNick);
            }
        } else if ("JOIN".equals(command)) {
            // Some servers send the channel of a JOIN as the trailing part, so it is looked at
            // first.
            String target = trailing != null ? trailing : (parts.length > 1 ? parts[1] : null);
            // Only the current channel counts; with no channel set, equalsIgnoreCase(null) is
            // false and nothing is said.
            if (target != null && target.equalsIgnoreCase(channel) && nick != null) {
                mCallback.onJoin(nick);
            }
        } else if ("PART".equals(command)) {
            // Parameters first, because the trailing part of a PART is the leave message.
            String target = parts.length > 1 ? parts[1] : trailing;
            if (target != null && target.equalsIgnoreCase(channel) && nick != null) {
                mCallback.onPart(nick);
            }
        } else if ("QUIT".equals(command)) {
            if (nick != null) {
                mCallback.onQuit(nick);
            }
        } else if ("NICK".equals(command)) {
            // Our own rename is followed, so PRIVMSGs to the new nickname still match below.
            if (nick != null && nick.equals(currentNick)) {
                currentNick = trailing != null ? trailing : (parts.length > 1 ? parts[1] : currentNick);
            }
        } else if ("PRIVMSG".equals(command)) {
            String target = parts.length > 1 ? parts[1] : null;
            if (trailing != null && target != null
                    && (target.equalsIgnoreCase(channel) || target.equalsIgnoreCase(currentNick))) {
                mCallback.onMessage(trailing);
            }
        } else if ("ERROR".equals(command)) {
            CLog.i(TAG, "server: " + trailing);
        }
    }

    public void joinChannel(String name) {
        if (name == null) {
            return;
        }
        // One channel at a time: another channel is left first; the same name (any case) is only
        // joined again.
        if (channel != null && !channel.equalsIgnoreCase(name)) {
            send("PART " + channel);
        }
        channel = name;
        send("JOIN " + name);
    }

    public void partChannel(String name) {
        // A null name means the current channel. The field is cleared only when the part matches
        // it.
        String target = name != null ? name : channel;
        if (target != null) {
            send("PART " + target);
        }
        if (target != null && target.equalsIgnoreCase(channel)) {
            channel = null;
        }
    }

    public void sendMessage(String target, String message) {
        if (target == null || message == null) {
            return;
        }
        // a message line can't hold line breaks
        for (String line : message.split("\r?\n")) {
            send("PRIVMSG " + target + " :" + line);
        }
    }

    public void quitServer() {
        // The socket stays open; when the server closes it, the reader ends and onDisonnect is
        // said.
        send("QUIT :bye");
        registered = false;
    }

    /**
     * Closes the connection (or ends its connecting) without telling the owner.
     */
    public void dispose() {
        // Set first so that connect and the reader, seeing it, close without calling the owner.
        disposed = true;
        registered = false;
        doneConnecting();
        closeSocket();
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }
    }

    /**
     * Synchronized so that PONGs from the reader thread and the caller's lines never interleave.
     * Before connect or after close the writer is null and the line is dropped. A write error is
     * only logged.
     */
    private synchronized void send(String line) {
        BufferedWriter w = writer;
        if (w == null) {
            return;
        }
        try {
            w.write(line);
            w.write("\r\n");
            w.flush();
        } catch (IOException e) {
            CLog.e(TAG, "send: " + e);
        }
    }

    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        // Nulled with the socket, so any send after a close is dropped.
        writer = null;
    }
}
