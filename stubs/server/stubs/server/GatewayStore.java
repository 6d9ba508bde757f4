/* Part of the stand-in gateway server (stubs/server): the state and the service.php operations. It keeps in
   memory what the app sends (devices, members, albums and their pages, comments, likes, follows, messages, blocks,
   lives, feedback, abuse reports, storage orders, logs) and answers each Fun/op with the shapes the app parses:
   RetCode 1 with the payload, 0 with Msg, 999 for a login that was signed out elsewhere, 998 for a full space.
   Changes carry a tick (epoch seconds, raised by one where needed) that the app's paged and TickSync lists use.
   SMS codes and password look-ups are printed to standard output, where the user of the stand-in reads them.
   StoragePayment asks GatewayServer.playStore whether the purchase was paid: like the billing stand-in it answers
   unpaid unless a test sets it; a paid order adds its plan's GB to the member's space.
   What the service's owner publishes it reads from files under its file folder, which a run or a test fills:
   homemsg.properties (the home message), version.properties (the newest release), brand.properties (the brand app's
   pages), ad/ (the start-up ad and its link.txt), scene/, fonts/ and mag/ (the templates); a change to the home
   message or to the templates is announced through the inform lists. */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import static stubs.server.Json.obj;

final class GatewayStore {
    /** Free space each member gets, in GB. */
    private static final int STORAGE_GB = 1;
    private static final int SYNC_PAGE = 20;
    /** Operations a signed-out or replaced login may still call. */
    private static final Set<String> SIGN_IN_OPS = new HashSet<>(Arrays.asList("mem/login", "mem/register",
            "mem/pwdLookup", "sms/getRegisterCode", "sms/getLoginCode", "sms/login", "sms/register"));

    private final GatewayServer server;
    private final SecureRandom random = new SecureRandom();
    private int lastTick;
    private int lastSeq = 100000;

    private final Set<String> tokens = new HashSet<>();
    private final Map<String, String> salts = new HashMap<>();
    private final List<Member> members = new ArrayList<>();
    private final Map<String, Member> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<Album> albums = new ArrayList<>();
    private final List<Row> follows = new ArrayList<>();
    private final List<Row> likes = new ArrayList<>();
    private final List<Row> comments = new ArrayList<>();
    private final List<Row> albumMsgs = new ArrayList<>();
    private final List<Row> msgs = new ArrayList<>();
    private final List<Row> blocks = new ArrayList<>();
    private final List<Row> lives = new ArrayList<>();
    private final List<Row> reports = new ArrayList<>();
    private final List<Row> orders = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();

    /** One stored thing: its own number, the tick of its last change, the tick it was deleted at (0 = alive). */
    static class Row {
        int seq;
        int tick;
        int deleted;
        Member owner;
        final Map<String, Object> fields = new LinkedHashMap<>();

        Object get(String key) {
            return fields.get(key);
        }
    }

    static final class Member {
        int nbr;
        int tick;
        String userid = "";
        String passwd = "";
        String loginInfo = "";
        String albumConfig = "[]";
        String followMsg = "";
        int getmsgTime;
        int storageGb = STORAGE_GB;
        final Map<String, String> profile = new LinkedHashMap<>();
    }

    static final class Album extends Row {
        String nbr;
        int added;
        String coverUrl = "";
        long coverBytes;
        final List<String[]> pages = new ArrayList<>();
        final List<String[]> attachments = new ArrayList<>();
        final Map<String, String> pageUrls = new HashMap<>();
        final Map<String, String> attachUrls = new LinkedHashMap<>();
        final Map<String, Long> sizes = new HashMap<>();
    }

    GatewayStore(GatewayServer server) {
        this.server = server;
        nextTick();
    }

    private int nextTick() {
        lastTick = Math.max(lastTick + 1, now());
        return lastTick;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format("%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> reply = obj("RetCode", 1);
        reply.putAll(obj(pairs));
        return reply;
    }

    private static Map<String, Object> fail(String msg) {
        return obj("RetCode", 0, "Msg", msg);
    }

    private static Map<String, Object> signInFirst() {
        return fail("Please sign in first");
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String item : list.split(",")) {
            if (!item.trim().isEmpty()) out.add(item.trim());
        }
        return out;
    }

    // ---- endpoints other than service.php

    Object gateway(GatewayServer.Request r) {
        return obj("RetCode", 1, "AppServer", r.host, "HTTPS", "off", "UploadServer", Arrays.asList(r.host));
    }

    synchronized Object log(GatewayServer.Request r) {
        logs.add(r.body.isEmpty() ? Json.write(r.params) : r.body);
        return obj("RetCode", 1);
    }

    synchronized Object bugReport(GatewayServer.Request r) {
        logs.add(Json.write(obj("bugreport", r.params)));
        String msg = r.get("msg");
        System.out.println("[bugreport] " + r.get("appname") + " (" + r.get("Type") + "): "
                + (msg.contains("\n") ? msg.substring(0, msg.indexOf('\n')) : msg));
        return new GatewayServer.Reply(200, "text/plain", "OK");
    }

    synchronized Object sharePage(GatewayServer.Request r) {
        Album album = findAlbum(r.get("nbr"));
        if (album == null || !"1".equals(album.get("public_yn"))) {
            return new GatewayServer.Reply(404, "text/html", "<html><body>Album not found</body></html>");
        }
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(str(album.get("name")))).append("</title></head><body><h1>")
                .append(escape(str(album.get("name")))).append("</h1>");
        for (Object url : pageUrls(album)) html.append("<p><img src=\"").append(url).append("\" width=\"100%\"></p>");
        return new GatewayServer.Reply(200, "text/html", html.append("</body></html>").toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    // ---- what the owner put under the file folder

    private File held(String name) {
        return new File(server.getFileRoot(), name);
    }

    /** A held properties file (UTF-8), one key a reply field; empty when there is none. */
    private Properties properties(String name) throws IOException {
        Properties values = new Properties();
        if (held(name).isFile()) {
            try (Reader in = Files.newBufferedReader(held(name).toPath(), StandardCharsets.UTF_8)) {
                values.load(in);
            }
        }
        return values;
    }

    private String text(String name) throws IOException {
        return held(name).isFile() ? new String(Files.readAllBytes(held(name).toPath()), StandardCharsets.UTF_8).trim() : "";
    }

    private static int number(Properties values, String key) {
        try {
            return Integer.parseInt(values.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The address a held file is served at; a web address stays as it is, and a missing file gives "". */
    private String served(GatewayServer.Request r, String name) {
        if (!held(name).isFile()) return name.contains("://") ? name : "";
        StringBuilder url = new StringBuilder("http://").append(r.host).append("/files");
        for (String part : name.split("/")) url.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8));
        return url.toString();
    }

    private static long newest(File file) {
        long at = file.lastModified();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) at = Math.max(at, newest(child));
        }
        return at;
    }

    /** When a held file or folder, or anything in it, last changed (epoch seconds; 0 when there is none). */
    private int changed(String name) {
        return (int) (newest(held(name)) / 1000);
    }

    // ---- service.php

