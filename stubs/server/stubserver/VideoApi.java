// Stands in for the app's backend: videos (feeds, detail, upload, my videos, likes, comments, share,
// download), the library lists (history, watch later, liked), playlists, users' homes with follows
// and fans, and search (results, suggestions, hot keywords).
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.State.now;
import static stubserver.State.obj;

class VideoApi {

    static void register(Backend b, State s) {
        // feeds
        b.route("GET", "/video/recommend", r ->
                obj("videos", s.videosJson(State.page(online(s), r, 10), r.user)));
        b.route("GET", "/video/fashion", r -> {
            List<State.Video> list = online(s);
            Collections.sort(list, Comparator.comparingInt((State.Video v) -> -v.views)
                    .thenComparingInt(v -> -likes(s, v)));
            return obj("videos", s.videosJson(State.page(list, r, 10), r.user));
        });
        b.route("GET", "/video/follow", r -> {
            State.User u = r.needUser();
            List<State.User> followed = followsOf(s, u.id);
            List<State.Video> list = new ArrayList<>();
            for (State.Video v : online(s)) {
                if (s.follow(u.id, v.userId) != null) {
                    list.add(v);
                }
            }
            return obj("videos", s.videosJson(State.page(list, r, 10), u), "follows", s.usersJson(followed, u));
        });

        // upload and my videos
        b.route("POST", "/video/upload", r -> {
            State.User u = r.needUser();
            String title = r.need("title", "请输入标题");
            Request.Upload file = r.files.get("video");
            if (file == null || file.size == 0) {
                throw new Request.Fail(400, "请选择视频文件");
            }
            State.Video v = new State.Video();
            v.id = s.nextId();
            v.userId = u.id;
            v.title = title;
            v.intro = r.param("intro") == null ? "" : r.param("intro");
            v.original = Boolean.parseBoolean(String.valueOf(r.param("original")).trim());
            v.width = r.intParam("width", 0);
            v.height = r.intParam("height", 0);
            v.duration = r.longParam("duration", 0);
            v.file = s.fileUrl(file.name);
            v.length = (int) file.size;
            Request.Upload cover = r.files.get("cover");
            v.cover = s.fileUrl(cover != null && cover.size > 0 ? cover.name : State.DEFAULT_COVER);
            v.created = v.changed = now();
            s.videos.put(v.id, v);
            u.type = "creator";
            return obj("video", s.videoJson(v, u));
        });
        b.route("GET", "/user/video", r -> {
            State.User u = r.needUser();
            return obj("videos", s.videosJson(State.page(s.videosOf(u.id, false), r, 10), u));
        });

        // library lists (before /user/video/{id})
        b.route("GET", "/user/video/history", r -> {
            State.User u = r.needUser();
            return obj("videos", s.videosJson(State.page(s.marked(s.history, u.id), r, 10), u));
        });
        b.route("DELETE", "/user/video/history", r -> {
            State.User u = r.needUser();
            s.history.removeIf(m -> m.userId.equals(u.id));
            return obj();
        });
        b.route("GET", "/user/video/later", r -> {
            State.User u = r.needUser();
            return obj("videos", s.videosJson(State.page(s.marked(s.later, u.id), r, 10), u));
        });
        b.route("POST", "/user/video/later/*", r -> {
            State.User u = r.needUser();
            s.mark(s.later, u.id, video(s, r.var(0)).id);
            return obj();
        });
        b.route("GET", "/user/video/like", r -> {
            State.User u = r.needUser();
            List<State.Video> list = new ArrayList<>();
            for (State.Like l : State.newestFirst(s.likes)) {
                State.Video v = s.videos.get(l.videoId);
                if (l.userId.equals(u.id) && "like".equals(l.attitude) && v != null) {
                    list.add(v);
                }
            }
            return obj("videos", s.videosJson(State.page(list, r, 20), u));
        });
        b.route("POST", "/user/video/*", r -> {
            State.Video v = myVideo(s, r);
            if (r.param("title") != null) {
                v.title = r.need("title", "请输入标题");
            }
            if (r.param("intro") != null) {
                v.intro = r.param("intro");
            }
            if (r.param("original") != null) {
                v.original = Boolean.parseBoolean(r.param("original").trim());
            }
            Request.Upload cover = r.files.get("cover");
            if (cover != null && cover.size > 0) {
                v.cover = s.fileUrl(cover.name);
            }
            v.changed = now();
            return obj("video", s.videoJson(v, r.user));
        });
        b.route("DELETE", "/user/video/*", r -> {
            State.Video v = myVideo(s, r);
            s.videos.remove(v.id);
            s.comments.removeIf(c -> c.videoId.equals(v.id));
            s.likes.removeIf(l -> l.videoId.equals(v.id));
            s.history.removeIf(m -> m.videoId.equals(v.id));
            s.later.removeIf(m -> m.videoId.equals(v.id));
            for (State.Playlist p : s.playlists.values()) {
                p.videoIds.remove(v.id);
            }
            return obj();
        });

        // interactions
        b.route("GET", "/video/comment/*", r -> obj("comments", comments(s, video(s, r.var(0)), r.user)));
        b.route("POST", "/video/comment/*", r -> {
            State.User u = r.needUser();
            State.Video v = video(s, r.var(0));
            State.Comment c = new State.Comment();
            c.id = s.nextId();
            c.videoId = v.id;
            c.userId = u.id;
            c.content = r.need("content", "评论内容不能为空");
            c.created = now();
            s.comments.add(c);
            if (!v.userId.equals(u.id)) {
                s.message(v.userId, "comment", v.id, u.name + " 评论了你的视频",
                        u.name + " 评论了你的视频《" + v.title + "》：" + c.content, u.avatar);
            }
            return obj("comment", s.commentJson(c, u));
        });
        b.route("POST", "/video/like/*", r -> attitude(s, r, "like"));
        b.route("POST", "/video/dislike/*", r -> attitude(s, r, "dislike"));
        b.route("DELETE", "/video/unlike/*", r -> {
            State.User u = r.needUser();
            State.Video v = video(s, r.var(0));
            State.Like l = s.like(u.id, v.id);
            if (l == null || !"like".equals(l.attitude)) {
                throw new Request.Fail(400, "你还没有赞过这个视频");
            }
            s.likes.remove(l);
            return obj("video", s.videoJson(v, u));
        });
        b.route("POST", "/video/share/*", r -> {
            State.Video v = video(s, r.var(0));
            return obj("title", v.title, "intro", v.intro, "cover", v.cover,
                    "url", s.baseUrl + "/share/video/" + v.id);
        });
        b.route("GET", "/video/download/*", r -> {
            State.User u = r.needUser();
            State.Video v = video(s, r.var(0));
            if (u.vipExpired <= now()) {
                throw new Request.Fail(403, "开通VIP后才能下载视频");
            }
            String quality = r.param("quality");
            if (quality != null && !quality.equals(v.quality)) {
                throw new Request.Fail(404, "没有该画质的文件");
            }
            return obj("video", s.videoJson(v, u));
        });
        b.route("GET", "/video/*", r -> {
            State.Video v = video(s, r.var(0));
            v.views++;
            if (r.user != null) {
                s.mark(s.history, r.user.id, v.id);
            }
            return obj("video", s.videoJson(v, r.user),
                    "videos", s.videosJson(next(s, v, r.param("playlist")), r.user),
                    "comments", comments(s, v, r.user),
                    "files", s.filesJson(v));
        });

        // playlists
        b.route("GET", "/user/playlist", r -> {
            State.User u = r.needUser();
            return obj("playlists", s.playlistsJson(State.page(playlistsOf(s, u.id), r, 10), u));
        });
        b.route("POST", "/user/playlist", r -> {
            State.User u = r.needUser();
            State.Playlist p = new State.Playlist();
            p.name = r.need("name", "请输入列表名称");
            p.intro = r.param("intro") == null ? "" : r.param("intro");
            Request.Upload cover = r.files.get("cover");
            if (cover != null && cover.size > 0) {
                p.cover = s.fileUrl(cover.name);
            }
            p.id = s.nextId();
            p.userId = u.id;
            p.created = p.changed = now();
            s.playlists.put(p.id, p);
            return obj("playlist", s.playlistJson(p, u));
        });
        b.route("POST", "/user/playlist/video/*", r -> {
            State.Playlist p = myPlaylist(s, r);
            State.Video v = video(s, r.need("video", "请选择视频"));
            if (p.videoIds.contains(v.id)) {
                throw new Request.Fail(400, "该视频已在列表中");
            }
            p.videoIds.add(v.id);
            p.changed = now();
            return obj();
        });
        b.route("DELETE", "/user/playlist/video/*", r -> {
            State.Playlist p = myPlaylist(s, r);
            if (!p.videoIds.remove(r.need("video", "请选择视频"))) {
                throw new Request.Fail(404, "该视频不在列表中");
            }
            p.changed = now();
            return obj();
        });
        b.route("POST", "/user/playlist/*", r -> {
            State.Playlist p = myPlaylist(s, r);
            if (r.param("name") != null) {
                p.name = r.need("name", "请输入列表名称");
            }
            if (r.param("intro") != null) {
                p.intro = r.param("intro");
            }
            Request.Upload cover = r.files.get("cover");
            if (cover != null && cover.size > 0) {
                p.cover = s.fileUrl(cover.name);
            }
            p.changed = now();
            return obj("playlist", s.playlistJson(p, r.user));
        });
        b.route("DELETE", "/user/playlist/*", r -> {
            s.playlists.remove(myPlaylist(s, r).id);
            return obj();
        });
        b.route("GET", "/playlist/*", r -> {
            State.Playlist p = playlist(s, r.var(0));
            p.views++;
            return obj("playlist", s.playlistJson(p, r.user), "videos", s.videosJson(s.playlistVideos(p), r.user));
        });
        b.route("POST", "/playlist/share/*", r -> {
            State.Playlist p = playlist(s, r.var(0));
            return obj("title", p.name, "intro", p.intro, "cover", s.playlistCover(p),
                    "url", s.baseUrl + "/share/playlist/" + p.id);
        });

        // users' homes, follows and fans
        b.route("GET", "/home/video/*", r ->
                obj("videos", s.videosJson(s.videosOf(user(s, r.var(0)).id, true), r.user)));
        b.route("GET", "/home/playlist/*", r ->
                obj("playlists", s.playlistsJson(playlistsOf(s, user(s, r.var(0)).id), r.user)));
        b.route("POST", "/home/follow/*", r -> {
            State.User u = r.needUser();
            State.User other = user(s, r.var(0));
            if (other.id.equals(u.id)) {
                throw new Request.Fail(400, "不能关注自己");
            }
            if (s.follow(u.id, other.id) == null) {
                State.Follow f = new State.Follow();
                f.followerId = u.id;
                f.followeeId = other.id;
                f.created = now();
                s.follows.add(f);
                s.message(other.id, "follow", u.id, u.name + " 关注了你", u.name + " 关注了你", u.avatar);
            }
            return obj("user", s.userJson(other, u));
        });
        b.route("DELETE", "/home/follow/*", r -> {
            State.User u = r.needUser();
            State.User other = user(s, r.var(0));
            s.follows.remove(s.follow(u.id, other.id));
            return obj("user", s.userJson(other, u));
        });
        b.route("GET", "/home/follow/*", r ->
                obj("follows", s.usersJson(State.page(followsOf(s, user(s, r.var(0)).id), r, 20), r.user)));
        b.route("GET", "/home/fan/*", r ->
                obj("fans", s.usersJson(State.page(fansOf(s, user(s, r.var(0)).id), r, 20), r.user)));
        b.route("GET", "/home/*", r -> {
            State.User u = user(s, r.var(0));
            return obj("videos", s.videosJson(s.videosOf(u.id, true), r.user), "user", s.userJson(u, r.user));
        });
        b.route("GET", "/user/follow", r ->
                obj("follows", s.usersJson(State.page(followsOf(s, r.needUser().id), r, 20), r.user)));
        b.route("GET", "/user/fan", r ->
                obj("fans", s.usersJson(State.page(fansOf(s, r.needUser().id), r, 20), r.user)));

        // search
        b.route("POST", "/search", r -> {
            String keyword = r.need("keyword", "请输入搜索内容");
            if (r.intParam("offset", 0) == 0) {
                Integer n = s.searches.remove(keyword);
                s.searches.put(keyword, n == null ? 1 : n + 1); // re-put: the latest search goes last
            }
            String k = keyword.toLowerCase();
            List<Object[]> found = new ArrayList<>(); // {created, json}
            for (State.Video v : online(s)) {
                if (v.title.toLowerCase().contains(k)) {
                    found.add(new Object[]{v.created, obj("id", v.id, "type", "video", "title", v.title,
                            "cover", v.cover, "intro", v.intro, "duration", v.duration, "created", v.created,
                            "user", s.userJson(s.user(v.userId), r.user),
                            "count", State.count(v.views, likes(s, v), 0, 0, 0, 0, 0, 0))});
                }
            }
            for (State.Playlist p : State.newestFirst(new ArrayList<>(s.playlists.values()))) {
                if (p.name.toLowerCase().contains(k)) {
                    found.add(new Object[]{p.created, obj("id", p.id, "type", "playlist", "title", p.name,
                            "cover", s.playlistCover(p), "intro", p.intro, "duration", 0L, "created", p.created,
                            "user", s.userJson(s.user(p.userId), r.user),
                            "count", State.count(p.views, 0, 0, 0, 0, 0, 0, s.playlistVideos(p).size()))});
                }
            }
            Collections.sort(found, (x, y) -> Long.compare((Long) y[0], (Long) x[0])); // stable: videos first on ties
            List<Object> results = new ArrayList<>();
            for (Object[] o : State.page(found, r, 10)) {
                results.add(o[1]);
            }
            return obj("results", results);
        });
        b.route("GET", "/search/suggest", r -> {
            String k = r.param("keyword") == null ? "" : r.param("keyword").trim().toLowerCase();
            Set<String> titles = new LinkedHashSet<>();
            if (!k.isEmpty()) {
                for (State.Video v : online(s)) {
                    if (titles.size() < 10 && v.title.toLowerCase().contains(k)) {
                        titles.add(v.title);
                    }
                }
                for (State.Playlist p : State.newestFirst(new ArrayList<>(s.playlists.values()))) {
                    if (titles.size() < 10 && p.name.toLowerCase().contains(k)) {
                        titles.add(p.name);
                    }
                }
            }
            return obj("suggests", new ArrayList<>(titles));
        });
        b.route("GET", "/search/hot", r -> {
            List<String> keys = State.newestFirst(new ArrayList<>(s.searches.keySet()));
            Collections.sort(keys, (x, y) -> s.searches.get(y) - s.searches.get(x)); // stable: recent first on ties
            return obj("keywords", keys.subList(0, Math.min(10, keys.size())));
        });

        // the pages behind shared links
        b.route("GET", "/share/video/*", r -> {
            State.Video v = video(s, r.var(0));
            return page(v.title, "<video src=\"" + v.file + "\" poster=\"" + v.cover + "\" controls></video><p>"
                    + html(v.intro) + "</p>");
        });
        b.route("GET", "/share/playlist/*", r -> {
            State.Playlist p = playlist(s, r.var(0));
            StringBuilder items = new StringBuilder("<p>" + html(p.intro) + "</p><ul>");
            for (State.Video v : s.playlistVideos(p)) {
                items.append("<li><a href=\"").append(s.baseUrl).append("/share/video/").append(v.id).append("\">")
                        .append(html(v.title)).append("</a></li>");
            }
            return page(p.name, items.append("</ul>").toString());
        });
    }

