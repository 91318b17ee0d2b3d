// Stands in for the backend's REST API (/v1/...): an in-memory store seeded from stubs/server/seed.json.
package stubs.server;

import java.io.*;
import java.math.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.*;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.*;

import static stubs.server.StubServer.Req;

/**
 * Serves the forum's /v1 REST routes from in-memory maps of users, boards, topics, replies,
 * notifications, messages and invitations, loaded from a JSON seed and changed in place by the
 * handlers. The constructor reads the seed and spreads the seeded topics an hour apart, with each
 * seeded reply a minute after its topic's previous activity. It then makes root-relative URLs
 * absolute against the server base and fills the route table. route picks the first entry whose
 * method and path pattern fit a request and calls its handler with the wildcard segments; handlers
 * report errors by throwing Fail with an HTTP status and an error code. A session is a random
 * token mapped to a user id and read from an "authorization: token ..." header; new topics,
 * replies, notes, messages and invitations take ids from the seq counter and times from tick, a
 * strictly increasing microsecond clock.
 */
class Api {
    /**
     * An error answer carrying the HTTP status and the error code; handlers throw it to stop at
     * once, and its message is the code.
     */
    static class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code) {
            // No cause, suppression off and no writable stack trace, so creating one skips filling
            // in a trace.
            super(code, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Base of every record type: just the string id. page reads ids as numbers for its after
     * cursor through num, where an id that is not a decimal long counts as 0.
     */
    static abstract class E { String id; }
    /**
     * ban_end_ts is in epoch seconds, 0 meaning not banned; role "admin" opens the admin routes
     * and, while not banned, every permission; password is stored and compared as plain text;
     * wechat and weibo hold third-party uids.
     */
    static class User extends E { String username, phone_number, password, bio = "", avatar, role = "user", wechat, weibo; int badges, level = 1; long ban_end_ts; }
    static class Board extends E { String name, description, image; List<String> moderators = new ArrayList<>(); }
    /**
     * ts (creation) and last (creation or latest reply) are microseconds from tick; reactions maps
     * a reaction name to the ids of the users who gave it; deleted hides the topic without
     * removing it from the map.
     */
    static class Topic extends E { String board_id, user_id, title, body = "", attachment_url, attachment_type; boolean recommended, closed, deleted; long ts, last; int views; Map<String, Set<String>> reactions = new HashMap<>(); }
    /**
     * parent_id is null for a top-level reply; a child carries its top-level parent's id and
     * shares its floor. att_w and att_h are kept as the strings the client sent.
     */
    static class Reply extends E { String topic_id, parent_id, user_id, body = "", att_url, att_type, att_w, att_h; long ts; int floor; boolean deleted; }
    /**
     * user_id, notifier, topic, reply, parent, child and board hold ids, reaction holds a reaction
     * name, and which of them are set depends on kind; end_ts is the ban end for user_banned
     * notes.
     */
    static class Note extends E { String user_id, kind, notifier, topic, reply, parent, child, board, reaction; long ts, end_ts; }
    /**
     * from and to are user ids; unique_id is echoed from the client; attachment is the key and
     * metadata map built when media is sent.
     */
    static class Msg extends E { String unique_id, from, to, media_type, text; Map<String, Object> attachment; long ts; }
    /**
     * owner and invitee are user ids; invitee stays null until the code is used at registration;
     * created and used are microseconds.
     */
    static class Invite extends E { String code, owner, invitee; long created, used; }
    static class JoinReq extends E { String user_id, reason, state = "pending"; long created; }
    /**
     * Shape of the seed JSON. The constructor reads settings, space, users and boards without null
     * checks, so they must be present, and each banner needs image and jumpable objects.
     */
    static class Seed {
        Map<String, Object> settings, space, oss;
        List<Map<String, Object>> banners = new ArrayList<>(), special_topics = new ArrayList<>();
        List<User> users; List<Board> boards; List<Topic> topics = new ArrayList<>(); List<Reply> replies = new ArrayList<>();
        List<Invite> invitations = new ArrayList<>(); List<JoinReq> join_requests = new ArrayList<>();
    }

    /**
     * A route's action; args holds the request path segments that matched "*" in the route's
     * pattern, in order.
     */
    interface Handler { Object handle(Req r, String[] args) throws Exception; }

    static final List<String> REACTIONS = Arrays.asList("joy", "thumbsup", "scream", "thumbsdown", "thinking_face");
    /**
     * The permission names /v1/user/permissions reports board by board. can grants USER_PERMS to
     * any logged-in, unbanned user on any board id; the other names need the admin role or
     * moderation of the board.
     */
    static final List<String> PERMS = Arrays.asList("read_topic", "move_topic", "create_topic", "update_topic", "destroy_topic", "read_reply",
            "create_reply", "update_reply", "destroy_reply", "update_own_topic", "destroy_own_topic", "update_own_reply", "destroy_own_reply",
            "close_topic", "open_topic");
    static final List<String> USER_PERMS = Arrays.asList("read_topic", "create_topic", "read_reply", "create_reply", "update_own_topic",
            "destroy_own_topic", "update_own_reply", "destroy_own_reply");
    /**
     * Finds mention markup "@[" followed by a 32-character alphanumeric id and a colon; group 1 is
     * the id. Ids from uid are 32 lowercase hex characters, so users created here fit it.
     */
    static final Pattern MENTION = Pattern.compile("@\\[([A-Za-z0-9]{32}):");

    final StubServer srv;
    final Seed seed;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Board> boards = new LinkedHashMap<>();
    final Map<String, Topic> topics = new LinkedHashMap<>();
    final Map<String, Reply> replies = new LinkedHashMap<>();
    final List<Note> notes = new ArrayList<>(); // newest first
    final List<Msg> msgs = new ArrayList<>();
    /**
     * tokens maps a session token to its user id; codes maps "phone/reason" to the pending
     * six-digit code, which a successful verify removes.
     */
    final Map<String, String> tokens = new HashMap<>(), codes = new HashMap<>();
    /**
     * The latest code sent to each phone number, whatever the reason.
     */
    final Map<String, String> lastSms = new java.util.concurrent.ConcurrentHashMap<>();
    final Map<String, List<String>> favs = new HashMap<>(); // user -> topic ids, newest first
    /**
     * Keys are "readerId/partnerId"; the value is a tick time, and a partner's messages newer than
     * it count as unread in the conversation list.
     */
    final Map<String, Long> reads = new HashMap<>(); // reader/partner -> read ts
    /**
     * A successful verify adds the entry and the route it unlocks removes it, so one verification
     * serves one action.
     */
    final Set<String> verified = new HashSet<>(); // phone/reason
    final List<Map<String, Object>> reports = new ArrayList<>();
    /**
     * Each entry is {method, path pattern split on "/", handler}, kept in registration order,
     * which route relies on.
     */
    final List<Object[]> routes = new ArrayList<>();
    final Random random = new SecureRandom();
    /**
     * seq feeds nid, so the first generated id is "1001"; clock is the last value tick handed out.
     */
    long seq = 1000, clock;

    Api(StubServer srv) throws IOException {
        this.srv = srv;
        // The seed path comes from the stub.seed system property, defaulting to
        // stubs/server/seed.json relative to the working directory.
        try (Reader in = new InputStreamReader(new FileInputStream(System.getProperty("stub.seed", "stubs/server/seed.json")), StandardCharsets.UTF_8)) {
            seed = StubServer.GSON.fromJson(in, Seed.class);
        }
        // hour is in microseconds, the unit of the ts fields.
        long now = tick(), hour = 3_600_000_000L;
        seed.users.forEach(u -> { u.avatar = abs(u.avatar); users.put(u.id, u); });
        seed.boards.forEach(b -> { b.image = abs(b.image); boards.put(b.id, b); });
        for (int i = 0; i < seed.topics.size(); i++) {
            Topic t = seed.topics.get(i);
            // Seed order is time order: of n topics, the one at index i is created (n - i) hours
            // ago, so three topics sit 3, 2 and 1 hours back.
            t.ts = t.last = now - (seed.topics.size() - i) * hour;
            topics.put(t.id, t);
        }
        for (Reply x : seed.replies) {
            Topic t = topics.get(x.topic_id);
            // Each seeded reply comes a minute after its topic's latest activity and moves last
            // forward, so replies keep seed order; a reply's topic and, for a child, its parent
            // must appear earlier in the seed.
            x.ts = t.last = t.last + 60_000_000L;
            // A top-level reply's floor is one more than the top-level replies already stored for
            // its topic (the third gets 3); a child copies its parent's floor.
            x.floor = x.parent_id == null ? (int) replies.values().stream().filter(y -> y.topic_id.equals(t.id) && y.parent_id == null).count() + 1
                    : replies.get(x.parent_id).floor;
            replies.put(x.id, x);
        }
        seed.invitations.forEach(i -> i.created = now);
        seed.join_requests.forEach(j -> j.created = now);
        // Banner image and jump URLs, the space icon and myapp_url are made absolute the same way
        // as avatars and board images.
        seed.banners.forEach(b -> {
            ((Map<String, Object>) b.get("image")).put("url", abs((String) ((Map<?, ?>) b.get("image")).get("url")));
            ((Map<String, Object>) b.get("jumpable")).put("url", abs((String) ((Map<?, ?>) b.get("jumpable")).get("url")));
        });
        ((Map<String, Object>) seed.space.get("icon")).put("url", abs((String) ((Map<?, ?>) seed.space.get("icon")).get("url")));
        seed.settings.put("myapp_url", abs((String) seed.settings.get("myapp_url")));
        routes();
    }

    // ---- helpers ----

    static Map<String, Object> m(Object... kv) {
        // Builds an insertion-ordered map from alternating keys and values, m("a", 1, "b", 2)
        // giving {a=1, b=2}, so JSON output keeps argument order; keys must be strings and the
        // count even.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    /**
     * Takes the larger of wall-clock microseconds and the previous value plus one, so two calls in
     * the same millisecond get consecutive values and times never go backwards even if the system
     * clock does.
     */
    long tick() { return clock = Math.max(System.currentTimeMillis() * 1000, clock + 1); } // unique microseconds

    /**
     * Renders microseconds as seconds with six decimals: 1500000 gives "1.500000".
     */
    static String ts(long micros) { return BigDecimal.valueOf(micros, 6).toPlainString(); }

    /**
     * Inverse of ts for cursor strings, trimming spaces and rounding any finer fraction up:
     * "1.5000001" gives 1500001.
     */
    static long micros(String s) { return new BigDecimal(s.trim()).movePointRight(6).setScale(0, RoundingMode.CEILING).longValue(); }

    /**
     * Numeric value of a seq-style id, or 0 for any id that is not a decimal long.
     */
    static long num(String id) {
        try { return Long.parseLong(id); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * One counter serves topics, replies, notifications, messages, invitations and avatar file
     * names, so those ids grow in creation order across all of them.
     */
    String nid() { return String.valueOf(++seq); }

    /**
     * 32 lowercase hex characters from a random UUID without its dashes; used for user ids,
     * session tokens and the fake storage credentials.
     */
    static String uid() { return UUID.randomUUID().toString().replace("-", ""); }

    /**
     * Only paths starting with "/" get the server base prefixed; null and full URLs pass through
     * unchanged.
     */
    String abs(String url) { return url != null && url.startsWith("/") ? srv.base + url : url; }

    /**
     * remaining goes out as a string, and more is true when it is above 0.
     */
    static Map<String, Object> meta(int remaining) { return m("more", remaining > 0, "remaining", String.valueOf(remaining)); }

    /** Pages by page/per_page, or by the after cursor (an id: later ids when asc, earlier ones otherwise). */
    <T extends E> Map<String, Object> page(Req r, String key, List<T> all, boolean asc, Function<T, Object> f) {
        // Page size falls back from per_page to count to size to 10.
        int per = r.i("per_page", r.i("count", r.i("size", 10)));
        List<T> rest;
        // With after, items keep the order of the given list and only the id comparison filters,
        // so the list must already run the way the cursor does: ids 1001 to 1010 ascending with
        // after=1004 give 1005 onward.
        if (r.p("after") != null) {
            long a = Long.parseLong(r.p("after"));
            rest = all.stream().filter(x -> asc ? num(x.id) > a : num(x.id) < a).collect(Collectors.toList());
        } else {
            // Pages start at 1 and smaller numbers count as 1; page 3 of size 10 starts at index
            // 20, and a start past the end gives an empty page.
            rest = all.subList(Math.min(all.size(), (Math.max(1, r.i("page", 1)) - 1) * per), all.size());
        }
        List<T> out = rest.subList(0, Math.min(per, rest.size()));
        // remaining counts what follows the page: 25 items, page 2 of size 10 leaves rest at 15,
        // returns 10 and reports 5.
        return m(key, out.stream().map(f).collect(Collectors.toList()), "meta", meta(rest.size() - out.size()));
    }

    User me(Req r) {
        String a = r.headers.get("authorization");
        // Only a header of the form "token <value>" counts; the value is trimmed, and a missing
        // header, another scheme or an unknown token gives null, which routes calling me treat as
        // anonymous.
        return a == null || !a.startsWith("token ") ? null : users.get(tokens.get(a.substring(6).trim()));
    }

    User auth(Req r) {
        User u = me(r);
        if (u == null) throw new Fail(401, "unauthorized");
        return u;
    }

    User admin(Req r) {
        User u = auth(r);
        if (!"admin".equals(u.role)) throw new Fail(403, "permission_denied");
        return u;
    }

    User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) throw new Fail(404, "not_found_user");
        return u;
    }

    Topic topic(String id) {
        Topic t = id == null ? null : topics.get(id);
        // Soft-deleted topics answer 404 just like unknown ids.
        if (t == null || t.deleted) throw new Fail(404, "not_found_topic");
        return t;
    }

    Board board(String id) {
        Board b = id == null ? null : boards.get(id);
        if (b == null) throw new Fail(404, "not_found_board");
        return b;
    }

    Reply reply(String id) {
        Reply x = id == null ? null : replies.get(id);
        // A reply also answers 404 when its topic is deleted, even if the reply itself is not.
        if (x == null || x.deleted || topics.get(x.topic_id).deleted) throw new Fail(404, "not_found_reply");
        return x;
    }

    User byPhone(String phone) { return users.values().stream().filter(u -> phone.equals(u.phone_number)).findFirst().orElse(null); }

    User byThird(String via, String uid) {
        // Any via other than "wechat" is compared with the weibo uid.
        return users.values().stream().filter(u -> uid.equals(via.equals("wechat") ? u.wechat : u.weibo)).findFirst().orElse(null);
    }

    /**
     * ban_end_ts is in epoch seconds; a ban ends once the current second reaches it.
     */
    boolean banned(User u) { return u.ban_end_ts > System.currentTimeMillis() / 1000; }

    boolean can(User u, String perm, String boardId) {
        if (u == null) return false;
        // A ban outranks role and moderation: the user keeps only the read_ permissions.
        if (banned(u)) return perm.startsWith("read_");
        Board b = boards.get(boardId);
        // Admins get every permission on any board id, moderators every permission on their
        // boards, others only USER_PERMS; for an unknown board id just the admin and USER_PERMS
        // cases remain.
        return "admin".equals(u.role) || b != null && b.moderators.contains(u.id) || USER_PERMS.contains(perm);
    }

    void require(User u, String perm, String boardId) {
        // The error code tells a ban apart from a plain lack of rights; u must not be null, since
        // banned reads its fields when can refuses.
        if (!can(u, perm, boardId)) throw new Fail(403, banned(u) ? "user_was_banned" : "permission_denied");
    }

    List<String> methods(User u) {
        // Lists the sign-in methods set on the user, in the order mobile, wechat, weibo; unbind
        // uses its size to keep at least one.
        List<String> l = new ArrayList<>();
        if (u.phone_number != null) l.add("mobile");
        if (u.wechat != null) l.add("wechat");
        if (u.weibo != null) l.add("weibo");
        return l;
    }

    String nameProblem(String n, User self) {
        // Returns an error code, or null when the name is fine. The trimmed name must be 2 to 15
        // characters of CJK ideographs, ASCII letters, digits, underscore or hyphen and must not
        // equal another user's name ignoring case; self is skipped, so a user may keep or recase
        // their own name.
        if (n == null || n.trim().isEmpty()) return "blank";
        n = n.trim();
        if (n.length() < 2) return "too_short";
        if (n.length() > 15) return "too_long";
        if (!n.matches("[\\u4e00-\\u9fa5\\w\\-]+")) return "invalid";
        for (User u : users.values()) if (u != self && u.username.equalsIgnoreCase(n)) return "already_used";
        return null;
    }

    Set<String> mentions(String body) {
        Set<String> ids = new LinkedHashSet<>();
        // Collects mentioned ids in first-seen order without repeats, keeping only ids of existing
        // users; a null body gives an empty set.
        for (Matcher x = MENTION.matcher(body == null ? "" : body); x.find(); ) if (users.containsKey(x.group(1))) ids.add(x.group(1));
        return ids;
    }

    /** A notification for user `to` about `from`'s action; kept only when they differ. */
    Note note(String to, User from, String kind, Topic t) {
        Note n = new Note();
        n.id = nid();
        n.user_id = to;
        n.notifier = from.id;
        n.kind = kind;
        n.topic = t == null ? null : t.id;
        n.ts = tick();
        // Insertion at index 0 keeps notes newest first. The note is returned even when not
        // stored, so callers set kind-specific fields without checking, and it still uses up a seq
        // id.
        if (to != null && !to.equals(from.id)) notes.add(0, n);
        return n;
    }

    /**
     * Live topics in map order, which is creation order: seeded ones first, then new ones.
     */
    List<Topic> liveTopics() { return topics.values().stream().filter(t -> !t.deleted).collect(Collectors.toList()); }

    List<Reply> repliesOf(Topic t, String parent) {
        // Non-deleted replies of the topic whose parent equals the given one, in creation order; a
        // null parent selects top-level replies.
        return replies.values().stream().filter(x -> !x.deleted && x.topic_id.equals(t.id) && Objects.equals(x.parent_id, parent)).collect(Collectors.toList());
    }

    int repliesCount(Topic t) { return (int) replies.values().stream().filter(x -> !x.deleted && x.topic_id.equals(t.id)).count(); }

    /**
     * Creates and stores an empty list on first access, so even reading a user's favorites adds an
     * entry.
     */
    List<String> favs(User u) { return favs.computeIfAbsent(u.id, k -> new ArrayList<>()); }

    /**
     * Codes match ignoring case; a null code is compared as the text "null".
     */
    Invite invite(String code) { return seed.invitations.stream().filter(i -> i.code.equalsIgnoreCase(String.valueOf(code))).findFirst().orElse(null); }

    /**
     * Only a JSON true for enable_invitation_code turns codes on; a missing key or any other value
     * leaves them off.
     */
    boolean invitesOn() { return Boolean.TRUE.equals(seed.settings.get("enable_invitation_code")); }

    int quota(User u) {
        int per = ((Number) seed.settings.getOrDefault("invitation_codes_per_user", 5)).intValue();
        // The per-user cap, 5 unless settings give invitation_codes_per_user, minus every code the
        // user owns, used or not, floored at 0: a cap of 5 with 3 owned leaves 2.
        return Math.max(0, per - (int) seed.invitations.stream().filter(i -> u.id.equals(i.owner)).count());
    }

    // ---- JSON shapes ----

    Map<String, Object> userJson(User u) {
        // Users without an avatar get the server's default image URL; the same URL goes out as
        // avatar_url and inside avatar.
        String av = u.avatar != null ? u.avatar : srv.base + "/files/avatars/default.png";
        return m("id", u.id, "username", u.username, "avatar_url", av, "avatar", m("url", av), "badges", u.badges, "bio", u.bio);
    }

    Map<String, Object> sessionJson(User u, boolean self) {
        Map<String, Object> j = userJson(u);
        // topics_count skips deleted topics; replies_count skips deleted replies but counts ones
        // in deleted topics; push_id is the user's id only in the user's own session.
        j.putAll(m("level", u.level, "level_string", "LV" + u.level, "ban_end_ts", u.ban_end_ts, "push_id", self ? u.id : "", "country_code", "86",
                "topics_count", liveTopics().stream().filter(t -> t.user_id.equals(u.id)).count(),
                "replies_count", replies.values().stream().filter(x -> !x.deleted && x.user_id.equals(u.id)).count()));
        // Phone number and login methods are shown only to the user themselves.
        if (self) j.putAll(m("phone_number", u.phone_number, "login_methods", methods(u)));
        return j;
    }

    Map<String, Object> session(User u) {
        // Each login or registration mints a new token; older tokens stay valid until their own
        // logout.
        String t = uid();
        tokens.put(t, u.id);
        Map<String, Object> j = sessionJson(u, true);
        j.put("access_token", m("token", t));
        return j;
    }

    Map<String, Object> boardBrief(Board b) { return m("id", b.id, "name", b.name, "description", b.description, "image", m("url", b.image)); }

    Map<String, Object> boardJson(Board b) {
        // Start of today in the server's time zone, in microseconds, to compare with topic
        // creation times.
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1_000_000L;
        List<Topic> ts = liveTopics().stream().filter(t -> t.board_id.equals(b.id)).collect(Collectors.toList());
        Map<String, Object> j = boardBrief(b);
        // Moderator ids with no matching user are dropped rather than sent as null; replies_count
        // sums over live topics only.
        j.putAll(m("moderators", b.moderators.stream().map(users::get).filter(Objects::nonNull).map(this::userJson).collect(Collectors.toList()),
                "topics_count", ts.size(), "today_topics_count", ts.stream().filter(t -> t.ts >= today).count(),
                "replies_count", ts.stream().mapToInt(this::repliesCount).sum()));
        return j;
    }

    Map<String, Object> reactions(Topic t) {
        Map<String, Object> j = new LinkedHashMap<>();
        // One count per reaction name in REACTIONS order, 0 where none; a null topic gives all
        // zeros, which replyJson sends since replies carry no reactions.
        for (String re : REACTIONS) j.put(re, t == null ? 0 : t.reactions.getOrDefault(re, Collections.emptySet()).size());
        return j;
    }

    List<String> mine(Topic t, User u) {
        return u == null ? new ArrayList<>() : REACTIONS.stream().filter(re -> t.reactions.getOrDefault(re, Collections.emptySet()).contains(u.id)).collect(Collectors.toList());
    }

    Map<String, Object> topicJson(Topic t, User viewer) {
        // The excerpt drops HTML tags, turns &nbsp; into spaces and mention markup "@[id:name]"
        // into "@name", then keeps the first 100 characters of the trimmed text.
        String excerpt = t.body.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replaceAll("@\\[[A-Za-z0-9]{32}:([^\\]]*)\\]", "@$1").trim();
        // Counts go out as strings; with no viewer, favorited is false and my_reactions empty.
        return m("id", t.id, "title", t.title, "kind", "topic", "body", t.body, "excerpt", excerpt.substring(0, Math.min(100, excerpt.length())),
                "attachment_url", t.attachment_url, "attachment_type", t.attachment_type, "board_id", t.board_id, "ts", ts(t.ts),
                "replies_count", String.valueOf(repliesCount(t)), "views_count", String.valueOf(t.views), "deleted", t.deleted, "closed", t.closed,
                "favorited", viewer != null && favs(viewer).contains(t.id), "my_reactions", mine(t, viewer), "reactions_count", reactions(t),
                "board", boardBrief(boards.get(t.board_id)), "user", userJson(users.get(t.user_id)));
    }

    Map<String, Object> replyJson(Reply x, int children) {
        // Only top-level replies list children, so a child reports 0 replies; up to children of
        // them are embedded, each without its own children.
        List<Reply> kids = x.parent_id == null ? repliesOf(topics.get(x.topic_id), x.id) : Collections.emptyList();
        return m("id", x.id, "body", x.body, "ts", ts(x.ts), "parent_id", x.parent_id, "floor_no", String.valueOf(x.floor), "deleted", x.deleted,
                "replies_count", kids.size(), "reactions_count", reactions(null), "my_reaction", new ArrayList<>(),
                "user", userJson(users.get(x.user_id)), "topic", topicJson(topics.get(x.topic_id), null),
                "replies", kids.subList(0, Math.min(children, kids.size())).stream().map(k -> replyJson(k, 0)).collect(Collectors.toList()),
                "attachment", x.att_url == null ? null : m("url", x.att_url, "type", x.att_type, "meta", m("w", x.att_w, "h", x.att_h, "width", x.att_w, "height", x.att_h)));
    }

    Map<String, Object> noteJson(Note n) {
        Topic t = topics.get(n.topic);
        Board b = boards.get(n.board);
        // Reply fields are filled only for the ids the note's kind set; the notifier must exist,
        // since its username is read directly.
        Function<String, Object> rj = id -> id == null ? null : replyJson(replies.get(id), 0);
        return m("id", n.id, "ts", ts(n.ts), "kind", n.kind, "notifier", userJson(users.get(n.notifier)), "content", m(
                "topic", t == null ? null : topicJson(t, null), "board", b == null ? null : m("id", b.id, "name", b.name, "deleted", false),
                "parent_reply", rj.apply(n.parent), "reply", rj.apply(n.reply), "child_reply", rj.apply(n.child),
                "username", users.get(n.notifier).username, "reaction", n.reaction, "end_ts", n.end_ts));
    }

    Map<String, Object> inviteJson(Invite i) {
        // used_ts and invitee stay null until the code is used.
        return m("id", i.id, "code", i.code, "created_ts", ts(i.created), "used_ts", i.invitee == null ? null : ts(i.used),
                "invitee", i.invitee == null ? null : userJson(users.get(i.invitee)));
    }

    Map<String, Object> msgJson(Msg x, String viewer) {
        // channel names the other party as the viewer sees it: "D" plus the sender's id for the
        // recipient, plus the recipient's id for the sender.
        return m("id", x.id, "unique_id", x.unique_id, "channel", "D" + (x.from.equals(viewer) ? x.to : x.from), "ts", ts(x.ts),
                "media_type", x.media_type, "text", x.text, "sender", userJson(users.get(x.from)), "attachment", x.attachment);
    }

    // ---- routing ----

    void on(String spec, Handler h) { routes.add(new Object[]{spec.split(" ")[0], spec.split(" ")[1].split("/"), h}); }

    Object route(Req r) throws Exception {
        // The leading "/" gives an empty first segment on both sides, and split drops trailing
        // empty strings, so a trailing slash is ignored.
        String[] p = r.path.split("/");
        outer:
        for (Object[] rt : routes) {
            String[] s = (String[]) rt[1];
            if (!rt[0].equals(r.method) || s.length != p.length) continue;
            List<String> args = new ArrayList<>();
            for (int i = 0; i < s.length; i++) {
                if (s[i].equals("*")) args.add(p[i]);
                else if (!s[i].equals(p[i])) continue outer;
            }
            return ((Handler) rt[2]).handle(r, args.toArray(new String[0]));
        }
        throw new Fail(404, "not_found");
    }

    void routes() {
        // accounts and sessions
        on("POST /v1/login", (r, a) -> login(r, "mobile"));
        on("POST /v1/login/wechat", (r, a) -> login(r, "wechat"));
        on("POST /v1/login/weibo", (r, a) -> login(r, "weibo"));
        // The header is known to be well formed once auth has passed; only the token used for this
        // request is dropped.
        on("DELETE /v1/logout", (r, a) -> { auth(r); tokens.remove(r.headers.get("authorization").substring(6).trim()); return m(); });
        on("POST /v1/register", (r, a) -> register(r, null));
        on("POST /v1/register/wechat", (r, a) -> register(r, "wechat"));
        on("POST /v1/register/weibo", (r, a) -> register(r, "weibo"));
        on("POST /v1/verification_codes", (r, a) -> sendCode(r));
        on("POST /v1/verification_codes/verify", (r, a) -> {
            String k = r.need("phone_number") + "/" + r.need("reason");
            // A missing or wrong code leaves the pending code in place for another try; a right
            // one is removed and its phone/reason key marked verified for the route that needs it.
            boolean ok = r.p("code") != null && r.p("code").equals(codes.get(k));
            if (ok) verified.add(k);
            codes.remove(ok ? k : "");
            return m("verified", ok);
        });
        // Without a session self is null, so the caller's own current name counts as taken.
        on("POST /v1/validates/username", (r, a) -> { String c = nameProblem(r.p("username"), me(r)); return m("validate", c == null, "code", c); });
        on("GET /v1/settings", (r, a) -> seed.settings);
        // True only while the code exists and has no invitee; nothing is reserved.
        on("POST /v1/check_invitation_codes", (r, a) -> { Invite i = invite(r.need("code")); return m("available", i != null && i.invitee == null); });
        on("GET /v1/user", (r, a) -> sessionJson(auth(r), true));
        on("PATCH /v1/user", (r, a) -> {
            User u = auth(r);
            // Only fields present in the request change; username is validated with the user as
            // self and stored trimmed.
            if (r.params.containsKey("username")) {
                String c = nameProblem(r.p("username"), u);
                if (c != null) throw new Fail(422, c);
                u.username = r.p("username").trim();
            }
            if (r.params.containsKey("bio")) {
                // bio may be up to 50 characters and is stored as sent, untrimmed; an empty value
                // clears it.
                if (r.params.get("bio").length() > 50) throw new Fail(422, "invalid_bio");
                u.bio = r.params.get("bio");
            }
            return sessionJson(u, true);
        });
        on("PATCH /v1/user/set_avatar", (r, a) -> {
            User u = auth(r);
            // The image comes from a file upload or base64 text; avatar returns false when neither
            // is given.
            if (!avatar(r, u)) throw new Fail(422, "invalid_param");
            return m("url", u.avatar);
        });
        on("PATCH /v1/user/reset_password", (r, a) -> {
            String phone = r.need("phone_number"), pw = r.need("new_password");
            User u = byPhone(phone);
            if (u == null) throw new Fail(404, "wrong_phone_number");
            // The phone is looked up before the verification is consumed, so no verification is
            // spent on an unknown number; success uses it up.
            if (!verified.remove(phone + "/reset_password")) throw new Fail(422, "not_yet_verified_code");
            u.password = pw;
            return m();
        });
        on("POST /v1/user/bind_mobile", (r, a) -> {
            User u = auth(r);
            String phone = r.need("phone_number"), pw = r.need("password");
            if (u.phone_number != null || byPhone(phone) != null) throw new Fail(422, "already_bound");
            // A verification for bind_mobile is used first; otherwise one done for registration is
            // accepted and consumed.
            if (!verified.remove(phone + "/bind_mobile") && !verified.remove(phone + "/registration")) throw new Fail(422, "not_yet_verified_phone_number");
            u.phone_number = phone;
            u.password = pw;
            return m();
        });
        on("PATCH /v1/user/change_phone_number", (r, a) -> {
            User u = auth(r);
            String phone = r.need("phone_number");
            if (byPhone(phone) != null) throw new Fail(422, "already_used");
            // Only the number changes; the password stays.
            if (!verified.remove(phone + "/change_phone_number")) throw new Fail(422, "not_yet_verified_code");
            u.phone_number = phone;
            return m();
        });
        on("POST /v1/user/bind_wechat", (r, a) -> bind(r, "wechat"));
        on("POST /v1/user/bind_weibo", (r, a) -> bind(r, "weibo"));
        on("DELETE /v1/user/unbind_wechat", (r, a) -> unbind(r, "wechat"));
        on("DELETE /v1/user/unbind_weibo", (r, a) -> unbind(r, "weibo"));
        on("DELETE /v1/user/unbind_mobile", (r, a) -> unbind(r, "mobile"));
        on("GET /v1/user/permissions", (r, a) -> {
            User u = me(r);
            // ban_user is for unbanned admins. Each permission name maps to the board ids where
            // can allows it; without a session every list is empty.
            Map<String, Object> j = m("ban_user", u != null && "admin".equals(u.role) && !banned(u));
            for (String p : PERMS) j.put(p, boards.keySet().stream().filter(b -> can(u, p, b)).collect(Collectors.toList()));
            return j;
        });
        on("GET /v1/user/favorited_topics", (r, a) -> {
            User u = auth(r);
            // Favorites come newest first; deleted topics are skipped here but stay in the stored
            // list.
            return page(r, "topics", favs(u).stream().map(topics::get).filter(t -> !t.deleted).collect(Collectors.toList()), false, t -> topicJson(t, u));
        });
        on("POST /v1/user/favorited_topics", (r, a) -> {
            User u = auth(r);
            Topic t = topic(r.need("topic_id"));
            if (favs(u).contains(t.id)) throw new Fail(422, "already_favorited");
            // The newest favorite goes to the front; the author is notified unless favoriting
            // their own topic.
            favs(u).add(0, t.id);
            note(t.user_id, u, "topic_favorited", t);
            return m();
        });
        on("DELETE /v1/user/favorited_topics", (r, a) -> {
            // Unfavoriting only matches the id string, so it also works for deleted topics.
            if (!favs(auth(r)).remove(r.need("topic_id"))) throw new Fail(422, "not_yet_favorited");
            return m();
        });
        on("GET /v1/user/invitation_codes", (r, a) -> {
            User u = auth(r);
            String cat = r.p("category") == null ? "all" : r.p("category");
            // category "all" (the default) lists every code the user owns, "used" the used ones
            // and any other value the unused ones, newest id first.
            List<Invite> l = seed.invitations.stream().filter(i -> u.id.equals(i.owner) && (cat.equals("all") || cat.equals("used") == (i.invitee != null)))
                    .sorted(Comparator.comparingLong((Invite i) -> num(i.id)).reversed()).collect(Collectors.toList());
            // meta.remaining is then replaced by the number of codes the user may still create,
            // while more still tells whether another page exists.
            Map<String, Object> res = page(r, "invitation_codes", l, false, this::inviteJson);
            ((Map<String, Object>) res.get("meta")).put("remaining", String.valueOf(quota(u)));
            return res;
        });
        on("POST /v1/user/invitation_codes", (r, a) -> {
            User u = auth(r);
            if (!invitesOn()) throw new Fail(422, "not_enabled");
            if (quota(u) == 0) throw new Fail(422, "invalid");
            Invite i = new Invite();
            i.id = nid();
            i.owner = u.id;
            i.created = tick();
            // Six characters from the start of a new uid, upper-cased, drawn again while any code
            // matches ignoring case.
            do i.code = uid().substring(0, 6).toUpperCase(); while (invite(i.code) != null);
            seed.invitations.add(i);
            return inviteJson(i);
        });
        on("POST /v1/user/aliyun_sts_token", (r, a) -> {
            User u = auth(r);
            String reason = r.need("reason");
            // matches needs the whole string, so only "topic" or "message" pass; the storage
            // directory becomes "topics" or "messages".
            if (!reason.matches("topic|message")) throw new Fail(422, "invalid_param");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The credentials are fresh random strings; expiration is one hour ahead, formatted in
            // UTC.
            return m("access_key_id", "STS." + uid().substring(0, 16), "access_key_secret", uid(), "security_token", uid() + uid(),
                    "expiration", f.format(new Date(System.currentTimeMillis() + 3_600_000)), "session_name", u.id,
                    "oss_bucket_name", seed.oss.get("bucket"), "oss_area", seed.oss.get("area"), "oss_dir_name", reason + "s");
        });

        // users
        on("GET /v1/users/*", (r, a) -> sessionJson(user(a[0]), false));
        // That user's live topics newest first, by reversing creation order.
        on("GET /v1/users/*/topics", (r, a) -> {
            User u = user(a[0]), v = me(r);
            List<Topic> l = liveTopics().stream().filter(t -> t.user_id.equals(u.id)).collect(Collectors.toList());
            Collections.reverse(l);
            return page(r, "topics", l, false, t -> topicJson(t, v));
        });
        on("GET /v1/users/*/replies", (r, a) -> {
            User u = user(a[0]);
            // Replies in deleted topics are left out here, unlike replies_count in sessionJson.
            List<Reply> l = replies.values().stream().filter(x -> !x.deleted && x.user_id.equals(u.id) && !topics.get(x.topic_id).deleted).collect(Collectors.toList());
            Collections.reverse(l);
            return page(r, "replies", l, false, x -> replyJson(x, 0));
        });
        on("POST /v1/banned_users", (r, a) -> {
            User u = admin(r), t = user(r.need("user_id"));
            // Admins cannot be banned.
            if ("admin".equals(t.role)) throw new Fail(422, "cannot_banned");
            double end = Double.parseDouble(r.need("end_time")); // 0: a ban with no end (kept as the last second of 9999)
            // end_time is epoch seconds and may have a fraction, which is dropped when stored; any
            // nonzero end at or before the current time is refused.
            if (end != 0 && end <= System.currentTimeMillis() / 1000.0) throw new Fail(422, "invalid_end_time");
            t.ban_end_ts = end == 0 ? 253402300799L : (long) end;
            // The note to the banned user carries the end time.
            note(t.id, u, "user_banned", null).end_ts = t.ban_end_ts;
            return m();
        });
        on("DELETE /v1/banned_users", (r, a) -> {
            User u = admin(r), t = user(r.need("user_id"));
            // 0 lifts the ban at once, since banned needs an end in the future.
            t.ban_end_ts = 0;
            note(t.id, u, "user_unban", null);
            return m();
        });
        Handler searchUsers = (r, a) -> {
            String v = r.need("value").trim().toLowerCase();
            // Case-insensitive substring match; exact matches sort first (false orders before
            // true) and the stable sort keeps map order otherwise, so "amy" puts "Amy" ahead of
            // "amy2".
            List<User> l = users.values().stream().filter(u -> u.username.toLowerCase().contains(v))
                    .sorted(Comparator.comparing((User u) -> !u.username.equalsIgnoreCase(v))).collect(Collectors.toList());
            return page(r, "users", l, true, this::userJson);
        };
        on("GET /v1/search/users", searchUsers);
        on("GET /v1/search/users/typeahead", searchUsers);
        on("GET /v1/search/topics", (r, a) -> {
            String v = r.need("value").trim().toLowerCase();
            // Matched in the text, not the body's markup; hits answered as plain text, the keyword in <em>.
            java.util.function.Function<Topic, String> text = t -> t.body.replaceAll("<[^>]*>", "");
            // Title and stripped body are joined by a newline and compared in lower case with the
            // lower-cased keyword; hits come newest first.
            List<Topic> l = liveTopics().stream().filter(t -> (t.title + "\n" + text.apply(t)).toLowerCase().contains(v)).collect(Collectors.toList());
            Collections.reverse(l);
            User me = me(r);
            // The keyword is quoted as a literal and matched ignoring case, so each hit is wrapped
            // with its own letter case kept.
            String em = "(?i)(" + Pattern.quote(v) + ")";
            return page(r, "topics", l, false, t -> {
                Map<String, Object> j = topicJson(t, me);
                j.put("title", t.title.replaceAll(em, "<em>$1</em>"));
                j.put("body", text.apply(t).replaceAll(em, "<em>$1</em>"));
                return j;
            });
        });

        // boards and topics
        on("GET /v1/boards", (r, a) -> page(r, "boards", new ArrayList<>(boards.values()), true, this::boardJson));
        // Each board with its three newest live topics, without viewer data.
        on("GET /v1/boards/topics", (r, a) -> m("boards", boards.values().stream().map(b -> m("id", b.id, "name", b.name, "topics",
                liveTopics().stream().filter(t -> t.board_id.equals(b.id)).sorted(Comparator.comparingLong((Topic t) -> -t.ts)).limit(3)
                        .map(t -> topicJson(t, null)).collect(Collectors.toList()))).collect(Collectors.toList())));
        on("GET /v1/boards/*", (r, a) -> boardJson(board(a[0])));
        on("GET /v1/boards/*/topics", (r, a) -> {
            Board b = board(a[0]);
            User me = me(r);
            // type=latest orders by creation time and anything else by last activity, newest first
            // either way; negating the times gives the descending order.
            Comparator<Topic> c = Comparator.comparingLong(t -> "latest".equals(r.p("type")) ? -t.ts : -t.last);
            return page(r, "topics", liveTopics().stream().filter(t -> t.board_id.equals(b.id)).sorted(c).collect(Collectors.toList()), false, t -> topicJson(t, me));
        });
        on("POST /v1/boards/*/topics", (r, a) -> {
            User u = auth(r);
            Board b = board(a[0]);
            // Board existence is checked before permission, so an unknown board answers 404 even
            // for a user who could not post.
            require(u, "create_topic", b.id);
            Topic t = new Topic();
            t.id = nid();
            t.board_id = b.id;
            t.user_id = u.id;
            // Creation time also starts last; editTopic checks everything before setting fields,
            // and the topic enters the map only after it succeeds.
            t.ts = t.last = tick();
            editTopic(r, t, u);
            topics.put(t.id, t);
            return topicJson(t, u);
        });
        on("GET /v1/topics", (r, a) -> {
            String type = r.p("type") == null ? "latest" : r.p("type");
            // type defaults to latest; recommended keeps only recommended topics; an unknown type
            // behaves like latest.
            Stream<Topic> s = liveTopics().stream().filter(t -> !type.equals("recommended") || t.recommended);
            // popular_discussed ranks by reply count, then last activity; the other types sort by
            // creation, newest first.
            s = type.equals("popular_discussed") ? s.sorted(Comparator.comparingInt((Topic t) -> -repliesCount(t)).thenComparingLong(t -> -t.last))
                    : s.sorted(Comparator.comparingLong(t -> -t.ts));
            User me = me(r);
            return page(r, "topics", s.collect(Collectors.toList()), false, t -> topicJson(t, me));
        });
        on("GET /v1/topics/*", (r, a) -> {
            Topic t = topic(a[0]);
            // Each fetch, logged in or not, adds one view.
            t.views++;
            return topicJson(t, me(r));
        });
        on("PATCH /v1/topics/*", (r, a) -> {
            User u = auth(r);
            Topic t = topic(a[0]);
            // Authors need update_own_topic and others update_topic on the topic's board; the
            // closed check follows, so a closed topic refuses edits even from admins.
            require(u, t.user_id.equals(u.id) ? "update_own_topic" : "update_topic", t.board_id);
            if (t.closed) throw new Fail(403, "topic_was_closed");
            editTopic(r, t, u);
            return topicJson(t, u);
        });
        on("DELETE /v1/topics/*", (r, a) -> {
            User u = auth(r);
            Topic t = topic(a[0]);
            require(u, t.user_id.equals(u.id) ? "destroy_own_topic" : "destroy_topic", t.board_id);
            // Soft delete: the replies stay stored, but reply() now answers 404 for them.
            t.deleted = true;
            note(t.user_id, u, "topic_deleted", t);
            return m();
        });
        // Top-level replies oldest first, each with up to child_replies_size children, 3 by
        // default.
        on("GET /v1/topics/*/replies", (r, a) -> page(r, "replies", repliesOf(topic(a[0]), null), true, x -> replyJson(x, r.i("child_replies_size", 3))));
        on("POST /v1/topics/*/replies", (r, a) -> newReply(r, auth(r), topic(a[0])));
        on("GET /v1/topics/*/repliers", (r, a) -> {
            Topic t = topic(a[0]);
            // Distinct repliers in order of their first live reply.
            List<User> l = replies.values().stream().filter(x -> !x.deleted && x.topic_id.equals(t.id)).map(x -> users.get(x.user_id))
                    .distinct().collect(Collectors.toList());
            return page(r, "users", l, true, this::userJson);
        });
        on("POST /v1/topics/*/reactions", (r, a) -> {
            User u = auth(r);
            Topic t = topic(a[0]);
            String re = r.need("reaction");
            if (!REACTIONS.contains(re)) throw new Fail(422, "invalid_param");
            // A user may give several different reactions, each once; add returning false means it
            // was already there.
            if (!t.reactions.computeIfAbsent(re, k -> new HashSet<>()).add(u.id)) throw new Fail(422, "already_exists");
            note(t.user_id, u, "topic_reacted", t).reaction = re;
            return m("reactions_count", reactions(t), "my_reactions", mine(t, u));
        });
        on("DELETE /v1/topics/*/reactions/*", (r, a) -> {
            User u = auth(r);
            Topic t = topic(a[0]);
            // The second segment is the reaction name; an unknown name or one the user has not
            // given answers 404, and the default set is not stored.
            if (!t.reactions.getOrDefault(a[1], new HashSet<>()).remove(u.id)) throw new Fail(404, "not_found");
            return m("reactions_count", reactions(t), "my_reactions", mine(t, u));
        });
        // Close and open only set the flag, so repeating either succeeds.
        on("POST /v1/closed_topics", (r, a) -> closeTopic(r, true));
        on("DELETE /v1/closed_topics", (r, a) -> closeTopic(r, false));
        on("POST /v1/move_topics", (r, a) -> {
            User u = auth(r);
            Topic t = topic(r.need("topic_id"));
            // Permission is checked on the current board only; the target board just has to exist.
            require(u, "move_topic", t.board_id);
            Board b = boards.get(r.need("board_id"));
            if (b == null) throw new Fail(404, "not_found_new_board");
            t.board_id = b.id;
            note(t.user_id, u, "topic_moved", t).board = b.id;
            return topicJson(t, u);
        });
        on("GET /v1/replies/*", (r, a) -> replyJson(reply(a[0]), 3));
        on("DELETE /v1/replies/*", (r, a) -> {
            User u = auth(r);
            Reply x = reply(a[0]);
            Topic t = topics.get(x.topic_id);
            // Own replies need destroy_own_reply, others' need destroy_reply on the topic's board.
            require(u, x.user_id.equals(u.id) ? "destroy_own_reply" : "destroy_reply", t.board_id);
            // Soft delete; a deleted top-level reply still counts toward floors in newReply, so
            // its floor number is not reused.
            x.deleted = true;
            note(x.user_id, u, "reply_deleted", t).reply = x.id;
            return m();
        });
        on("GET /v1/replies/*/child_replies", (r, a) -> {
            Reply x = reply(a[0]);
            // Children of the given reply, oldest first, without their own children.
            return page(r, "replies", repliesOf(topics.get(x.topic_id), x.id), true, k -> replyJson(k, 0));
        });
        on("GET /v1/replies/*/near", (r, a) -> {
            Reply x = reply(a[0]);
            Topic t = topics.get(x.topic_id);
            List<Reply> top = repliesOf(t, null);
            // Centers on the reply, or on its parent for a child; if that is not among the live
            // top-level replies, index 0 is used.
            int i = Math.max(0, top.indexOf(x.parent_id == null ? x : replies.get(x.parent_id)));
            // Up to five top-level replies before the center and five after, plus the center:
            // center index 2 gives indices 0 to 7.
            return m("reply", replyJson(x, 3), "topic", topicJson(t, me(r)), "replies",
                    top.subList(Math.max(0, i - 5), Math.min(top.size(), i + 6)).stream().map(y -> replyJson(y, 3)).collect(Collectors.toList()));
        });
        on("POST /v1/reports", (r, a) -> {
            User u = auth(r);
            String type = r.need("reportable_type"), id = r.need("reportable_id"), reason = r.need("reason"), text = r.params.get("text_reason");
            // reportable_type must be "Topic" or "Reply" with a non-deleted target; any other type
            // counts as not found.
            boolean found = type.equals("Topic") ? topics.containsKey(id) && !topics.get(id).deleted : type.equals("Reply") && replies.containsKey(id) && !replies.get(id).deleted;
            if (!found) throw new Fail(404, "not_found_reportable");
            // text_reason is optional, but when sent it must be non-blank and at most 200
            // characters.
            if (text != null && text.trim().isEmpty()) throw new Fail(422, "no_text_reason");
            if (text != null && text.length() > 200) throw new Fail(422, "text_reason_too_long");
            // The report is stored and logged; no notification is created.
            reports.add(m("reporter", u.id, "type", type, "id", id, "reason", reason, "text_reason", text, "ts", ts(tick())));
            StubServer.log("report by " + u.username + ": " + type + " " + id + " (" + reason + (text == null ? "" : ": " + text) + ")");
            return m();
        });
        // A banner without placement shows for every placement; banners jumping to a missing or
        // deleted topic are dropped, and count caps the list, 10 by default.
        on("GET /v1/banners/*", (r, a) -> m("banners", seed.banners.stream().filter(b -> a[0].equals(b.getOrDefault("placement", a[0])))
                .filter(b -> { Map<?, ?> j = (Map<?, ?>) b.get("jumpable"); return !"Topic".equals(j.get("type")) || topics.containsKey(j.get("id")) && !topics.get(j.get("id")).deleted; })
                .limit(r.i("count", 10)).collect(Collectors.toList())));
        on("GET /v1/space", (r, a) -> {
            // A copy of the seed's space, so adding users_count and webmaster leaves the seed as
            // it was; webmaster is the first admin in map order.
            Map<String, Object> j = new LinkedHashMap<>(seed.space);
            j.put("users_count", String.valueOf(users.size()));
            users.values().stream().filter(u -> "admin".equals(u.role)).findFirst().ifPresent(u -> j.put("webmaster", userJson(u)));
            return j;
        });
        on("GET /v1/special_topics", (r, a) -> m("special_topics", seed.special_topics, "meta", meta(0)));

        // notifications and join requests
        on("GET /v1/notifications", (r, a) -> { // the newest first; "before" (a ts) keeps the older ones, as for messages
            User u = auth(r);
            // before is a ts string; only notes strictly older stay, newest first, and page then
            // applies page or after on top.
            long before = r.p("before") == null ? Long.MAX_VALUE : micros(r.p("before"));
            return page(r, "notifications", notes.stream().filter(n -> n.user_id.equals(u.id) && n.ts < before).collect(Collectors.toList()), false, this::noteJson);
        });
        on("DELETE /v1/notifications/*", (r, a) -> {
            User u = auth(r);
            // Only the owner's note can be removed; another user's note id answers 404 like an
            // unknown one.
            if (!notes.removeIf(n -> n.id.equals(a[0]) && n.user_id.equals(u.id))) throw new Fail(404, "not_found");
            return m();
        });
        on("GET /v1/admin/requests", (r, a) -> {
            admin(r);
            // Join requests newest first, as the reverse of seed order; each carries the space's
            // join question.
            List<JoinReq> l = new ArrayList<>(seed.join_requests);
            Collections.reverse(l);
            return page(r, "requests", l, false, j -> m("id", j.id, "reason", j.reason, "state", j.state, "created_ts", ts(j.created),
                    "user", userJson(users.get(j.user_id)), "question", seed.space.get("question")));
        });
        on("PATCH /v1/admin/requests/*/approve", (r, a) -> {
            admin(r);
            JoinReq j = seed.join_requests.stream().filter(x -> x.id.equals(a[0])).findFirst().orElseThrow(() -> new Fail(404, "not_found"));
            // Approval only changes state; the answer wraps the request in a one-element list with
            // an empty meta.
            j.state = "approved";
            return m("requests", Collections.singletonList(m("id", j.id, "state", j.state)), "meta", meta(0));
        });
        on("DELETE /v1/admin/requests/*", (r, a) -> {
            admin(r);
            if (!seed.join_requests.removeIf(x -> x.id.equals(a[0]))) throw new Fail(404, "not_found");
            return m();
        });

        // private messages
        on("GET /v1/subscriptions", (r, a) -> m("subscriptions", Collections.singletonList("/users/" + auth(r).id)));
        on("GET /v1/conversations", (r, a) -> {
            User u = auth(r);
            List<User> partners = new ArrayList<>();
            // Walks messages from the newest back, so partners are ordered by their latest
            // exchange, each listed once.
            for (int i = msgs.size() - 1; i >= 0; i--) {
                Msg x = msgs.get(i);
                if (x.from.equals(u.id) || x.to.equals(u.id)) {
                    User p = users.get(x.from.equals(u.id) ? x.to : x.from);
                    if (!partners.contains(p)) partners.add(p);
                }
            }
            return page(r, "conversations", partners, true, p -> {
                // Per partner: read is this user's read mark, top_message the latest message in
                // either direction, unread the partner's messages to this user after the mark.
                long read = reads.getOrDefault(u.id + "/" + p.id, 0L);
                Msg top = null;
                int unread = 0;
                for (Msg x : msgs) {
                    if (between(x, u.id, p.id)) top = x;
                    if (x.from.equals(p.id) && x.to.equals(u.id) && x.ts > read) unread++;
                }
                return m("channel", "D" + p.id, "partner", userJson(p), "read_ts", ts(read), "top_message", msgJson(top, u.id), "unread_count", unread);
            });
        });
        on("GET /v1/conversations/*/messages", (r, a) -> {
            User u = auth(r);
            String p = partner(u, a[0]);
            long before = r.p("before") == null ? Long.MAX_VALUE : micros(r.p("before"));
            // before is a ts string and excludes messages at that time or later; partner refuses a
            // channel that is not "D" plus another user's id.
            List<Msg> l = msgs.stream().filter(x -> between(x, u.id, p) && x.ts < before).collect(Collectors.toList());
            Collections.reverse(l); // newest first
            // Up to size messages, 15 by default, newest first; remaining counts the older ones
            // left.
            int size = r.i("size", 15);
            return m("messages", l.stream().limit(size).map(x -> msgJson(x, u.id)).collect(Collectors.toList()), "meta", meta(Math.max(0, l.size() - size)));
        });
        on("GET /v1/messages", (r, a) -> { // oldest first
            User u = auth(r);
            long after = r.p("after") == null ? 0 : micros(r.p("after"));
            // Oldest first, up to size (50 by default); after is inclusive, so passing the ts of
            // the last message a client has returns that message again.
            List<Msg> l = msgs.stream().filter(x -> (x.from.equals(u.id) || x.to.equals(u.id)) && x.ts >= after).collect(Collectors.toList());
            int size = r.i("size", 50);
            return m("messages", l.stream().limit(size).map(x -> msgJson(x, u.id)).collect(Collectors.toList()), "meta", meta(Math.max(0, l.size() - size)));
        });
        on("POST /v1/conversations/*/messages", (r, a) -> {
            User u = auth(r);
            Msg x = new Msg();
            x.to = partner(u, a[0]);
            // media_type defaults to text and must be one of five kinds; text messages need
            // non-blank text, and any text is capped at 2000 characters.
            x.media_type = r.p("media_type") == null ? "text" : r.p("media_type");
            if (!x.media_type.matches("text|image|audio|video|location")) throw new Fail(422, "invalid_param");
            x.text = r.p("text");
            if (x.media_type.equals("text") && (x.text == null || x.text.trim().isEmpty())) throw new Fail(422, "no_text");
            if (x.text != null && x.text.length() > 2000) throw new Fail(422, "text_too_long");
            // image, audio and video need attachment[key]; location needs neither text nor
            // attachment.
            if (x.media_type.matches("image|audio|video")) {
                if (r.p("attachment[key]") == null) throw new Fail(422, "invalid_attachment");
                x.attachment = m("key", r.p("attachment[key]"), "metadata", m("width", r.p("attachment[metadata][width]"),
                        "height", r.p("attachment[metadata][height]"), "duration", r.p("attachment[metadata][duration]")));
            }
            // The id and time are taken after validation, so refused messages spend no id.
            x.id = nid();
            x.unique_id = r.p("unique_id");
            x.from = u.id;
            x.ts = tick();
            msgs.add(x);
            // Sending marks the conversation read for the sender up to this message.
            reads.put(u.id + "/" + x.to, x.ts);
            // The recipient is pushed the message as they see it, channel pointing at the sender;
            // the sender gets it back with the recipient as channel.
            srv.faye.push(x.to, msgJson(x, x.to));
            return msgJson(x, u.id);
        });
        on("POST /v1/conversations/*/message_reads", (r, a) -> {
            User u = auth(r);
            // Marks everything up to now read; tick is later than every earlier message time.
            long t = tick();
            reads.put(u.id + "/" + partner(u, a[0]), t);
            return m("read_ts", ts(t));
        });
    }

    // ---- actions ----

    Object login(Req r, String via) {
        User u;
        // Mobile login compares the stored plain password; accounts created through a third party
        // have none and get not_support_password.
        if (via.equals("mobile")) {
            u = byPhone(r.need("phone_number"));
            if (u == null) throw new Fail(404, "wrong_phone_number");
            if (u.password == null) throw new Fail(422, "not_support_password");
            if (!u.password.equals(r.p("password"))) throw new Fail(401, "wrong_password");
        } else {
            // Third-party login reads the uid from "wechat[uid]" or "weibo[uid]".
            u = byThird(via, r.need(via + "[uid]"));
            if (u == null) throw new Fail(404, "unbound_account");
        }
        return session(u);
    }

    Object register(Req r, String via) {
        Invite inv = null;
        // With invitation codes on, a valid unused code is checked before anything else; it is
        // marked used only after the account exists.
        if (invitesOn()) {
            inv = invite(r.p("invitation_code"));
            if (inv == null) throw new Fail(422, "invalid_invitation_code");
            if (inv.invitee != null) throw new Fail(422, "invitation_code_used");
        }
        User u = new User();
        if (via == null) {
            u.phone_number = r.need("phone_number");
            u.password = r.need("password");
            if (byPhone(u.phone_number) != null) throw new Fail(422, "already_registered");
            // Phone sign-up needs a code verified for registration; this check does not consume
            // it, so a later name error leaves it for another try.
            if (!verified.contains(u.phone_number + "/registration")) throw new Fail(422, "not_yet_verified_phone_number");
        } else {
            String id = r.need(via + "[uid]");
            if (byThird(via, id) != null) throw new Fail(422, "already_registered");
            if (via.equals("wechat")) u.wechat = id;
            else u.weibo = id;
        }
        String c = nameProblem(r.p("username"), null);
        if (c != null) throw new Fail(422, c);
        // Consumed only now that every check has passed.
        verified.remove(u.phone_number + "/registration");
        u.id = uid();
        u.username = r.p("username").trim();
        users.put(u.id, u);
        if (inv != null) {
            inv.invitee = u.id;
            inv.used = tick();
        }
        // An avatar is optional at sign-up; the result of avatar is ignored.
        avatar(r, u);
        return session(u);
    }

    Object sendCode(Req r) {
        String phone = r.need("phone_number"), reason = r.need("reason");
        // Phone numbers are 5 to 15 digits; the owner checks run before the reason is validated,
        // and only the four listed reasons get a code.
        if (!phone.matches("\\d{5,15}")) throw new Fail(422, "invalid_phone_number");
        User owner = byPhone(phone);
        if (reason.equals("registration") && owner != null) throw new Fail(422, "already_registered");
        if (reason.equals("reset_password") && owner == null) throw new Fail(404, "wrong_phone_number");
        // auth throws 401 without a session, so these two reasons need a login, and the number
        // must not belong to anyone yet.
        if (reason.matches("bind_mobile|change_phone_number") && auth(r) != null && owner != null) throw new Fail(422, "already_bound");
        if (!reason.matches("registration|reset_password|bind_mobile|change_phone_number")) throw new Fail(422, "invalid_param");
        // A zero-padded six-digit code: 42 becomes "000042".
        String code = String.format("%06d", random.nextInt(1_000_000));
        // A new code replaces any pending one for the same phone and reason.
        codes.put(phone + "/" + reason, code);
        lastSms.put(phone, code);
        // The code goes to the server log; country_code defaults to 86.
        StubServer.log("SMS to +" + (r.p("country_code") == null ? "86" : r.p("country_code")) + " " + phone + ": your verification code is " + code + " (" + reason + ")");
        return m();
    }

    boolean avatar(Req r, User u) {
        byte[] f = r.files.get("avatar");
        // A multipart file named avatar wins; otherwise avatar[file] is read as base64, the MIME
        // decoder skipping line breaks.
        if (f == null && r.p("avatar[file]") != null) f = Base64.getMimeDecoder().decode(r.p("avatar[file]"));
        if (f == null) return false;
        // A fresh seq number keeps each upload's key unique; the .jpg name is used whatever the
        // bytes are.
        String key = "avatars/" + u.id + "-" + nid() + ".jpg";
        srv.objects.put(key, f);
        u.avatar = srv.base + "/files/" + key;
        return true;
    }

    Object bind(Req r, String via) {
        User u = auth(r);
        String id = r.need("uid");
        // One uid per kind and user, and a uid may belong to only one user.
        if ((via.equals("wechat") ? u.wechat : u.weibo) != null || byThird(via, id) != null) throw new Fail(422, "already_bound");
        if (via.equals("wechat")) u.wechat = id;
        else u.weibo = id;
        return m();
    }

    Object unbind(Req r, String via) {
        User u = auth(r);
        List<String> ms = methods(u);
        if (!ms.contains(via)) throw new Fail(422, "unbound");
        // Another sign-in method must remain: a user with mobile and wechat can drop either, but
        // then not the last.
        if (ms.size() < 2) throw new Fail(422, "no_other_login_methods");
        // Unbinding mobile clears the password along with the number.
        if (via.equals("wechat")) u.wechat = null;
        else if (via.equals("weibo")) u.weibo = null;
        else u.phone_number = u.password = null;
        return m();
    }

    void editTopic(Req r, Topic t, User u) {
        String title = r.need("title"), body = r.p("body") == null ? "" : r.p("body");
        // title is required; all checks run before any field changes, so a refused edit leaves the
        // topic as it was.
        if (title.length() > 100 || body.length() > 50_000) throw new Fail(422, "text_too_long");
        Set<String> before = mentions(t.body);
        t.title = title;
        t.body = body;
        // Attachment fields are replaced on every edit, so leaving them out clears them.
        t.attachment_url = r.p("attachment_url");
        t.attachment_type = r.p("attachment_type");
        // Only users newly mentioned compared with the previous body are notified, so saving again
        // sends no repeat notes; a new topic starts with an empty body, so all its mentions count.
        for (String id : mentions(body)) if (!before.contains(id)) note(id, u, "mentioned_in_topic", t);
    }

    Object newReply(Req r, User u, Topic t) {
        // Checked in this order: permission, closed topic, then parent.
        require(u, "create_reply", t.board_id);
        if (t.closed) throw new Fail(403, "topic_was_closed");
        Reply x = new Reply(), parent = r.p("parent_id") == null ? null : reply(r.p("parent_id"));
        // Replies nest two levels deep: answering a child attaches to its top-level parent.
        if (parent != null && parent.parent_id != null) parent = replies.get(parent.parent_id);
        // A parent from another topic is treated as not found.
        if (parent != null && !parent.topic_id.equals(t.id)) throw new Fail(404, "not_found_reply");
        x.body = r.p("body") == null ? "" : r.p("body");
        x.att_url = r.p("attachment[url]");
        // Text or an attachment URL is required, and text may be up to 5000 characters.
        if (x.body.trim().isEmpty() && x.att_url == null) throw new Fail(422, "no_text");
        if (x.body.length() > 5000) throw new Fail(422, "text_too_long");
        // Attachment type defaults to image, and stays null without a URL.
        x.att_type = x.att_url == null ? null : r.p("attachment[type]") == null ? "image" : r.p("attachment[type]");
        x.att_w = r.p("attachment[meta][w]");
        x.att_h = r.p("attachment[meta][h]");
        x.id = nid();
        x.topic_id = t.id;
        x.user_id = u.id;
        x.parent_id = parent == null ? null : parent.id;
        // Top-level floors count every top-level reply of the topic, deleted ones included, so
        // after four the next is floor 5 even if one was deleted; a child takes its parent's
        // floor.
        x.floor = parent != null ? parent.floor : (int) replies.values().stream().filter(y -> y.topic_id.equals(t.id) && y.parent_id == null).count() + 1;
        // Updating last lifts the topic in last-activity orderings.
        x.ts = t.last = tick();
        replies.put(x.id, x);
        // The addressee is the topic author for a top-level reply and the parent's author for a
        // child.
        String to = parent == null ? t.user_id : parent.user_id;
        Set<String> told = mentions(x.body);
        // Mentions come first in the set; adding the addressee keeps a single entry if they were
        // also mentioned, and they get the replied kind rather than a mention kind, while note
        // skips the replier.
        told.add(to);
        for (String id : told) {
            Note n = note(id, u, id.equals(to) ? (parent == null ? "topic_replied" : "reply_replied")
                    : parent == null ? "mentioned_in_parent_reply" : "mentioned_in_child_reply", t);
            if (parent == null) n.reply = x.id;
            else { n.parent = parent.id; n.child = x.id; }
        }
        return replyJson(x, 3);
    }

    Object closeTopic(Req r, boolean close) {
        User u = auth(r);
        Topic t = topic(r.need("topic_id"));
        require(u, close ? "close_topic" : "open_topic", t.board_id);
        t.closed = close;
        return m();
    }

    String partner(User u, String channel) {
        User p = channel.startsWith("D") ? users.get(channel.substring(1)) : null;
        // The channel must be "D" followed by an existing user's id other than the caller's.
        if (p == null || p == u) throw new Fail(404, "channel_not_found");
        return p.id;
    }

    /**
     * True for a message in either direction between a and b.
     */
    static boolean between(Msg x, String a, String b) { return x.from.equals(a) && x.to.equals(b) || x.from.equals(b) && x.to.equals(a); }

    /** For the chat socket: the user a session token belongs to, or null. */
    synchronized String userOf(String token) { return token == null ? null : tokens.get(token); }
}
