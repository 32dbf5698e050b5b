package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Part of the stand-in for the app's own backend (see BackendServer): its one store, kept in
 * memory. Accounts and their sessions, the events (channels and the users' profiles), chats
 * (posts and room messages), comments (likes and room members among them, told apart by their
 * CommentType and Type), likes (rooms), the items forwarded into channels, follows, push tokens,
 * the QR sign-in's codes and the files put to S3. Its first state is seed.json beside this
 * file: one app's config, a few channels and the gifts of the gift channel, no users.
 */
class Store {
    static final String SEED = "stubs/backend/seed.json";

    final String app;
    final int gid;
    final JsonObject config;

    final Map<String, JsonObject> accounts = new HashMap<>();
    final Map<Long, JsonObject> accountsById = new HashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<Long, JsonObject> events = new LinkedHashMap<>();
    final Map<Long, JsonObject> chats = new LinkedHashMap<>();
    final Map<Long, JsonObject> comments = new LinkedHashMap<>();
    final Map<Long, JsonObject> likes = new LinkedHashMap<>();
    /** Items forwarded into a channel: {channel, item type (Item.ITEM_TYPE_*), item id, time}. */
    final List<long[]> links = new ArrayList<>();
    /** "account/event" for each follow. */
    final Set<String> follows = new HashSet<>();
    final Map<Long, String> tokens = new HashMap<>();
    /** The QR sign-in's service: a code's MD5 by its token; the approved (sealed) key by the code's MD5. */
    final Map<String, String> loginCodes = new HashMap<>();
    final Map<String, String> loginKeys = new HashMap<>();
    /** S3: "bucket/key" to the bytes and the content type; multipart uploads by upload id. */
    final Map<String, byte[]> objects = new HashMap<>();
    final Map<String, String> objectTypes = new HashMap<>();
    final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();
    /** DynamoDB: each table's items by name, in DynamoDB's typed values ({"N": "1"}, {"S": "a"}). */
    final JsonObject tables;

    // Ids never repeat while the JVM runs, so a client left over from an earlier start can't
    // touch what a later start stores under the same number.
    private static long lastId = 2000000L;
    private long lastTime;

    Store(JsonObject seed) {
        app = seed.get("app").getAsString();
        gid = seed.has("gid") ? seed.get("gid").getAsInt() : 0;
        config = seed.getAsJsonObject("config");
        tables = seed.getAsJsonObject("dynamodb").deepCopy();
        // Channels listed earlier in the file are newer, so a list shows them in file order.
        long time = now() - 1000;
        for (JsonElement element : seed.getAsJsonArray("channels")) {
            JsonObject channel = seeded(element, time--);
            channel.remove("items");
            events.put(channel.get("ID").getAsLong(), channel);
        }
        for (JsonElement element : seed.getAsJsonArray("channels")) {
            JsonObject channel = element.getAsJsonObject();
            if (channel.has("items")) {
                for (JsonElement item : channel.getAsJsonArray("items")) {
                    JsonObject event = events.get(item.getAsLong());
                    links.add(new long[]{channel.get("ID").getAsLong(), 0, item.getAsLong(), event.get("ModifyTime").getAsLong()});
                }
            }
        }
        // Chats (posts of a channel, by FollowingID) in the same way: earlier in the file is newer.
        if (seed.has("chats")) {
            for (JsonElement element : seed.getAsJsonArray("chats")) {
                JsonObject chat = seeded(element, time);
                chat.addProperty("TakenTime", time--);
                chats.put(chat.get("ID").getAsLong(), chat);
            }
        }
    }

    /** A copy of a seed's channel or chat, made at time, by account 0 unless it names one. */
    private static JsonObject seeded(JsonElement element, long time) {
        JsonObject item = element.getAsJsonObject().deepCopy();
        item.addProperty("CreateTime", time);
        item.addProperty("ModifyTime", time);
        if (!item.has("AccountID")) {
            item.addProperty("AccountID", 0L);
        }
        return item;
    }

    /**
     * The seed: the file named by -Dbackend.seed, else stubs/backend/seed.json under the working
     * directory (the project), else backend/seed.json on the class path.
     */
    static JsonObject readSeed() throws Exception {
        File file = new File(System.getProperty("backend.seed", SEED));
        if (file.isFile()) {
            return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        InputStream in = Store.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IllegalStateException("no seed: " + file.getAbsolutePath());
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    long newId() {
        synchronized (Store.class) {
            return ++lastId;
        }
    }

    /** Milliseconds, never twice the same, so that lists page cleanly by time. */
    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    JsonObject profileOf(long accountId) {
        JsonObject account = accountsById.get(accountId);
        return account == null ? null : events.get(account.get("ProfileID").getAsLong());
    }

    static String hash(long accountId, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((accountId + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new account with its profile event (Type 2, owned by the account), keyed by key (the
     * email, or the sign-in platform and its open id).
     */
    JsonObject addAccount(String key, String userId, String password, String firstName, String lastName, String nickName, String fbid, String photo) {
        long id = newId();
        long profileId = newId();
        long time = now();
        JsonObject account = new JsonObject();
        account.addProperty("ID", id);
        account.addProperty("UserID", userId);
        account.addProperty("Hash", password == null ? "" : hash(id, password));
        account.addProperty("FirstName", firstName == null ? "" : firstName);
        account.addProperty("LastName", lastName == null ? "" : lastName);
        account.addProperty("NickName", nickName == null ? "" : nickName);
        account.addProperty("FBID", fbid == null ? "0" : fbid);
        account.addProperty("HostPhotoUrl", photo == null ? "" : photo);
        account.addProperty("Sex", 0);
        account.addProperty("CreateTime", time);
        account.addProperty("UpdateTime", time);
        account.addProperty("ProfileID", profileId);
        account.addProperty("Key", key);
        accounts.put(key, account);
        accountsById.put(id, account);

        JsonObject profile = new JsonObject();
        profile.addProperty("ID", profileId);
        profile.addProperty("Type", 2);
        profile.addProperty("AccountID", id);
        profile.addProperty("HostPhotoUrl", account.get("HostPhotoUrl").getAsString());
        profile.addProperty("CreateTime", time);
        profile.addProperty("ModifyTime", time);
        events.put(profileId, profile);
        nameProfile(account);
        return account;
    }

    /** The profile carries the account's names; its title is the full name, or the nickname or id. */
    void nameProfile(JsonObject account) {
        JsonObject profile = events.get(account.get("ProfileID").getAsLong());
        String first = account.get("FirstName").getAsString();
        String last = account.get("LastName").getAsString();
        String name = (first + " " + last).trim();
        if (name.isEmpty()) {
            name = account.get("NickName").getAsString();
        }
        if (name.isEmpty()) {
            name = account.get("UserID").getAsString();
        }
        profile.addProperty("FirstName", first);
        profile.addProperty("LastName", last);
        profile.addProperty("DeviceName", name);
    }

    /** Forgets a chat with the comments on it and its places in channels. */
    void removeChat(long id) {
        chats.remove(id);
        comments.values().removeIf(c -> c.get("Type").getAsInt() == 6 && c.get("TargetID").getAsLong() == id);
        links.removeIf(l -> l[1] == 2 && l[2] == id);
    }

    /** Forgets an event (channel) with its chats, rooms and places in other channels. */
    void removeEvent(long id) {
        events.remove(id);
        for (Long chat : new ArrayList<>(chats.keySet())) {
            if (chats.get(chat).get("FollowingID").getAsLong() == id) {
                removeChat(chat);
            }
        }
        likes.values().removeIf(l -> l.get("FollowingID").getAsLong() == id);
        comments.values().removeIf(c -> c.get("Type").getAsInt() == 1 && c.get("TargetID").getAsLong() == id);
        links.removeIf(l -> l[0] == id || (l[1] == 0 && l[2] == id));
        follows.removeIf(f -> f.endsWith("/" + id));
    }

    /** Whether the account made the room (a like) or was added to it (a Type 7 comment on it). */
    boolean isMember(JsonObject room, Long accountId) {
        if (accountId == null) {
            return false;
        }
        if (room.get("AccountID").getAsLong() == accountId) {
            return true;
        }
        long roomId = room.get("ID").getAsLong();
        for (JsonObject c : comments.values()) {
            if (c.get("Type").getAsInt() == 7 && c.get("TargetID").getAsLong() == roomId && c.get("AccountID").getAsLong() == accountId) {
                return true;
            }
        }
        return false;
    }

    /** Adds a member to a room, as the Type 7 comment that LikeProxy.getMembers lists. */
    void addMember(JsonObject room, long accountId) {
        if (isMember(room, accountId) || !accountsById.containsKey(accountId)) {
            return;
        }
        JsonObject member = new JsonObject();
        member.addProperty("ID", newId());
        member.addProperty("Type", 7);
        member.addProperty("CommentType", 7);
        member.addProperty("FollowingID", room.get("FollowingID").getAsLong());
        member.addProperty("TargetID", room.get("ID").getAsLong());
        member.addProperty("AccountID", accountId);
        member.addProperty("CreateTime", now());
        comments.put(member.get("ID").getAsLong(), member);
    }

    /**
     * "bucket/key" of a stored file's URL: path style (host/s3/bucket/key) or the bucket's own
     * host (bucket.localhost/key, bucket.s3.host/key); see BackendServer.bucket.
     */
    static String objectName(String url) {
        if (url == null) {
            return null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\w+://([^/]*)/(.*)$").matcher(url.split("\\?")[0]);
        if (!m.matches()) {
            return null;
        }
        String host = m.group(1).replaceFirst(":\\d+$", "");
        if (host.contains(".s3.") || host.endsWith(".localhost")) {
            return BackendServer.bucket(host) + "/" + m.group(2);
        }
        if (!m.group(2).startsWith("s3/") || m.group(2).indexOf('/', 3) < 0) {
            return null;
        }
        String path = m.group(2).substring(3);
        return BackendServer.bucket(path.substring(0, path.indexOf('/'))) + path.substring(path.indexOf('/'));
    }
}