    synchronized Object service(GatewayServer.Request r) throws IOException {
        String fun = r.get("Fun");
        String op = r.get("op");
        if (fun.isEmpty() && (op.equals("token") || op.equals("register"))) {
            return registerDevice(r);
        }
        if (fun.equals("policy")) {
            return new GatewayServer.Reply(200, "text/html", "<html><head><meta charset=\"utf-8\"></head><body>"
                    + "<h1>Privacy</h1><p>This is a local test server. It keeps what the app sends in memory and"
                    + " the files it uploads in its own folder, and gives them to no one else.</p></body></html>");
        }
        if (fun.equals("ns") && op.startsWith("redirect")) {
            return redirect(r);
        }
        String salt = salts.get(r.get("devCode"));
        if (salt != null && !md5(r.get("devCode") + salt + op).substring(0, 6).equals(r.get("chk"))) {
            return fail("Check code does not match; register the device again");
        }
        String loginInfo = r.get("logininfo");
        Member me = null;
        if (!loginInfo.isEmpty()) {
            me = sessions.get(loginInfo);
            boolean current = me != null && loginInfo.equals(me.loginInfo);
            if (!current) {
                if (!SIGN_IN_OPS.contains(fun + "/" + op)) {
                    return obj("RetCode", 999, "Msg", "This account was signed out; please sign in again");
                }
                me = null;
            }
        }
        switch (fun) {
            case "":
                return general(r, op);
            case "mem":
                return mem(r, op, me);
            case "sms":
                return sms(r, op);
            case "follow":
                return follow(r, op, me);
            case "live":
                return live(r, op, me);
            case "msg":
                return msg(r, op, me);
            case "album":
                return album(r, op, me);
            case "cache":
                return cache(r, op, me);
            case "so":
                return so(r, op, me);
            case "ns":
                if (op.equals("getHomeMsg")) {
                    // MsgImg may name a held image; IsPopup and IsDefault are 1 or 0.
                    Properties msg = properties("homemsg.properties");
                    return ok("MsgImg", served(r, msg.getProperty("MsgImg", "")), "MsgContent",
                            msg.getProperty("MsgContent", ""), "RedirectUrl", msg.getProperty("RedirectUrl", ""),
                            "IsPopup", number(msg, "IsPopup"), "PopupTitle", msg.getProperty("PopupTitle", ""),
                            "PopupBttn", msg.getProperty("PopupBttn", ""), "IsDefault", number(msg, "IsDefault"));
                }
                break;
            case "base":
                if (op.equals("getInformList")) {
                    // The calls the app is to make again: the home message's, when it changed after the app's Tick.
                    List<Object> rows = new ArrayList<>();
                    if (changed("homemsg.properties") > r.getInt("Tick", 0)) {
                        rows.add(obj("Fun", "ns", "op", "getHomeMsg", "Params", obj()));
                    }
                    return ok("Tick", now(), "Rows", rows);
                }
                break;
            case "brand":
                if (op.equals("gwappUrl")) {
                    // url_def, and the simplified (url_s) and traditional (url_t) Chinese pages, which default to it.
                    Properties brand = properties("brand.properties");
                    String page = brand.getProperty("url_def", "");
                    if (page.isEmpty()) return fail("No brand app address is set on this server");
                    return ok("url_s", brand.getProperty("url_s", page), "url_t", brand.getProperty("url_t", page),
                            "url_def", page);
                }
                break;
            default:
                break;
        }
        return fail("Unknown operation " + fun + "/" + op);
    }

    private Object registerDevice(GatewayServer.Request r) {
        if (r.get("op").equals("token")) {
            String token = randomHex(16);
            tokens.add(token);
            return ok("token", token);
        }
        String token = r.get("token");
        String devCode = r.get("devCode");
        if (!tokens.contains(token) || !md5(devCode + "CHK_SALT" + token).substring(0, 6).equals(r.get("chk"))) {
            return fail("Device registration refused");
        }
        tokens.remove(token);
        String salt = randomHex(8);
        salts.put(devCode, salt);
        return ok("salt", salt);
    }

    private Object redirect(GatewayServer.Request r) {
        String target = r.get("RedirectUrl");
        if (!target.isEmpty()) {
            GatewayServer.Reply reply = new GatewayServer.Reply(302, "text/html", "");
            reply.headers.put("Location", target);
            return reply;
        }
        return homePage(r);
    }

