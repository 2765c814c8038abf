/* Stand-in for the FM server: a loopback HTTP server answering the module's requests from fm-data.json beside it. */
package fmserver;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paths are matched by their segments, so any base in fm-config.properties works. A raw socket
 * server rather than com.sun.net.httpserver, which lower-cases header names ("Content-md5") while
 * the module reads "Content-MD5" and "Set-Session-Key" case-sensitively.
 */
public class FmServer {
    /** Every request target received, in order: path and query, or the whole URL for proxied hosts. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private static List<JSONObject> channels;
    /** When set, the resource pack goes out with this Content-MD5 instead of its own (a test's broken pack). */
    public static volatile String packMd5;

    /** Runs the server on args[0] (default 18080) until killed. */
    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("FM server on http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /** Starts serving on the loopback port (0: any free one) and returns the port. */
    public static int start(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), "fm-server-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "fm-server");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            Map<String, String> headers = new HashMap<String, String>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
            received.add(target);
            String path = target.replaceFirst("^https?://[^/]*", "").replaceFirst("\\?.*", "");
            List<String> segments = new ArrayList<String>();
            for (String seg : path.split("/")) {
                try {
                    if (!seg.isEmpty()) segments.add(URLDecoder.decode(seg, "UTF-8"));
                } catch (IllegalArgumentException e) {
                    segments.add(seg);
                }
            }
            answer(segments, headers, s.getOutputStream());
        } catch (Exception e) {
            // a broken request gets no answer
        }
    }

    private static void answer(List<String> p, Map<String, String> h, OutputStream out) throws Exception {
        String base = "http://" + (h.containsKey("host") ? h.get("host") : "127.0.0.1");
        String last = p.isEmpty() ? "" : p.get(p.size() - 1);
        JSONObject channel = channel(last.replaceAll("\\D", ""));
        int i;
        if ((i = p.indexOf("program_info_list")) >= 0 && p.size() > i + 4) {
            // type 1: stations of location type_key; type 2: of category type_key
            json(out, new JSONObject().put("program_info_list", items(select(p.get(i + 2), p.get(i + 4)), base)));
        } else if ((i = p.indexOf("hot_list")) >= 0 && p.size() > i + 2) {
            // hot_list/<type>/<key>: type 0 all stations, 1 a location's, 2 a category's; most listened first
            List<JSONObject> list = select(p.get(i + 1), p.get(i + 2));
            list.sort((a, b) -> b.optInt("listeners") - a.optInt("listeners"));
            json(out, new JSONObject().put("hot_list", items(list, base)));
        } else if (p.contains("program_list")) {
            json(out, new JSONObject().put("status", 1).put("data", items(byKeys(last), base)));
        } else if (p.contains("channel_list")) {
            JSONArray keys = new JSONArray();
            for (JSONObject c : all()) keys.put(c.getLong("key"));
            json(out, new JSONObject().put("status", 1).put("data", keys));
        } else if (p.contains("song_list")) {
            JSONArray data = new JSONArray();
            for (JSONObject c : byKeys(last)) {
                if (c.has("song")) data.put(song(c, base));
            }
            json(out, new JSONObject().put("status", 1).put("data", data));
        } else if (p.contains("soundhound_list")) {
            // flag 0: unknown station, 1: no song on air, 2: the song on air
            JSONObject song = channel == null ? new JSONObject().put("flag", 0)
                    : channel.has("song") ? song(channel, base).put("flag", 2) : new JSONObject().put("flag", 1);
            json(out, new JSONObject().put("status", 1).put("data", new JSONArray().put(song)));
        } else if (p.contains("channel_info") && channel != null) {
            JSONArray list = new JSONArray();
            JSONArray programs = channel.getJSONArray("programs");
            for (int k = 0; k < programs.length(); k++) {
                list.put(new JSONObject().put("program_time", programs.getJSONArray(k).getString(0))
                        .put("program_name", programs.getJSONArray(k).getString(1)));
            }
            json(out, new JSONObject().put("channel_key", channel.getLong("key"))
                    .put("state_code", list.length() > 0 ? 1 : 0).put("program_list", list));
        } else if (p.contains("search")) {
            // keyword search: the segment is "<word>=", matched against station and programme names
            String word = last.endsWith("=") ? last.substring(0, last.length() - 1).trim() : last.trim();
            JSONArray list = new JSONArray();
            for (JSONObject c : all()) {
                JSONObject item = item(c, base);
                if (!word.isEmpty() && (c.getString("name").contains(word) || item.getString("program_name").contains(word))) {
                    list.put(item.put("channel_hz", item.remove("hz")));
                }
            }
            json(out, new JSONObject().put("status", 1).put("error_code", 0).put("data", new JSONObject().put("program_list", list)));
        } else if (p.contains("lyric") && channel != null && channel.has("song")) {
            send(out, 200, "text/plain; charset=utf-8", channel.getJSONObject("song").getString("lyric").getBytes(StandardCharsets.UTF_8));
        } else if (p.contains("image")) {
            send(out, 200, "image/png", png(last.hashCode()));
        } else if (p.contains("testspeed")) {
            send(out, 200, "video/mp2t", new byte[32 * 1024]);
        } else if (last.equals("source.zip")) {
            pack(h, out);
        } else if (last.equals("hosts.json")) {
            json(out, new JSONObject().put("default", base).put("backup", base).put("hosts", new JSONArray().put(base)));
        } else if (p.contains("share") && channel != null) {
            String name = channel.getString("name") + " FM" + channel.getString("hz");
            send(out, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + name
                    + "</title></head><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (!p.isEmpty() && (p.get(0).equals("kpi") || p.get(0).equals("stat") || p.get(0).equals("fm"))) {
            // statistics, KPI, speed and log reports: kept in received
            json(out, new JSONObject().put("status", 1));
        } else {
            send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The resource pack (src/main/assets/source.zip, or the system property fm.pack), tagged with its MD5. */
    private static void pack(Map<String, String> h, OutputStream out) throws Exception {
        File file = new File(System.getProperty("fm.pack", "src/main/assets/source.zip"));
        if (!file.isFile()) {
            send(out, 404, "text/plain", "no pack".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] zip = Files.readAllBytes(file.toPath());
        String md5 = md5(zip);
        String session = h.containsKey("x-session-key") && !h.get("x-session-key").isEmpty()
                ? h.get("x-session-key") : UUID.randomUUID().toString();
        if (md5.equals(h.get("if-none-match"))) {
            send(out, 304, null, new byte[0], "Etag", md5, "Set-Session-Key", session);
        } else {
            send(out, 200, "application/zip", zip, "Etag", md5, "Content-MD5", packMd5 != null ? packMd5 : md5, "Set-Session-Key", session);
        }
    }

    private static synchronized List<JSONObject> all() throws Exception {
        if (channels == null) {
            byte[] bytes;
            try (InputStream in = FmServer.class.getResourceAsStream("fm-data.json")) {
                bytes = in != null ? in.readAllBytes()
                        : Files.readAllBytes(Paths.get(System.getProperty("fm.data", "stubs/fmserver/fm-data.json")));
            }
            JSONArray array = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONArray("channels");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
            channels = list;
        }
        return channels;
    }

    private static JSONObject channel(String key) throws Exception {
        for (JSONObject c : all()) {
            if (c.optString("key").equals(key)) return c;
        }
        return null;
    }

    /** The stations for a "*"-joined key list, in its order; unknown keys are left out. */
    private static List<JSONObject> byKeys(String keys) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String key : keys.split("\\*")) {
            JSONObject c = channel(key.trim());
            if (c != null) list.add(c);
        }
        return list;
    }

    private static List<JSONObject> select(String type, String key) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : all()) {
            JSONArray types = c.getJSONArray("types");
            boolean typed = false;
            for (int i = 0; i < types.length(); i++) typed |= types.optString(i).equals(key);
            if (type.equals("0") || type.equals("1") && c.optString("location_key").equals(key) || type.equals("2") && typed) {
                list.add(c);
            }
        }
        return list;
    }

    private static JSONArray items(List<JSONObject> list, String base) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject c : list) array.put(item(c, base));
        return array;
    }

    /** A station with the programme on air now (the last one started by this time of day). */
    private static JSONObject item(JSONObject c, String base) throws Exception {
        long key = c.getLong("key");
        JSONArray programs = c.getJSONArray("programs");
        String now = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date());
        int on = programs.length() - 1;
        for (int i = 0; i < programs.length(); i++) {
            if (programs.getJSONArray(i).getString(0).compareTo(now) <= 0) on = i;
        }
        JSONObject item = new JSONObject().put("channel_key", key).put("channel_name", c.getString("name"))
                .put("hz", c.getString("hz") + " MHz").put("channel_image_url", base + "/image/" + key + ".png")
                .put("program_key", on < 0 ? 0 : key * 100 + on + 1)
                .put("program_name", on < 0 ? "" : programs.getJSONArray(on).getString(1))
                .put("listener_count", c.optInt("listeners"));
        if (on >= 0 && !programs.getJSONArray(on).getString(2).isEmpty()) {
            item.put("program_compere", programs.getJSONArray(on).getString(2));
        }
        return item;
    }

    /** The song on air, played from a point that moves with the clock. */
    private static JSONObject song(JSONObject c, String base) throws Exception {
        JSONObject s = c.getJSONObject("song");
        long key = c.getLong("key");
        long length = s.getLong("length") * 1000;
        return new JSONObject().put("songname", s.getString("name")).put("singer", s.getString("singer"))
                .put("channel_key", key).put("lyric_url", base + "/lyric/" + key + ".lrc")
                .put("timeoffset", System.currentTimeMillis() % length).put("timelength_128", length)
                .put("filesize_128", length * 16).put("hash_128", md5((s.getString("singer") + " - " + s.getString("name"))
                        .getBytes(StandardCharsets.UTF_8)).toUpperCase(Locale.ROOT));
    }

    /** A 96x96 PNG of one colour chosen by the seed. */
    private static byte[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((seed & 0xff) / 255f, 0.5f, 0.85f);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void json(OutputStream out, JSONObject body) throws IOException {
        send(out, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int code, String type, byte[] body, String... headers) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(code)
                .append(code == 200 ? " OK" : code == 304 ? " Not Modified" : " Not Found")
                .append("\r\nContent-Length: ").append(body.length).append("\r\nConnection: close\r\n");
        if (type != null) sb.append("Content-Type: ").append(type).append("\r\n");
        for (int i = 0; i + 1 < headers.length; i += 2) sb.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
        out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /** One line of the request head without its line end; "" at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}