    // ---- helpers ----

    /** Online videos, newest first. */
    private static List<State.Video> online(State s) {
        List<State.Video> list = new ArrayList<>();
        for (State.Video v : State.newestFirst(new ArrayList<>(s.videos.values()))) {
            if ("online".equals(v.state)) {
                list.add(v);
            }
        }
        return list;
    }

    private static int likes(State s, State.Video v) {
        int n = 0;
        for (State.Like l : s.likes) {
            if (l.videoId.equals(v.id) && "like".equals(l.attitude)) {
                n++;
            }
        }
        return n;
    }

    private static State.Video video(State s, String id) {
        State.Video v = s.videos.get(id);
        if (v == null) {
            throw new Request.Fail(404, "视频不存在");
        }
        return v;
    }

    private static State.Video myVideo(State s, Request r) {
        State.User u = r.needUser();
        State.Video v = video(s, r.var(0));
        if (!v.userId.equals(u.id)) {
            throw new Request.Fail(403, "只能修改自己的视频");
        }
        return v;
    }

    private static State.User user(State s, String id) {
        State.User u = s.user(id);
        if (u == null) {
            throw new Request.Fail(404, "用户不存在");
        }
        return u;
    }

    private static State.Playlist playlist(State s, String id) {
        State.Playlist p = s.playlists.get(id);
        if (p == null) {
            throw new Request.Fail(404, "播放列表不存在");
        }
        return p;
    }

