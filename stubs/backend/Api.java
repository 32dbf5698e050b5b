package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the app's own backend (see BackendServer): the one dispatcher of the
 * web service's actions, as the app's proxies send them (UserProxy, EventProxy, ChatProxy,
 * CommentProxy, LikeProxy, PhotoProxy, QuizProxy, CommonProxy), grouped by what they do. Every
 * answer is computed from the Store, in the JSON shapes that the proxies parse: the account calls
 * answer a numeric "ret" (0 is success; never 1 or 10 for a failure, which UserProxy would
 * take for success or a PIN request) with "error", the others a boolean "ret".
 */
class Api {
    /** One request: its parameters, the signed-in account (or null), and a session to set. */
    static final class Req {
        final Map<String, String> p;
        Long me;
        String setSession;

        Req(Map<String, String> p) {
            this.p = p;
        }

        String s(String name) {
            String v = p.get(name);
            return v == null || v.isEmpty() || "null".equals(v) ? null : v;
        }

        Long l(String name) {
            try {
                return s(name) == null ? null : Long.valueOf(s(name).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        int i(String name, int otherwise) {
            Long v = l(name);
            return v == null ? otherwise : v.intValue();
        }
    }

    /** The fields a request may set on one kind of item: lower-case parameter name to field. */
    static final class Kind {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, Character> types = new HashMap<>();

        Kind(String texts, String reals, String numbers, String... aliases) {
            put(texts, 's');
            put(reals, 'd');
            put(numbers, 'l');
            for (String alias : aliases) {
                String[] a = alias.split("=");
                fields.put(a[0], a[1]);
            }
        }

        private void put(String names, char type) {
            for (String name : names.split(" ")) {
                fields.put(name.toLowerCase(), name);
                types.put(name, type);
            }
        }

        /** Sets the fields named by the parameters; "geocode" is "lat,lng[,radius]". */
        void fill(JsonObject item, Map<String, String> p) {
            for (Map.Entry<String, String> e : p.entrySet()) {
                String field = fields.get(e.getKey().toLowerCase());
                String v = e.getValue();
                if (field == null || v == null || "null".equals(v)) {
                    continue;
                }
                try {
                    char type = types.get(field);
                    if (type == 's') {
                        item.addProperty(field, v);
                    } else if (type == 'd') {
                        item.addProperty(field, Double.parseDouble(v));
                    } else {
                        item.addProperty(field, (long) Double.parseDouble(v));
                    }
                } catch (NumberFormatException ignored) {
                    // a value that is no number leaves the field as it was
                }
            }
            String geocode = p.get("geocode");
            if (geocode != null && types.containsKey("Lat")) {
                String[] g = geocode.split(",");
                try {
                    item.addProperty("Lat", Double.parseDouble(g[0]));
                    item.addProperty("Log", Double.parseDouble(g[1]));
                    if (g.length > 2 && types.containsKey("Radius")) {
                        item.addProperty("Radius", Double.parseDouble(g[2]));
                    }
                } catch (RuntimeException ignored) {
                    // not a position: the item keeps its own
                }
            }
        }
    }

    static final Kind EVENT = new Kind(
            "DeviceName CoverUrl Description TransferInfo Phone Address LastName FirstName HostPhotoUrl ExpireDate ActionUrl PhoneStr Info",
            "Lat Log Radius",
            "Type Rank OriginalID FromID WeekendFlag StartUp InviteFlag Points CashPoints PostPhotoFlag",
            "title=DeviceName", "sex=m_Sex", "pama=m_PointsAMA", "cpama=m_CashPointsAMA",
            "pointsama=m_PointsAMA", "cashpointsama=m_CashPointsAMA");
    static final Kind CHAT = new Kind(
            "Title Message FileUrl PageUrl AudioUrl Address ExtraInfo",
            "Lat Log Radius",
            "Type SubType ReferenceID PhotoID OriginalID FromID Points CashPoints TakenTime DeviceFrom TimeCount");
    static final Kind LIKE = new Kind(
            "Title Content AudioUrl ExtraInfo Address",
            "Lat Log",
            "Type SubType ReferenceID OriginalID FromID TakenTime Points CashPoints");
    static final Kind COMMENT = new Kind(
            "Message Title AudioUrl PageUrl",
            "Lat Log",
            "PhotoID ReferenceID");

    static {
        EVENT.types.put("m_Sex", 'l');
        EVENT.types.put("m_PointsAMA", 'l');
        EVENT.types.put("m_CashPointsAMA", 'l');
    }

    static final long ROOMS = 1037556L;
    static final int LIKED = 2, DISLIKED = 13, PAID = 20, ANSWER = 22, MEMBER = 7, VOTE = 50;

    private final Store s;

    Api(Store store) {
        this.s = store;
    }

    JsonObject dispatch(Req r) {
        synchronized (s) {
            if (r.me != null && !s.accountsById.containsKey(r.me)) {
                r.me = null;
            }
            String action = r.s("action");
            switch (action == null ? "" : action) {
                // accounts (UserProxy)
                case "SignUp":
                    return signUp(r);
                case "SignIn":
                    return signIn(r);
                case "Logout":
                    return logout(r);
                case "updateaccount":
                    return updateAccount(r);
                case "getprofileinfo":
                    return list("location", r.l("accountid") == null ? null : eventOut(s.profileOf(r.l("accountid")), r.me));
                case "confirmFollow":
                    return follow(r);
                // channels (EventProxy)
                case "getappchannels":
                    return appChannels(r);
                case "getConfig":
                    return config(r);
                case "getDiscoverList":
                    return discover(r);
                case "addEvent":
                    return addEvent(r);
                case "DeleteEvent":
                    return deleteEvent(r);
                case "iCMD":
                    return command(r);
                case "ForwardItem":
                    return forward(r);
                case "DeleteItem":
                    return deleteItem(r);
                case "shareToFriend":
                    return share(r);
                // chats (ChatProxy; LikeProxy.getSpecialChats asks with addChat and no ids)
                case "addChat":
                    return addChat(r);
                case "getChat":
                    return getChat(r);
                // comments, likes of items, rooms (CommentProxy, LikeProxy)
                case "addComment":
                    return addComment(r);
                case "getCommentList":
                    return commentList(r);
                case "deleteComment":
                    return deleteComment(r);
                case "addLike":
                    return addLike(r);
                // lists of one kind (PhotoProxy, QuizProxy)
                case "getPhotoList":
                    return kindList(r, "photo");
                case "getQuizList":
                    return kindList(r, "quiz");
                // service calls (CommonProxy)
                case "setToken":
                    return setToken(r);
                case "analyzeLegal":
                    return stored(Store.objectName(r.s("url")));
                case "analyzeProfileLegal":
                    return profilePicture(r);
                case "pdids":
                    return paid(r);
                case "botApi":
                    return bot(r);
                default:
                    return fail("unknown action " + action);
            }
        }
    }

    // ---- answers

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ret", true);
        return o;
    }

    private static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", false);
        o.addProperty("error", error);
        return o;
    }

