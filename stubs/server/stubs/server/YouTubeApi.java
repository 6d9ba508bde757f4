/* Part of the stand-in gateway server (stubs/server): a stand-in for the YouTube Data API v3 live calls the app
   makes through google-api-services-youtube, whose root config.ini [Live] youtubeRootUrl points at (this server's
   /youtube-api/). It keeps the broadcasts and streams the app inserts, binds them, moves a broadcast through
   testing, live and complete, updates its privacy, deletes it, and lists its chat messages, which a user of the
   stand-in adds with POST youtube/v3/liveChat/messages. It cannot see the RTMP ingest, so a bound stream counts as
   active from the first status check, which the app makes once its encoder has started. Any bearer token is
   taken; the Google sign-in itself is the Play services stand-in's. */
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class YouTubeApi {
    private final Map<String, Map<String, Object>> broadcasts = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> streams = new LinkedHashMap<>();
    private final List<Map<String, Object>> chat = new ArrayList<>();
    private int lastId;

    private static GatewayServer.Reply error(int code, String message) {
        return new GatewayServer.Reply(code, "application/json", Json.write(Json.obj("error", Json.obj("code", code,
                "message", message, "errors", Arrays.asList(Json.obj("message", message, "reason", "invalid"))))));
    }

    private String newId(String prefix) {
        return prefix + Integer.toString(++lastId, 36) + Long.toString(System.nanoTime() % 46656, 36);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> part(Map<String, Object> resource, String name) {
        Object value = resource.get(name);
        if (!(value instanceof Map)) {
            value = new LinkedHashMap<String, Object>();
            resource.put(name, value);
        }
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(GatewayServer.Request r) {
        try {
            Object parsed = Json.parse(r.body);
            if (parsed instanceof Map) return (Map<String, Object>) parsed;
        } catch (IllegalArgumentException e) {
            // not JSON: an empty resource
        }
        return new LinkedHashMap<>();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, Object> list(String kind, Map<String, Object> item) {
        List<Object> items = new ArrayList<>();
        if (item != null) items.add(item);
        return Json.obj("kind", kind, "pageInfo", Json.obj("totalResults", items.size(), "resultsPerPage", 5),
                "items", items);
    }

    synchronized Object handle(GatewayServer.Request r) {
        if (r.authorization == null || !r.authorization.matches("(?i)Bearer\\s+\\S+")) {
            return error(401, "Login Required");
        }
        String path = r.path.replaceFirst("^/youtube-api/youtube/v3/", "");
        String method = r.method.toUpperCase();
        switch (method + " " + path) {
            case "POST liveBroadcasts": {
                Map<String, Object> broadcast = body(r);
                String id = newId("b");
                broadcast.put("kind", "youtube#liveBroadcast");
                broadcast.put("id", id);
                part(broadcast, "snippet").put("liveChatId", "chat" + id);
                part(broadcast, "snippet").put("publishedAt", now());
                part(broadcast, "status").put("lifeCycleStatus", "created");
                part(broadcast, "contentDetails");
                broadcasts.put(id, broadcast);
                return broadcast;
            }
            case "PUT liveBroadcasts": {
                Map<String, Object> change = body(r);
                Map<String, Object> broadcast = broadcasts.get(String.valueOf(change.get("id")));
                if (broadcast == null) return error(404, "Broadcast not found");
                for (String name : r.get("part").split(",")) {
                    name = name.trim();
                    if (change.get(name) instanceof Map) {
                        Map<String, Object> target = part(broadcast, name);
                        for (Map.Entry<?, ?> entry : ((Map<?, ?>) change.get(name)).entrySet()) {
                            if (!"lifeCycleStatus".equals(entry.getKey())) target.put(String.valueOf(entry.getKey()), entry.getValue());
                        }
                    }
                }
                return broadcast;
            }
            case "DELETE liveBroadcasts":
                if (broadcasts.remove(r.get("id")) == null) return error(404, "Broadcast not found");
                return new GatewayServer.Reply(204, "application/json", "");
            case "GET liveBroadcasts":
                return list("youtube#liveBroadcastListResponse", broadcasts.get(r.get("id")));
            case "POST liveBroadcasts/bind": {
                Map<String, Object> broadcast = broadcasts.get(r.get("id"));
                if (broadcast == null) return error(404, "Broadcast not found");
                if (!r.get("streamId").isEmpty() && !streams.containsKey(r.get("streamId"))) {
                    return error(404, "Stream not found");
                }
                part(broadcast, "contentDetails").put("boundStreamId", r.get("streamId"));
                part(broadcast, "status").put("lifeCycleStatus", r.get("streamId").isEmpty() ? "created" : "ready");
                return broadcast;
            }
            case "POST liveBroadcasts/transition": {
                Map<String, Object> broadcast = broadcasts.get(r.get("id"));
                if (broadcast == null) return error(404, "Broadcast not found");
                Map<String, Object> status = part(broadcast, "status");
                String from = String.valueOf(status.get("lifeCycleStatus"));
                String to = r.get("broadcastStatus");
                Map<String, Object> stream = streams.get(String.valueOf(part(broadcast, "contentDetails").get("boundStreamId")));
                boolean active = stream != null && "active".equals(part(stream, "status").get("streamStatus"));
                boolean allowed = (to.equals("testing") && from.equals("ready") && active)
                        || (to.equals("live") && (from.equals("testing") || from.equals("ready")) && active)
                        || (to.equals("complete") && (from.equals("live") || from.equals("testing")));
                if (!allowed) return error(403, "Invalid transition from " + from + " to " + to);
                status.put("lifeCycleStatus", to);
                if (to.equals("live")) part(broadcast, "snippet").put("actualStartTime", now());
                if (to.equals("complete")) part(broadcast, "snippet").put("actualEndTime", now());
                return broadcast;
            }
            case "POST liveStreams": {
                Map<String, Object> stream = body(r);
                String id = newId("s");
                stream.put("kind", "youtube#liveStream");
                stream.put("id", id);
                String host = r.host.replaceAll(":\\d+$", "");
                part(stream, "cdn").put("ingestionInfo", Json.obj("streamName", "key-" + id,
                        "ingestionAddress", "rtmp://" + host + "/live2", "backupIngestionAddress", "rtmp://" + host + "/live2?backup=1"));
                part(stream, "status").put("streamStatus", "ready");
                streams.put(id, stream);
                return stream;
            }
            case "GET liveStreams": {
                Map<String, Object> stream = streams.get(r.get("id"));
                if (stream != null && "ready".equals(part(stream, "status").get("streamStatus"))) {
                    for (Map<String, Object> broadcast : broadcasts.values()) {
                        if (stream.get("id").equals(part(broadcast, "contentDetails").get("boundStreamId"))) {
                            part(stream, "status").put("streamStatus", "active");
                        }
                    }
                }
                return list("youtube#liveStreamListResponse", stream);
            }
            case "POST liveChat/messages": {
                Map<String, Object> message = body(r);
                Map<String, Object> snippet = part(message, "snippet");
                Object details = snippet.get("textMessageDetails");
                String text = details instanceof Map ? String.valueOf(((Map<?, ?>) details).get("messageText")) : "";
                message.put("kind", "youtube#liveChatMessage");
                message.put("id", newId("m"));
                snippet.put("type", "textMessageEvent");
                snippet.put("publishedAt", now());
                snippet.put("hasDisplayContent", true);
                snippet.put("displayMessage", text);
                String name = r.get("name").isEmpty() ? "Viewer" : r.get("name");
                message.put("authorDetails", Json.obj("channelId", "channel-" + name, "displayName", name,
                        "profileImageUrl", "", "isChatOwner", false));
                chat.add(message);
                return message;
            }
            case "GET liveChat/messages": {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> message : chat) {
                    if (r.get("liveChatId").equals(part(message, "snippet").get("liveChatId"))) items.add(message);
                }
                return Json.obj("kind", "youtube#liveChatMessageListResponse", "pollingIntervalMillis", 5000,
                        "pageInfo", Json.obj("totalResults", items.size(), "resultsPerPage", items.size()), "items", items);
            }
            default:
                return error(404, "Not found: " + method + " " + path);
        }
    }
}
