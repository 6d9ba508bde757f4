/* Stand-in for the app's own gateway backend, which can't be had: one small HTTP server (JDK com.sun.net.httpserver
   only) on loopback. It answers the gateway lookup (POST / with op=gateway; any other request for / gets the home
   page, [Domain] website), <gateway>service.php (Fun/op form and multipart posts; see GatewayStore), log.php,
   bugreport.php, GET /files/... (what it stored, with Range), the album share page, the album text input page and
   websocket (TextInput), and the third-party API stand-ins: Restream under /restream (RestreamApi), Facebook Graph
   under /graph (FacebookGraphApi), YouTube Data API under /youtube-api (YouTubeApi), the WeChat, Weibo and Instagram
   sign-in services under /wechat, /weibo and /instagram (SignInApis). Everything lives in memory; uploaded files go
   under a folder given at start, where the owner's content (see GatewayStore) is read from too.
   Start: java -cp target/classes stubs.server.GatewayServer [port=8087] [folder=target/server-files]
   or in-process: GatewayServer.start(8087) ... GatewayServer.stop(). SMS codes are printed to standard output. */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class GatewayServer {
    private static GatewayServer running;
    /** The Play store's check of a purchase (its INAPP_PURCHASE_DATA JSON, sent as PaymentInfo): unpaid, as the
        billing stand-in answers; only code among the tests may set one that answers paid. */
    public static volatile java.util.function.Predicate<String> playStore = purchase -> false;

    private final HttpServer http;
    private final ExecutorService workers;
    private final GatewayStore store;
    private final File fileRoot;
    private final TextInput textInput;
    private final RestreamApi restream = new RestreamApi();
    private final FacebookGraphApi facebook;
    private final SignInApis signIn;
    private final YouTubeApi youTube = new YouTubeApi();

    private GatewayServer(int port, File fileRoot) throws IOException {
        this.fileRoot = fileRoot;
        this.store = new GatewayStore(this);
        this.textInput = new TextInput();
        this.facebook = new FacebookGraphApi(fileRoot);
        this.signIn = new SignInApis(fileRoot);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        workers = Executors.newCachedThreadPool();
        http.setExecutor(workers);
        http.createContext("/", this::handle);
    }

    public static synchronized GatewayServer start(int port) throws IOException {
        return start(port, new File("target/server-files"));
    }

    /** Starts the server on loopback, replacing one started before in this process. */
    public static synchronized GatewayServer start(int port, File fileRoot) throws IOException {
        stop();
        fileRoot.mkdirs();
        running = new GatewayServer(port, fileRoot);
        running.http.start();
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.workers.shutdownNow();
            running.textInput.close();
            running = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The folder the server keeps its files in (served under /files/). */
    File getFileRoot() {
        return fileRoot;
    }

    /** Where the album text input websocket listens (its own loopback port). */
    int getTextInputPort() {
        return textInput.getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        File root = new File(args.length > 1 ? args[1] : "target/server-files");
        start(port, root);
        System.out.println("gateway stand-in listening on http://127.0.0.1:" + port + "/ (files in "
                + root.getAbsolutePath() + ")");
    }

    /** One request as the store sees it: query and form fields together, uploaded parts, the host asked for. */
    static final class Request {
        final String method;
        final String path;
        final String host;
        String authorization;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        String body = "";

        Request(String method, String path, String host) {
            this.method = method;
            this.path = path;
            this.host = host;
        }

        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    static final class Upload {
        final String fileName;
        final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    /** A reply other than JSON: a page, a redirect or a file. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Writes an upload under the file folder and returns the URL it is served back at. */
    String saveFile(Request request, String folder, Upload upload) throws IOException {
        String name = upload.fileName.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty() || name.startsWith(".")) name = "file" + name;
        File dir = new File(fileRoot, folder);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), upload.data);
        return "http://" + request.host + "/files/" + folder + "/" + URLEncoder.encode(name, "UTF-8");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) host = "127.0.0.1:" + getPort();
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), host);
            request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            parseForm(exchange.getRequestURI().getRawQuery(), request.params);
            readBody(exchange, request);
            Object reply;
            String path = request.path;
            if (path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
                return;
            } else if (path.equals("/") || path.equals("/index.php")) {
                reply = "gateway".equals(request.get("op")) ? store.gateway(request) : store.homePage(request);
            } else if (path.equals("/service.php") || path.equals("/api/service.php")) {
                reply = store.service(request);
            } else if (path.equals("/log.php")) {
                reply = store.log(request);
            } else if (path.equals("/bugreport.php")) {
                reply = store.bugReport(request);
            } else if (path.equals("/textinput.html")) {
                reply = new Reply(200, "text/html", TextInput.page());
            } else if (path.equals("/textinput.php")) {
                reply = textInput.handle(request);
            } else if (path.startsWith("/graph/")) {
                reply = facebook.handle(request);
            } else if (path.startsWith("/youtube-api/")) {
                reply = youTube.handle(request);
            } else if (path.startsWith("/restream/")) {
                reply = restream.handle(request);
            } else if (path.startsWith("/wechat/") || path.startsWith("/weibo/") || path.startsWith("/instagram/")) {
                reply = signIn.handle(request);
            } else if (path.equals("/album.php")) {
                reply = store.sharePage(request);
            } else {
                reply = new Reply(404, "text/plain", "not found");
            }
            Reply out = reply instanceof Reply ? (Reply) reply
                    : new Reply(200, "application/json", Json.write(reply));
            exchange.getResponseHeaders().set("Content-Type", out.contentType + "; charset=utf-8");
            for (Map.Entry<String, String> header : out.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            exchange.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
            if (out.body.length > 0) {
                OutputStream os = exchange.getResponseBody();
                os.write(out.body);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            byte[] body = "server error".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }

    private static void readBody(HttpExchange exchange, Request request) throws IOException {
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        byte[] body = readAll("gzip".equalsIgnoreCase(encoding) ? new GZIPInputStream(exchange.getRequestBody())
                : exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        String lower = type.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/form-data")) {
            int at = lower.indexOf("boundary=");
            String boundary = type.substring(at + "boundary=".length()).replace("\"", "").split(";")[0].trim();
            parseMultipart(body, boundary, request);
        } else if (lower.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), request.params);
        } else {
            request.body = new String(body, StandardCharsets.UTF_8);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, marker, 0);
        while (start >= 0) {
            int headerStart = start + marker.length;
            if (headerStart + 2 <= body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') break;
            headerStart += 2; // CRLF after the boundary line
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (headerEnd < 0) break;
            int next = indexOf(body, marker, headerEnd + 4);
            if (next < 0) break;
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next boundary line
            byte[] data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, data, 0, data.length);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    request.files.put(name, new Upload(fileName, data));
                } else {
                    request.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Serves a stored file, the whole of it or the one byte range asked for (206), as downloads resume. */
    private void sendFile(HttpExchange exchange, String rawPath) throws IOException {
        String relative = URLDecoder.decode(rawPath, "UTF-8");
        File file = new File(fileRoot, relative);
        boolean inside = file.getCanonicalPath().startsWith(fileRoot.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] bounds = range.substring(6).trim().split("-", 2);
            try {
                if (bounds[0].isEmpty()) {
                    from = Math.max(0, length - Long.parseLong(bounds[1]));
                } else {
                    from = Long.parseLong(bounds[0]);
                    if (bounds.length > 1 && !bounds[1].isEmpty()) to = Math.min(to, Long.parseLong(bounds[1]));
                }
            } catch (NumberFormatException e) {
                from = 0;
            }
            if (from >= length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        String type = Files.probeContentType(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        if (count == 0) return;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }
}
