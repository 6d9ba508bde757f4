/* Part of the stand-in gateway server (stubs/server): a stand-in for the Restream API that the restream live
   setup calls at config.ini [Restream] apiUrl (this server's /restream). A sign-in service, so a plain one: /login
   sends the browser straight back to redirect_uri with a one-time code, /oauth/token trades that code (same client
   and redirect_uri) for a bearer token, /v2/user/streamKey gives that token's stream key and /v2/server/all the
   ingest servers (one, RTMP on this machine). /guide.html is the plain guide page. */
package stubs.server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class RestreamApi {
    private final SecureRandom random = new SecureRandom();
    /** One-time code to the client_id and redirect_uri it was given for. */
    private final Map<String, String[]> codes = new HashMap<>();
    /** Access token to its stream key. */
    private final Map<String, String> streamKeys = new HashMap<>();

    private String randomHex(int bytes) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes; i++) out.append(String.format("%02x", random.nextInt(256)));
        return out.toString();
    }

    synchronized Object handle(GatewayServer.Request r) throws UnsupportedEncodingException {
        String path = r.path.substring("/restream".length());
        switch (path) {
            case "/guide.html":
                return new GatewayServer.Reply(200, "text/html", "<html><head><meta charset=\"utf-8\"></head><body>"
                        + "<h1>Restream</h1><p>Sign in to Restream from the live setup, then pick Restream as the"
                        + " destination: the app asks for your stream key and ingest server and streams there.</p>"
                        + "</body></html>");
            case "/login": {
                String redirect = r.get("redirect_uri");
                if (redirect.isEmpty() || r.get("client_id").isEmpty() || !"code".equals(r.get("response_type"))) {
                    return new GatewayServer.Reply(400, "text/plain", "client_id, redirect_uri and response_type=code are needed");
                }
                String code = randomHex(12);
                codes.put(code, new String[] {r.get("client_id"), redirect});
                GatewayServer.Reply reply = new GatewayServer.Reply(302, "text/html", "");
                reply.headers.put("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                        + "&state=" + URLEncoder.encode(r.get("state"), "UTF-8"));
                return reply;
            }
            case "/oauth/token": {
                String[] given = codes.remove(r.get("code"));
                if (!"authorization_code".equals(r.get("grant_type")) || given == null
                        || !given[0].equals(r.get("client_id")) || !given[1].equals(r.get("redirect_uri"))) {
                    return new GatewayServer.Reply(400, "application/json", Json.write(Json.obj("error", "invalid_grant")));
                }
                String token = randomHex(16);
                streamKeys.put(token, "re_" + randomHex(10));
                return Json.obj("access_token", token, "token_type", "Bearer", "expires_in", 3600);
            }
            default:
                break;
        }
        String authorization = r.authorization == null ? "" : r.authorization;
        String key = streamKeys.get(authorization.replaceFirst("(?i)^Bearer\\s+", ""));
        if (key == null) {
            return new GatewayServer.Reply(401, "application/json", Json.write(Json.obj("error", "invalid_token")));
        }
        if (path.equals("/v2/user/streamKey")) {
            return Json.obj("streamKey", key);
        }
        if (path.equals("/v2/server/all")) {
            String host = r.host.replaceAll(":\\d+$", "");
            return Arrays.asList(Json.obj("id", 1, "name", "This machine", "url", host, "rtmpUrl", "rtmp://" + host + "/live",
                    "latitude", 0, "longitude", 0));
        }
        return new GatewayServer.Reply(404, "text/plain", "not found");
    }
}
