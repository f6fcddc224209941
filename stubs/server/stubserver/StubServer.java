// Stand-in for the video surveillance server the app talks to. The real server commands
// real cameras and cannot be had here, so this one holds its whole state in memory, seeded from
// a JSON data file, and computes every answer from that state and the request.
// Run with the JDK alone: java stubs/server/stubserver/StubServer.java [port] [dataFile]
// It answers the same calls over HTTPS on port 443, with the self-signed certificate of
// stubs/server/stubserver.p12 (password "stubserver"), which the tests' JVM is told to trust.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final int TLS_PORT = 443;
    static final String KEYSTORE = "stubs/server/stubserver.p12";
    static final long EPOCH_MINUTE = 28401120L; // 2024-01-01T00:00Z; event IDs count minutes from here
    static final int VIDEO_W = 160, VIDEO_H = 128, FPS = 10, JPEG_W = 320, JPEG_H = 240;
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String GLYPH_CHARS = "0123456789-:";
    static final String[] GLYPHS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
        "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
        "111101111001111", "000000111000000", "000010000010000"};

    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Object> data;
    private final ZoneOffset zone;
    private final List<Long> cameraRanks = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Translation> translations = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    record Translation(long cameraId, long ts, String format) {}

    private StubServer(int port, String dataFile) throws IOException {
        data = obj(Json.parse(Files.readString(Path.of(dataFile), UTF_8)));
        zone = ZoneOffset.ofTotalSeconds((int) num(data.getOrDefault("TimeOffset", 0L)));
        Set<Long> ids = new TreeSet<>();
        for (Object u : arr(data.get("Users"))) {
            for (Object c : arr(obj(u).get("Cameras"))) ids.add(num(obj(c).get("CameraID")));
        }
        for (Object a : arr(data.get("AddableCameras"))) ids.add(num(obj(obj(a).get("Camera")).get("CameraID")));
        cameraRanks.addAll(ids);
        data.putIfAbsent("Notifications", new LinkedHashMap<String, Object>());
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        https = HttpsServer.create(new InetSocketAddress(TLS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", this::handle);
        https.setExecutor(pool);
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "stubserver".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "stubserver".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static StubServer start(int port, String dataFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        // answers go out at once, not held back by Nagle's algorithm behind the client's delayed ACK
        System.setProperty("sun.net.httpserver.nodelay", "true");
        StubServer server = new StubServer(port, dataFile);
        server.http.start();
        server.https.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        stopped = true;
        translations.clear();
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dataFile = args.length > 1 ? args[1] : "stubs/server/data.json";
        StubServer server = start(port, dataFile);
        System.out.println("StubServer listening on http://0.0.0.0:" + server.port() + "/ and https://0.0.0.0:" + TLS_PORT + "/ with data from " + dataFile);
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/translation/")) {
                translation(ex, path.substring("/translation/".length()));
            } else if (path.equals("/radio")) {
                send(ex, 200, "audio/wav", radio());
            } else if (path.startsWith("/api/")) {
                Map<String, String> form = form(ex);
                Map<String, String> entry = new LinkedHashMap<>(form);
                entry.put("path", path);
                entry.put("scheme", ex instanceof HttpsExchange ? "https" : "http");
                requests.add(entry);
                String reply;
                synchronized (this) {
                    reply = Json.write(api(path.substring(5).toLowerCase(), form, ex));
                }
                send(ex, 200, "application/json; charset=utf-8", reply.getBytes(UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            } catch (Exception ignored) {
                // headers already sent or the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String all = (query == null ? "" : query) + "&" + new String(ex.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        for (String part : all.split("&")) {
            int eq = part.indexOf('=');
            if (part.isEmpty()) continue;
            form.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), UTF_8),
                eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    // The radio that a user's RadioURL may name: ten seconds of a 440 Hz tone, 16 kHz mono 16-bit WAV.
    static byte[] radio() {
        int rate = 16000, samples = rate * 10;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(UTF_8)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(UTF_8)).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(UTF_8)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    // ---- API: every answer comes from the state and the request ----

    private Object api(String name, Map<String, String> f, HttpExchange ex) {
        switch (name) {
            case "settings":
                return data.containsKey("APIHost") ? map("APIHost", data.get("APIHost")) : map();
            case "login":
                return login(f);
            case "remember":
                for (Object u : arr(data.get("Users"))) {
                    if (str(obj(u).get("Email")).equalsIgnoreCase(get(f, "Email").trim())) return result();
                }
                return error("Пользователь с таким адресом не найден");
            case "uploadwinclientfeedback":
                return get(f, "message").isBlank() ? error("Пустое сообщение") : map("Result", true);
            default:
                break;
        }
        Map<String, Object> user = user(sessions.get(get(f, "SessionID")));
        if (user == null) return map("ErrorCode", 2);
        Map<String, Object> cam = camera(user, f.containsKey("ID") ? get(f, "ID") : get(f, "CameraID"));
        switch (name) {
            case "logout":
                sessions.remove(get(f, "SessionID"));
                return result();
            case "getcameras": {
                if (get(f, "CameraID").isBlank()) return arr(user.get("Cameras"));
                List<Long> wanted = ids(get(f, "CameraID"));
                return arr(user.get("Cameras")).stream()
                    .filter(c -> wanted.contains(num(obj(c).get("CameraID")))).toList();
            }
            case "getcameracategories": {
                Map<String, Object> res = new LinkedHashMap<>(obj(user.get("Categories")));
                if (user.get("Categories") != null) res.put("CategoryModeIsActive", 1);
                return res;
            }
            case "getcurrenttime":
                return map("ServerTime", FMT.format(LocalDateTime.now(zone)), "TimeOffset", zone.getTotalSeconds());
            case "getusersettings": {
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("Email", user.get("Email"));
                res.putAll(obj(user.get("Settings")));
                return res;
            }
            case "setusersettings":
                if (!get(f, "Email").contains("@")) return error("Некорректный адрес электронной почты");
                user.put("Email", get(f, "Email").trim());
                return result();
            case "setnewpassword":
                if (get(f, "Password").isEmpty()) return error("Пароль не может быть пустым");
                user.put("Password", get(f, "Password"));
                return result();
            case "getnotificationsettings":
                return notificationSettings(user);
            case "setnotificationsettings":
                return setNotificationSettings(user, get(f, "Settings"));
            case "setandroidtoken":
                user.put("AndroidToken", map("Token", get(f, "Token"), "DeviceModel", get(f, "DeviceModel"),
                    "DeviceSerial", get(f, "DeviceSerial")));
                return result();
            case "callcontrolleddevice":
                for (Object d : cam == null ? List.of() : arr(cam.get("ControlledDevices"))) {
                    if (num(obj(d).get("ID")) == parseLong(get(f, "ControlledDeviceID"), -1)) return result();
                }
                return error("Устройство не найдено");
            case "addcamerabyguid":
                return addCameraByGuid(user, get(f, "GUID").trim(), get(f, "Password"));
            case "editcamera":
                if (cam == null) return error("Камера не найдена");
                if (get(f, "Name").isBlank()) return error("Название не может быть пустым");
                cam.put("Name", get(f, "Name").trim());
                return result();
            case "addticket":
                return get(f, "Message").isBlank() ? error("Пустое сообщение") : result();
            case "getevents":
                return events(user, f);
            case "gettranslationurl": {
                if (cam == null) return error("Камера не найдена");
                String token = token(), host = ex.getRequestHeaders().getFirst("Host");
                host = host == null ? "localhost:" + port() : host;
                String format = "JPG".equalsIgnoreCase(get(f, "Format")) ? "JPG" : "H264";
                translations.put(token, new Translation(num(cam.get("CameraID")), parseLong(get(f, "TS"), 0), format));
                return map("URL", "http://" + host + "/translation/" + token);
            }
            case "stoptranslation": {
                String url = get(f, "URL");
                boolean closed = translations.remove(url.substring(url.lastIndexOf('/') + 1)) != null;
                return closed ? result() : error("Трансляция не найдена");
            }
            default:
                return error("Неизвестный метод");
        }
    }

    private Object login(Map<String, String> f) {
        if (f.containsKey("LoginSessionID")) {
            String login = sessions.get(get(f, "LoginSessionID"));
            return login == null ? error("Сессия не найдена") : map("Login", login);
        }
        Map<String, Object> user = user(get(f, "Login"));
        if (user == null || !str(user.get("Password")).equals(get(f, "Password"))) {
            return error("Неверный логин или пароль");
        }
        String sessionId = token();
        sessions.put(sessionId, str(user.get("Login")));
        return map("SessionID", sessionId);
    }

    // Notification types: "1" motion, "2" camera unavailable; DeliveryProtocol [3] means "on".
    private Object notificationSettings(Map<String, Object> user) {
        Map<String, Object> res = new LinkedHashMap<>();
        for (Object c : arr(user.get("Cameras"))) {
            String id = String.valueOf(num(obj(c).get("CameraID")));
            List<Object> on = arr(obj(data.get("Notifications")).get(id));
            Map<String, Object> types = new LinkedHashMap<>();
            for (long type = 1; type <= 2; type++) {
                types.put(String.valueOf(type), map("DeliveryProtocol", on.contains(type) ? List.of(3) : List.of()));
            }
            res.put(id, map("Name", obj(c).get("Name"), "Notifications", types));
        }
        return res;
    }

    private Object setNotificationSettings(Map<String, Object> user, String json) {
        Map<String, Object> settings;
        try {
            settings = obj(Json.parse(json));
        } catch (RuntimeException e) {
            return error("Неверный формат настроек");
        }
        for (Map.Entry<String, Object> e : settings.entrySet()) {
            if (camera(user, e.getKey()) == null) continue;
            List<Object> types = new ArrayList<>();
            for (Object t : arr(e.getValue())) types.add(num(t));
            obj(data.get("Notifications")).put(String.valueOf(parseLong(e.getKey(), 0)), types);
        }
        return result();
    }

    private Object addCameraByGuid(Map<String, Object> user, String guid, String password) {
        List<Object> addable = arr(data.get("AddableCameras"));
        for (Object a : addable) {
            Map<String, Object> entry = obj(a);
            String needed = str(entry.get("Password"));
            if (guid.isEmpty() || !str(entry.get("GUID")).equalsIgnoreCase(guid)) continue;
            if (!needed.isEmpty() && !needed.equals(password)) break;
            addable.remove(a);
            arr(user.get("Cameras")).add(entry.get("Camera"));
            return map("ID", num(obj(entry.get("Camera")).get("CameraID")));
        }
        return error("Камера не найдена или неверный пароль");
    }

    // Events come from the data file's rules: a rule fires at every minute m (minutes since the
    // Unix epoch) with (m - OffsetMinutes) % EveryMinutes == 0, over the last 3 days up to now.
    // ID = (m - EPOCH_MINUTE) * 100 + rank of the camera among all camera IDs in the data file.
    private Object events(Map<String, Object> user, Map<String, String> f) {
        List<Long> own = new ArrayList<>();
        for (Object c : arr(user.get("Cameras"))) own.add(num(obj(c).get("CameraID")));
        long camera = parseLong(get(f, "CameraID"), 0);
        List<Long> cams = !get(f, "CameraIDList").isBlank() ? ids(get(f, "CameraIDList"))
            : camera != 0 ? List.of(camera) : own;
        long lowerId = parseLong(get(f, "LowerID"), 0), upperId = parseLong(get(f, "UpperID"), 0);
        long lowerTs = parseDate(get(f, "LowerDate"), Long.MIN_VALUE);
        long upperTs = parseDate(get(f, "UpperDate"), Long.MAX_VALUE);
        long count = parseLong(get(f, "Count"), 100), now = System.currentTimeMillis() / 1000;
        long last = now / 60, first = (now - 3 * 86400 + 59) / 60;
        List<Map<String, Object>> res = new ArrayList<>();
        for (long cam : cams) {
            if (!own.contains(cam)) continue;
            int rank = cameraRanks.indexOf(cam);
            Set<Long> seen = new HashSet<>();
            for (Object r : arr(obj(data.get("EventRules")).get(String.valueOf(cam)))) {
                Map<String, Object> rule = obj(r);
                long every = Math.max(1, num(rule.get("EveryMinutes")));
                long newest = last - Math.floorMod(last - num(rule.get("OffsetMinutes")), every);
                for (long m = newest; m >= first; m -= every) {
                    long id = (m - EPOCH_MINUTE) * 100 + (rank < 0 ? cam % 100 : rank), time = m * 60;
                    if ((lowerId > 0 && id < lowerId) || (upperId > 0 && id > upperId)) continue;
                    if (time < lowerTs || time > upperTs || !seen.add(id)) continue;
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("ID", id);
                    e.put("CameraID", cam);
                    e.put("Time", time);
                    e.put("Duration", num(rule.get("DurationSeconds")));
                    e.put("EventSubjectID", rule.containsKey("EventSubjectID") ? num(rule.get("EventSubjectID")) : 126);
                    if (rule.containsKey("Name")) e.put("Name", rule.get("Name"));
                    res.add(e);
                }
            }
        }
        res.sort((a, b) -> Long.compare(num(b.get("ID")), num(a.get("ID"))));
        return res.subList(0, (int) Math.min(res.size(), count > 0 ? count : 100));
    }

    // ---- state helpers ----

    private Map<String, Object> user(String login) {
        for (Object u : arr(data.get("Users"))) {
            if (login != null && str(obj(u).get("Login")).equals(login)) return obj(u);
        }
        return null;
    }

    private static Map<String, Object> camera(Map<String, Object> user, String id) {
        for (Object c : arr(user.get("Cameras"))) {
            if (num(obj(c).get("CameraID")) == parseLong(id, Long.MIN_VALUE)) return obj(c);
        }
        return null;
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private long parseDate(String s, long fallback) {
        try {
            return s.isBlank() ? fallback : LocalDateTime.parse(s.trim(), FMT).toEpochSecond(zone);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long parseLong(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static List<Long> ids(String list) {
        List<Long> res = new ArrayList<>();
        for (String p : list.replace("[", "").replace("]", "").split(",")) {
            if (parseLong(p, Long.MIN_VALUE) != Long.MIN_VALUE) res.add(parseLong(p, 0));
        }
        return res;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static String get(Map<String, String> f, String name) { return f.getOrDefault(name, ""); }
    private static Map<String, Object> result() { return map("Result", 1); }
    private static Map<String, Object> error(String message) { return map("Error", message); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new HashMap<>(); }
    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    static String str(Object o) { return o == null ? "" : String.valueOf(o); }
    static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : parseLong(str(o), 0); }

    // ---- translations: JPEG snapshots and FLV/H.264 streams ----

    private void translation(HttpExchange ex, String token) throws IOException, InterruptedException {
        Translation t = translations.get(token);
        if (t == null) {
            send(ex, 404, "text/plain", "translation not found".getBytes(UTF_8));
            return;
        }
        long startMs = t.ts() == 0 ? System.currentTimeMillis() : t.ts() * 1000;
        if (t.format().equals("JPG")) {
            BufferedImage img = new BufferedImage(JPEG_W, JPEG_H, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, JPEG_W, JPEG_H, picture(t.cameraId(), startMs, JPEG_W, JPEG_H), 0, JPEG_W);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", jpeg);
            send(ex, 200, "image/jpeg", jpeg.toByteArray());
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "video/x-flv");
        ex.sendResponseHeaders(200, 0); // chunked
        OutputStream out = ex.getResponseBody();
        byte[] sps = H264.sps(), pps = H264.pps();
        String[] names = {"duration", "width", "height", "framerate", "videocodecid"};
        double[] values = {0, VIDEO_W, VIDEO_H, FPS, 7};
        long t0 = System.currentTimeMillis();
        try {
            out.write(new byte[] {'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0}); // header, PreviousTagSize0
            out.write(flvTag(18, 0, d -> { // AMF0 string "onMetaData", ECMA array (8) of AMF0 numbers (0)
                d.writeByte(2);
                d.writeUTF("onMetaData");
                d.writeByte(8);
                d.writeInt(names.length);
                for (int i = 0; i < names.length; i++) {
                    d.writeUTF(names[i]);
                    d.writeByte(0);
                    d.writeDouble(values[i]);
                }
                d.write(new byte[] {0, 0, 9});
            }));
            out.write(flvTag(9, 0, d -> { // key frame, AVC, sequence header, AVCDecoderConfigurationRecord
                d.write(new byte[] {0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1});
                d.writeShort(sps.length);
                d.write(sps);
                d.writeByte(1);
                d.writeShort(pps.length);
                d.write(pps);
            }));
            for (int n = 0; !stopped && translations.containsKey(token); n++) {
                long wait = t0 + n * 1000L / FPS - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
                int[] rgb = picture(t.cameraId(), startMs + n * 1000L / FPS, VIDEO_W, VIDEO_H);
                byte[] nal = H264.idrSlice(rgb, VIDEO_W, VIDEO_H, n % 65536);
                out.write(flvTag(9, n * 1000L / FPS, d -> { // key frame, AVC NALU, 4-byte NAL length
                    d.write(new byte[] {0x17, 1, 0, 0, 0});
                    d.writeInt(nal.length);
                    d.write(nal);
                }));
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    interface Body { void write(DataOutputStream d) throws IOException; }

    // FLV tag: type, size, timestamp (24 bits + extended byte), stream ID 0, body, previous tag size.
    static byte[] flvTag(int type, long ts, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        body.write(new DataOutputStream(b));
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(tag);
        d.writeInt(type << 24 | b.size());
        d.writeInt((int) ((ts & 0xFFFFFF) << 8 | (ts >>> 24) & 0xFF));
        d.write(new byte[3]);
        b.writeTo(d);
        d.writeInt(11 + b.size());
        return tag.toByteArray();
    }

    // A frame as RGB pixels: a colour per camera, a white bar moving with time, and the date,
    // time (server offset) and camera ID drawn with a 3x5 pixel font.
    private int[] picture(long cameraId, long ms, int w, int h) {
        int[] px = new int[w * h];
        Arrays.fill(px, Color.HSBtoRGB((cameraId * 0.137f) % 1f, 0.6f, 0.6f) & 0xFFFFFF);
        int bar = (int) ((ms / 25) % w), scale = w / 80;
        for (int y = h / 2; y < h; y++) {
            for (int x = bar; x < bar + 6; x++) px[y * w + x % w] = 0xFFFFFF;
        }
        String[] time = FMT.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), zone)).split(" ");
        String[] lines = {time[0], time[1], String.valueOf(cameraId)};
        for (int l = 0; l < lines.length; l++) {
            for (int i = 0; i < lines[l].length(); i++) {
                int g = GLYPH_CHARS.indexOf(lines[l].charAt(i));
                for (int bit = 0; g >= 0 && bit < 15; bit++) {
                    int gx = 4 + (i * 4 + bit % 3) * scale, gy = 4 + (l * 7 + bit / 3) * scale;
                    for (int d = 0; GLYPHS[g].charAt(bit) == '1' && d < scale * scale; d++) {
                        int x = gx + d % scale, y = gy + d / scale;
                        if (x < w && y < h) px[y * w + x] = 0xFFFFFF;
                    }
                }
            }
        }
        return px;
    }

    // Real H.264 (Baseline, CAVLC) with every macroblock coded as I_PCM: raw samples, no transform.
    static final class H264 {
        static byte[] sps() {
            return new Bits()
                .u(8, 66).u(8, 0xC0).u(8, 30)   // profile_idc Baseline, constraint_set0+1, level_idc 3.0
                .ue(0).ue(0).ue(2).ue(1)        // sps id, log2_max_frame_num_minus4, poc type 2, 1 ref frame
                .u(1, 0)                        // gaps_in_frame_num_value_allowed_flag
                .ue(VIDEO_W / 16 - 1).ue(VIDEO_H / 16 - 1) // size in macroblocks, minus 1
                .u(4, 0b1100)                   // frame_mbs_only, direct_8x8_inference, no cropping, no VUI
                .nal(0x67);
        }

        static byte[] pps() {
            return new Bits()
                .ue(0).ue(0)                    // pps id, sps id
                .u(2, 0)                        // CAVLC, no bottom_field_pic_order_in_frame_present
                .ue(0).ue(0).ue(0)              // one slice group, one reference in each list
                .u(3, 0)                        // weighted_pred_flag, weighted_bipred_idc
                .se(0).se(0).se(0)              // pic_init_qp_minus26, pic_init_qs_minus26, chroma_qp_index_offset
                .u(3, 0)                        // no deblocking control, constrained intra, redundant_pic_cnt
                .nal(0x68);
        }

        static byte[] idrSlice(int[] rgb, int w, int h, int idrPicId) {
            byte[] y = new byte[w * h], cb = new byte[w * h / 4], cr = new byte[w * h / 4];
            for (int i = 0; i < w * h; i++) {
                int r = rgb[i] >> 16 & 0xFF, g = rgb[i] >> 8 & 0xFF, bl = rgb[i] & 0xFF;
                int c = (i / w / 2) * (w / 2) + i % w / 2; // chroma sample of this pixel's 2x2 block
                y[i] = (byte) (16 + (66 * r + 129 * g + 25 * bl + 128 >> 8)); // BT.601, video range
                cb[c] = (byte) (128 + (-38 * r - 74 * g + 112 * bl + 128 >> 8));
                cr[c] = (byte) (128 + (112 * r - 94 * g - 18 * bl + 128 >> 8));
            }
            Bits b = new Bits()
                .ue(0).ue(7).ue(0)              // first_mb_in_slice, slice_type I (all slices), pps id
                .u(4, 0).ue(idrPicId)           // frame_num, idr_pic_id
                .u(2, 0)                        // no_output_of_prior_pics_flag, long_term_reference_flag
                .se(0);                         // slice_qp_delta
            for (int my = 0; my < h / 16; my++) {
                for (int mx = 0; mx < w / 16; mx++) {
                    b.ue(25).align();           // mb_type I_PCM, pcm_alignment_zero_bits
                    for (int i = 0; i < 256; i++) b.u(8, y[(my * 16 + i / 16) * w + mx * 16 + i % 16] & 0xFF);
                    for (byte[] plane : new byte[][] {cb, cr}) {
                        for (int i = 0; i < 64; i++) b.u(8, plane[(my * 8 + i / 8) * (w / 2) + mx * 8 + i % 8] & 0xFF);
                    }
                }
            }
            return b.nal(0x65);
        }
    }

    // Bit writer for RBSPs: u(n), ue(v), se(v); nal() adds the stop bit, the NAL header byte and
    // emulation prevention bytes (00 00 0x with x <= 3 becomes 00 00 03 0x).
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;

        Bits u(int bits, long v) {
            if (bits == 8 && n == 0) {
                out.write((int) v);
                return this;
            }
            for (int k = bits - 1; k >= 0; k--) {
                cur = cur << 1 | (int) (v >> k & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits ue(long v) {
            int len = 64 - Long.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits se(long v) { return ue(v <= 0 ? -2 * v : 2 * v - 1); }

        Bits align() {
            while (n != 0) u(1, 0);
            return this;
        }

        byte[] nal(int header) {
            u(1, 1);
            align();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(header);
            int zeros = 0;
            for (byte x : out.toByteArray()) {
                if (zeros >= 2 && (x & 0xFF) <= 3) {
                    o.write(3);
                    zeros = 0;
                }
                o.write(x);
                zeros = x == 0 ? zeros + 1 : 0;
            }
            return o.toByteArray();
        }
    }

    // Minimal JSON: objects become LinkedHashMap, arrays ArrayList, integers Long. write() emits
    // pure ASCII, any other character as a backslash-u escape (the app unescapes before parsing).
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("trailing data at " + j.i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean eat(char c) {
            ws();
            if (i >= s.length() || s.charAt(i) != c) return false;
            i++;
            return true;
        }

        private void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("expected " + c + " at " + i); }

        private Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (s.startsWith("\"", i)) return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new IllegalArgumentException("unexpected character at " + i);
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\' && s.charAt(i) == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 5;
                } else if (c == '\\') {
                    c = s.charAt(i++);
                    int k = "ntrbf".indexOf(c);
                    b.append(k >= 0 ? "\n\t\r\b\f".charAt(k) : c);
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map || v instanceof List) {
                boolean isMap = v instanceof Map;
                b.append(isMap ? '{' : '[');
                String sep = "";
                for (Object o : isMap ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                    b.append(sep);
                    sep = ",";
                    if (isMap) {
                        write(String.valueOf(((Map.Entry<?, ?>) o).getKey()), b);
                        b.append(':');
                        o = ((Map.Entry<?, ?>) o).getValue();
                    }
                    write(o, b);
                }
                b.append(isMap ? '}' : ']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20 || c > 0x7E) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
                b.append(((Double) v).longValue());
            } else {
                b.append(v);
            }
        }
    }
}
