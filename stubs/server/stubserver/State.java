// Stands in for the app's backend: everything the replacement server keeps in memory (users,
// sessions, the code outbox, videos, comments, likes, follows, playlists, history, watch later,
// messages, wallet, cards, withdrawals, orders), the reference data read from
// stubs/server/data.json, and the JSON views the app reads (keys and types as its models map them).
package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class State {

    // ---- entities ----

    public static class User {
        public String id, mobile, password, name, avatar, gender, email;
        public String type = "normal"; // "creator" after the first upload
        public String verify = "no";
        public boolean push = true;
        public double balance;
        public long vipRenewed, vipExpired; // seconds
        public long created;
    }

    public static class Video {
        public String id, userId, title, intro, cover, file;
        public String quality = "原画";
        public String state = "online", privacy = "public";
        public boolean original;
        public float width, height;
        public long duration; // ms
        public int length;    // file size in bytes
        public int views;
        public long created, changed;
    }

    public static class Comment {
        public String id, videoId, userId, content;
        public long created;
    }

    public static class Like {
        public String userId, videoId, attitude; // like | dislike
        public long timestamp;
    }

    public static class Follow {
        public String followerId, followeeId;
        public long created;
    }

    public static class Playlist {
        public String id, userId, name, intro, cover;
        public int views;
        public long created, changed;
        public final List<String> videoIds = new ArrayList<>();
    }

    /** A history or watch-later entry. */
    public static class Mark {
        public String userId, videoId;
        public long time;
    }

    public static class Message {
        public String id, userId, type, dataId, title, summary, icon, content;
        public String state = "unread";
        public long created, sended;
    }

    public static class Code {
        public String purpose, target, code; // purpose: register, forgot, mobile, email
        public boolean used;
        public long created;
    }

    public static class Card {
        public String id, userId, name, account, bankId, branch;
    }

    public static class Withdraw {
        public String id, userId, name, account, branch;
        public String state = "pending";
        public double amount;
        public long created;
    }

    public static class Flow {
        public String userId, content;
        public double amount;
        public long created;
    }

    public static class Order {
        public String id, userId, productId, name, state, payno;
        public double price, payment;
        public long created;
    }

    public static class Feedback {
        public String userId, name, content, contact;
        public long created;
    }

    // ---- reference data (data.json) ----

    public static class Help {
        public String id, title, summary, image, content;
        public long created;
    }

    public static class HelpCategory {
        public String id, name, image;
        public List<Help> helps;
    }

    public static class Paper {
        public String title, summary, content;
        public long created;
    }

    public static class Bank {
        public String id, name, code, icon, type;
    }

    public static class Product {
        public String id, key, name, intro;
        public int index;
        public float price, value;
        public int days; // how long one purchase extends the VIP
        public long created;
    }

    public static class Version {
        public int code;
        public String name, file, intro;
        public boolean force;
        public int length;
        public long released;
    }

    public static class Client {
        public String os, pkg, name, url;
    }

    public static class Data {
        public List<HelpCategory> help;
        public Map<String, Paper> templates;
        public List<Bank> banks;
        public List<Product> products;
        public Version version;
        public Client client;
    }

    // ---- the state ----

    public final String baseUrl;
    public final Path filesDir;
    public final Data data;
    private long seq = 1000;

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> sessions = new LinkedHashMap<>(); // token -> user id
    public final List<Code> outbox = new ArrayList<>();
    public final Map<String, Video> videos = new LinkedHashMap<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Like> likes = new ArrayList<>();
    public final List<Follow> follows = new ArrayList<>();
    public final Map<String, Playlist> playlists = new LinkedHashMap<>();
    public final List<Mark> history = new ArrayList<>();
    public final List<Mark> later = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Card> cards = new ArrayList<>();
    public final List<Withdraw> withdraws = new ArrayList<>();
    public final List<Flow> flows = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public final List<Feedback> feedbacks = new ArrayList<>();
    public final Map<String, Integer> searches = new LinkedHashMap<>(); // keyword -> times searched

    State(String baseUrl, Path dataFile) throws IOException {
        this.baseUrl = baseUrl;
        this.filesDir = Files.createTempDirectory("stubserver-files");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            java.io.File[] stored = filesDir.toFile().listFiles();
            for (java.io.File f : stored == null ? new java.io.File[0] : stored) {
                f.delete();
            }
            filesDir.toFile().delete();
        }));
        try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            this.data = new Gson().fromJson(in, Data.class);
        }
        // the cover of an upload that came without one: a plain grey 16:9 picture
        Files.write(filesDir.resolve(DEFAULT_COVER), Base64.getDecoder().decode(GREY_PNG));
    }

    private static final String GREY_PNG = "iVBORw0KGgoAAAANSUhEUgAAAUAAAAC0CAIAAABqhmJGAAABjUlEQVR42u3TAQkAAADCMPuHMKs5hC3C4SlwKxKAgQEDAwYGAwMGBgwMGBgMDBgYMDAYGDAwYGDAwGBgwMCAgQEDg4EBAwMGBgMDBgYMDBgYDAwYGDAwYGAwMGBgwMBgYMDAgIEBA4OBAQMDBgYDAwYGDAwYGAwMGBgwMGBgMDBgYMDAYGDAwICBAQODgQEDAwYGDAwGBgwMGBgMDBgYMDBgYDAwYGDAwICBwcCAgQEDg4EBAwMGBgwMBgYMDBgYDAwYGDAwYGAwMGBgwMCAgcHAgIEBA4OBAQMDBgYMDAYGDAwYGDAwGBgwMGBgMDBgYMDAgIHBwICBAQMDBgYDAwYGDAwGBgwMGBgwMBgYMDBgYDAwYGDAwICBwcCAgQEDAwYGAwMGBgwMBgYMDBgYMDAYGDAwYGDAwGBgwMCAgcHAgIEBAwMGBgMDBgYMDAYGDAwYGDAwGBgwMGBgwMBgYMDAgIHBwICBAQMDBgYDAwYGDAwYGAwMGBgwMBgYMDBgYMDAYGDAwICBAQPDtwG1fLJh2KztzAAAAABJRU5ErkJggg==";

    static final String DEFAULT_COVER = "default-cover.png";

    static State load(String baseUrl) throws IOException {
        return new State(baseUrl, Paths.get("stubs/server/data.json"));
    }

    // ---- helpers ----

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    synchronized String nextId() {
        return String.valueOf(++seq);
    }

    /** A fresh stored name keeping a plain extension of the client's file name. */
    String newFileName(String clientName) {
        String ext = "bin";
        int dot = clientName == null ? -1 : clientName.lastIndexOf('.');
        if (dot >= 0 && clientName.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            ext = clientName.substring(dot + 1).toLowerCase();
        }
        return "f" + nextId() + "." + ext;
    }

    String fileUrl(String name) {
        return baseUrl + "/files/" + name;
    }

    static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The offset/limit page of a list. */
    static <T> List<T> page(List<T> all, Request r, int defLimit) {
        int offset = Math.max(0, r.intParam("offset", 0));
        int limit = r.intParam("limit", defLimit);
        if (limit <= 0) {
            limit = defLimit;
        }
        if (offset >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + limit)));
    }

    static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    User user(String id) {
        return id == null ? null : users.get(id);
    }

    User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    Like like(String userId, String videoId) {
        for (Like l : likes) {
            if (l.userId.equals(userId) && l.videoId.equals(videoId)) {
                return l;
            }
        }
        return null;
    }

    Follow follow(String followerId, String followeeId) {
        for (Follow f : follows) {
            if (f.followerId.equals(followerId) && f.followeeId.equals(followeeId)) {
                return f;
            }
        }
        return null;
    }

    Message message(String userId, String type, String dataId, String title, String content, String icon) {
        Message m = new Message();
        m.id = nextId();
        m.userId = userId;
        m.type = type;
        m.dataId = dataId;
        m.title = title;
        m.summary = content;
        m.content = content;
        m.icon = icon;
        m.created = m.sended = now();
        messages.add(m);
        return m;
    }

    void flow(String userId, double amount, String content) {
        Flow f = new Flow();
        f.userId = userId;
        f.amount = money(amount);
        f.content = content;
        f.created = now();
        flows.add(f);
    }

    List<Video> videosOf(String userId, boolean onlineOnly) {
        List<Video> list = new ArrayList<>();
        for (Video v : videos.values()) {
            if (v.userId.equals(userId) && (!onlineOnly || "online".equals(v.state))) {
                list.add(v);
            }
        }
        return newestFirst(list);
    }

    List<Video> playlistVideos(Playlist p) {
        List<Video> list = new ArrayList<>();
        for (String id : p.videoIds) {
            Video v = videos.get(id);
            if (v != null && "online".equals(v.state)) {
                list.add(v);
            }
        }
        return list;
    }

    /** The user's videos of a history or watch-later list, most recent first. */
    List<Video> marked(List<Mark> marks, String userId) {
        List<Video> list = new ArrayList<>();
        for (Mark m : newestFirst(marks)) {
            Video v = videos.get(m.videoId);
            if (m.userId.equals(userId) && v != null) {
                list.add(v);
            }
        }
        return list;
    }

    void mark(List<Mark> marks, String userId, String videoId) {
        for (int i = marks.size() - 1; i >= 0; i--) {
            if (marks.get(i).userId.equals(userId) && marks.get(i).videoId.equals(videoId)) {
                marks.remove(i);
            }
        }
        Mark m = new Mark();
        m.userId = userId;
        m.videoId = videoId;
        m.time = now();
        marks.add(m);
    }

    // ---- JSON views ----

    static Map<String, Object> count(int views, int likes, int dislikes, int comments, int fans, int follows,
                                     int playlists, int videos) {
        return obj("views", views, "likes", likes, "dislikes", dislikes, "comments", comments, "fans", fans,
                "follows", follows, "playlists", playlists, "videos", videos);
    }

    /** UserModel; mobile and email only for the user themself, follow only toward the viewer. */
    Map<String, Object> userJson(User u, User viewer) {
        int views = 0, likesGot = 0, dislikesGot = 0, commentsGot = 0, fans = 0, following = 0, lists = 0, vids = 0;
        for (Video v : videos.values()) {
            if (v.userId.equals(u.id)) {
                vids++;
                views += v.views;
            }
        }
        for (Like l : likes) {
            Video v = videos.get(l.videoId);
            if (v != null && v.userId.equals(u.id)) {
                if ("like".equals(l.attitude)) {
                    likesGot++;
                } else {
                    dislikesGot++;
                }
            }
        }
        for (Comment c : comments) {
            Video v = videos.get(c.videoId);
            if (v != null && v.userId.equals(u.id)) {
                commentsGot++;
            }
        }
        for (Follow f : follows) {
            if (f.followeeId.equals(u.id)) {
                fans++;
            }
            if (f.followerId.equals(u.id)) {
                following++;
            }
        }
        for (Playlist p : playlists.values()) {
            if (p.userId.equals(u.id)) {
                lists++;
            }
        }
        Map<String, Object> follow = null;
        if (viewer != null) {
            Follow f = follow(viewer.id, u.id);
            if (f != null) {
                follow = obj("mutual", follow(u.id, viewer.id) != null, "created", f.created);
            }
        }
        boolean self = viewer != null && viewer.id.equals(u.id);
        return obj("id", u.id,
                "follow", follow,
                "count", count(views, likesGot, dislikesGot, commentsGot, fans, following, lists, vids),
                "type", u.type,
                "name", u.name,
                "avatar", u.avatar,
                "gender", u.gender,
                "mobile", self ? u.mobile : null,
                "email", self ? u.email : null,
                "verify", u.verify,
                "vip", obj("valid", u.vipExpired > now(), "renewed", u.vipRenewed, "expired", u.vipExpired));
    }

    Map<String, Object> fileJson(Video v) {
        return obj("quality", v.quality, "mode", v.quality, "file", v.file, "length", (long) v.length);
    }

    List<Map<String, Object>> filesJson(Video v) {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(fileJson(v));
        return list;
    }

    /** VideoModel, with the viewer's like and follow. */
    Map<String, Object> videoJson(Video v, User viewer) {
        int likeCount = 0, dislikeCount = 0, commentCount = 0;
        for (Like l : likes) {
            if (l.videoId.equals(v.id)) {
                if ("like".equals(l.attitude)) {
                    likeCount++;
                } else {
                    dislikeCount++;
                }
            }
        }
        for (Comment c : comments) {
            if (c.videoId.equals(v.id)) {
                commentCount++;
            }
        }
        Map<String, Object> like = null;
        if (viewer != null) {
            Like l = like(viewer.id, v.id);
            if (l != null) {
                like = obj("attitude", l.attitude, "timestamp", l.timestamp);
            }
        }
        return obj("id", v.id,
                "user", userJson(user(v.userId), viewer),
                "count", count(v.views, likeCount, dislikeCount, commentCount, 0, 0, 0, 0),
                "like", like,
                "category_id", null,
                "original", v.original,
                "title", v.title,
                "cover", v.cover,
                "quality", v.quality,
                "privacy", v.privacy,
                "state", v.state,
                "width", v.width,
                "height", v.height,
                "duration", v.duration,
                "intro", v.intro,
                "status", "proper",
                "files", filesJson(v),
                "file", v.file,
                "mode", v.quality,
                "length", v.length,
                "changed", v.changed,
                "created", v.created);
    }

    /** Each item of the list as its JSON object. */
    static <T> List<Map<String, Object>> each(List<T> list, Function<T, Map<String, Object>> json) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (T item : list) {
            out.add(json.apply(item));
        }
        return out;
    }

    List<Map<String, Object>> videosJson(List<Video> list, User viewer) {
        return each(list, v -> videoJson(v, viewer));
    }

    List<Map<String, Object>> usersJson(List<User> list, User viewer) {
        return each(list, u -> userJson(u, viewer));
    }

    /** The cover of a playlist: its own, else its first video's, else the default one. */
    String playlistCover(Playlist p) {
        if (p.cover != null) {
            return p.cover;
        }
        List<Video> list = playlistVideos(p);
        return list.isEmpty() ? fileUrl(DEFAULT_COVER) : list.get(0).cover;
    }

    Map<String, Object> playlistJson(Playlist p, User viewer) {
        int fans = 0;
        for (Follow f : follows) {
            if (f.followeeId.equals(p.userId)) {
                fans++;
            }
        }
        return obj("id", p.id,
                "user", userJson(user(p.userId), viewer),
                "count", count(p.views, 0, 0, 0, fans, 0, 0, playlistVideos(p).size()),
                "name", p.name,
                "cover", playlistCover(p),
                "intro", p.intro,
                "privacy", "public",
                "status", "online",
                "changed", p.changed,
                "created", p.created);
    }

    List<Map<String, Object>> playlistsJson(List<Playlist> list, User viewer) {
        return each(list, p -> playlistJson(p, viewer));
    }

    Map<String, Object> commentJson(Comment c, User viewer) {
        return obj("id", c.id,
                "commenter", userJson(user(c.userId), viewer),
                "count", count(0, 0, 0, 0, 0, 0, 0, 0),
                "content", c.content,
                "created", c.created);
    }

    Map<String, Object> messageJson(Message m) {
        return obj("id", m.id, "type", m.type, "state", m.state, "data_id", m.dataId, "title", m.title,
                "summary", m.summary, "icon", m.icon, "content", m.content, "created", m.created,
                "sended", m.sended);
    }

    Map<String, Object> bankJson(Bank b) {
        return obj("id", b.id, "name", b.name, "code", b.code, "icon", b.icon, "type", b.type);
    }

    Bank bank(String id) {
        for (Bank b : data.banks) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        return null;
    }

    Map<String, Object> cardJson(Card c) {
        Bank b = bank(c.bankId);
        return obj("id", c.id, "name", c.name, "account", c.account, "bank", b == null ? null : bankJson(b),
                "branch", c.branch, "type", b == null ? null : b.type, "remark", null);
    }

    Map<String, Object> withdrawJson(Withdraw w) {
        return obj("id", w.id, "amount", w.amount, "commission", 0.0, "payment", 0.0, "balance", w.amount,
                "name", w.name, "account", w.account, "branch", w.branch, "state", w.state,
                "created", w.created);
    }

    Map<String, Object> flowJson(Flow f) {
        return obj("content", f.content, "amount", f.amount, "created", f.created);
    }

    Map<String, Object> productJson(Product p) {
        return obj("id", p.id, "index", p.index, "key", p.key, "name", p.name, "price", p.price,
                "value", p.value, "intro", p.intro, "created", p.created);
    }

    Map<String, Object> orderJson(Order o) {
        return obj("id", o.id, "name", o.name, "price", o.price, "payment", o.payment, "deduct", 0.0,
                "state", o.state, "ioskey", null, "created", o.created);
    }
}
