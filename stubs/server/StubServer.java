// Stand-in for the app's servers, on the plain JDK: the agreement server, the music server and
// the crash-upload server, answering from music-data.tsv and each request's parameters.
//
//   java stubs/server/StubServer.java [port] [upload dir]     (run from the project root)
//
// Agreement server, /agreement/:
//   GET  config            the four agreement addresses (protocolType 1, 2, 7, 8), on this server
//   GET  page/<name>       an agreement page, HTML with a <title>
//   POST click             the agreement-click report, logged and counted
//   GET  clicks            {"count": reports so far}
// Music server, /music/:
//   GET  search?w&px&ps    songs whose name or singer holds w, page px (from 0) of size ps
//   GET  column/sub?id     the column's sub-columns
//   GET  column/list?id&px&ps  the column's songs, paged the same way
//   GET  audio/<id>.wav    the song's audio, a short generated tone
// Crash server:
//   POST crash/upload      multipart log upload signed by the headers ak, ts and
//                          sign = MD5(ak + salt + ts); kept in the upload dir, answered 200

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    static final String SIGN_SALT = "YOUR_SIGN_SALT";
    static final String[][] AGREEMENTS = {
            {"1", "privacy", "隐私政策"},
            {"2", "user", "用户协议"},
            {"7", "sdk", "第三方SDK列表"},
            {"8", "detailed", "个人信息收集清单"},
    };

    record Column(String id, String parent, String name) {}

    record Song(String id, String column, String name, String singer) {}

    final List<Column> columns = new ArrayList<>();
    final List<Song> songs = new ArrayList<>();
    final AtomicInteger clicks = new AtomicInteger();
    final Path uploadDir;

    StubServer(Path data, Path uploadDir) throws IOException {
        this.uploadDir = uploadDir;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("col")) {
                columns.add(new Column(f[1], f[2], f[3]));
            } else if (f[0].equals("song")) {
                songs.add(new Song(f[1], f[2], f[3], f[4]));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path uploads = Paths.get(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/stub-crash-uploads");
        Path data = Paths.get(System.getProperty("stub.data", "stubs/server/music-data.tsv"));
        StubServer stub = new StubServer(data, uploads);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server on http://127.0.0.1:" + port + "/, uploads in " + uploads);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            if (path.equals("/agreement/config")) {
                String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/agreement/page/";
                StringBuilder sb = new StringBuilder("{\"code\":200,\"data\":[");
                for (int i = 0; i < AGREEMENTS.length; i++) {
                    sb.append(i == 0 ? "" : ",").append("{\"protocolType\":").append(AGREEMENTS[i][0])
                            .append(",\"protocolUrl\":").append(str(base + AGREEMENTS[i][1])).append("}");
                }
                send(ex, 200, "application/json", sb.append("]}").toString());
            } else if (path.startsWith("/agreement/page/")) {
                String name = path.substring("/agreement/page/".length());
                for (String[] a : AGREEMENTS) {
                    if (a[1].equals(name)) {
                        send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + a[2]
                                + "</title></head><body><h1>" + a[2] + "</h1></body></html>");
                        return;
                    }
                }
                send(ex, 404, "text/plain", "no such page");
            } else if (path.equals("/agreement/click")) {
                System.out.println("agreement click reported, " + clicks.incrementAndGet() + " so far");
                send(ex, 200, "application/json", "{\"code\":200}");
            } else if (path.equals("/agreement/clicks")) {
                send(ex, 200, "application/json", "{\"count\":" + clicks.get() + "}");
            } else if (path.equals("/music/search")) {
                String w = q.getOrDefault("w", "").toLowerCase(Locale.ROOT);
                List<Song> found = new ArrayList<>();
                for (Song s : songs) {
                    if (!w.isEmpty() && (s.name().toLowerCase(Locale.ROOT).contains(w) || s.singer().toLowerCase(Locale.ROOT).contains(w))) {
                        found.add(s);
                    }
                }
                send(ex, 200, "application/json", page(ex, found, q));
            } else if (path.equals("/music/column/sub")) {
                StringBuilder sb = new StringBuilder();
                for (Column c : columns) {
                    if (c.parent().equals(q.get("id"))) {
                        sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(str(c.id()))
                                .append(",\"name\":").append(str(c.name())).append("}");
                    }
                }
                send(ex, 200, "application/json", "{\"code\":200,\"data\":{\"cols\":"
                        + (sb.length() == 0 ? "null" : "[" + sb + "]") + "}}");
            } else if (path.equals("/music/column/list")) {
                List<Song> found = new ArrayList<>();
                for (Song s : songs) {
                    if (s.column().equals(q.get("id"))) {
                        found.add(s);
                    }
                }
                send(ex, 200, "application/json", page(ex, found, q));
            } else if (path.startsWith("/music/audio/") && path.endsWith(".wav")) {
                String id = path.substring("/music/audio/".length(), path.length() - 4);
                send(ex, 200, "audio/wav", tone(440 + Math.floorMod(id.hashCode(), 8) * 55));
            } else if (path.equals("/crash/upload") && ex.getRequestMethod().equals("POST")) {
                upload(ex);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request: " + e);
        }
    }

    /** The songs of page px (from 0) of size ps; data is null when the page holds none. */
    String page(HttpExchange ex, List<Song> found, Map<String, String> q) {
        int px = Integer.parseInt(q.getOrDefault("px", "0"));
        int ps = Integer.parseInt(q.getOrDefault("ps", "20"));
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/music/audio/";
        StringBuilder sb = new StringBuilder();
        for (int i = px * ps; i < Math.min(found.size(), (px + 1) * ps); i++) {
            Song s = found.get(i);
            sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(str(s.id()))
                    .append(",\"name\":").append(str(s.name())).append(",\"singer\":").append(str(s.singer()))
                    .append(",\"url\":").append(str(base + s.id() + ".wav")).append("}");
        }
        return "{\"code\":200,\"data\":" + (sb.length() == 0 ? "null" : "[" + sb + "]") + "}";
    }

    /** Checks the signature, then keeps the multipart file part under its file name. */
    void upload(HttpExchange ex) throws IOException {
        String ak = ex.getRequestHeaders().getFirst("ak");
        String ts = ex.getRequestHeaders().getFirst("ts");
        String sign = ex.getRequestHeaders().getFirst("sign");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (ak == null || ts == null || sign == null || !sign.equals(md5(ak + SIGN_SALT + ts))) {
            System.out.println("crash upload refused: bad sign");
            send(ex, 403, "text/plain", "bad sign");
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int headerEnd = text.indexOf("\r\n\r\n");
        int end = text.lastIndexOf("\r\n" + boundary + "--");
        int nameAt = text.indexOf("filename=\"");
        if (!text.startsWith(boundary) || headerEnd < 0 || end < headerEnd || nameAt < 0 || nameAt > headerEnd) {
            send(ex, 400, "text/plain", "bad multipart body");
            return;
        }
        String name = Paths.get(text.substring(nameAt + 10, text.indexOf('"', nameAt + 10))).getFileName().toString();
        Files.createDirectories(uploadDir);
        Files.write(uploadDir.resolve(name), java.util.Arrays.copyOfRange(body, headerEnd + 4, end));
        System.out.println("crash upload kept: " + uploadDir.resolve(name) + " (" + (end - headerEnd - 4) + " bytes)");
        send(ex, 200, "application/json", "{\"code\":200}");
    }

    /** One second of a sine tone, 8 kHz 8-bit mono WAV. */
    static byte[] tone(int hz) {
        int rate = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + rate, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, rate, 4);
        for (int i = 0; i < rate; i++) {
            out.write((int) (128 + 100 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return out.toByteArray();
    }

    static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