    private static JsonObject code(int ret, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", ret);
        o.addProperty("error", error);
        return o;
    }

    private static JsonObject list(String name, JsonObject... items) {
        JsonObject o = ok();
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            if (item != null) {
                array.add(item);
            }
        }
        o.add(name, array);
        return o;
    }

    private static JsonObject with(JsonObject o, String name, JsonElement value) {
        o.add(name, value);
        return o;
    }

    private static long num(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsLong() : 0;
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    // ---- what an item looks like to the one who asks: counts and names worked out now

    private JsonObject userOut(JsonObject account) {
        JsonObject u = new JsonObject();
        for (String field : new String[]{"ID", "UserID", "FirstName", "LastName", "NickName", "Sex", "FBID", "HostPhotoUrl", "CreateTime", "UpdateTime"}) {
            u.add(field, account.get(field));
        }
        u.addProperty("AppID", s.gid);
        u.addProperty("Active", 1);
        return u;
    }

    private JsonObject eventOut(JsonObject event, Long me) {
        if (event == null) {
            return null;
        }
        JsonObject e = event.deepCopy();
        long id = num(e, "ID");
        int chats = 0;
        for (JsonObject c : s.chats.values()) {
            if (num(c, "FollowingID") == id && !c.has("RoomID")) {
                chats++;
            }
        }
        int followers = 0, following = 0;
        for (String f : s.follows) {
            if (f.endsWith("/" + id)) {
                followers++;
            }
            if (num(e, "Type") == 2 && f.startsWith(num(e, "AccountID") + "/")) {
                following++;
            }
        }
        e.addProperty("TotalChat", chats);
        e.addProperty("TotalFollower", followers);
        e.addProperty("TotalFollowing", following);
        e.addProperty("m_ConfirmFlag", me != null && s.follows.contains(me + "/" + id) ? 2 : 0); // 2: followed, as the app reads it
        return e;
    }

    private void names(JsonObject item) {
        JsonObject account = s.accountsById.get(Math.abs(num(item, "AccountID")));
        if (account != null) {
            item.add("m_FirstName", account.get("FirstName"));
            item.add("m_LastName", account.get("LastName"));
        }
    }

    private JsonObject chatOut(JsonObject chat, Long me) {
        JsonObject c = chat.deepCopy();
        c.remove("RoomID");
        long id = num(c, "ID");
        int likes = 0, comments = 0, mine = 0;
        for (JsonObject comment : s.comments.values()) {
            if (num(comment, "Type") == 6 && num(comment, "TargetID") == id) {
                if (num(comment, "CommentType") == LIKED) {
                    likes++;
                    if (me != null && num(comment, "AccountID") == me) {
                        mine = 1;
                    }
                } else {
                    comments++;
                }
            }
        }
        // a poll's votes (one an account): option 1 counts in VoteNumber with the likes, 2 in
        // ShareCount, 3 in LiveCount, 4 in TimeCount (over what the post set there itself)
        int[] votes = new int[5];
        JsonObject voters = c.has("Votes") ? c.remove("Votes").getAsJsonObject() : new JsonObject();
        for (Map.Entry<String, JsonElement> vote : voters.entrySet()) {
            votes[vote.getValue().getAsInt()]++;
        }
        c.addProperty("VoteNumber", likes + votes[1]);
        c.addProperty("ShareCount", votes[2]);
        c.addProperty("LiveCount", votes[3]);
        c.addProperty("TimeCount", num(c, "TimeCount") + votes[4]);
        c.addProperty("CommentCount", comments);
        c.addProperty("m_Like", mine);
        c.addProperty("m_ItemType", 2);
        // the app reads a new chat's urls unchecked: none is an empty one
        for (String url : new String[]{"PageUrl", "FileUrl"}) {
            if (!c.has(url) || c.get(url).isJsonNull()) {
                c.addProperty(url, "");
            }
        }
        names(c);
        return c;
    }

    private JsonObject commentOut(JsonObject comment) {
        JsonObject c = comment.deepCopy();
        names(c);
        return c;
    }

    /**
     * A room as one member sees it. A room of two (Type 67) names the other member: its maker
     * sees its own AccountID negated (the app then takes the face from OriginalID, the other
     * one), the other member sees the maker's; the names and title are the other member's.
     */
    private JsonObject likeOut(JsonObject like, Long me) {
        JsonObject l = like.deepCopy();
        l.addProperty("m_ItemType", 5);
        if (l.has("Pair")) {
            long maker = num(l, "AccountID"), other = num(l, "OriginalID");
            boolean mine = me != null && me == maker;
            JsonObject them = s.accountsById.get(mine ? other : maker);
            l.addProperty("AccountID", mine ? -maker : maker);
            if (them != null) {
                l.add("m_FirstName", them.get("FirstName"));
                l.add("m_LastName", them.get("LastName"));
                l.add("Title", s.events.get(num(them, "ProfileID")).get("DeviceName"));
            }
            l.remove("Pair");
            return l;
        }
        names(l);
        return l;
    }

    // ---- accounts (UserProxy): ret 0 is success, with "gid" and the user as "profile"

    private JsonObject signedIn(Req r, JsonObject account) {
        String session = java.util.UUID.randomUUID().toString();
        s.sessions.put(session, num(account, "ID"));
        r.setSession = session;
        JsonObject o = code(0, "");
        o.addProperty("gid", s.gid);
        return with(o, "profile", userOut(account));
    }

    private JsonObject signUp(Req r) {
        String email = r.s("email");
        String password = r.s("password");
        String fbid = r.s("fbid");
        boolean platform = platform(fbid);
        if (email == null) {
            return code(2, "an email is needed");
        }
        if (password == null && !platform) {
            return code(2, "a password is needed");
        }
        String key = platform ? fbid + ":" + email : email.toLowerCase();
        if (s.accounts.containsKey(key)) {
            return code(5, "this account is signed up already");
        }
        JsonObject account = s.addAccount(key, email, password, r.s("firstname"), r.s("lastname"), r.s("nickname"), fbid, r.s("email2"));
        return signedIn(r, account);
    }

    /**
     * The sign-in way (LoginSwitchEvent.which, sent as fbid): none, 0 or 1 is the email (or ID) and
     * password; the others are platforms (2 Facebook ... 11 OAuth, 12 a chain key), whose open id
     * comes as the email.
     */
    private static boolean platform(String fbid) {
        return fbid != null && !"0".equals(fbid) && !"1".equals(fbid);
    }

    /**
     * Email and password, or a sign-in platform (the first sign-in makes the account; the
     * platform's token or the key's signature isn't checked here). A sign-in without a password
     * is the reset request of the sign-in screen, which needs mail that isn't sent from here.
     */
    private JsonObject signIn(Req r) {
        String email = r.s("email");
        String password = r.s("password");
        String fbid = r.s("fbid");
        if (email == null) {
            return code(2, "an email is needed");
        }
        if (platform(fbid)) {
            JsonObject account = s.accounts.get(fbid + ":" + email);
            if (account == null) {
                account = s.addAccount(fbid + ":" + email, email, password, r.s("firstname"), r.s("lastname"), null, fbid, r.s("hosturl"));
            }
            return signedIn(r, account);
        }
        JsonObject account = s.accounts.get(email.toLowerCase());
        if (account == null) {
            return code(4, "no account for " + email);
        }
        if (password == null) {
            return code(3, "a password is needed (no reset mail is sent here)");
        }
        if (!Store.hash(num(account, "ID"), password).equals(text(account, "Hash"))) {
            return code(2, "wrong password");
        }
        return signedIn(r, account);
    }

    private JsonObject logout(Req r) {
        s.sessions.values().removeIf(id -> id.equals(r.me));
        if (r.me != null) {
            s.tokens.remove(r.me);
        }
        return code(0, "");
    }

    private JsonObject updateAccount(Req r) {
        if (r.me == null) {
            return code(4, "not signed in");
        }
        JsonObject account = s.accountsById.get(r.me);
        String password = r.s("password");
        if (password != null) {
            String old = r.s("oldpassword");
            if (old == null || !Store.hash(r.me, old).equals(text(account, "Hash"))) {
                return code(2, "wrong password");
            }
            account.addProperty("Hash", Store.hash(r.me, password));
        }
        String email = r.s("email");
        if (email != null && !email.equalsIgnoreCase(text(account, "UserID"))) {
            if (s.accounts.containsKey(email.toLowerCase())) {
                return code(5, email + " is signed up already");
            }
            s.accounts.remove(text(account, "Key"));
            account.addProperty("Key", email.toLowerCase());
            account.addProperty("UserID", email);
            s.accounts.put(email.toLowerCase(), account);
        }
        for (String field : new String[]{"FirstName", "LastName"}) {
            if (r.p.get(field.toLowerCase()) != null) {
                account.addProperty(field, r.p.get(field.toLowerCase()));
            }
        }
        if (r.l("sex") != null) {
            account.addProperty("Sex", r.l("sex"));
        }
        account.addProperty("UpdateTime", s.now());
        s.nameProfile(account);
        JsonObject profile = s.profileOf(r.me);
        EVENT.fill(profile, subset(r.p, "description", "phonestr", "sex", "cpama", "pama", "transferinfo", "address", "geocode"));
        profile.addProperty("ModifyTime", s.now());
        return with(code(0, ""), "profile", userOut(account));
    }

    private static Map<String, String> subset(Map<String, String> p, String... names) {
        Map<String, String> m = new HashMap<>();
        for (String name : names) {
            if (p.containsKey(name)) {
                m.put(name, p.get(name));
            }
        }
        return m;
    }

    private JsonObject follow(Req r) {
        Long id = r.l("id");
        if (r.me == null) {
            return fail("not signed in");
        }
        if (id == null || !s.events.containsKey(id)) {
            return fail("no such channel");
        }
        if ("no".equals(r.s("confirm"))) {
            s.follows.remove(r.me + "/" + id);
        } else {
            s.follows.add(r.me + "/" + id);
        }
        return ok();
    }

    // ---- channels (EventProxy)

    /** Every channel of the app (profiles aside), by id. */
    private JsonObject appChannels(Req r) {
        JsonObject channels = new JsonObject();
        for (JsonObject e : s.events.values()) {
            if (num(e, "Type") != 2) {
                channels.add(String.valueOf(num(e, "ID")), eventOut(e, r.me));
            }
        }
        return with(ok(), "channels", channels);
    }

    /** The channels of the home screen's slots, named by the seed's config. */
    private JsonObject config(Req r) {
        JsonObject o = ok();
        String[][] slots = {{"homeId", "homeevent"}, {"discoverId", "discoverevent"}, {"activityId", "activityevent"},
                {"actionId", "actionevent"}, {"moreId", "moreevent"}, {"postId", "postevent"}};
        for (String[] slot : slots) {
            if (s.config.has(slot[0]) && s.events.containsKey(s.config.get(slot[0]).getAsLong())) {
                o.add(slot[1], eventOut(s.events.get(s.config.get(slot[0]).getAsLong()), r.me));
            }
        }
        return o;
    }

    /**
     * discoverflag 3: the event of that id; 4: the profile of that account id, else the profiles
     * that hold that number as their phone, or whose name or email holds the words; 6: the
     * channels (teams) that the profile of that id was added to; 8: the events nearest to
     * "lat,lng"; else the channels whose title or description holds the words, newest first.
     */
    private JsonObject discover(Req r) {
        int flag = r.i("discoverflag", 0);
        String words = r.s("keywords");
        List<JsonObject> found = new ArrayList<>();
        Long id = r.l("keywords");
        if (flag == 3) {
            if (id != null && s.events.containsKey(id)) {
                found.add(s.events.get(id));
            }
        } else if (flag == 4) {
            if (id != null && s.profileOf(id) != null) {
                found.add(s.profileOf(id));
            } else {
                String digits = id == null ? null : words.replaceAll("\\D", "");
                for (JsonObject account : s.accountsById.values()) {
                    JsonObject profile = s.profileOf(num(account, "ID"));
                    if (digits != null ? digits.equals(text(profile, "PhoneStr").replaceAll("\\D", ""))
                            || digits.equals(text(profile, "Phone").replaceAll("\\D", ""))
                            : words == null || has(text(account, "UserID") + " " + text(account, "FirstName") + " " + text(account, "LastName") + " " + text(account, "NickName"), words)) {
                        found.add(profile);
                    }
                }
            }
        } else if (flag == 6) {
            // the teams of a profile: the channels it was added to (":+<profile>"), latest first
            for (int i = s.links.size() - 1; i >= 0; i--) {
                long[] link = s.links.get(i);
                if (id != null && link[1] == 0 && link[2] == id && s.events.containsKey(link[0]) && !found.contains(s.events.get(link[0]))) {
                    found.add(s.events.get(link[0]));
                }
            }
        } else if (flag == 8) {
            final double[] at = position(words);
            for (JsonObject e : s.events.values()) {
                if (num(e, "Type") != 2 && (e.has("Lat") || e.has("Log"))) {
                    found.add(e);
                }
            }
            Collections.sort(found, (a, b) -> Double.compare(distance(a, at), distance(b, at)));
        } else {
            for (JsonObject e : s.events.values()) {
                if (num(e, "Type") != 2 && (words == null || has(text(e, "DeviceName") + " " + text(e, "Description"), words))) {
                    found.add(e);
                }
            }
            Collections.sort(found, (a, b) -> Long.compare(num(b, "ModifyTime"), num(a, "ModifyTime")));
        }
        JsonArray location = new JsonArray();
        for (JsonObject e : found.subList(0, Math.min(found.size(), 50))) {
            location.add(eventOut(e, r.me));
        }
        return with(ok(), "location", location);
    }

    private static boolean has(String text, String words) {
        return text.toLowerCase().contains(words.toLowerCase().trim());
    }

    private static double[] position(String words) {
        try {
            String[] g = words.split(",");
            return new double[]{Double.parseDouble(g[0]), Double.parseDouble(g[1])};
        } catch (RuntimeException e) {
            return new double[]{0, 0};
        }
    }

    private static double distance(JsonObject e, double[] at) {
        double lat = e.has("Lat") ? e.get("Lat").getAsDouble() : 0, lng = e.has("Log") ? e.get("Log").getAsDouble() : 0;
        return (lat - at[0]) * (lat - at[0]) + (lng - at[1]) * (lng - at[1]);
    }

    /** With an id, changes that event (its owner only); without, makes a channel of the user's. */
    private JsonObject addEvent(Req r) {
        if (r.me == null) {
            return fail("not signed in");
        }
        Long id = r.l("id");
        JsonObject event;
        if (id != null) {
            event = s.events.get(id);
            if (event == null) {
                return fail("no such channel");
            }
            if (num(event, "AccountID") != r.me) {
                return fail("not your channel");
            }
        } else {
            event = new JsonObject();
            event.addProperty("ID", s.newId());
            event.addProperty("Type", 0);
            event.addProperty("AccountID", r.me);
            event.addProperty("CreateTime", s.now());
        }
        boolean profile = num(event, "Type") == 2;
        long points = num(event, "Points"), cashPoints = num(event, "CashPoints");
        EVENT.fill(event, r.p);
        if (profile) {
            // a profile stays a profile, and its points and diamonds aren't the user's to set
            event.addProperty("Type", 2);
            event.addProperty("Points", points);
            event.addProperty("CashPoints", cashPoints);
            JsonObject account = s.accountsById.get(r.me);
            if (r.p.containsKey("firstname") || r.p.containsKey("lastname")) {
                account.addProperty("FirstName", text(event, "FirstName"));
                account.addProperty("LastName", text(event, "LastName"));
                s.nameProfile(account);
            }
            if (r.s("hostphotourl") != null) {
                account.addProperty("HostPhotoUrl", r.s("hostphotourl"));
            }
        }
        event.addProperty("ModifyTime", s.now());
        s.events.put(num(event, "ID"), event);
        return with(ok(), "event", eventOut(event, r.me));
    }

    private JsonObject deleteEvent(Req r) {
        JsonObject event = r.l("id") == null ? null : s.events.get(r.l("id"));
        if (event == null) {
            return fail("no such channel");
        }
        if (r.me == null || num(event, "AccountID") != r.me || num(event, "Type") == 2) {
            return fail("not your channel");
        }
        s.removeEvent(num(event, "ID"));
        return ok();
    }

    // ---- iCMD: the items of a channel, and the commands on it

    private static final Pattern ROOM_WITH = Pattern.compile(":\\?@(\\d+)");
    private static final Pattern ROOM_CHATS = Pattern.compile(":\\?(\\d+)\\?");
    private static final Pattern ONE_LIKE = Pattern.compile(":\\?(\\d+)");
    private static final Pattern JOIN = Pattern.compile(":\\+(\\d+)(\\+.*)?");
    private static final Pattern LEAVE = Pattern.compile(":-(\\d+)");
    private static final Pattern BY_ACCOUNT = Pattern.compile(":@(\\d+)");
    private static final Pattern WORDS = Pattern.compile(":([\\p{L}\\p{N}][\\p{L}\\p{N} ]*)");
    private static final Pattern QUERY = Pattern.compile(":@@(\\w+)://\\?q=([^&]*).*");
    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*([=<>])\\s*(.*?)\\s*");

    /**
     * message ":" (or another bare sign) lists the channel's items, newest first, maxcount of
     * them before lastitemtime; ":words" those that hold the words; ":@account" those of one
     * account; ":?room?" the chats of a room; ":?like" one like (room); ":?@account" the room of
     * the user and that account (made on first use); ":+id" adds to the channel (to a room: the
     * user, or the "@account|" list after a second "+"; else the event id, such as a profile to a
     * team) and ":-id" takes it away, then lists the channel. ":@@event://?q=Field=1 AND Field>2"
     * (or chat://, like://; the search options' query) keeps the items of that kind that match.
     * On the config's followerId (followingId) channel ":@account" lists the profiles following
     * that account (the events it follows); ":??" lists the people the user may know.
     */
    private JsonObject command(Req r) {
        long id = r.l("id") == null ? 0 : r.l("id");
        String m = r.s("message") == null ? ":" : r.s("message");
        Long before = r.l("lastitemtime");
        int max = r.i("maxcount", 20);
        Matcher x;
        List<JsonObject[]> items = new ArrayList<>();
        if ((x = ROOM_WITH.matcher(m)).matches()) {
            if (r.me == null) {
                return fail("not signed in");
            }
            JsonObject room = roomWith(id, r.me, Long.parseLong(x.group(1)));
            if (room == null) {
                return fail("no such account");
            }
            items.add(entry("like", likeOut(room, r.me)));
        } else if ((x = ROOM_CHATS.matcher(m)).matches()) {
            JsonObject room = s.likes.get(Long.parseLong(x.group(1)));
            if (room == null || !s.isMember(room, r.me)) {
                return fail("not in this room");
            }
            for (JsonObject chat : s.chats.values()) {
                if (num(chat, "RoomID") == num(room, "ID")) {
                    items.add(entry("chat", chatOut(chat, r.me)));
                }
            }
        } else if ((x = ONE_LIKE.matcher(m)).matches()) {
            JsonObject like = s.likes.get(Long.parseLong(x.group(1)));
            if (like != null) {
                items.add(entry("like", likeOut(like, r.me)));
            }
        } else if ((x = BY_ACCOUNT.matcher(m)).matches() && (id == configId("followerId") || id == configId("followingId"))) {
            boolean followers = id == configId("followerId");
            String account = x.group(1);
            JsonObject owner = s.profileOf(Long.parseLong(account));
            String profile = owner == null ? "" : String.valueOf(num(owner, "ID"));
            for (String f : s.follows) {
                String[] pair = f.split("/");
                JsonObject e = followers ? (pair[1].equals(profile) ? s.profileOf(Long.parseLong(pair[0])) : null)
                        : pair[0].equals(account) ? s.events.get(Long.parseLong(pair[1])) : null;
                if (e != null) {
                    items.add(entry("location", eventOut(e, r.me)));
                }
            }
        } else if (":??".equals(m)) {
            for (JsonObject account : s.accountsById.values()) {
                JsonObject profile = s.profileOf(num(account, "ID"));
                if (r.me != null && num(account, "ID") != r.me && !s.follows.contains(r.me + "/" + num(profile, "ID")) && knows(r.me, num(account, "ID"))) {
                    items.add(entry("location", eventOut(profile, r.me)));
                }
            }
        } else {
            if (JOIN.matcher(m).matches() || LEAVE.matcher(m).matches()) {
                JsonObject error = join(r, id, m);
                if (error != null) {
                    return error;
                }
            }
            Long account = (x = BY_ACCOUNT.matcher(m)).matches() ? Long.valueOf(x.group(1)) : null;
            String words = (x = WORDS.matcher(m)).matches() ? x.group(1) : null;
            Matcher query = QUERY.matcher(m);
            String kind = query.matches() ? ("event".equals(query.group(1)) ? "location" : query.group(1)) : null;
            for (JsonObject[] item : channelItems(id, r.me)) {
                JsonObject o = item[1];
                if ((account == null || Math.abs(num(o, "AccountID")) == account)
                        && (words == null || has(text(o, "Title") + " " + text(o, "Message") + " " + text(o, "DeviceName") + " " + text(o, "Description"), words))
                        && (kind == null || (kind.equals(item[0].get("c").getAsString()) && matches(o, query.group(2))))) {
                    items.add(item);
                }
            }
        }
        Collections.sort(items, (a, b) -> Long.compare(num(b[1], "ModifyTime"), num(a[1], "ModifyTime")));
        JsonObject auto = new JsonObject();
        int count = 0;
        for (JsonObject[] item : items) {
            if (count == max) {
                break;
            }
            if (before != null && before > 0 && num(item[1], "ModifyTime") >= before) {
                continue;
            }
            String category = item[0].get("c").getAsString();
            if (!auto.has(category)) {
                auto.add(category, new JsonArray());
            }
            auto.getAsJsonArray(category).add(item[1]);
            count++;
        }
        return with(ok(), "auto", auto);
    }

    private long configId(String name) {
        return s.config.has(name) ? s.config.get(name).getAsLong() : -1;
    }

    /** Whether another account shares a room or a follow with the user, or follows the user. */
    private boolean knows(long me, long other) {
        for (JsonObject room : s.likes.values()) {
            if (s.isMember(room, me) && s.isMember(room, other)) {
                return true;
            }
        }
        for (String f : s.follows) {
            if (f.startsWith(me + "/") && s.follows.contains(other + f.substring(f.indexOf('/')))) {
                return true;
            }
        }
        return s.follows.contains(other + "/" + num(s.profileOf(me), "ID"));
    }

    /** Whether the item meets every "Field=value" (or < >) clause, fields named in any case. */
    private static boolean matches(JsonObject item, String clauses) {
        for (String clause : clauses.split(" AND ")) {
            Matcher c = CLAUSE.matcher(clause);
            if (clause.trim().isEmpty() || !c.matches()) {
                continue;
            }
            String value = null;
            for (Map.Entry<String, JsonElement> field : item.entrySet()) {
                if (field.getKey().equalsIgnoreCase(c.group(1)) && !field.getValue().isJsonNull()) {
                    value = field.getValue().getAsString();
                }
            }
            int order;
            try {
                order = Double.compare(value == null ? 0 : Double.parseDouble(value), Double.parseDouble(c.group(3)));
            } catch (NumberFormatException e) {
                order = c.group(3).equals(value) ? 0 : 1;
            }
            if ("=".equals(c.group(2)) ? order != 0 : "<".equals(c.group(2)) ? order >= 0 : order <= 0) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject[] entry(String category, JsonObject item) {
        JsonObject c = new JsonObject();
        c.addProperty("c", category);
        return new JsonObject[]{c, item};
    }

    /**
     * A channel's items: its chats (not the messages of its rooms), its rooms that the user is
     * in, the items forwarded into it (with the time they came), and for a profile the channels
     * of its account (the own profile's menu rows, the channels SelectEventActivity offers); the
     * account's chats elsewhere are not a profile's, only those posted into it (cupid stories).
     */
    private List<JsonObject[]> channelItems(long id, Long me) {
        List<JsonObject[]> items = new ArrayList<>();
        JsonObject channel = s.events.get(id);
        long owner = channel != null && num(channel, "Type") == 2 ? num(channel, "AccountID") : -1;
        for (JsonObject chat : s.chats.values()) {
            if (!chat.has("RoomID") && num(chat, "FollowingID") == id) {
                items.add(entry("chat", chatOut(chat, me)));
            }
        }
        for (JsonObject like : s.likes.values()) {
            if (num(like, "FollowingID") == id && s.isMember(like, me)) {
                items.add(entry("like", likeOut(like, me)));
            }
        }
        for (JsonObject event : s.events.values()) {
            if (num(event, "AccountID") == owner && num(event, "Type") != 2) {
                items.add(entry("location", eventOut(event, me)));
            }
        }
        for (long[] link : s.links) {
            if (link[0] != id) {
                continue;
            }
            JsonObject item = link[1] == 0 ? eventOut(s.events.get(link[2]), me)
                    : link[1] == 2 && s.chats.containsKey(link[2]) ? chatOut(s.chats.get(link[2]), me) : null;
            if (item != null) {
                item.addProperty("ModifyTime", link[3]);
                items.add(entry(link[1] == 0 ? "location" : "chat", item));
            }
        }
        return items;
    }

    /** ":+id" / ":-id" on channel: a room's members, or an event (a profile) in the channel. */
    private JsonObject join(Req r, long channel, String m) {
        if (r.me == null) {
            return fail("not signed in");
        }
        boolean add = m.startsWith(":+");
        Matcher x = Pattern.compile(":[+-](\\d+)(\\+.*)?").matcher(m);
        x.matches();
        long target = Long.parseLong(x.group(1));
        JsonObject room = s.likes.get(target);
        if (room != null) {
            List<Long> who = new ArrayList<>();
            if (x.group(2) != null) {
                Matcher at = Pattern.compile("@(\\d+)").matcher(x.group(2));
                while (at.find()) {
                    who.add(Long.valueOf(at.group(1)));
                }
            }
            if (who.isEmpty()) {
                who.add(r.me);
            } else if (!s.isMember(room, r.me)) {
                return fail("not in this room");
            }
            for (long account : who) {
                if (add) {
                    s.addMember(room, account);
                } else {
                    s.comments.values().removeIf(c -> num(c, "Type") == MEMBER && num(c, "TargetID") == target && num(c, "AccountID") == account);
                }
            }
            return null;
        }
        JsonObject event = s.events.get(target);
        JsonObject into = s.events.get(channel);
        if (event == null || into == null) {
            return fail("no such channel");
        }
        if (num(into, "AccountID") != r.me && num(event, "AccountID") != r.me) {
            return fail("not your channel");
        }
        s.links.removeIf(l -> l[0] == channel && l[1] == 0 && l[2] == target);
        if (add) {
            s.links.add(new long[]{channel, 0, target, s.now()});
        }
        return null;
    }

    /**
     * The room of two (a like in channel, Type 67) of the user and another account, made on first
     * use: AccountID its maker, OriginalID the other (the app names its IRC channel after both).
     */
    private JsonObject roomWith(long channel, long me, long other) {
        if (!s.accountsById.containsKey(other)) {
            return null;
        }
        for (JsonObject like : s.likes.values()) {
            if (num(like, "FollowingID") == channel && like.has("Pair")
                    && (text(like, "Pair").equals(me + "/" + other) || text(like, "Pair").equals(other + "/" + me))) {
                return like;
            }
        }
        JsonObject room = new JsonObject();
        room.addProperty("ID", s.newId());
        room.addProperty("FollowingID", channel);
        room.addProperty("AccountID", me);
        room.addProperty("OriginalID", other);
        room.addProperty("Type", 67);
        room.addProperty("Title", s.events.get(s.accountsById.get(other).get("ProfileID").getAsLong()).get("DeviceName").getAsString());
        room.addProperty("Pair", me + "/" + other);
        room.addProperty("CreateTime", s.now());
        room.addProperty("ModifyTime", s.now());
        s.likes.put(num(room, "ID"), room);
        s.addMember(room, other);
        return room;
    }

    /**
     * Forwards a chat or a channel (itemid) into channel id. Ids are unique over everything
     * stored here, so the item is found by its id: the callers' itemtype numbers differ (6 for a
     * chat, as the comments number them, or for a channel kept as a favourite; 0 a channel).
     */
    private JsonObject forward(Req r) {
        Long id = r.l("id"), itemId = r.l("itemid");
        if (r.me == null) {
            return fail("not signed in");
        }
        if (id == null || !s.events.containsKey(id)) {
            return fail("no such channel");
        }
        if (itemId == null || !(s.chats.containsKey(itemId) || s.events.containsKey(itemId))) {
            return fail("no such item");
        }
        s.links.add(new long[]{id, s.chats.containsKey(itemId) ? 2 : 0, itemId, s.now()});
        return ok();
    }

    /**
     * Deletes a chat, a room, a comment or a channel, found by its id (the callers' itemtype
     * numbers differ: 6 or 44 a chat, 3 a room, 0 a channel); by its author or the channel's owner.
     */
    private JsonObject deleteItem(Req r) {
        Long id = r.l("itemid");
        if (id != null && s.events.containsKey(id)) {
            Map<String, String> p = new HashMap<>(r.p);
            p.put("id", String.valueOf(id));
            Req del = new Req(p);
            del.me = r.me;
            return deleteEvent(del);
        }
        Map<Long, JsonObject> kind = id == null ? null : s.chats.containsKey(id) ? s.chats : s.likes.containsKey(id) ? s.likes
                : s.comments.containsKey(id) ? s.comments : null;
        if (kind == null) {
            return fail("no such item");
        }
        JsonObject item = kind.get(id);
        JsonObject channel = s.events.get(num(item, "FollowingID"));
        if (r.me == null || (Math.abs(num(item, "AccountID")) != r.me && (channel == null || num(channel, "AccountID") != r.me))) {
            return fail("not yours");
        }
        if (kind == s.likes) {
            s.likes.remove(id);
            s.chats.values().removeIf(c -> num(c, "RoomID") == id);
            s.comments.values().removeIf(c -> num(c, "Type") == MEMBER && num(c, "TargetID") == id);
        } else if (kind == s.comments) {
            s.comments.remove(id);
        } else {
            s.removeChat(id);
        }
        return ok();
    }

    /** Shares an item to a room (rid): a chat in the room that points at the item. */
    private JsonObject share(Req r) {
        Long id = r.l("id"), rid = r.l("rid");
        JsonObject room = rid == null ? null : s.likes.get(rid);
        if (room == null || !s.isMember(room, r.me)) {
            return fail("not in this room");
        }
        JsonObject item = id == null ? null : s.chats.containsKey(id) ? s.chats.get(id) : s.events.get(id);
        if (item == null) {
            return fail("no such item");
        }
        JsonObject chat = newChat(num(room, "FollowingID"), r.me);
        chat.addProperty("RoomID", rid);
        chat.addProperty("Type", 11);
        chat.addProperty("ReferenceID", id);
        chat.addProperty("SubType", r.i("shareflag", 0));
        chat.addProperty("Title", item.has("Title") ? text(item, "Title") : text(item, "DeviceName"));
        chat.addProperty("Message", item.has("Message") ? text(item, "Message") : text(item, "Description"));
        s.chats.put(num(chat, "ID"), chat);
        return ok();
    }

    // ---- chats

    private JsonObject newChat(long channel, long me) {
        JsonObject chat = new JsonObject();
        long time = s.now();
        chat.addProperty("ID", s.newId());
        chat.addProperty("FollowingID", channel);
        chat.addProperty("AccountID", me);
        chat.addProperty("CreateTime", time);
        chat.addProperty("ModifyTime", time);
        chat.addProperty("TakenTime", time);
        return chat;
    }

    /**
     * id: posts a chat to that channel (into a room with "room"); cid: changes that chat (its
     * author only). With neither, the chats of "room" of that type and subtype ("items").
     */
    private JsonObject addChat(Req r) {
        Long id = r.l("id"), cid = r.l("cid"), roomId = r.l("room");
        if (id == null && cid == null) {
            JsonObject room = roomId == null ? null : s.likes.get(roomId);
            JsonArray items = new JsonArray();
            if (room != null && s.isMember(room, r.me)) {
                for (JsonObject chat : s.chats.values()) {
                    if (num(chat, "RoomID") == roomId && (r.l("type") == null || num(chat, "Type") == r.l("type"))
                            && (r.l("subtype") == null || num(chat, "SubType") == r.l("subtype"))) {
                        items.add(chatOut(chat, r.me));
                    }
                }
            }
            return with(ok(), "items", items);
        }
        if (r.me == null) {
            return fail("not signed in");
        }
        JsonObject chat;
        if (cid != null) {
            chat = s.chats.get(cid);
            if (chat == null) {
                return fail("no such item");
            }
            int pf = r.i("pf", 0);
            if (pf >= 1 && pf <= 4 && r.i("type", 0) == VOTE) {
                // an answer to a poll or quiz, from anyone: counted, nothing else changes
                if (!chat.has("Votes")) {
                    chat.add("Votes", new JsonObject());
                }
                chat.getAsJsonObject("Votes").addProperty(String.valueOf(r.me), pf);
                return chatAnswer(chat, r.me);
            }
            if (Math.abs(num(chat, "AccountID")) != r.me) {
                // a viewer's play status (photoid, pf) is answered with the chat, changing nothing
                for (String name : r.p.keySet()) {
                    if (CHAT.fields.containsKey(name.toLowerCase()) && !"photoid".equalsIgnoreCase(name)) {
                        return fail("not yours");
                    }
                }
                return chatAnswer(chat, r.me);
            }
            CHAT.fill(chat, r.p);
            chat.addProperty("ModifyTime", s.now());
        } else {
            if (!s.events.containsKey(id)) {
                return fail("no such channel");
            }
            chat = newChat(id, r.me);
            if (roomId != null) {
                JsonObject room = s.likes.get(roomId);
                if (room == null || !s.isMember(room, r.me)) {
                    return fail("not in this room");
                }
                chat.addProperty("RoomID", roomId);
                room.addProperty("ModifyTime", s.now());
            }
            CHAT.fill(chat, r.p);
            s.chats.put(num(chat, "ID"), chat);
        }
        return chatAnswer(chat, r.me);
    }

    private JsonObject chatAnswer(JsonObject chat, Long me) {
        JsonObject o = with(ok(), "item", chatOut(chat, me));
        return with(o, "comments", commentsOf(6, num(chat, "ID"), null, null, null, 100));
    }

    private JsonObject getChat(Req r) {
        JsonObject chat = r.l("cid") == null ? null : s.chats.get(r.l("cid"));
        if (chat == null) {
            return fail("no such item");
        }
        if (chat.has("RoomID") && !s.isMember(s.likes.get(num(chat, "RoomID")), r.me)) {
            return fail("not in this room");
        }
        return chatAnswer(chat, r.me);
    }

    // ---- comments, likes of items (comments of CommentType 2), rooms (likes)

    /**
     * A comment on an item: Type 6 on the chat tid, 1 on the event tid, 7 a member of the room
     * tid, others as sent. CommentType 2 likes the item (once a user), 13 takes the like back,
     * 20 pays the chat's CashPoints in the user's diamonds, 22 from the one a question is put to
     * (its OriginalID) answers it: its ReferenceID becomes the answer's referenceid.
     */
    private JsonObject addComment(Req r) {
        if (r.me == null) {
            return fail("not signed in");
        }
        int type = r.i("type", 6), commentType = r.i("commenttype", 0);
        Long id = r.l("id"), tid = r.l("tid");
        JsonObject target = type == 6 ? (tid == null ? null : s.chats.get(tid))
                : type == 1 ? s.events.get(tid != null ? tid : id == null ? 0 : id)
                : type == MEMBER ? (tid == null ? null : s.likes.get(tid)) : null;
        if (target == null && (type == 6 || type == 1 || type == MEMBER)) {
            return fail("no such item");
        }
        long targetId = target != null ? num(target, "ID") : tid != null ? tid : 0;
        JsonObject mine = null;
        for (JsonObject c : s.comments.values()) {
            if (num(c, "Type") == type && num(c, "TargetID") == targetId && num(c, "AccountID") == r.me && num(c, "CommentType") == LIKED) {
                mine = c;
            }
        }
        if (commentType == LIKED && mine != null) {
            return with(ok(), "item", commentOut(mine));
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("ID", s.newId());
        comment.addProperty("FollowingID", id != null ? id : target != null && target.has("FollowingID") ? num(target, "FollowingID") : targetId);
        comment.addProperty("TargetID", targetId);
        comment.addProperty("Type", type);
        comment.addProperty("CommentType", commentType);
        comment.addProperty("AccountID", r.me);
        comment.addProperty("CreateTime", s.now());
        COMMENT.fill(comment, r.p);
        if (commentType == DISLIKED) {
            if (mine != null) {
                s.comments.remove(num(mine, "ID"));
            }
            return with(ok(), "item", commentOut(comment));
        }
        if (commentType == PAID && type == 6) {
            JsonObject profile = s.profileOf(r.me);
            long price = num(target, "CashPoints");
            if (num(profile, "CashPoints") < price) {
                return fail("not enough diamonds");
            }
            profile.addProperty("CashPoints", num(profile, "CashPoints") - price);
            JsonObject seller = s.profileOf(Math.abs(num(target, "AccountID")));
            if (seller != null) {
                seller.addProperty("CashPoints", num(seller, "CashPoints") + price);
            }
        }
        if (commentType == ANSWER && type == 6 && num(target, "OriginalID") == r.me && r.l("referenceid") != null) {
            target.addProperty("ReferenceID", r.l("referenceid"));
        }
        s.comments.put(num(comment, "ID"), comment);
        return with(ok(), "item", commentOut(comment));
    }

    /** Comments of one Type on the item tid (or, without tid, in the channel id), newest first. */
    private JsonArray commentsOf(int type, Long tid, Long id, Integer commentType, Long before, int max) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : s.comments.values()) {
            if (num(c, "Type") == type && (tid != null ? num(c, "TargetID") == tid : id == null || num(c, "FollowingID") == id)
                    && (commentType == null || num(c, "CommentType") == commentType)
                    && (before == null || before <= 0 || num(c, "CreateTime") < before)) {
                found.add(c);
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(num(b, "CreateTime"), num(a, "CreateTime")));
        JsonArray array = new JsonArray();
        for (JsonObject c : found.subList(0, Math.min(max, found.size()))) {
            array.add(commentOut(c));
        }
        return array;
    }

    private JsonObject commentList(Req r) {
        Long commentType = r.l("commenttype");
        return with(ok(), "follow", commentsOf(r.i("type", 6), r.l("tid"), r.l("id"),
                commentType == null ? null : commentType.intValue(), r.l("lastitemtime"), r.i("maxcount", 20)));
    }

    /** By its author, or the owner of the chat or channel it is on. */
    private JsonObject deleteComment(Req r) {
        JsonObject comment = r.l("cid") == null ? null : s.comments.get(r.l("cid"));
        if (comment == null) {
            return fail("no such comment");
        }
        JsonObject chat = num(comment, "Type") == 6 ? s.chats.get(num(comment, "TargetID")) : null;
        JsonObject channel = s.events.get(num(comment, "FollowingID"));
        if (r.me == null || (num(comment, "AccountID") != r.me
                && (chat == null || Math.abs(num(chat, "AccountID")) != r.me)
                && (channel == null || num(channel, "AccountID") != r.me))) {
            return fail("not yours");
        }
        s.comments.remove(num(comment, "ID"));
        return ok();
    }

    /** A new room (like) in channel id, the user its first member; with lid, changes that room. */
    private JsonObject addLike(Req r) {
        if (r.me == null) {
            return fail("not signed in");
        }
        Long id = r.l("id"), lid = r.l("lid");
        JsonObject like;
        if (lid != null) {
            like = s.likes.get(lid);
            if (like == null) {
                return fail("no such room");
            }
            if (!s.isMember(like, r.me)) {
                return fail("not in this room");
            }
        } else {
            if (id == null || !s.events.containsKey(id)) {
                return fail("no such channel");
            }
            like = new JsonObject();
            like.addProperty("ID", s.newId());
            like.addProperty("FollowingID", id);
            like.addProperty("AccountID", r.me);
            like.addProperty("CreateTime", s.now());
        }
        LIKE.fill(like, r.p);
        int type = (int) num(like, "Type");
        if (lid == null && (type == 64 || type == 65 || type == 68 || type == 69) && num(like, "FromID") == 0) {
            // a group's IRC channel is "#g" + FromID: a group made without one takes its own id
            like.addProperty("FromID", num(like, "ID"));
        }
        like.addProperty("ModifyTime", s.now());
        s.likes.put(num(like, "ID"), like);
        return with(ok(), "item", likeOut(like, r.me));
    }

    /** getPhotoList: the pictures posted to channel id; getQuizList: the chats of topic id. */
    private JsonObject kindList(Req r, String name) {
        Long id = r.l("id");
        JsonArray array = new JsonArray();
        for (JsonObject chat : s.chats.values()) {
            if (id != null && num(chat, "FollowingID") == id && !chat.has("RoomID")) {
                if ("photo".equals(name)) {
                    if (!text(chat, "FileUrl").isEmpty()) {
                        JsonObject photo = new JsonObject();
                        for (String field : new String[]{"ID", "Title", "FollowingID", "OriginalID", "AccountID", "Type", "CreateTime", "ModifyTime", "PageUrl", "AudioUrl", "Address", "ExtraInfo", "TakenTime"}) {
                            photo.add(field, chat.get(field));
                        }
                        photo.add("Url", chat.get("FileUrl"));
                        photo.add("Description", chat.get("Message"));
                        names(photo);
                        array.add(photo);
                    }
                } else {
                    JsonObject quiz = chatOut(chat, r.me);
                    quiz.add("Content", chat.get("Message"));
                    array.add(quiz);
                }
            }
        }
        return with(ok(), name, array);
    }

    // ---- service calls (CommonProxy)

    private JsonObject setToken(Req r) {
        if (r.me == null) {
            return fail("not signed in");
        }
        if (r.s("token") == null) {
            s.tokens.remove(r.me);
        } else {
            s.tokens.put(r.me, r.s("token"));
        }
        return ok();
    }

    /** A picture passes when it is one stored here. */
    private JsonObject stored(String name) {
        return name != null && s.objects.containsKey(name) ? ok() : fail("no such picture");
    }

    private JsonObject profilePicture(Req r) {
        Long account = r.l("accountid") != null ? r.l("accountid") : r.me;
        for (String name : s.objects.keySet()) {
            if (name.endsWith("/profile/" + account)) {
                return ok();
            }
        }
        return fail("no such picture");
    }

    /** The chats the user paid for (comments of CommentType 20). */
    private JsonObject paid(Req r) {
        if (r.me == null) {
            return fail("not signed in");
        }
        JsonArray ids = new JsonArray();
        for (JsonObject c : s.comments.values()) {
            if (num(c, "AccountID") == r.me && num(c, "CommentType") == PAID) {
                ids.add(num(c, "TargetID"));
            }
        }
        return with(ok(), "ids", ids);
    }

    /**
     * A message to a room's bot: kept in the room (the tags in its ExtraInfo); the room's chats
     * come back, newest first. There is no bot here to add an answer.
     */
    private JsonObject bot(Req r) {
        JsonObject room = r.l("id") == null ? null : s.likes.get(r.l("id"));
        if (room == null || !s.isMember(room, r.me)) {
            return fail("not in this room");
        }
        if (r.s("message") != null) {
            JsonObject chat = newChat(num(room, "FollowingID"), r.me);
            chat.addProperty("RoomID", num(room, "ID"));
            chat.addProperty("Message", r.s("message"));
            chat.addProperty("ExtraInfo", r.s("tags") == null ? "" : r.s("tags"));
            chat.addProperty("SubType", r.i("type", 0));
            s.chats.put(num(chat, "ID"), chat);
        }
        List<JsonObject> chats = new ArrayList<>();
        for (JsonObject chat : s.chats.values()) {
            if (num(chat, "RoomID") == num(room, "ID")) {
                chats.add(chat);
            }
        }
        Collections.sort(chats, (a, b) -> Long.compare(num(b, "ModifyTime"), num(a, "ModifyTime")));
        JsonArray array = new JsonArray();
        for (JsonObject chat : chats.subList(0, Math.min(20, chats.size()))) {
            array.add(chatOut(chat, r.me));
        }
        JsonObject auto = new JsonObject();
        auto.add("chat", array);
        return with(ok(), "auto", auto);
    }
}
