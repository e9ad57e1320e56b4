// Stands for the support desk the feedback screen posts to (POST /api/v1/ticket/feedback and
// POST /api/v1/ticket/upload): it stores each ticket's fields and each uploaded file and answers
// BaseResult JSON ({"code":200,...}, or HTTP 400 with {"code":400,"msg":...} when a field is missing).
package com.dalnonia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Run: {@code java -cp GSON_JAR stubs/java/com/dalnonia/stubs/SupportDeskServer.java PORT [UPLOAD_DIR]}, then
 * start the app's JVM with {@code -Dsupport.baseUrl=http://127.0.0.1:PORT}. In a test:
 * {@code new SupportDeskServer(0, dir)}, {@link #baseUrl()}, {@link #tickets()}, {@link #uploads()},
 * {@link #stop()}.
 */
public class SupportDeskServer {
    static final List<String> TICKET_FIELDS =
            Arrays.asList("product_id", "subject", "useremail", "content", "version", "system");
    static final List<String> UPLOAD_FIELDS = Arrays.asList("product_id", "version", "useremail", "file");

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Path uploadDir;
    private final List<Map<String, String>> tickets = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<>());

    public SupportDeskServer(int port, Path uploadDir) throws IOException {
        this.uploadDir = Files.createDirectories(uploadDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path dir = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("support-desk");
        SupportDeskServer s = new SupportDeskServer(port, dir);
        System.out.println("support desk stand-in at " + s.baseUrl() + ", uploads in " + dir.toAbsolutePath());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The fields of each accepted ticket, in arrival order. */
    public List<Map<String, String>> tickets() {
        return new ArrayList<>(tickets);
    }

    /** The fields of each accepted upload; "file" holds the stored file's path. */
    public List<Map<String, String>> uploads() {
        return new ArrayList<>(uploads);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "method not allowed", null);
            } else if (path.equals("/api/v1/ticket/feedback")) {
                Map<String, String> fields = GSON.fromJson(new String(body, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {}.getType());
                if (refuseMissing(ex, fields, TICKET_FIELDS)) return;
                tickets.add(fields);
                answer(ex, 200, "ok", "{\"ticket\":" + tickets.size() + "}");
            } else if (path.equals("/api/v1/ticket/upload")) {
                Map<String, String> fields = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body, uploadDir);
                if (refuseMissing(ex, fields, UPLOAD_FIELDS)) return;
                uploads.add(fields);
                answer(ex, 200, "ok", "{\"size\":" + Files.size(Paths.get(fields.get("file"))) + "}");
            } else {
                answer(ex, 404, "no such path: " + path, null);
            }
        } catch (IllegalArgumentException | JsonParseException e) {
            answer(ex, 400, "bad request: " + e.getMessage(), null);
        }
    }

    private boolean refuseMissing(HttpExchange ex, Map<String, String> fields, List<String> required) throws IOException {
        for (String name : required) {
            String v = fields.get(name);
            if (v == null || v.isEmpty()) {
                answer(ex, 400, "missing field: " + name, null);
                return true;
            }
        }
        return false;
    }

    private static void answer(HttpExchange ex, int code, String msg, String data) throws IOException {
        String json = "{\"code\":" + code + ",\"msg\":" + GSON.toJson(msg) + (data == null ? "" : ",\"data\":" + data) + "}";
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A multipart/form-data reader: text parts become fields, a file part is stored in the upload dir. */
    static final class Multipart {
        static Map<String, String> parse(String contentType, byte[] body, Path dir) throws IOException {
            if (contentType == null || !contentType.contains("boundary=")) throw new IllegalArgumentException("not multipart");
            byte[] delim = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, String> fields = new LinkedHashMap<>();
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the delimiter
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int end = indexOf(body, delim, headEnd);
                if (headEnd < 0 || end < 0) throw new IllegalArgumentException("truncated multipart");
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, headEnd + 4, end - 2); // drop CRLF before delimiter
                String name = attr(head, "name");
                String fileName = attr(head, "filename");
                if (fileName != null) {
                    Path file = dir.resolve(System.nanoTime() + "-" + Paths.get(fileName).getFileName());
                    Files.write(file, data);
                    fields.put(name, file.toAbsolutePath().toString());
                } else if (name != null) {
                    fields.put(name, new String(data, StandardCharsets.UTF_8));
                }
                pos = end;
            }
            return fields;
        }

        private static String attr(String head, String key) {
            String k = " " + key + "=\"";
            int at = head.indexOf(k);
            if (at < 0) k = ";" + key + "=\"";
            at = head.indexOf(k);
            if (at < 0) return null;
            int from = at + k.length();
            return head.substring(from, head.indexOf('"', from));
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            if (from < 0) return -1;
            outer:
            for (int i = from; i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
