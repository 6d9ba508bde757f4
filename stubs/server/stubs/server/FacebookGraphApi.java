/* Part of the stand-in gateway server (stubs/server): a stand-in for the few Facebook Graph API calls of the live
   setup, which config.ini [Live] graphUrl points at (this server's /graph/v3.2/). It keeps the live videos the app
   creates (POST {owner}/live_videos), their permalink, privacy and status, ends and deletes them, and lists their
   comments and reactions, which a user of the stand-in adds with POST {video}/comments (message, name) and
   POST {video}/reactions (type, name). It cannot see the RTMPS ingest, so a new video (UNPUBLISHED) counts as LIVE
   from the first status check, which the app makes once its encoder has started. The user's pages and groups are
   the folders under facebook/pages/ and facebook/groups/ of the server's file folder, each named as its page or
   group, with its picture.png and, for a group, privacy.txt (OPEN, CLOSED or SECRET; OPEN when there is none).
   Any non-empty access_token is taken; the sign-in itself is the Facebook SDK stand-in's. */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FacebookGraphApi {
    private static final class Video {
        String id;
        String owner;
        String status = "UNPUBLISHED";
        final Map<String, Object> fields = new LinkedHashMap<>();
        final List<Map<String, Object>> comments = new ArrayList<>();
        final List<Map<String, Object>> reactions = new ArrayList<>();
    }

    private final Map<String, Video> videos = new LinkedHashMap<>();
    private long lastId = 10000000000L;
    private final File fileRoot;

    FacebookGraphApi(File fileRoot) {
        this.fileRoot = fileRoot;
    }

    private static GatewayServer.Reply error(int status, String type, int code, String message) {
        return new GatewayServer.Reply(status, "application/json",
                Json.write(Json.obj("error", Json.obj("message", message, "type", type, "code", code))));
    }

    private static String viewer(GatewayServer.Request r) {
        return String.valueOf(Math.abs((long) r.get("access_token").hashCode()));
    }

    synchronized Object handle(GatewayServer.Request r) throws IOException {
        if (r.body.trim().startsWith("{")) {
            Object body = Json.parse(r.body);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) body).entrySet()) {
                r.params.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        // The Graph API also checks that the token is valid and refuses an unknown or expired one
        // with an OAuthException of code 190. Here only an empty token is refused.
        if (r.get("access_token").isEmpty()) {
            return error(400, "OAuthException", 104, "An access token is required to request this resource.");
        }
        String[] path = r.path.replaceFirst("^/graph/(v\\d+\\.\\d+/)?", "").split("/");
        String method = r.method.toUpperCase();
        if (path.length == 2 && path[1].equals("live_videos") && method.equals("POST")) {
            Video video = new Video();
            video.id = String.valueOf(++lastId);
            video.owner = path[0];
            video.fields.put("description", r.get("description"));
            video.fields.put("privacy", r.get("privacy"));
            videos.put(video.id, video);
            String host = r.host.replaceAll(":\\d+$", "");
            // The ingest URLs name this server's host, whereas the Graph API hands out its own
            // RTMPS ingest address.
            return Json.obj("id", video.id, "stream_url", "rtmp://" + host + "/rtmp/" + video.id,
                    "secure_stream_url", "rtmps://" + host + ":443/rtmp/" + video.id);
        }
        if (path.length == 2 && (path[1].equals("groups") || path[1].equals("accounts")) && method.equals("GET")) {
            boolean pages = path[1].equals("accounts");
            File dir = new File(fileRoot, "facebook/" + (pages ? "pages" : "groups"));
            String[] names = dir.list();
            names = names == null ? new String[0] : names;
            Arrays.sort(names);
            List<Object> data = new ArrayList<>();
            for (String name : names) {
                String id = String.valueOf(Math.abs((long) (dir.getName() + "/" + name).hashCode()));
                Map<String, Object> item = Json.obj("id", id, "name", name);
                if (new File(dir, name + "/picture.png").isFile()) {
                    item.put("picture", Json.obj("data", Json.obj("url", "http://" + r.host + "/files/facebook/" + dir.getName()
                            + "/" + URLEncoder.encode(name, "UTF-8") + "/picture.png")));
                }
                if (pages) {
                    // A page token here is built from the page id and a hash of the user's token,
                    // so the same user and page get the same token each time. The Graph API issues
                    // an opaque token instead.
                    item.put("access_token", "page-" + id + "-" + viewer(r));
                } else {
                    File privacy = new File(dir, name + "/privacy.txt");
                    item.put("privacy", privacy.isFile() ? new String(Files.readAllBytes(privacy.toPath()), StandardCharsets.UTF_8).trim() : "OPEN");
                }
                data.add(item);
            }
            return Json.obj("data", data);
        }
        Video video = videos.get(path[0]);
        if (video == null) {
            return error(404, "GraphMethodException", 100, "Object " + path[0] + " does not exist");
        }
        if (path.length == 1) {
            switch (method) {
                case "GET":
                    if (r.get("fields").equals("permalink_url")) {
                        return Json.obj("id", video.id, "permalink_url", "/" + video.owner + "/videos/" + video.id + "/");
                    }
                    if (video.status.equals("UNPUBLISHED")) video.status = "LIVE";
                    Map<String, Object> reply = Json.obj("id", video.id, "status", video.status);
                    reply.putAll(video.fields);
                    return reply;
                case "POST":
                    if ("true".equals(r.get("end_live_video"))) {
                        video.status = "LIVE_STOPPED";
                        return Json.obj("id", video.id);
                    }
                    for (String key : new String[] {"description", "privacy"}) {
                        if (r.params.containsKey(key)) video.fields.put(key, r.get(key));
                    }
                    return Json.obj("success", true);
                case "DELETE":
                    videos.remove(video.id);
                    return Json.obj("success", true);
                default:
                    break;
            }
        }
        if (path.length == 2 && (path[1].equals("comments") || path[1].equals("reactions"))) {
            boolean comments = path[1].equals("comments");
            List<Map<String, Object>> list = comments ? video.comments : video.reactions;
            if (method.equals("POST")) {
                String id = video.id + "_" + (list.size() + 1);
                String name = r.get("name").isEmpty() ? "Viewer" : r.get("name");
                list.add(comments ? Json.obj("id", id, "message", r.get("message"), "from", Json.obj("id", viewer(r), "name", name))
                        : Json.obj("id", viewer(r), "name", name, "type", r.get("type").isEmpty() ? "LIKE" : r.get("type")));
                return Json.obj("id", id);
            }
            if (method.equals("GET")) {
                List<Map<String, Object>> ordered = new ArrayList<>(list);
                if (comments && "reverse_chronological".equals(r.get("order"))) java.util.Collections.reverse(ordered);
                int limit = Math.max(1, r.getInt("limit", 25));
                // The after value is a plain item offset, and the reply's paging carries only
                // next. The Graph API pages with opaque cursors under paging.cursors (before and
                // after) and adds previous after the first page.
                int after = Math.max(0, r.getInt("after", 0));
                List<Object> page = new ArrayList<>(ordered.subList(Math.min(after, ordered.size()),
                        Math.min(after + limit, ordered.size())));
                Map<String, Object> reply = Json.obj("data", page);
                if (after + limit < ordered.size()) {
                    StringBuilder next = new StringBuilder("http://").append(r.host).append(r.path).append("?after=")
                            .append(after + limit);
                    for (Map.Entry<String, String> param : r.params.entrySet()) {
                        if (param.getKey().equals("after")) continue;
                        next.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                    reply.put("paging", Json.obj("next", next.toString()));
                }
                return reply;
            }
        }
        return error(400, "GraphMethodException", 100, "Unsupported " + method.toLowerCase() + " request");
    }
}
