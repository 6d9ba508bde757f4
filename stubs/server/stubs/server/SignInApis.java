/* Part of the stand-in gateway server (stubs/server): plain stand-ins for the sign-in services the member login asks
   once the provider's app or page has answered, which config.ini points at ([Wechat] apiUrl, [Sina] apiUrl,
   [Instagram] authUrl and apiUrl), so that no run calls the providers' own hosts.
   - WeChat (/wechat/): sns/oauth2/access_token trades a one-time code from the WeChat app (appid, code,
     grant_type=authorization_code) for an access token and the openid of the app's account; sns/userinfo gives the
     profile of that openid to its token.
   - Weibo (/weibo/): 2/users/show.json gives the profile of uid; any access token the Weibo app issued is taken.
   - Instagram (/instagram/): oauth/authorize/ (client_id, redirect_uri, response_type=token) sends the browser back to
     redirect_uri#access_token=...; v1/users/self gives that token's account.
   Each service has one account for an app key: its name is name.txt and its picture avatar.png in the service's
   folder (wechat/, weibo/, instagram/) under the server's file folder; without name.txt it is "<service> user <id>". */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class SignInApis {
    private final File fileRoot;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> usedCodes = new HashSet<>();
    /** Access token to the account it was issued for. */
    private final Map<String, String> tokens = new HashMap<>();

    SignInApis(File fileRoot) {
        this.fileRoot = fileRoot;
    }

    private String newToken(String account) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 16; i++) token.append(String.format("%02x", random.nextInt(256)));
        tokens.put(token.toString(), account);
        return token.toString();
    }

    /** The account's name: the service folder's name.txt. */
    private String name(String service, String title, String id) throws IOException {
        File file = new File(fileRoot, service + "/name.txt");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : title + " user " + id;
    }

    /** The account's picture: the service folder's avatar.png, where there is one. */
    private String avatar(GatewayServer.Request r, String service) {
        return new File(fileRoot, service + "/avatar.png").isFile() ? "http://" + r.host + "/files/" + service + "/avatar.png" : "";
    }

    private static GatewayServer.Reply error(int status, Map<String, Object> body) {
        return new GatewayServer.Reply(status, "application/json", Json.write(body));
    }

    synchronized Object handle(GatewayServer.Request r) throws IOException {
        switch (r.path) {
            case "/wechat/sns/oauth2/access_token": {
                String code = r.get("code");
                if (r.get("appid").isEmpty() || !"authorization_code".equals(r.get("grant_type")) || code.isEmpty()
                        || !usedCodes.add(code)) {
                    return Json.obj("errcode", 40029, "errmsg", "invalid code");
                }
                String openid = "o" + UUID.nameUUIDFromBytes(("wechat:" + r.get("appid")).getBytes(StandardCharsets.UTF_8))
                        .toString().replace("-", "");
                return Json.obj("access_token", newToken(openid), "expires_in", 7200, "refresh_token", newToken(openid),
                        "openid", openid, "scope", "snsapi_userinfo");
            }
            case "/wechat/sns/userinfo": {
                String openid = r.get("openid");
                if (openid.isEmpty() || !openid.equals(tokens.get(r.get("access_token")))) {
                    return Json.obj("errcode", 40001, "errmsg", "invalid credential, access_token is invalid");
                }
                return Json.obj("openid", openid, "nickname", name("wechat", "WeChat", openid), "headimgurl", avatar(r, "wechat"));
            }
            case "/weibo/2/users/show.json": {
                if (r.get("access_token").isEmpty() || !r.get("uid").matches("\\d+")) {
                    return error(400, Json.obj("error", "auth faild!", "error_code", 21301, "request", "/2/users/show.json"));
                }
                String uid = r.get("uid");
                String name = name("weibo", "Weibo", uid);
                return Json.obj("id", Long.parseLong(uid), "idstr", uid, "screen_name", name, "name", name, "gender", "n",
                        "avatar_large", avatar(r, "weibo"));
            }
            case "/instagram/oauth/authorize/": {
                String redirect = r.get("redirect_uri");
                if (r.get("client_id").isEmpty() || redirect.isEmpty() || !"token".equals(r.get("response_type"))) {
                    return new GatewayServer.Reply(400, "text/plain", "client_id, redirect_uri and response_type=token are needed");
                }
                String id = String.valueOf(Math.abs((long) ("instagram:" + r.get("client_id")).hashCode()));
                GatewayServer.Reply reply = new GatewayServer.Reply(302, "text/html", "");
                reply.headers.put("Location", redirect + "#access_token=" + URLEncoder.encode(newToken(id), "UTF-8"));
                return reply;
            }
            case "/instagram/v1/users/self": {
                String id = tokens.get(r.get("access_token"));
                if (id == null) {
                    return error(400, Json.obj("meta", Json.obj("code", 400, "error_type", "OAuthAccessTokenException",
                            "error_message", "The access_token provided is invalid.")));
                }
                String name = name("instagram", "Instagram", id);
                return Json.obj("meta", Json.obj("code", 200), "data", Json.obj("id", id, "username", name, "full_name", name,
                        "profile_picture", avatar(r, "instagram")));
            }
            default:
                return new GatewayServer.Reply(404, "text/plain", "not found");
        }
    }
}