    private static State.Playlist myPlaylist(State s, Request r) {
        State.User u = r.needUser();
        State.Playlist p = playlist(s, r.var(0));
        if (!p.userId.equals(u.id)) {
            throw new Request.Fail(403, "只能修改自己的播放列表");
        }
        return p;
    }

    private static List<State.Playlist> playlistsOf(State s, String userId) {
        List<State.Playlist> list = new ArrayList<>();
        for (State.Playlist p : State.newestFirst(new ArrayList<>(s.playlists.values()))) {
            if (p.userId.equals(userId)) {
                list.add(p);
            }
        }
        return list;
    }

    private static List<State.User> followsOf(State s, String userId) {
        List<State.User> list = new ArrayList<>();
        for (State.Follow f : State.newestFirst(s.follows)) {
            if (f.followerId.equals(userId)) {
                list.add(s.user(f.followeeId));
            }
        }
        return list;
    }

    private static List<State.User> fansOf(State s, String userId) {
        List<State.User> list = new ArrayList<>();
        for (State.Follow f : State.newestFirst(s.follows)) {
            if (f.followeeId.equals(userId)) {
                list.add(s.user(f.followerId));
            }
        }
        return list;
    }

    private static List<Map<String, Object>> comments(State s, State.Video v, State.User viewer) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (State.Comment c : State.newestFirst(s.comments)) {
            if (c.videoId.equals(v.id)) {
                list.add(s.commentJson(c, viewer));
            }
        }
        return list;
    }

    /** Like or dislike; either replaces the other. The owner hears of a new like. */
    private static Map<String, Object> attitude(State s, Request r, String attitude) {
        State.User u = r.needUser();
        State.Video v = video(s, r.var(0));
        State.Like l = s.like(u.id, v.id);
        if (l == null) {
            l = new State.Like();
            l.userId = u.id;
            l.videoId = v.id;
            s.likes.add(l);
        } else {
            s.likes.remove(l);
            s.likes.add(l); // the latest vote goes last, so the liked list is newest first
        }
        boolean changed = !attitude.equals(l.attitude);
        l.attitude = attitude;
        l.timestamp = now();
        if (changed && "like".equals(attitude) && !v.userId.equals(u.id)) {
            s.message(v.userId, "like", v.id, u.name + " 赞了你的视频",
                    u.name + " 赞了你的视频《" + v.title + "》", u.avatar);
        }
        return obj("video", s.videoJson(v, u));
    }

    /** What plays next: the playlist's following videos when opened from one, else other videos. */
    private static List<State.Video> next(State s, State.Video v, String playlistId) {
        List<State.Video> list = new ArrayList<>();
        State.Playlist p = playlistId == null ? null : s.playlists.get(playlistId);
        if (p != null && p.videoIds.contains(v.id)) {
            List<State.Video> items = s.playlistVideos(p);
            for (int i = items.indexOf(v) + 1; i < items.size(); i++) {
                list.add(items.get(i));
            }
            return list;
        }
        List<State.Video> others = new ArrayList<>();
        for (State.Video o : online(s)) {
            if (!o.id.equals(v.id)) {
                (o.userId.equals(v.userId) ? list : others).add(o);
            }
        }
        list.addAll(others);
        return list.subList(0, Math.min(10, list.size()));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>" + body + "</body></html>";
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
