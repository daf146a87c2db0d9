/*
 * Stand-in for the app's PHP backend (heads/<name>.php), which can't be had: a small working replacement on the JDK's
 * HTTP server. One handler per endpoint the app calls, registered by the area classes (EntryHeads, MemberHeads,
 * OrgHeads, OrgAdminHeads, MatHeads, PrefsHeads); each answer is computed from the request and what earlier requests
 * stored in the in-memory Store. Uploaded files are kept and served back by GET under /uploads/.
 * Start: java -cp <classes> server.StandInServer [port]   (the app's setting R.string.server_url points at it)
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    /** An endpoint: the request's params in, a String (sent as text) or any other object (sent as JSON) out. */
    public interface Head {
        Object handle(Req req) throws HttpError;
    }

    /** Ends a request with a non-2xx status, for the app's error listeners. */
    public static class HttpError extends Exception {
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final Store store = new Store();
    private final Map<String, Head> heads = new HashMap<>();
    private final Gson gson = new Gson();
    private HttpServer http;

    public StandInServer() {
        EntryHeads.register(this);
        MemberHeads.register(this);
        OrgHeads.register(this);
        OrgAdminHeads.register(this);
        MatHeads.register(this);
        PrefsHeads.register(this);
    }

    public void head(String name, Head head) {
        heads.put(name, head);
    }

    public StandInServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        store.baseUrl = "http://127.0.0.1:" + port;
        http.start();
        log("stand-in server listening on http://127.0.0.1:" + port);
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/uploads/")) {
                byte[] file = store.file(path);
                send(ex, file == null ? 404 : 200, path.endsWith(".mp4") ? "video/mp4" : "image/jpeg", file == null ? new byte[0] : file);
                return;
            }
            Matcher m = Pattern.compile("/heads/(\\w+)\\.php").matcher(path);
            Head head = m.matches() ? heads.get(m.group(1)) : null;
            if (head == null) {
                throw new HttpError(404, "no such endpoint " + path);
            }
            Req req = new Req(m.group(1), parse(ex));
            Object answer;
            synchronized (store) {
                answer = head.handle(req);
            }
            log(req.name + " " + req.params.keySet() + " -> " + abbreviate(answer));
            if (answer instanceof String) {
                send(ex, 200, "text/plain; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (HttpError e) {
            log(path + " -> " + e.status + " " + e.getMessage());
            send(ex, e.status, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String abbreviate(Object answer) {
        String s = answer instanceof String ? (String) answer : gson.toJson(answer);
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query string, then a form-encoded or multipart body (boundary from the header, closing delimiter optional). */
    static Map<String, String> parse(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && b.find()) {
            String text = new String(body, StandardCharsets.UTF_8);
            for (String part : text.split(Pattern.quote("--" + b.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                if (name.find()) {
                    String value = part.substring(split + 4);
                    params.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
                }
            }
        } else {
            form(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void form(String raw, Map<String, String> params) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** A request: the endpoint's name and its params. */
    public static class Req {
        public final String name;
        public final Map<String, String> params;

        Req(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        public String get(String key) {
            String value = params.get(key);
            return value == null ? "" : value.trim();
        }

        /** A param the endpoint can't do without: a 400 when it is missing or empty. */
        public String need(String key) throws HttpError {
            String value = get(key);
            if (value.isEmpty()) {
                throw new HttpError(400, "missing " + key);
            }
            return value;
        }

        public int needInt(String key) throws HttpError {
            try {
                return Integer.parseInt(need(key));
            } catch (NumberFormatException e) {
                throw new HttpError(400, "not a number: " + key);
            }
        }

        /** A base64 text part (the app's photos, or its "video"): stored, and its path under /uploads/ returned; "" when absent. */
        public String upload(Store store, String key) {
            String data = get(key);
            String extension = key.equals("video") ? ".mp4" : ".jpg";
            return data.isEmpty() ? "" : store.putFile(Base64.getMimeDecoder().decode(data), extension);
        }
    }

    public static void main(String[] args) throws IOException {
        new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }
}
