package com.garmeren.android.testutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another user on the IRC server (ngircd on 127.0.0.1:6667, started with the tests): a raw
 * client that registers, joins, talks and collects what the server sends it.
 */
public class IrcClient {
    private final Socket socket;
    private final Writer out;
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /** Every line received so far. */
    public final List<String> seen = new CopyOnWriteArrayList<>();

    public IrcClient(String nick) throws IOException {
        socket = new Socket("127.0.0.1", 6667);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("PING")) {
                        send("PONG" + line.substring(4));
                    }
                    lines.add(line);
                    seen.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("NICK " + nick);
        send("USER " + nick + " 0 * :" + nick);
        await(" 001 ");
    }

    /**
     * A client named as the app names a user's connection ("A" + account + "t" + 5 characters),
     * the 5 characters fresh each time so that runs side by side don't take each other's nick.
     */
    public static IrcClient of(Object accountId) throws IOException {
        String tail = Long.toHexString(System.nanoTime() ^ Thread.currentThread().getId() << 20);
        return new IrcClient("A" + accountId + "t" + tail.substring(tail.length() - 5));
    }

    /** Whether a line holding all these texts has come. */
    public boolean saw(String... texts) {
        for (String line : seen) {
            boolean all = true;
            for (String text : texts) {
                all &= line.contains(text);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    public synchronized void send(String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
    }

    /** The next line holding text, within 15 s. */
    public String await(String text) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if (line != null && line.contains(text)) {
                    return line;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new AssertionError("IRC: no line with " + text);
    }

    public void close() {
        try {
            send("QUIT :done");
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
