/*
 * Answers the panel, IPTV and TMDb requests over loopback from fixed JSON data, so the responses
 * depend only on the data files and the clock, not on any remote state. Where its behaviour
 * departs from TMDb or from a real stream server, the comments below give the difference.
 */
package stubs.server;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

import javax.crypto.Cipher;
import javax.crypto.spec.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * Local stand-in for the three services the app talks to, answering from the JSON files in a data
 * directory (stubs/data):
 * <ul>
 * <li>the panel: POST {@code api.php} (register_device, app_info, plain or as the hybrid
 * RSA-OAEP + AES-GCM envelope for a registered device, activate_client) and
 * {@code support_qr.php};</li>
 * <li>the IPTV (Xtream-style) server: {@code player_api.php} (login and the get_* actions),
 * {@code xmltv.php}, the stream paths {@code /live|movie|series/<user>/<pass>/<id>.<ext>} and
 * generated {@code /img/<name>.png} images;</li>
 * <li>TMDb: {@code /3/search/movie} and poster images {@code /t/p/<size>/<file>}, on the plain
 * server and on an optional TLS server ({@link #startTmdbTls}).</li>
 * </ul>
 * In the data, "{BASE}" stands for this server's URL without the trailing slash, "{HOSTPORT}" for
 * "127.0.0.1:PORT" and "{PORT}" for the port. Every request is recorded in {@link #requestLog()}
 * and printed to stdout.
 */
public final class StandInServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter XMLTV_TIME =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter EPG_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final int HOURS_BEFORE = 2, HOURS_AFTER = 12;

    private record Reply(int status, String type, byte[] body) {}

    private record Programme(String channel, long start, long stop, String title, String desc) {}

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<String> panelActions = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, PublicKey> deviceKeys = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pngCache = new ConcurrentHashMap<>();
    private final String base;
    private final JsonObject panel, accounts, live, vod, series, tmdb;

    private StandInServer(HttpServer http, Path dataDir) throws IOException {
        this.http = http;
        int port = http.getAddress().getPort();
        this.base = "http://127.0.0.1:" + port;
        panel = load(dataDir, "panel.json", port);
        accounts = load(dataDir, "accounts.json", port);
        live = load(dataDir, "live.json", port);
        vod = load(dataDir, "vod.json", port);
        series = load(dataDir, "series.json", port);
        tmdb = load(dataDir, "tmdb.json", port);
    }

    private JsonObject load(Path dir, String name, int port) throws IOException {
        String text = Files.readString(dir.resolve(name), StandardCharsets.UTF_8)
                .replace("{BASE}", base)
                .replace("{HOSTPORT}", "127.0.0.1:" + port)
                .replace("{PORT}", String.valueOf(port));
        return GSON.fromJson(text, JsonObject.class);
    }

    // ------------------------------------------------------------------ public API

    /** Starts the plain HTTP server on 127.0.0.1 (port 0 picks a free port). */
    public static StandInServer start(int port, Path dataDir) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback(), port), 0);
            StandInServer server = new StandInServer(http, dataDir);
            http.createContext("/", server::handle);
            http.setExecutor(server.pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts an HTTPS server on 127.0.0.1:port with the PKCS12 key store, for the TMDb paths. */
    public void startTmdbTls(int port, Path keyStoreFile, char[] password) {
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer tls = HttpsServer.create(new InetSocketAddress(loopback(), port), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(ctx));
            tls.createContext("/", this::handle);
            tls.setExecutor(pool);
            tls.start();
        } catch (Exception e) {
            throw new IllegalStateException("TMDb TLS server failed on port " + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return base + "/"; }

    /** Every request's raw path and query, in arrival order (a snapshot). */
    public List<String> requestLog() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    /** The action field of every api.php request, in arrival order (a snapshot). */
    public List<String> panelActions() {
        synchronized (panelActions) { return new ArrayList<>(panelActions); }
    }

    /** Args: [port] [dataDir] [tlsPort keyStore password]; defaults 0 and "stubs/data". */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/data");
        StandInServer server = start(port, data);
        if (args.length > 4) server.startTmdbTls(Integer.parseInt(args[2]), Path.of(args[3]), args[4].toCharArray());
        System.out.println(server.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            String asked = rawQuery == null ? path : path + "?" + rawQuery;
            log.add(asked);
            Map<String, String> q = parseForm(rawQuery);
            String method = ex.getRequestMethod();
            if ("POST".equals(method)) {
                q.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            System.out.println(method + " " + asked + (q.containsKey("action") && "POST".equals(method)
                    ? " action=" + q.get("action") : ""));
            Reply r;
            try {
                r = route(method, URLDecoder.decode(path, StandardCharsets.UTF_8), q);
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = json(500, "{\"error\":true,\"message\":\"" + e.getClass().getSimpleName() + "\"}");
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            boolean noBody = "HEAD".equals(method) || r.body().length == 0;
            ex.sendResponseHeaders(r.status(), noBody ? -1 : r.body().length);
            if (!noBody) ex.getResponseBody().write(r.body());
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> q) {
        if (path.endsWith("/api.php")) return panelApi(method, q);
        if (path.endsWith("/support_qr.php")) return supportPage(q);
        if (path.equals("/player_api.php")) return playerApi(q);
        if (path.equals("/xmltv.php")) return xmltv(q);
        if (path.startsWith("/live/") || path.startsWith("/movie/") || path.startsWith("/series/")) return stream(path);
        if (path.startsWith("/img/") && path.endsWith(".png")) return image(path.substring(5, path.length() - 4), 128, 128);
        if (path.equals("/3/search/movie")) return tmdbSearch(q);
        if (path.startsWith("/t/p/")) return tmdbPoster(path);
        return text(404, "text/plain", "not found");
    }

    // ------------------------------------------------------------------ panel

    private Reply panelApi(String method, Map<String, String> f) {
        if (!"POST".equals(method)) return json(405, "{\"error\":true,\"message\":\"POST only\"}");
        String action = f.getOrDefault("action", "");
        panelActions.add(action);
        switch (action) {
            case "register_device": {
                String device = f.getOrDefault("device", "").trim();
                try {
                    byte[] der = Base64.getMimeDecoder().decode(f.getOrDefault("pub", ""));
                    PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
                    if (device.isEmpty()) throw new IllegalArgumentException("no device");
                    deviceKeys.put(device, key);
                    return json(200, "{\"ok\":true}");
                } catch (Exception e) {
                    return json(400, "{\"ok\":false,\"message\":\"invalid device or public key\"}");
                }
            }
            case "app_info": {
                String plain = GSON.toJson(panel.get("app_info"));
                PublicKey key = deviceKeys.get(f.getOrDefault("device", "").trim());
                return json(200, key == null ? plain : envelope(plain, key));
            }
            case "activate_client": {
                String code = f.getOrDefault("code", "").replaceAll("[^0-9]", "");
                JsonObject entry = find(arr(panel, "activation_codes"), "code", code);
                JsonObject account = entry == null || code.length() != 12 ? null
                        : find(arr(accounts, "accounts"), "username", str(entry, "username"));
                if (account == null) return json(200, "{\"ok\":false,\"message\":\"invalid code\"}");
                return json(200, GSON.toJson(obj("ok", true, "server_url", base,
                        "username", str(account, "username"), "password", str(account, "password"))));
            }
            default:
                return json(400, "{\"error\":true,\"message\":\"unknown action\"}");
        }
    }

    /** The envelope PanelCrypto.decryptHybridResponse opens: RSA-OAEP(SHA-1) key + AES-256-GCM. */
    public static String envelope(String plain, PublicKey key) {
        try {
            SecureRandom random = new SecureRandom();
            byte[] aesKey = new byte[32], iv = new byte[12];
            random.nextBytes(aesKey);
            random.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = aes.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key);
            Base64.Encoder b64 = Base64.getEncoder();
            return GSON.toJson(obj("enc", 1, "ek", b64.encodeToString(rsa.doFinal(aesKey)), "iv", b64.encodeToString(iv),
                    "ct", b64.encodeToString(Arrays.copyOf(sealed, sealed.length - 16)),
                    "tag", b64.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply supportPage(Map<String, String> q) {
        JsonObject s = panel.getAsJsonObject("support");
        boolean embed = "1".equals(q.get("embed"));
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(str(s, "title"))
                + "</title></head><body" + (embed ? " class=\"embed\" style=\"margin:0;background:transparent\"" : "")
                + "><h3>" + esc(str(s, "title")) + "</h3><p>" + esc(str(s, "text")) + "</p><p><small>"
                + (embed ? "modo embutido" : "página completa") + "</small></p></body></html>";
        return text(200, "text/html; charset=utf-8", html);
    }

    // ------------------------------------------------------------------ IPTV

    /** The account with that username and password, or null. */
    private JsonObject account(Map<String, String> q) {
        JsonObject a = find(arr(accounts, "accounts"), "username", q.getOrDefault("username", ""));
        return a != null && str(a, "password").equals(q.get("password")) ? a : null;
    }

    private static boolean active(JsonObject account) {
        return account != null && Long.parseLong(str(account, "exp_date")) > Instant.now().getEpochSecond();
    }

    private Reply playerApi(Map<String, String> q) {
        JsonObject acc = account(q);
        String action = q.getOrDefault("action", "");
        if (action.isEmpty()) return json(200, GSON.toJson(login(acc)));
        if (!active(acc)) return json(401, "[]");
        String cat = q.get("category_id");
        switch (action) {
            case "get_live_categories": return json(200, GSON.toJson(arr(live, "categories")));
            case "get_live_streams": return json(200, GSON.toJson(byCategory(arr(live, "streams"), cat)));
            case "get_vod_categories": return json(200, GSON.toJson(arr(vod, "categories")));
            case "get_vod_streams": return json(200, GSON.toJson(byCategory(arr(vod, "streams"), cat)));
            case "get_series_categories": return json(200, GSON.toJson(arr(series, "categories")));
            case "get_series": return json(200, GSON.toJson(byCategory(arr(series, "series"), cat, "seasons")));
            case "get_series_info": return seriesInfo(q.getOrDefault("series_id", ""));
            case "get_short_epg": return epgListings(q, false);
            case "get_simple_data_table": return epgListings(q, true);
            default: return json(400, "{\"error\":\"unknown action\"}");
        }
    }

    private JsonObject login(JsonObject acc) {
        if (acc == null) return obj("user_info", obj("auth", 0));
        JsonObject user = copy(acc), server = copy(accounts.getAsJsonObject("server_info"));
        user.addProperty("auth", 1);
        user.addProperty("status", active(acc) ? "Active" : "Expired");
        user.addProperty("active_cons", "0");
        long now = Instant.now().getEpochSecond();
        server.addProperty("timestamp_now", now);
        server.addProperty("time_now", EPG_TIME.format(Instant.ofEpochSecond(now)));
        return obj("user_info", user, "server_info", server);
    }

    private Reply seriesInfo(String seriesId) {
        JsonObject s = find(arr(series, "series"), "series_id", seriesId.trim());
        if (s == null) return json(404, "{}");
        JsonObject episodes = new JsonObject();
        for (Map.Entry<String, JsonElement> season : s.getAsJsonObject("seasons").entrySet()) {
            JsonArray list = new JsonArray();
            for (JsonElement el : season.getValue().getAsJsonArray()) {
                JsonObject ep = copy(el.getAsJsonObject(), "plot", "duration");
                ep.addProperty("season", Integer.parseInt(season.getKey()));
                ep.add("info", obj("movie_image", str(s, "cover"), "plot", str(el.getAsJsonObject(), "plot"),
                        "duration", str(el.getAsJsonObject(), "duration")));
                list.add(ep);
            }
            episodes.add(season.getKey(), list);
        }
        return json(200, GSON.toJson(obj("info", copy(s, "seasons"), "episodes", episodes)));
    }

    /** Programmes of one guide channel, slots aligned to the hour, from 2 h before now to 12 h after. */
    private List<Programme> programmes(String epgId) {
        List<Programme> out = new ArrayList<>();
        JsonObject guide = live.getAsJsonObject("guide");
        if (epgId.isEmpty() || !guide.has(epgId)) return out;
        JsonObject g = guide.getAsJsonObject(epgId);
        JsonArray shows = arr(g, "shows");
        long slot = g.get("slot_minutes").getAsLong() * 60;
        long hour = Instant.now().getEpochSecond() / 3600 * 3600;
        for (long t = hour - HOURS_BEFORE * 3600L; t < hour + HOURS_AFTER * 3600L; t += slot) {
            JsonObject show = shows.get((int) ((t / slot) % shows.size())).getAsJsonObject();
            out.add(new Programme(epgId, t, t + slot, str(show, "title"), str(show, "desc")));
        }
        return out;
    }

    /** get_short_epg (current and next, default limit 4) or get_simple_data_table (whole window). */
    private Reply epgListings(Map<String, String> q, boolean table) {
        JsonObject ch = find(arr(live, "streams"), "stream_id", q.getOrDefault("stream_id", "").trim());
        if (ch == null) return json(200, "[]");
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit").trim()) : (table ? Integer.MAX_VALUE : 4);
        long now = Instant.now().getEpochSecond();
        JsonArray out = new JsonArray();
        for (Programme p : programmes(str(ch, "epg_channel_id"))) {
            if ((!table && p.stop() <= now) || out.size() >= limit) continue;
            out.add(obj("id", p.channel() + "-" + p.start(), "epg_id", p.channel(), "title", p.title(), "lang", "pt",
                    "start", EPG_TIME.format(Instant.ofEpochSecond(p.start())),
                    "end", EPG_TIME.format(Instant.ofEpochSecond(p.stop())), "description", p.desc(),
                    "channel_id", p.channel(), "start_timestamp", String.valueOf(p.start()),
                    "stop_timestamp", String.valueOf(p.stop()), "now_playing", p.start() <= now && now < p.stop() ? 1 : 0));
        }
        return json(200, GSON.toJson(out));
    }

    private Reply xmltv(Map<String, String> q) {
        if (!active(account(q))) return text(401, "text/plain", "unauthorized");
        StringBuilder channels = new StringBuilder(), progs = new StringBuilder();
        Set<String> seen = new HashSet<>();
        for (JsonElement e : arr(live, "streams")) {
            JsonObject ch = e.getAsJsonObject();
            String id = str(ch, "epg_channel_id");
            if (id.isEmpty() || !seen.add(id)) continue;
            channels.append("  <channel id=\"").append(esc(id)).append("\"><display-name>").append(esc(str(ch, "name")))
                    .append("</display-name><icon src=\"").append(esc(str(ch, "stream_icon"))).append("\"/></channel>\n");
            for (Programme p : programmes(id)) {
                progs.append("  <programme start=\"").append(XMLTV_TIME.format(Instant.ofEpochSecond(p.start())))
                        .append(" +0000\" stop=\"").append(XMLTV_TIME.format(Instant.ofEpochSecond(p.stop())))
                        .append(" +0000\" channel=\"").append(esc(id)).append("\"><title lang=\"pt\">").append(esc(p.title()))
                        .append("</title><desc lang=\"pt\">").append(esc(p.desc())).append("</desc></programme>\n");
            }
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"StandInServer\">\n"
                + channels + progs + "</tv>\n";
        return text(200, "application/xml; charset=utf-8", xml);
    }

    /** /live|movie|series/user/pass/id.ext: credentials, id and extension checked; a few TS packets. */
    private Reply stream(String path) {
        String[] parts = path.substring(1).split("/");
        if (parts.length != 4 || parts[3].indexOf('.') < 1) return text(404, "text/plain", "not found");
        Map<String, String> cred = Map.of("username", parts[1], "password", parts[2]);
        if (!active(account(cred))) return text(401, "text/plain", "unauthorized");
        String id = parts[3].substring(0, parts[3].lastIndexOf('.'));
        String ext = parts[3].substring(parts[3].lastIndexOf('.') + 1);
        boolean known;
        switch (parts[0]) {
            case "live": known = ext.equals("ts") && find(arr(live, "streams"), "stream_id", id) != null; break;
            case "movie": {
                JsonObject m = find(arr(vod, "streams"), "stream_id", id);
                known = m != null && ext.equals(str(m, "container_extension"));
                break;
            }
            default: known = ext.equals(episodeExtension(id));
        }
        if (!known) return text(404, "text/plain", "no such stream");
        // A real stream server sends playable media; here every accepted stream, whether .ts, .mp4
        // or .mkv, gets the same 1504 bytes (8 packets × 188) of MPEG-TS null packets. They are
        // sent with the content type of the extension, so an .mp4 request receives TS bytes and a
        // player finds no audio or video.
        byte[] ts = new byte[188 * 8];
        for (int i = 0; i < ts.length; i += 188) {
            Arrays.fill(ts, i, i + 188, (byte) 0xFF);
            ts[i] = 0x47; ts[i + 1] = 0x1F; ts[i + 2] = (byte) 0xFF; ts[i + 3] = 0x10; // null packet, PID 0x1FFF
        }
        String type = switch (ext) {
            case "ts" -> "video/mp2t";
            case "mp4" -> "video/mp4";
            case "mkv" -> "video/x-matroska";
            default -> "application/octet-stream";
        };
        return new Reply(200, type, ts);
    }

    private String episodeExtension(String episodeId) {
        for (JsonElement s : arr(series, "series")) {
            for (Map.Entry<String, JsonElement> season : s.getAsJsonObject().getAsJsonObject("seasons").entrySet()) {
                JsonObject ep = find(season.getValue().getAsJsonArray(), "id", episodeId);
                if (ep != null) return str(ep, "container_extension");
            }
        }
        return null;
    }

    /** A solid-colour PNG, the colour derived from the name. */
    private Reply image(String name, int w, int h) {
        if (!name.matches("[A-Za-z0-9_.-]+")) return text(404, "text/plain", "not found");
        byte[] png = pngCache.computeIfAbsent(name + "@" + w + "x" + h, k -> {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[w * h];
            Arrays.fill(pixels, Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65535f, 0.6f, 0.85f));
            img.setRGB(0, 0, w, h, pixels, 0, w);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
        return new Reply(200, "image/png", png);
    }

    // ------------------------------------------------------------------ TMDb

    private Reply tmdbSearch(Map<String, String> q) {
        // TMDb rejects unknown keys with this 401 body; here any non-blank api_key is accepted,
        // and only a missing or blank one is refused.
        if (q.getOrDefault("api_key", "").isBlank()) {
            return json(401, "{\"status_code\":7,\"status_message\":\"Invalid API key: You must be granted a valid key.\",\"success\":false}");
        }
        String query = q.getOrDefault("query", "").trim();
        JsonArray results = new JsonArray();
        for (JsonElement e : arr(tmdb, "movies")) {
            JsonObject m = e.getAsJsonObject();
            // TMDb matches words and partial titles and ranks the hits; here a movie is returned
            // only when the trimmed query equals its title or original_title, ignoring case. So
            // "matrix" finds a movie titled "Matrix" but not "The Matrix", and an empty query
            // finds nothing.
            if (!query.isEmpty() && (query.equalsIgnoreCase(str(m, "title")) || query.equalsIgnoreCase(str(m, "original_title")))) {
                results.add(m);
            }
        }
        // TMDb splits results into pages of 20 and honours a page parameter; here every match
        // comes in one page, page and total_pages are always 1, and a page argument is ignored.
        return json(200, GSON.toJson(obj("page", 1, "results", results, "total_pages", 1, "total_results", results.size())));
    }

    /** /t/p/<size>/<file>: a placeholder PNG for a poster_path in the data, 404 for any other. */
    private Reply tmdbPoster(String path) {
        String[] parts = path.split("/");
        String file = parts[parts.length - 1];
        // The size segment (parts[3], as in w500) is ignored, though TMDb scales the poster to it.
        // Here every poster is a 100×150 solid-colour PNG, and only file names ending in .png are
        // served, while TMDb's poster paths are normally .jpg and give the real artwork. For
        // "/t/p/w500/x.png" the split gives five parts, the first one empty.
        if (parts.length != 5 || find(arr(tmdb, "movies"), "poster_path", "/" + file) == null || !file.endsWith(".png")) {
            return text(404, "text/plain", "not found");
        }
        return image(file.substring(0, file.length() - 4), 100, 150);
    }

    // ------------------------------------------------------------------ helpers

    private static InetAddress loopback() throws IOException {
        return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The first element whose field (compared as text) equals value, or null. */
    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items) {
            if (e.isJsonObject() && str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** A shallow copy of the object without the given keys. */
    private static JsonObject copy(JsonObject o, String... drop) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!Arrays.asList(drop).contains(e.getKey())) c.add(e.getKey(), e.getValue());
        }
        return c;
    }

    /** Items of the category (all when the id is null or blank), without the given keys. */
    private static JsonArray byCategory(JsonArray items, String categoryId, String... drop) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if (categoryId == null || categoryId.isBlank() || categoryId.trim().equals(str(o, "category_id"))) {
                out.add(copy(o, drop));
            }
        }
        return out;
    }

    /** A JSON object from key/value pairs (values: JsonElement, String, Number or Boolean). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add((String) kv[i], e);
            else if (v instanceof Number n) o.addProperty((String) kv[i], n);
            else if (v instanceof Boolean b) o.addProperty((String) kv[i], b);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply json(int status, String body) {
        return text(status, "application/json; charset=utf-8", body);
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
    }
}
