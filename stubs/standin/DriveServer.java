/*
 * Answers Drive REST v3 requests from a local HttpServer. handle checks the Authorization header
 * and routes by path and method, with X-HTTP-Method-Override taking precedence. It serves create,
 * list, upload, download, metadata and delete, and answers errors as Drive-style JSON. item and
 * metadata translate between ids and paths under root.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google Drive's server (Drive's own can't be reached here): the REST v3 calls that
 * the Drive client makes in this app, served on 127.0.0.1 and kept in a folder. A Drive folder is
 * a directory and a file a file, so one folder can't hold two items of one name (409); an item's
 * id is its path in the folder, Base64url-encoded, and "root" is the folder itself. Requests need
 * an Authorization header.
 * Run: mvn -B -ntp compile exec:java -Dexec.mainClass=standin.DriveServer -Dexec.args="PORT FOLDER"
 */
public final class DriveServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(?:'((?:\\\\.|[^'\\\\])*)'\\s+in\\s+parents|(\\w+)\\s*(!?=)\\s*(?:'((?:\\\\.|[^'\\\\])*)'|(\\w+)))\\s*(?:and\\b|$)");
    private final File root;
    private final HttpServer server;
    private final Gson gson = new Gson();

    public DriveServer(int port, File root) throws IOException {
        this.root = root.getAbsoluteFile();
        this.root.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DriveServer server = new DriveServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Drive stand-in on http://127.0.0.1:" + server.port() + "/ keeping files in " + server.root);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Only the header's presence is checked, whereas Drive validates the token and answers
            // 401 for a bad one.
            if (ex.getRequestHeaders().getFirst("Authorization") == null) {
                send(ex, 401, error(401, "Login Required"));
                return;
            }
            // media downloads come under /download, with alt=media
            String path = ex.getRequestURI().getPath().replaceFirst("^/download/", "/");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String method = override != null ? override : ex.getRequestMethod();
            if (path.equals("/drive/v3/files") && method.equals("POST")) {
                create(ex);
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(ex, query.getOrDefault("q", ""));
            } else if (path.startsWith("/upload/drive/v3/files/")) {
                File file = item(path.substring("/upload/drive/v3/files/".length()));
                if (!file.isFile()) {
                    send(ex, 404, error(404, "File not found"));
                } else if (query.containsKey("upload_id")) {
                    try (InputStream in = body(ex)) {
                        Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    send(ex, 200, gson.toJson(metadata(file)));
                } else {
                    body(ex).readAllBytes();
                    // The upload session id is always 1, and the first request's body is
                    // discarded, while Drive gives each resumable session its own id.
                    ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + port() + path + "?uploadType=resumable&upload_id=1");
                    send(ex, 200, "");
                }
            } else if (path.startsWith("/drive/v3/files/")) {
                File file = item(path.substring("/drive/v3/files/".length()));
                if (!file.exists()) {
                    send(ex, 404, error(404, "File not found"));
                } else if (method.equals("DELETE")) {
                    delete(file);
                    ex.sendResponseHeaders(204, -1);
                    ex.close();
                } else if ("media".equals(query.get("alt"))) {
                    ex.sendResponseHeaders(200, file.length());
                    try (OutputStream out = ex.getResponseBody(); InputStream in = new FileInputStream(file)) {
                        in.transferTo(out);
                    }
                } else {
                    send(ex, 200, gson.toJson(metadata(file)));
                }
            } else {
                send(ex, 404, error(404, "Not found"));
            }
        } catch (RuntimeException | IOException e) {
            send(ex, 500, error(500, String.valueOf(e)));
        }
    }

    private void create(HttpExchange ex) throws IOException {
        JsonObject body = gson.fromJson(new String(body(ex).readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        String parent = body.has("parents") ? body.getAsJsonArray("parents").get(0).getAsString() : "root";
        File dir = item(parent);
        File file = new File(dir, body.get("name").getAsString());
        if (!dir.isDirectory() || !file.getParentFile().equals(dir)) {
            send(ex, 404, error(404, "Parent not found"));
        } else if (file.exists()) {
            send(ex, 409, error(409, "An item of that name is in the folder already"));
        } else {
            boolean made = body.has("mimeType") && FOLDER.equals(body.get("mimeType").getAsString())
                    ? file.mkdir() : file.createNewFile();
            send(ex, made ? 200 : 500, made ? gson.toJson(metadata(file)) : error(500, "Not created"));
        }
    }

    private void list(HttpExchange ex, String q) throws IOException {
        File parent = null;
        List<String[]> tests = new ArrayList<>();
        Matcher m = CLAUSE.matcher(q);
        int at = 0;
        while (at < q.length() && m.find(at) && m.start() == at) {
            if (m.group(1) != null) {
                parent = item(unescape(m.group(1)));
            } else {
                tests.add(new String[]{m.group(2), m.group(3), m.group(4) != null ? unescape(m.group(4)) : m.group(5)});
            }
            at = m.end();
        }
        if (at < q.length()) {
            send(ex, 400, error(400, "Invalid Value: q"));
            return;
        }
        List<File> found = new ArrayList<>();
        collect(parent != null ? parent : root, parent == null, found);
        List<Map<String, String>> files = new ArrayList<>();
        for (File f : found) {
            boolean match = true;
            for (String[] t : tests) {
                String value = t[0].equals("name") ? f.getName() : t[0].equals("mimeType")
                        ? (f.isDirectory() ? FOLDER : "application/octet-stream") : t[0].equals("trashed") ? "false" : null;
                match &= value != null && value.equals(t[2]) == t[1].equals("=");
            }
            if (match) files.add(metadata(f));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("files", files);
        // All matches come in one response with no nextPageToken, while Drive splits long lists
        // into pages.
        send(ex, 200, gson.toJson(result));
    }

    /** The request's content, which the client sends gzip-encoded. */
    private static InputStream body(HttpExchange ex) throws IOException {
        return "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
    }

    private static void collect(File dir, boolean deep, List<File> found) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            found.add(child);
            if (deep && child.isDirectory()) collect(child, true, found);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    private File item(String id) {
        if (id.equals("root")) return root;
        String rel = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
        File file = new File(root, rel).getAbsoluteFile();
        return file.toPath().normalize().startsWith(root.toPath()) ? file : root;
    }

    private Map<String, String> metadata(File file) {
        Map<String, String> m = new HashMap<>();
        String rel = root.toPath().relativize(file.toPath()).toString();
        // Only kind, id, name and mimeType are returned, whatever fields the request asks for.
        m.put("kind", "drive#file");
        m.put("id", Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8)));
        m.put("name", file.getName());
        m.put("mimeType", file.isDirectory() ? FOLDER : "application/octet-stream");
        return m;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private String error(int code, String message) {
        Map<String, Object> err = new HashMap<>();
        err.put("code", code);
        err.put("message", message);
        Map<String, Object> body = new HashMap<>();
        body.put("error", err);
        return gson.toJson(body);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