    /** The web home (and the news home without a redirect): links to the public albums' share pages. */
    synchronized Object homePage(GatewayServer.Request r) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>Public albums</h1>");
        for (Album album : albums) {
            if (album.deleted == 0 && "1".equals(album.get("public_yn")) && isComplete(album)) {
                html.append("<p><a href=\"").append(shareLink(r, album)).append("\">")
                        .append(escape(str(album.get("name")))).append("</a></p>");
            }
        }
        return new GatewayServer.Reply(200, "text/html", html.append("</body></html>").toString());
    }

    private Object general(GatewayServer.Request r, String op) throws IOException {
        if (op.equals("version")) {
            // The newest release (version, displayVersion, versionInfo, upgradeUrl): offered (2) to an older app,
            // forced (1) when forced=true.
            Properties release = properties("version.properties");
            int newest = number(release, "version");
            if (r.getInt("ver", 0) >= newest) return obj("RetCode", 0);
            return obj("RetCode", "true".equals(release.getProperty("forced")) ? 1 : 2, "versionInfo",
                    release.getProperty("versionInfo", ""), "version", String.valueOf(newest), "displayVersion",
                    release.getProperty("displayVersion", String.valueOf(newest)), "upgradeUrl",
                    release.getProperty("upgradeUrl", ""));
        }
        if (op.equals("getConfig")) {
            // The start-up ad: the first file (by name) under the file folder's ad/; a tap opens ad/link.txt's page.
            String[] ads = held("ad").list((dir, name) -> !name.equals("link.txt"));
            if (ads == null || ads.length == 0) return ok();
            Arrays.sort(ads);
            return ok("Loading", obj("img", served(r, "ad/" + ads[0]), "url", text("ad/link.txt")));
        }
        return fail("Unknown operation " + op);
    }

    // ---- members

    private Member memberByNbr(String nbr) {
        for (Member m : members) {
            if (String.valueOf(m.nbr).equals(nbr)) return m;
        }
        return null;
    }

    private Member memberByUserid(String userid) {
        for (Member m : members) {
            if (m.userid.equalsIgnoreCase(userid)) return m;
        }
        return null;
    }

    private Member memberByMobile(String mobile) {
        for (Member m : members) {
            if (mobile.equals(m.profile.get("mobile"))) return m;
        }
        return null;
    }

    private Member newMember(String userid, String name) {
        Member m = new Member();
        m.nbr = ++lastSeq;
        m.tick = nextTick();
        m.userid = userid;
        for (String key : new String[] {"name", "real_name", "gender", "birth", "birth_ym", "photo", "mobile", "email"}) {
            m.profile.put(key, "");
        }
        m.profile.put("name", name);
        m.profile.put("public_yn", "1");
        members.add(m);
        return m;
    }

    private Map<String, Object> memInfo(Member m) {
        Map<String, Object> info = obj("UserNbr", String.valueOf(m.nbr), "userid", m.userid);
        info.putAll(m.profile);
        info.put("BindMobile", m.profile.get("mobile"));
        info.put("getmsg_time", String.valueOf(m.getmsgTime));
        info.put("UserTick", m.tick);
        return info;
    }

    /** Starts a new login for the member; the one before it, on another device, is signed out. */
    private Map<String, Object> signIn(Member m) {
        m.loginInfo = randomHex(16);
        sessions.put(m.loginInfo, m);
        return ok("logininfo", m.loginInfo, "meminfo", memInfo(m));
    }

    private Object mem(GatewayServer.Request r, String op, Member me) throws IOException {
        switch (op) {
            case "login": {
                Member m = memberByUserid(r.get("userid"));
                if (m == null || m.passwd.isEmpty() || !m.passwd.equals(r.get("passwd"))) {
                    return fail("Wrong account or password");
                }
                return signIn(m);
            }
            case "register": {
                String userid = r.get("userid");
                if (userid.isEmpty()) return fail("Account is empty");
                Member m = memberByUserid(userid);
                if ("1".equals(r.get("fb_yn"))) {
                    if (m == null) {
                        m = newMember(userid, r.get("name"));
                        m.profile.put("email", r.get("email"));
                        m.profile.put("gender", r.get("gender"));
                        m.profile.put("birth", r.get("birth"));
                        m.profile.put("photo", r.get("photoUrl"));
                    }
                    return signIn(m);
                }
                if (m != null) return fail("This account is already registered");
                if (r.get("passwd").isEmpty()) return fail("Password is empty");
                m = newMember(userid, r.get("name"));
                m.passwd = r.get("passwd");
                if (userid.contains("@")) m.profile.put("email", userid);
                return signIn(m);
            }
            case "pwdLookup": {
                Member m = memberByUserid(r.get("userid"));
                if (m == null || m.passwd.isEmpty()) return fail("No such account");
                System.out.println("[mail] password of " + m.userid + ": " + m.passwd);
                return ok();
            }
            case "getUserInfo": {
                List<Object> rows = new ArrayList<>();
                for (String nbr : split(r.get("UserNbr"))) {
                    Member m = memberByNbr(nbr);
                    if (m != null) rows.add(userRow(m));
                }
                return ok("Rows", rows);
            }
            default:
                break;
        }
        if (me == null) return signInFirst();
        switch (op) {
            case "meminfo":
                return ok("meminfo", memInfo(me));
            case "update": {
                for (String key : new String[] {"name", "real_name", "gender", "birth", "birth_ym", "public_yn"}) {
                    if (r.params.containsKey(key)) me.profile.put(key, r.get(key));
                }
                GatewayServer.Upload photo = r.files.get("Photo");
                if (photo != null) {
                    me.profile.put("photo", server.saveFile(r, "member/" + me.nbr + "/" + nextTick(), photo));
                }
                me.tick = nextTick();
                return ok("meminfo", memInfo(me));
            }
            case "signout":
                sessions.remove(me.loginInfo);
                me.loginInfo = "";
                return ok();
            case "chgpasswd":
                if (!me.passwd.equals(r.get("oldpasswd"))) return fail("Old password is wrong");
                if (r.get("newpasswd").isEmpty()) return fail("Password is empty");
                me.passwd = r.get("newpasswd");
                return ok();
            case "bindMobile": {
                String mobile = r.get("mobile");
                if (!takeSmsCode(mobile, r.get("smscode"))) return fail("Wrong verification code");
                Member other = memberByMobile(mobile);
                if (other != null && other != me) return fail("This number is bound to another account");
                me.profile.put("mobile", mobile);
                me.tick = nextTick();
                return ok("meminfo", memInfo(me));
            }
            case "getStorageInfo":
                return ok("StorageInfo", obj("StorageUsed", String.valueOf(storageUsed(me)), "StorageGb", me.storageGb,
                        "expire", ""));
            case "feedback": {
                Row row = addRow(reports, me);
                row.fields.put("Content", r.get("Content"));
                GatewayServer.Upload image = r.files.get("Image");
                if (image != null) row.fields.put("Image", server.saveFile(r, "feedback/" + row.seq, image));
                System.out.println("[feedback] from " + me.userid + ": " + r.get("Content"));
                return ok();
            }
            case "getAlbumConfig":
                return ok("AlbumConfig", me.albumConfig);
            case "setAlbumConfig":
                me.albumConfig = r.get("AlbumConfig");
                return ok();
            default:
                return fail("Unknown operation mem/" + op);
        }
    }

    private Map<String, Object> userRow(Member m) {
        return obj("UserNbr", String.valueOf(m.nbr), "UserName", m.profile.get("name"), "UserPhoto",
                m.profile.get("photo"), "UserVip", 0, "UserTick", m.tick);
    }

    private Object sms(GatewayServer.Request r, String op) {
        String mobile = r.get("mobile");
        if (mobile.isEmpty()) return fail("Mobile number is empty");
        switch (op) {
            case "getRegisterCode":
                if (memberByMobile(mobile) != null) return fail("This number is already registered");
                return sendSmsCode(mobile);
            case "getLoginCode":
                if (memberByMobile(mobile) == null) return fail("No account uses this number");
                return sendSmsCode(mobile);
            case "login": {
                Member m = memberByMobile(mobile);
                if (m == null) return fail("No account uses this number");
                if (!takeSmsCode(mobile, r.get("smscode"))) return fail("Wrong verification code");
                return signIn(m);
            }
            case "register": {
                if (memberByMobile(mobile) != null) return fail("This number is already registered");
                if (!takeSmsCode(mobile, r.get("smscode"))) return fail("Wrong verification code");
                Member m = newMember(mobile, r.get("name"));
                m.profile.put("mobile", mobile);
                return signIn(m);
            }
            default:
                return fail("Unknown operation sms/" + op);
        }
    }

    private Object sendSmsCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[sms] code for " + mobile + ": " + code);
        return ok();
    }

    private boolean takeSmsCode(String mobile, String code) {
        if (code.isEmpty() || !code.equals(smsCodes.get(mobile))) return false;
        smsCodes.remove(mobile);
        return true;
    }

    // ---- shared list forms

    private Row addRow(List<Row> list, Member owner) {
        Row row = new Row();
        row.seq = ++lastSeq;
        row.tick = nextTick();
        row.owner = owner;
        list.add(row);
        return row;
    }

    private void delete(Row row) {
        if (row.deleted == 0) {
            row.deleted = nextTick();
            row.tick = row.deleted;
        }
    }

    private static <T extends Row> List<T> select(List<T> list, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (T row : list) {
            if (keep.test(row)) out.add(row);
        }
        return out;
    }

    /**
     * The paged form (_lastTick, _page, _pageSize): rows changed after _lastTick, oldest change first, one page of
     * them; Deleted lists what was deleted after _lastTick; IsFinish on the last page; Tick to send next time.
     */
    private <T extends Row> Map<String, Object> paged(GatewayServer.Request r, List<T> mine, String rowsKey,
            Function<T, Object> view, Function<T, Object> deletedId) {
        int last = r.getInt("_lastTick", 0);
        int page = Math.max(0, r.getInt("_page", 0));
        int size = r.getInt("_pageSize", 20);
        if (size <= 0) size = 20;
        List<T> changed = select(mine, row -> row.deleted == 0 && row.tick > last);
        changed.sort(Comparator.comparingInt(row -> row.tick));
        List<Object> rows = new ArrayList<>();
        for (int i = page * size; i < Math.min(changed.size(), (page + 1) * size); i++) {
            rows.add(view.apply(changed.get(i)));
        }
        List<Object> deleted = new ArrayList<>();
        if (last > 0) {
            for (T row : mine) {
                if (row.deleted > last) deleted.add(deletedId.apply(row));
            }
        }
        return ok(rowsKey, rows, "Deleted", deleted, "IsFinish", (page + 1) * size >= changed.size() ? 1 : 0,
                "Tick", lastTick);
    }

    /**
     * The TickSync form: newest first. Forward (Tick = newest known) gives what is newer, or the newest page with
     * IsNext=1 when there is more than a page of it; backward (Tick = oldest known) gives the page older than that.
     */
    private <T extends Row> Map<String, Object> tickSync(GatewayServer.Request r, boolean forward, List<T> all,
            Function<T, Object> view, Function<T, Object> deletedId) {
        int tick = r.getInt("Tick", 0);
        List<T> candidates = select(all, row -> row.deleted == 0
                && (tick <= 0 || (forward ? row.tick > tick : row.tick < tick)));
        candidates.sort((a, b) -> Integer.compare(b.tick, a.tick));
        List<Object> rows = new ArrayList<>();
        int tickMin = tick;
        for (int i = 0; i < Math.min(SYNC_PAGE, candidates.size()); i++) {
            rows.add(view.apply(candidates.get(i)));
            tickMin = candidates.get(i).tick;
        }
        List<Object> deleted = new ArrayList<>();
        if (forward && tick > 0) {
            for (T row : all) {
                if (row.deleted > tick) deleted.add(deletedId.apply(row));
            }
        }
        return ok("TickMax", forward ? lastTick : tick, "TickMin", tickMin,
                "IsNext", candidates.size() > SYNC_PAGE ? 1 : 0, "Deleted", deleted, "Rows", rows);
    }

    private static boolean isNew(String op) {
        return op.endsWith("NewList");
    }

    // ---- follow

    private Row findFollow(Member from, Member to) {
        for (Row row : follows) {
            if (row.deleted == 0 && row.owner == from && row.get("UserNbr").equals(String.valueOf(to.nbr))) return row;
        }
        return null;
    }

    private Object follow(GatewayServer.Request r, String op, Member me) {
        if (op.equals("followerNewList") || op.equals("followerOldList")) {
            String nbr = r.get("UserNbr");
            return tickSync(r, isNew(op), select(follows, row -> row.get("UserNbr").equals(nbr)),
                    row -> obj("FollowSeq", row.seq, "added", row.get("added"), "UserNbr", String.valueOf(row.owner.nbr)),
                    row -> row.seq);
        }
        if (op.equals("followingNewList") || op.equals("followingOldList")) {
            String nbr = r.get("UserNbr");
            return tickSync(r, isNew(op), select(follows, row -> String.valueOf(row.owner.nbr).equals(nbr)),
                    row -> obj("FollowSeq", row.seq, "added", row.get("added"), "UserNbr", row.get("UserNbr")),
                    row -> row.seq);
        }
        if (me == null) return signInFirst();
        switch (op) {
            case "addFollow": {
                Member target = memberByNbr(r.get("UserNbr"));
                if (target == null) return fail("No such member");
                if (target == me) return fail("You cannot follow yourself");
                Row row = findFollow(me, target);
                if (row == null) {
                    row = addRow(follows, me);
                    row.fields.put("UserNbr", String.valueOf(target.nbr));
                    row.fields.put("added", now());
                    // The followed member's auto-reply reaches the new follower as a message from them.
                    if (!target.followMsg.isEmpty() && !blocked(me, target)) storeMsg(target, me, "text", target.followMsg);
                }
                return ok("FollowSeq", row.seq);
            }
            case "delFollow":
                for (Row row : follows) {
                    if (row.owner == me && String.valueOf(row.seq).equals(r.get("FollowSeq"))) delete(row);
                }
                return ok();
            case "myFollowList":
                return paged(r, select(follows, row -> row.owner == me), "Data",
                        row -> obj("FollowSeq", row.seq, "UserNbr", row.get("UserNbr"), "added", row.get("added")),
                        row -> row.seq);
            case "albumNewList": {
                Set<String> followed = new HashSet<>();
                for (Row row : follows) {
                    if (row.deleted == 0 && row.owner == me) followed.add(str(row.get("UserNbr")));
                }
                List<Album> theirs = select(albums, a -> followed.contains(String.valueOf(a.owner.nbr))
                        && isComplete(a) && ("1".equals(a.get("public_yn")) || a.deleted != 0));
                return tickSync(r, true, theirs, a -> obj("AlbumNbr", a.nbr, "ShareImageUrl", shareImageUrl(a),
                        "AlbumTick", a.tick, "added", a.added, "UserNbr", String.valueOf(a.owner.nbr)), a -> a.nbr);
            }
            default:
                return fail("Unknown operation follow/" + op);
        }
    }

    // ---- live

    private Object live(GatewayServer.Request r, String op, Member me) throws IOException {
        if (me == null) return signInFirst();
        switch (op) {
            case "addLive": {
                Row row = addRow(lives, me);
                for (String key : new String[] {"name", "type", "duration", "added", "liveUrl"}) {
                    row.fields.put(key, r.get(key));
                }
                GatewayServer.Upload image = r.files.get("Image");
                row.fields.put("Image", image == null ? "" : server.saveFile(r, "live/" + row.seq, image));
                return ok("liveId", row.seq);
            }
            case "delLive": {
                List<String> ids = split(r.get("liveId"));
                for (Row row : lives) {
                    if (row.owner == me && ids.contains(String.valueOf(row.seq))) delete(row);
                }
                return ok();
            }
            case "myLiveList":
                return paged(r, select(lives, row -> row.owner == me), "Data", row -> {
                    Map<String, Object> view = obj("liveId", row.seq);
                    view.putAll(row.fields);
                    view.put("type", Integer.valueOf(str(row.get("type")).isEmpty() ? "0" : str(row.get("type"))));
                    return view;
                }, row -> row.seq);
            default:
                return fail("Unknown operation live/" + op);
        }
    }

    // ---- msg

    private boolean blocked(Member by, Member who) {
        for (Row row : blocks) {
            if (row.deleted == 0 && row.owner == by && row.get("UserNbr").equals(String.valueOf(who.nbr))) return true;
        }
        return false;
    }

    private Object msg(GatewayServer.Request r, String op, Member me) throws IOException {
        if (me == null) return signInFirst();
        switch (op) {
            case "sendMsg": {
                Member to = memberByNbr(r.get("ChatId"));
                if (to == null) return fail("No such member");
                if (blocked(to, me)) return fail("This member does not take your messages");
                String mediaUrl = r.get("MediaUrl");
                String extra = r.get("Extra");
                Row[] pair = storeMsg(me, to, r.get("MsgType"), r.get("Content"));
                if (r.files.containsKey("Upfile_0")) {
                    mediaUrl = server.saveFile(r, "msg/" + pair[0].seq, r.files.get("Upfile_0"));
                }
                if (r.files.containsKey("Upfile_1")) {
                    extra = server.saveFile(r, "msg/" + pair[0].seq + "/thumb", r.files.get("Upfile_1"));
                }
                for (Row row : pair) {
                    row.fields.put("MediaUrl", mediaUrl);
                    row.fields.put("Extra", extra);
                }
                return ok("MsgSeq", pair[0].seq, "Time", pair[0].get("Time"), "MediaUrl", mediaUrl, "Extra", extra);
            }
            case "getMsg": {
                Map<String, Object> reply = paged(r, select(msgs, row -> row.owner == me), "Rows", row -> {
                    Map<String, Object> view = obj("MsgSeq", row.seq);
                    view.putAll(row.fields);
                    return view;
                }, row -> row.seq);
                if (Integer.valueOf(1).equals(reply.get("IsFinish"))) me.getmsgTime = now();
                return reply;
            }
            case "delMsg": {
                List<String> seqs = split(r.get("MsgSeqs"));
                for (Row row : msgs) {
                    if (row.owner == me && seqs.contains(String.valueOf(row.seq))) delete(row);
                }
                return ok();
            }
            case "delAllMsg":
                for (Row row : msgs) {
                    if (row.owner == me && row.get("ChatId").equals(r.get("ChatId"))) delete(row);
                }
                return ok();
            case "setFollowMsg":
                me.followMsg = r.get("FollowMsg");
                return ok();
            case "getFollowMsg":
                return ok("FollowMsg", me.followMsg);
            case "addBlock": {
                Member who = memberByNbr(r.get("UsrNbr"));
                if (who == null) return fail("No such member");
                for (Row row : blocks) {
                    if (row.deleted == 0 && row.owner == me && row.get("UserNbr").equals(String.valueOf(who.nbr))) {
                        return ok("BlockSeq", row.seq);
                    }
                }
                Row row = addRow(blocks, me);
                row.fields.put("UserNbr", String.valueOf(who.nbr));
                return ok("BlockSeq", row.seq);
            }
            case "delBlock": {
                List<String> seqs = split(r.get("BlockSeqs"));
                for (Row row : blocks) {
                    if (row.owner == me && seqs.contains(String.valueOf(row.seq))) delete(row);
                }
                return ok();
            }
            case "getBlockList":
                return paged(r, select(blocks, row -> row.owner == me), "Rows",
                        row -> obj("BlockSeq", row.seq, "UserNbr", row.get("UserNbr")), row -> row.seq);
            case "msglist":
                return notices(me, r.getInt("tick", 0));
            default:
                return fail("Unknown operation msg/" + op);
        }
    }

    /** Stores a message as both sides keep it: the sender's copy (FromMe 1), then the receiver's (FromMe 0). */
    private Row[] storeMsg(Member from, Member to, String type, String content) {
        Row[] pair = {addRow(msgs, from), addRow(msgs, to)};
        int time = now();
        for (Row row : pair) {
            row.fields.put("Time", time);
            row.fields.put("ChatId", String.valueOf(row == pair[0] ? to.nbr : from.nbr));
            row.fields.put("FromMe", row == pair[0] ? 1 : 0);
            row.fields.put("MsgType", type);
            row.fields.put("Content", content);
            row.fields.put("MediaUrl", "");
            row.fields.put("Extra", "");
        }
        return pair;
    }

    /** The member's notices newer than tick, oldest first: chat messages to them ("Main"), album comments/likes ("wfAlbum"). */
    private Map<String, Object> notices(Member me, int tick) {
        List<Row> rows = select(msgs, row -> row.owner == me && row.deleted == 0 && Integer.valueOf(0).equals(row.get("FromMe")));
        rows.addAll(select(albumMsgs, row -> row.owner == me && row.deleted == 0));
        rows.removeIf(row -> row.tick <= tick);
        rows.sort((a, b) -> Integer.compare(a.tick, b.tick));
        List<Object> content = new ArrayList<>();
        for (Row row : rows) {
            if (msgs.contains(row)) {
                Member from = memberByNbr(str(row.get("ChatId")));
                content.add(obj("T", "Main", "alert", (from == null ? "" : from.profile.get("name")) + ": "
                        + str(row.get("Content")), "category", "msg", "R", row.get("ChatId"), "ST", "text"));
            } else {
                Member from = memberByNbr(str(row.get("UserNbr")));
                Album a = findAlbum(str(row.get("AlbumNbr")));
                content.add(obj("T", "wfAlbum", "alert", (from == null ? "" : from.profile.get("name"))
                        + ("C".equals(row.get("Type")) ? " commented " : " liked ") + (a == null ? "" : str(a.get("name"))),
                        "category", "album", "R", row.get("AlbumNbr"), "ST", row.get("Type")));
            }
        }
        return ok("Content", content, "tick", String.valueOf(rows.isEmpty() ? Math.max(tick, lastTick) : rows.get(rows.size() - 1).tick));
    }

    // ---- album

    private Album findAlbum(String nbr) {
        for (Album a : albums) {
            if (a.nbr.equals(nbr) && a.deleted == 0) return a;
        }
        return null;
    }

    private static boolean isComplete(Album a) {
        for (String[] page : a.pages) {
            if (!a.pageUrls.containsKey(page[0])) return false;
        }
        for (String[] attach : a.attachments) {
            if (!a.attachUrls.containsKey(attach[0])) return false;
        }
        return !a.pages.isEmpty();
    }

    private static List<Object> pageUrls(Album a) {
        List<Object> urls = new ArrayList<>();
        for (String[] page : a.pages) {
            if (a.pageUrls.containsKey(page[0])) urls.add(a.pageUrls.get(page[0]));
        }
        return urls;
    }

    private static String shareImageUrl(Album a) {
        if (!a.coverUrl.isEmpty()) return a.coverUrl;
        List<Object> urls = pageUrls(a);
        return urls.isEmpty() ? "" : urls.get(0).toString();
    }

    private static String shareLink(GatewayServer.Request r, Album a) {
        return "http://" + r.host + "/album.php?nbr=" + a.nbr;
    }

    private boolean visible(Album a, Member me) {
        return a.owner == me || ("1".equals(a.get("public_yn")) && isComplete(a));
    }

    private int count(List<Row> list, Album a) {
        return select(list, row -> row.deleted == 0 && a.nbr.equals(row.get("AlbumNbr"))).size();
    }

    private long storageUsed(Member m) {
        long used = 0;
        for (Album a : albums) {
            if (a.owner == m && a.deleted == 0) {
                for (Long size : a.sizes.values()) used += size;
                used += a.coverBytes;
            }
        }
        return used;
    }

    /** Reads img_req / attach_req: [{fname, fsize}, ...]. */
    private static List<String[]> fileList(String json) {
        List<String[]> files = new ArrayList<>();
        for (Object item : Json.parseArray(json)) {
            if (item instanceof Map) {
                Map<?, ?> file = (Map<?, ?>) item;
                files.add(new String[] {str(file.get("fname")), str(file.get("fsize"))});
            }
        }
        return files;
    }

    private Map<String, Object> albumStat(GatewayServer.Request r, Album a) {
        boolean complete = isComplete(a);
        Map<String, Object> reply = ok("stat", complete ? 1 : 0, "nbr", a.nbr, "name", a.get("name"), "tag",
                a.get("tag"), "ShareLink", shareLink(r, a), "ShareImageUrl", shareImageUrl(a), "tick", a.tick,
                "addedTime", a.added, "added", a.added);
        if (!complete) {
            List<Object> files = new ArrayList<>();
            for (String[] page : a.pages) files.add(page[0]);
            List<Object> attach = new ArrayList<>();
            for (String[] file : a.attachments) {
                if (!a.attachUrls.containsKey(file[0])) attach.add(file[0]);
            }
            reply.put("files", files);
            reply.put("attach", attach);
        }
        return reply;
    }

    private void applyAlbumFields(GatewayServer.Request r, Album a) {
        for (String key : new String[] {"name", "tag", "config", "layers", "public_yn"}) {
            if (r.params.containsKey(key)) a.fields.put(key, r.get(key));
        }
        if (r.params.containsKey("tpl_seq")) a.fields.put("TplSeq", r.getInt("tpl_seq", 0));
        if (r.params.containsKey("img_req")) {
            List<String[]> pages = fileList(r.get("img_req"));
            for (String[] page : a.pages) {
                boolean kept = false;
                for (String[] next : pages) kept |= Arrays.equals(page, next);
                if (!kept) {
                    a.pageUrls.remove(page[0]);
                    a.sizes.remove("page/" + page[0]);
                }
            }
            a.pages.clear();
            a.pages.addAll(pages);
        }
        if (r.params.containsKey("attach_req")) {
            a.attachments.clear();
            a.attachments.addAll(fileList(r.get("attach_req")));
        }
        a.tick = nextTick();
    }

    private Map<String, Object> albumInfo(GatewayServer.Request r, Album a) {
        return obj("AlbumNbr", a.nbr, "name", a.get("name"), "ShareLink", shareLink(r, a), "ShareImageUrl",
                shareImageUrl(a), "PageUrls", pageUrls(a), "UserNbr", String.valueOf(a.owner.nbr), "UserTick",
                a.owner.tick, "added", a.added, "LikeCnt", count(likes, a), "CommentCnt", count(comments, a),
                "AlbumTick", a.tick, "layers", str(a.get("layers")), "TplSeq", a.fields.getOrDefault("TplSeq", 0));
    }

    private Map<String, Object> likeView(Row like) {
        Album a = null;
        for (Album each : albums) {
            if (each.nbr.equals(like.get("AlbumNbr"))) a = each;
        }
        return obj("LikeSeq", like.seq, "AlbumNbr", like.get("AlbumNbr"), "ShareImageUrl",
                a == null ? "" : shareImageUrl(a), "AlbumTick", a == null ? 0 : a.tick, "added", like.get("added"),
                "UserNbr", a == null ? "" : String.valueOf(a.owner.nbr), "UserTick", a == null ? 0 : a.owner.tick);
    }

    /** Tells an album's owner of a comment (Type "C") or a like (Type "L") by someone else. */
    private void albumMessage(Album a, Member from, String type, String text) {
        if (a.owner == from) return;
        Row row = addRow(albumMsgs, a.owner);
        row.fields.put("Type", type);
        row.fields.put("AlbumNbr", a.nbr);
        row.fields.put("Msg", text);
        row.fields.put("added", now());
        row.fields.put("UserNbr", String.valueOf(from.nbr));
    }

    private Object album(GatewayServer.Request r, String op, Member me) throws IOException {
        switch (op) {
            case "albumInfo": {
                Album a = findAlbum(r.get("AlbumNbr"));
                if (a == null || !visible(a, me)) return fail("This album is not available");
                return ok("Data", albumInfo(r, a));
            }
            case "getCounter": {
                List<Object> rows = new ArrayList<>();
                for (String nbr : split(r.get("nbrs"))) {
                    Album a = findAlbum(nbr);
                    if (a != null) rows.add(obj("AlbumNbr", a.nbr, "LikeCnt", count(likes, a), "CommentCnt", count(comments, a)));
                }
                return ok("Rows", rows);
            }
            case "commentNewList":
            case "commentOldList": {
                String nbr = r.get("AlbumNbr");
                return tickSync(r, isNew(op), select(comments, row -> row.get("AlbumNbr").equals(nbr)),
                        row -> obj("CmmtSeq", row.seq, "Comment", row.get("Comment"), "added", row.get("added"),
                                "UserNbr", String.valueOf(row.owner.nbr), "UserTick", row.owner.tick),
                        row -> row.seq);
            }
            case "likeNewList":
            case "likeOldList": {
                String nbr = r.get("UserNbr");
                return tickSync(r, isNew(op), select(likes, row -> String.valueOf(row.owner.nbr).equals(nbr)),
                        this::likeView, row -> row.seq);
            }
            case "albumNewList":
            case "albumOldList": {
                String nbr = r.get("UserNbr");
                List<Album> theirs = select(albums, a -> String.valueOf(a.owner.nbr).equals(nbr)
                        && isComplete(a) && (a.owner == me || "1".equals(a.get("public_yn")) || a.deleted != 0));
                return tickSync(r, isNew(op), theirs, a -> obj("AlbumNbr", a.nbr, "AlbumTick", a.tick,
                        "ShareImageUrl", shareImageUrl(a), "added", a.added), a -> a.nbr);
            }
            default:
                break;
        }
        if (me == null) return signInFirst();
        switch (op) {
            case "add": {
                if (storageUsed(me) >= me.storageGb * 1024L * 1024L * 1024L) {
                    return obj("RetCode", 998, "Msg", "Your space is full");
                }
                Album a = new Album();
                a.seq = ++lastSeq;
                a.nbr = String.valueOf(a.seq);
                a.owner = me;
                a.added = now();
                a.fields.put("public_yn", "0");
                applyAlbumFields(r, a);
                albums.add(a);
                return albumStat(r, a);
            }
            case "update": {
                Album a = findAlbum(r.get("nbr"));
                if (a == null || a.owner != me) return fail("No such album");
                applyAlbumFields(r, a);
                return albumStat(r, a);
            }
            case "upload":
            case "uploadCover":
            case "uploadAttach": {
                Album a = findAlbum(r.get("nbr"));
                GatewayServer.Upload file = r.files.get("Upload");
                if (a == null || a.owner != me) return fail("No such album");
                if (file == null) return fail("No file was sent");
                String url = server.saveFile(r, "album/" + a.nbr + (op.equals("upload") ? "" : "/" + op), file);
                if (op.equals("uploadCover")) {
                    a.coverUrl = url;
                    a.coverBytes = file.data.length;
                } else {
                    boolean page = op.equals("upload");
                    boolean known = false;
                    for (String[] item : page ? a.pages : a.attachments) known |= item[0].equals(file.fileName);
                    if (!known) return fail("This file is not part of the album");
                    (page ? a.pageUrls : a.attachUrls).put(file.fileName, url);
                    a.sizes.put((page ? "page/" : "attach/") + file.fileName, (long) file.data.length);
                }
                a.tick = nextTick();
                return ok("stat", isComplete(a) ? 1 : 0, "nbr", a.nbr);
            }
            case "stat": {
                Album a = findAlbum(r.get("nbr"));
                if (a == null || a.owner != me) return fail("No such album");
                return albumStat(r, a);
            }
            case "getMyList":
                return paged(r, select(albums, a -> a.owner == me && (isComplete(a) || a.deleted != 0)), "Data",
                        a -> obj("tick", a.tick, "nbr", a.nbr, "PageUrls", pageUrls(a), "name", a.get("name"),
                                "ShareImageUrl", shareImageUrl(a), "config", str(a.get("config")), "TplSeq",
                                a.fields.getOrDefault("TplSeq", 0), "tag", str(a.get("tag")), "ShareLink", shareLink(r, a),
                                "addedTime", a.added, "added", a.added, "PublicStat", str(a.get("public_yn")),
                                "AttachUrls", new LinkedHashMap<String, Object>(a.attachUrls), "layers",
                                str(a.get("layers"))),
                        a -> a.nbr);
            case "delByNbrs":
            case "setPublicByNbrs": {
                List<String> nbrs = split(r.get("nbrs"));
                for (Album a : albums) {
                    if (a.owner != me || a.deleted != 0 || !nbrs.contains(a.nbr)) continue;
                    if (op.equals("delByNbrs")) {
                        delete(a);
                    } else {
                        a.fields.put("public_yn", r.get("public_yn"));
                        a.tick = nextTick();
                    }
                }
                return ok();
            }
            case "abuse": {
                Album a = findAlbum(r.get("AlbumNbr"));
                if (a == null) return fail("No such album");
                Row row = addRow(reports, me);
                row.fields.put("AlbumNbr", a.nbr);
                row.fields.put("Reason", r.get("Reason"));
                System.out.println("[abuse] album " + a.nbr + ": " + r.get("Reason"));
                return ok();
            }
            case "addComment": {
                Album a = findAlbum(r.get("AlbumNbr"));
                if (a == null || !visible(a, me)) return fail("This album is not available");
                if (r.get("Comment").trim().isEmpty()) return fail("Comment is empty");
                Row row = addRow(comments, me);
                row.fields.put("AlbumNbr", a.nbr);
                row.fields.put("Comment", r.get("Comment"));
                row.fields.put("added", now());
                albumMessage(a, me, "C", r.get("Comment"));
                return ok("CmmtSeq", row.seq);
            }
            case "addLike": {
                Album a = findAlbum(r.get("AlbumNbr"));
                if (a == null || !visible(a, me)) return fail("This album is not available");
                for (Row row : likes) {
                    if (row.deleted == 0 && row.owner == me && a.nbr.equals(row.get("AlbumNbr"))) {
                        return ok("LikeSeq", row.seq);
                    }
                }
                Row row = addRow(likes, me);
                row.fields.put("AlbumNbr", a.nbr);
                row.fields.put("added", now());
                albumMessage(a, me, "L", "");
                return ok("LikeSeq", row.seq);
            }
            case "delLike":
                for (Row row : likes) {
                    if (row.owner == me && String.valueOf(row.seq).equals(r.get("LikeSeq"))) delete(row);
                }
                return ok();
            case "myLikeList":
                return paged(r, select(likes, row -> row.owner == me), "Data", this::likeView, row -> row.seq);
            case "msgNewList":
            case "msgOldList":
                return tickSync(r, isNew(op), select(albumMsgs, row -> row.owner == me), row -> {
                    Member from = memberByNbr(str(row.get("UserNbr")));
                    Map<String, Object> view = obj("MsgSeq", row.seq);
                    view.putAll(row.fields);
                    view.put("UserTick", from == null ? 0 : from.tick);
                    return view;
                }, row -> row.seq);
            case "textInput":
                return ok("TextUrl", "http://" + r.host + "/textinput.html", "TextWebSocket",
                        r.host.replaceAll(":\\d+$", "") + ":" + server.getTextInputPort(), "UrlFilter", TextInput.CODE_PREFIX);
            default:
                return fail("Unknown operation album/" + op);
        }
    }

    // ---- cache lists (op = the list's name, plugin = its group)

    private static final String[] EXPLORE_COLUMNS = {"AlbumNbr", "ShareImageUrl", "UserNbr", "UserTick:int",
            "added:int", "AlbumTick:int", "LikeCnt:int", "CommentCnt:int"};

    private static String[] columnsOf(String name) {
        switch (name) {
            case "memCount":
                return new String[] {"AlbumCnt:int", "FollowerCnt:int", "FollowingCnt:int", "LikeCnt:int", "UserTick:int"};
            case "albumExpCategory":
                return new String[] {"ExpNbr:int", "ExpName", "ListUserYn", "ListLikeYn", "ListCmmtYn", "MarkYn"};
            case "albumExp":
            case "albumExpByNbr":
                return EXPLORE_COLUMNS;
            case "getStorageItems":
                return new String[] {"ItemCode", "Currency", "Price", "GB:int", "UM", "DefaultQty:int"};
            case "sceneList":
                return new String[] {"SceneSeq:int", "CategorySeq:int", "name", "desc", "price", "img", "img_bg",
                        "img_front", "added", "fsize:int", "CoverYn", "position"};
            case "magList":
                return new String[] {"MagSeq:int", "CategorySeq:int", "name", "price", "imgCover", "byIndex:int",
                        "DetailTick:int"};
            case "magDetail":
                return new String[] {"name", "price", "DetailTick:int", "detail", "DefaultTitles", "ShareMsgs",
                        "fsize:int", "FixYn", "Rows"};
            case "fontList":
                return new String[] {"seq:int", "name", "icon", "file", "fsize:int", "byIndex:int"};
            default:
                return new String[0];
        }
    }

    /** The lists served from the file folder: each one's plugin group, list name and folder. */
    private static final String[][] HELD_LISTS = {{"wftpl", "sceneList", "scene"}, {"wonderfie", "fontList", "fonts"},
            {"wftpl", "magList", "mag"}};

    /** When the newest change to the held lists was made; a reply that carries it tells the app to ask for inform. */
    private int informTick() {
        int tick = 0;
        for (String[] list : HELD_LISTS) tick = Math.max(tick, changed(list[2]));
        return tick;
    }

    private Object cache(GatewayServer.Request r, String name, Member me) throws IOException {
        if (name.equals("inform")) {
            // The held lists that changed after the app's _lastTick, for the app to load again.
            List<Object> changedLists = new ArrayList<>();
            for (String[] list : HELD_LISTS) {
                if (changed(list[2]) > r.getInt("_lastTick", 0)) {
                    changedLists.add(obj("Plugin", list[0], "cacheType", list[1], "Param", ""));
                }
            }
            return ok("InformTick", informTick(), "Data", changedLists);
        }
        String[] columns = columnsOf(name);
        boolean detail = name.equals("memCount") || name.equals("magDetail");
        String version = "1";
        if (!version.equals(r.get("_version"))) {
            List<Object> dict = new ArrayList<>();
            for (String column : columns) {
                String[] parts = column.split(":");
                dict.add(Arrays.asList(parts[0], parts[0], parts.length > 1 ? parts[1] : "varchar"));
            }
            return obj("RetCode", 2, "Dict", obj("version", version, "columns", Json.write(dict), "isDetail",
                    detail ? "1" : "0", "loginRequired", "0", "isIncrement", "0"));
        }
        // Each row: its key, then its values in column order.
        List<List<Object>> rows = new ArrayList<>();
        if (name.equals("memCount")) {
            Member m = memberByNbr(r.get("UserNbr"));
            if (m != null) {
                // A member's album count is of their public albums, as the app keeps it when one turns private.
                int albumCnt = select(albums, a -> a.owner == m && a.deleted == 0 && isComplete(a)
                        && "1".equals(a.get("public_yn"))).size();
                int followers = select(follows, row -> row.deleted == 0 && row.get("UserNbr").equals(String.valueOf(m.nbr))).size();
                int following = select(follows, row -> row.deleted == 0 && row.owner == m).size();
                int likeCnt = select(likes, row -> row.deleted == 0 && row.owner == m).size();
                rows.add(Arrays.asList(m.nbr, albumCnt, followers, following, likeCnt, m.tick));
            }
        } else if (name.equals("getStorageItems")) {
            // The storage plans this server sells (orders are recorded; payment stays with the billing stand-in).
            rows.add(Arrays.asList(1, "storage_10g", "USD", "0.99", 10, "m", 1));
            rows.add(Arrays.asList(2, "storage_50g", "USD", "2.99", 50, "m", 1));
        } else if (name.equals("albumExpCategory")) {
            rows.add(Arrays.asList(1, 1, "Latest", "1", "1", "1", "0"));
        } else if (name.equals("sceneList") || name.equals("fontList")) {
            // The templates this server hosts: each folder under the file folder's scene/ (its thumb.png, bg.png
            // and front.png), each file under fonts/.
            boolean scene = name.equals("sceneList");
            File dir = new File(server.getFileRoot(), scene ? "scene" : "fonts");
            String[] items = dir.list();
            if (items != null) {
                Arrays.sort(items);
                for (int i = 0; i < items.length; i++) {
                    String url = "http://" + r.host + "/files/" + dir.getName() + "/"
                            + java.net.URLEncoder.encode(items[i], StandardCharsets.UTF_8);
                    if (scene) {
                        long size = new File(dir, items[i] + "/bg.png").length() + new File(dir, items[i] + "/front.png").length();
                        rows.add(Arrays.asList(i + 1, i + 1, 1, items[i], "", "0", url + "/thumb.png", url + "/bg.png",
                                url + "/front.png", "", size, "0", "[]"));
                    } else {
                        rows.add(Arrays.asList(i + 1, i + 1, items[i].replaceFirst("\\.[^.]*$", ""), "", url,
                                new File(dir, items[i]).length(), i));
                    }
                }
            }
        } else if (name.equals("magList") || name.equals("magDetail")) {
            // The magazines this server hosts: each folder under mag/ (its cover.png, and a folder for each page,
            // in name order, with thumb.png, bg.png, front.png and the page's position.json, texts.json and
            // layers.json where it has them).
            String[] mags = held("mag").list((dir, mag) -> new File(dir, mag).isDirectory());
            if (mags != null) {
                Arrays.sort(mags);
                for (int i = 0; i < mags.length; i++) {
                    String mag = "mag/" + mags[i];
                    if (name.equals("magList")) {
                        rows.add(Arrays.asList(i + 1, i + 1, 1, mags[i], "0", served(r, mag + "/cover.png"), i, changed(mag)));
                    } else if (String.valueOf(i + 1).equals(r.get("MagSeq"))) {
                        rows.add(Arrays.asList(i + 1, mags[i], "0", changed(mag), "", "[]", "[]", magSize(mag), "0",
                                Json.write(magPages(r, mag))));
                    }
                }
            }
        } else if (columns == EXPLORE_COLUMNS) {
            List<Album> shown = select(albums, a -> a.deleted == 0 && "1".equals(a.get("public_yn")) && isComplete(a));
            shown.sort((a, b) -> Integer.compare(b.added, a.added));
            for (Album a : shown) {
                rows.add(Arrays.asList(a.seq, a.nbr, shareImageUrl(a), String.valueOf(a.owner.nbr), a.owner.tick,
                        a.added, a.tick, count(likes, a), count(comments, a)));
            }
        }
        if (detail) {
            if (rows.isEmpty()) return ok("Tick", lastTick, "Expire", "60", "Key", 0, "Data", "", "InformTick", informTick());
            return ok("Tick", lastTick, "Expire", "60", "Key", rows.get(0).get(0), "Data",
                    Json.write(rows.get(0).subList(1, rows.get(0).size())), "InformTick", informTick());
        }
        int page = Math.max(0, r.getInt("_page", 0));
        int size = r.getInt("_pageSize", 20);
        if (size <= 0) size = 20;
        List<Object> data = new ArrayList<>();
        for (int i = page * size; i < Math.min(rows.size(), (page + 1) * size); i++) {
            List<Object> row = rows.get(i);
            data.add(obj("key", row.get(0), "data", Json.write(row.subList(1, row.size()))));
        }
        return ok("Tick", lastTick, "Expire", "60", "Data", data, "InformTick", informTick());
    }

    private List<Object> magPages(GatewayServer.Request r, String mag) throws IOException {
        List<Object> pages = new ArrayList<>();
        String[] names = held(mag).list((dir, page) -> new File(dir, page).isDirectory());
        Arrays.sort(names);
        for (String page : names) {
            String at = mag + "/" + page + "/";
            Map<String, Object> row = obj("CoverYn", "0", "img_s", served(r, at + "thumb.png"), "img_bg",
                    served(r, at + "bg.png"), "img_front", served(r, at + "front.png"), "position", text(at + "position.json"));
            for (String part : new String[] {"texts", "layers"}) {
                if (held(at + part + ".json").isFile()) row.put(part, text(at + part + ".json"));
            }
            pages.add(row);
        }
        return pages;
    }

    /** The bytes a magazine's download takes: its pages' images. */
    private long magSize(String mag) {
        long size = 0;
        for (File page : held(mag).listFiles(File::isDirectory)) {
            for (String image : new String[] {"thumb.png", "bg.png", "front.png"}) size += new File(page, image).length();
        }
        return size;
    }

    // ---- storage orders

    private Object so(GatewayServer.Request r, String op, Member me) {
        if (me == null) return signInFirst();
        if (op.equals("StorageSo")) {
            int qty = Math.max(1, r.getInt("Qty", 1));
            double price;
            try {
                price = Double.parseDouble(r.get("Price"));
            } catch (NumberFormatException e) {
                return fail("Price is not a number");
            }
            Row order = addRow(orders, me);
            order.fields.put("ItemCode", r.get("ItemCode"));
            order.fields.put("Qty", qty);
            order.fields.put("Currency", r.get("Currency"));
            order.fields.put("SoAmount", String.format(java.util.Locale.ROOT, "%.2f", price * qty));
            order.fields.put("SoChkCode", randomHex(4));
            return ok("SoNbr", String.valueOf(order.seq), "SoChkCode", order.get("SoChkCode"), "SoAmount",
                    order.get("SoAmount"));
        }
        if (op.equals("StoragePayment")) {
            List<Row> order = select(orders, row -> row.owner == me && String.valueOf(row.seq).equals(r.get("SoNbr"))
                    && row.get("SoChkCode").equals(r.get("SoChkCode")) && row.get("Paid") == null);
            if (order.isEmpty()) return fail("Unknown order");
            if (!GatewayServer.playStore.test(r.get("PaymentInfo"))) {
                return fail("The payment could not be verified; nothing was charged");
            }
            order.get(0).fields.put("Paid", r.get("PaymentInfo"));
            String itemCode = (String) order.get(0).get("ItemCode");
            me.storageGb += (itemCode.equals("storage_50g") ? 50 : itemCode.equals("storage_10g") ? 10 : 0)
                    * (Integer) order.get(0).get("Qty");
            return ok("StorageInfo", obj("StorageUsed", String.valueOf(storageUsed(me)), "StorageGb", me.storageGb,
                    "expire", ""));
        }
        return fail("Unknown operation so/" + op);
    }
}
