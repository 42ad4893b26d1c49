// Stand-in for the maker's cloud: the accounts, API v2.0, AI proxy and update hosts (HTTPS on 443), the image
// hosts (HTTP on 80, GIFs made on the fly, JPEGs for .jpg paths) and the MQTT broker (1883), in memory, seeded
// from standin/seed.json.
// The AI proxy's plate/OCR text is worked out from the uploaded image: its size and a checksum of its bytes.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/*
 * API for tests (all static; inside Robolectric the calls go to the copy loaded by the system class loader,
 * so there is one cloud per JVM):
 *   start()                  starts the servers and the broker, once per JVM (later calls do nothing); call it first
 *   reset()                  puts users, devices, widgets, codes and records back to the seed
 *   seedToken()              login token of the seed user maker@example.com / secret1
 *   lastCode(name)           last 4-digit verify code made for a user name, or null
 *   posts(kind)              JSON bodies received so far, oldest first: "dp", "da", or "ai" (AI proxy body
 *                            without "image", plus "path" = "/company/service")
 *   widgets(id)              JSON array of the widgets held for a device or project id (the last PUT, else seed)
 *   firmware(project, core)  the 600 flash bytes that the firmware download of that project and core encodes
 *   publish(topic, json)     publishes on the broker as a device would, e.g. ("dp/<deviceId>", "{\"temperature\":25}")
 */
public class Cloud {
    private static final boolean HOME = Cloud.class.getClassLoader() == ClassLoader.getSystemClassLoader();
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Random RANDOM = new Random();
    private static JsonObject seed, state;
    private static Map<String, String[]> codes = new HashMap<>();
    private static Map<String, List<String>> posts = new HashMap<>();
    private static Server broker;
    private static Exception failure;

    public static synchronized void start() {
        if (!HOME) {
            home("start");
            return;
        }
        if (state != null) {
            if (failure != null)
                throw new RuntimeException(failure);
            return;
        }
        try {
            seed = JsonParser.parseReader(new InputStreamReader(Cloud.class.getResourceAsStream("/standin/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            reset();
            Properties p = new Properties();
            p.setProperty("host", "localhost");
            p.setProperty("port", "1883");
            p.setProperty("allow_anonymous", "true");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("telemetry_enabled", "false");
            // Threads take the daemon state of the thread that starts them (the broker's network threads
            // do not: they end when the JVM's main thread has ended).
            Thread t = new Thread(() -> serve(p));
            t.setDaemon(true);
            t.setContextClassLoader(Cloud.class.getClassLoader());
            t.start();
            t.join();
            if (failure != null)
                throw failure;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized void reset() {
        if (!HOME) {
            home("reset");
            return;
        }
        state = seed.deepCopy();
        for (JsonElement p : state.getAsJsonArray("projects"))
            if (!p.getAsJsonObject().has("thingDescription"))
                p.getAsJsonObject().add("thingDescription", state.get("thing"));
        for (JsonElement d : state.getAsJsonArray("devices"))
            d.getAsJsonObject().add("thingDescription", find("projects", "_id", str(d, "projectId")).get("thingDescription"));
        codes.clear();
        posts.clear();
    }

    public static String seedToken() {
        return HOME ? str(seed.getAsJsonArray("users").get(0), "loginToken") : (String) home("seedToken");
    }

    public static synchronized String lastCode(String name) {
        if (!HOME)
            return (String) home("lastCode", name);
        return codes.containsKey(name) ? codes.get(name)[0] : null;
    }

    public static synchronized List<String> posts(String kind) {
        if (!HOME)
            return (List<String>) home("posts", kind);
        return new ArrayList<>(posts.getOrDefault(kind, new ArrayList<String>()));
    }

    public static synchronized String widgets(String id) {
        if (!HOME)
            return (String) home("widgets", id);
        JsonElement w = state.getAsJsonObject("widgets").get(id);
        return w == null ? "[]" : w.toString();
    }

    public static byte[] firmware(String project, String core) {
        byte[] b = new byte[600];
        new Random((project + "/" + core).hashCode()).nextBytes(b);
        return b;
    }

    public static void publish(String topic, String json) {
        if (!HOME) {
            home("publish", topic, json);
            return;
        }
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(json, StandardCharsets.UTF_8)).build(), "cloud");
    }

    private static Object home(String name, Object... args) {
        try {
            for (Method m : Class.forName(Cloud.class.getName(), true, ClassLoader.getSystemClassLoader()).getMethods())
                if (m.getName().equals(name))
                    return m.invoke(null, args);
            throw new NoSuchMethodException(name);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void serve(Properties p) {
        try {
            broker = new Server();
            broker.startServer(new MemoryConfig(p));
            for (final Thread main : Thread.getAllStackTraces().keySet())
                if (main.getName().equals("main"))
                    new Thread(() -> {
                        try {
                            main.join();
                        } catch (InterruptedException e) {
                        }
                        broker.stopServer();
                    }).start();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(Cloud.class.getResourceAsStream("/standin.p12"), PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", Cloud::handle);
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            http.createContext("/", Cloud::image);
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "cloud");
                t.setDaemon(true);
                return t;
            }));
            http.setExecutor(Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "cloud-images");
                t.setDaemon(true);
                return t;
            }));
            https.start();
            http.start();
        } catch (Exception e) {
            failure = e;
        }
    }

    private static void image(HttpExchange x) throws IOException {
        // Each path gets one solid 32x32 colour taken from the path's hash, so the same URL always
        // gives the same picture, whereas a real image host returns a stored file.
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 32 * 32; i++)
            img.setRGB(i % 32, i / 32, x.getRequestURI().getPath().hashCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String type = x.getRequestURI().getPath().endsWith(".jpg") ? "jpeg" : "gif";
        ImageIO.write(img, type, out);
        send(x, 200, out.toByteArray(), "image/" + type);
    }

    private static void handle(HttpExchange x) throws IOException {
        Object[] r;
        try {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            InputStream is = x.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n = is.read(buf); n > 0; n = is.read(buf))
                in.write(buf, 0, n);
            String text = in.toString("UTF-8");
            JsonObject b = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            synchronized (Cloud.class) {
                r = route(x, x.getRequestMethod() + " " + x.getRequestURI().getPath(), x.getRequestURI().getQuery(), b, user(x));
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Object[]{500, e.toString()};
        }
        boolean json = r[1] instanceof JsonElement;
        send(x, (Integer) r[0], r[1].toString().getBytes(StandardCharsets.UTF_8),
                json ? "application/json; charset=utf-8" : r[1].toString().startsWith("<") ? "text/html" : "text/plain");
    }

    private static void send(HttpExchange x, int code, byte[] data, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, data.length);
        x.getResponseBody().write(data);
        x.close();
    }

    /** Answers one request: {HTTP code, JsonElement or text}. */
    private static Object[] route(HttpExchange x, String req, String q, JsonObject b, JsonObject user) {
        Matcher g;
        if (String.valueOf(x.getRequestHeaders().getFirst("Host")).startsWith("proxy."))
            return ai(req.substring(req.indexOf(' ') + 1), b);
        if (req.startsWith("GET /docs/")) {
            JsonObject p = find("projects", "_id", req.substring(10));
            return p == null ? none() : ok("<html><body><h1>" + str(p, "name") + "</h1><p>" + str(p, "desc") + "</p></body></html>");
        }
        if (req.startsWith("GET /api/v2.0/app_versions/"))
            return ok(state.get("appVersions"));
        if (req.startsWith("POST /user/longLogin")) {
            JsonObject u = find("users", "username", str(b, "username"));
            return u == null || !str(u, "password").equals(str(b, "password")) ? account(422, null) : account(200, userData(u));
        }
        if (req.startsWith("GET /user/refresh"))
            return user == null ? account(401, null) : account(200, userData(user));
        if (req.startsWith("POST /user/checkExists"))
            return find("users", "username", str(b, "username")) == null ? account(200, new JsonObject()) : account(200, null);
        if (req.startsWith("POST /user/verifyCode")) {
            String name = str(b, "username");
            if ((find("users", "username", name) != null) != "checkUsername=true".equals(q))
                return account(422, null);
            String[] c = {String.format("%04d", RANDOM.nextInt(10000)), "vct-" + Long.toHexString(RANDOM.nextLong())};
            codes.put(name, c);
            // The code only goes to standard output and to lastCode(), where a real accounts
            // service would send it to the phone or mailbox.
            System.out.println("[cloud] code for " + name + ": " + c[0]);
            JsonObject d = new JsonObject();
            d.addProperty("verifyCodeToken", c[1]);
            return account(200, d);
        }
        if (req.startsWith("POST /user/register/verifyCode")) {
            if (!codeOk(b) || find("users", "username", str(b, "username")) != null)
                return account(422, null);
            JsonObject u = new JsonObject();
            u.addProperty("username", str(b, "username"));
            u.addProperty("password", str(b, "password"));
            return account(200, userData(newUser(u, str(b, "nickname"))));
        }
        if (req.startsWith("PATCH /user/resetPassword")) {
            JsonObject u = find("users", "username", str(b, "username"));
            if (u == null || !codeOk(b))
                return account(422, null);
            u.addProperty("password", str(b, "password"));
            return account(200, new JsonObject());
        }
        if (req.startsWith("PATCH /user/changePassword")) {
            if (user == null)
                return account(401, null);
            if (!str(user, "password").equals(str(b, "oldPassword")))
                return account(422, null);
            user.addProperty("password", str(b, "password"));
            return account(200, new JsonObject());
        }
        if (req.startsWith("POST /Shared/app/login")) {
            JsonObject profile = b.getAsJsonObject("profile");
            String platform = str(b, "type") + ":" + str(profile, "userID");
            JsonObject u = find("users", "platform", platform);
            if (u == null) {
                u = new JsonObject();
                u.addProperty("platform", platform);
                u = newUser(u, str(profile, "nickname"));
            }
            return account(200, userData(u));
        }
        if (!req.contains(" /api/v2.0/"))
            return none();
        req = req.replace(" /api/v2.0/", " ");
        String token = param(q, "token");
        if (req.equals("GET seriesList"))
            return ok(state.get("series"));
        if (req.equals("GET projects"))
            return ok(page("projects", state.getAsJsonArray("projects"), q, null));
        if ((g = match("GET seriesProjects/(.+)", req)) != null) {
            JsonObject s = find("series", "slug", g.group(1));
            if (s == null)
                return none();
            JsonArray list = new JsonArray();
            for (JsonElement id : s.getAsJsonArray("projects"))
                list.add(find("projects", "_id", id.getAsString()));
            JsonObject r = new JsonObject();
            r.add("series", s);
            r.add("projects", list);
            return ok(r);
        }
        if ((g = match("GET projects/(.+)/download/(.+)", req)) != null) {
            JsonObject p = find("projects", "_id", g.group(1));
            if (p == null || !p.get("supportedBoards").toString().contains("\"board\":\"" + g.group(2) + "\""))
                return none();
            // The download is 600 random bytes seeded by project and core, packed as Intel HEX
            // records of up to 16 bytes each, not a built firmware.
            return ok(hex(firmware(g.group(1), g.group(2))));
        }
        if ((g = match("(GET|PUT) projects/([^/]+)(/widgets)?", req)) != null) {
            JsonObject p = find("projects", "_id", g.group(2));
            if (p == null)
                return none();
            if (g.group(1).equals("GET"))
                return ok(g.group(3) == null ? p : widgetList(g.group(2), null, p));
            if (user == null)
                return denied(x, null);
            if (g.group(3) == null) {
                if (b.has("image"))
                    p.add("image", b.get("image"));
                return ok(p);
            }
            state.getAsJsonObject("widgets").add(g.group(2), b.get("widgets"));
            return result();
        }
        if (req.equals("GET devices") || req.equals("GET pub_devices")) {
            JsonArray list = new JsonArray();
            for (JsonElement d : state.getAsJsonArray("devices"))
                if (req.equals("GET devices") ? owns(d, user) : share(d) == 3)
                    list.add(d);
            return req.equals("GET devices") && user == null ? denied(x, null) : ok(page("devices", list, q, user));
        }
        if ((g = match("(GET|PUT|DELETE) devices/([^/]+)(/widgets|/share|/reset_token)?", req)) != null) {
            JsonObject d = find("devices", "_id", g.group(2));
            if (d == null)
                return none();
            boolean read = g.group(1).equals("GET") && (owns(d, user) || share(d) == 3 || share(d) == 2 && d.get("subToken").getAsString().equals(token)
                    && Instant.parse(str(d.getAsJsonObject("shareControl"), "expireAt")).isAfter(Instant.now()));
            if (!read && !owns(d, user))
                return denied(x, user);
            String what = g.group(1) + (g.group(3) == null ? "" : g.group(3));
            if (what.equals("GET"))
                return ok(view(d, user));
            if (what.equals("GET/widgets"))
                return ok(widgetList(g.group(2), view(d, user), find("projects", "_id", str(d, "projectId"))));
            if (what.equals("PUT/widgets"))
                state.getAsJsonObject("widgets").add(g.group(2), b.get("widgets"));
            else if (what.equals("DELETE"))
                state.getAsJsonArray("devices").remove(d);
            else if (what.equals("PUT/share")) {
                d.add("share", b.get("share"));
                JsonObject c = new JsonObject();
                c.addProperty("expireAt", ISO.format(Instant.ofEpochMilli(b.getAsJsonObject("shareControl").get("expireAt").getAsLong())));
                d.add("shareControl", c);
                return ok(d);
            } else if (what.equals("PUT/reset_token")) {
                d.add("share", b.get("share"));
                d.addProperty("subToken", str(b, "token") != null ? str(b, "token") : Long.toHexString(RANDOM.nextLong()));
                return ok(d);
            } else {
                for (Map.Entry<String, JsonElement> e : b.entrySet())
                    if (!e.getKey().equals("_id") && !e.getKey().equals("ownerId"))
                        d.add(e.getKey(), e.getValue());
                return ok(d);
            }
            return result();
        }
        if ((g = match("(GET registsByMac|PUT regists)/(.+)", req)) != null) {
            if (user == null)
                return denied(x, null);
            JsonArray list = new JsonArray();
            for (JsonElement d : state.getAsJsonArray("devices"))
                if (!d.getAsJsonObject().has("ownerId") && g.group(2).equals(str(d, g.group(1).startsWith("GET") ? "deviceMac" : "_id")))
                    list.add(d);
            if (g.group(1).startsWith("GET"))
                return ok(list);
            if (list.size() == 0)
                return none();
            JsonObject d = list.get(0).getAsJsonObject();
            d.add("ownerId", user.get("openId"));
            d.add("ownerName", user.get("nickname"));
            for (String k : new String[]{"name", "desc"})
                if (b.has(k))
                    d.add(k, b.get(k));
            return ok(d);
        }
        if ((g = match("POST (da|dp)/", req)) != null) {
            JsonObject d = find("devices", "_id", str(b, "deviceId"));
            if (d == null)
                return none();
            if (!owns(d, user) && share(d) != 2)
                return denied(x, user);
            record(g.group(1), b);
            JsonObject values = b.deepCopy();
            values.remove("deviceId");
            publish(g.group(1) + "/" + str(d, "_id"), values.toString());
            return result();
        }
        return none();
    }

    /** AI proxy, POST /{company}/{service}: a chat reply (404 for a chat service but chatBot), faces, or text (plates, OCR) read off the image's size and bytes. */
    private static Object[] ai(String path, JsonObject b) {
        JsonObject r = new JsonObject();
        if (b.has("tex")) {
            // The chat reply only echoes the sent text, where a chat service would compose an
            // answer.
            r.addProperty("text", "You said: " + str(b, "tex"));
        } else if (path.toLowerCase().contains("face") || path.contains("emotion")) {
            // The face box, score and emotions are fixed whatever the image holds, unlike a face
            // service that looks for faces in it; uid and user name are echoed back, or "1" and
            // "Ann" when absent or null.
            JsonObject face = JsonParser.parseString("{\"score\":96,\"faceRectangle\":{\"top\":40,\"left\":40,\"width\":120,\"height\":120},"
                    + "\"scores\":{\"happiness\":1,\"neutral\":0.1}}").getAsJsonObject();
            face.addProperty("uid", b.has("uid") && !b.get("uid").isJsonNull() ? str(b, "uid") : "1");
            face.addProperty("user_info", b.has("userName") && !b.get("userName").isJsonNull() ? str(b, "userName") : "Ann");
            JsonArray data = new JsonArray();
            data.add(face);
            r.add("data", data);
        } else {
            // The text is worked out from the uploaded image itself: its size and a short checksum of its bytes.
            byte[] image = Base64.getDecoder().decode(str(b, "image"));
            CRC32 crc = new CRC32();
            crc.update(image);
            BufferedImage img = null;
            try {
                img = ImageIO.read(new ByteArrayInputStream(image));
            } catch (IOException ignored) {
            }
            JsonObject words = new JsonObject();
            words.addProperty("number", (img == null ? "" : img.getWidth() + "x" + img.getHeight() + "-")
                    + String.format("%04X", crc.getValue() & 0xFFFF));
            JsonObject result = new JsonObject();
            result.add("words_result", words);
            r.add("result", result);
        }
        JsonObject rec = b.deepCopy();
        rec.remove("image");
        rec.addProperty("path", path);
        record("ai", rec);
        return b.has("tex") && !path.endsWith("/chatBot") ? none() : ok(r);
    }

    private static Object[] ok(Object o) {
        return new Object[]{200, o};
    }

    private static Object[] none() {
        return new Object[]{404, JsonParser.parseString("{\"message\":\"not found\"}")};
    }

    private static Object[] result() {
        return ok(JsonParser.parseString("{\"result\":\"ok\"}"));
    }

    /** 401 for no user, 403 for a user without the right, or when OkHttp's retry with ucLoginToken failed too. */
    private static Object[] denied(HttpExchange x, JsonObject user) {
        boolean retry = x.getRequestHeaders().containsKey("ucLoginToken");
        return new Object[]{user != null || retry ? 403 : 401, JsonParser.parseString("{\"message\":\"denied\"}")};
    }

    /** Accounts reply {"errorCode":…,"data":…}: HTTP 422 and 401 as such, data null for "another code". */
    private static Object[] account(int code, JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("errorCode", code == 200 && data == null ? "409" : String.valueOf(code));
        if (data != null)
            r.add("data", data);
        return new Object[]{code, r};
    }

    private static JsonObject userData(JsonObject u) {
        JsonObject d = new JsonObject(), profile = new JsonObject();
        for (String k : new String[]{"loginToken", "nickname", "avatar", "openId"})
            d.add(k, u.get(k));
        String name = str(u, "username");
        if (name != null) {
            String k = name.contains("@") ? "email" : "phone";
            JsonObject n = new JsonObject();
            n.addProperty("name", name);
            d.add(k, n);
            profile.addProperty(k, name);
        }
        d.add("profile", profile);
        return d;
    }

    private static JsonObject newUser(JsonObject u, String nickname) {
        u.addProperty("openId", String.format("5b10%020x", state.getAsJsonArray("users").size() + 1));
        u.addProperty("nickname", nickname);
        u.addProperty("avatar", str(state.getAsJsonArray("users").get(0), "avatar"));
        u.addProperty("loginToken", "login-token-" + Long.toHexString(RANDOM.nextLong()));
        state.getAsJsonArray("users").add(u);
        return u;
    }

    /** The verify code must be the last one made for the name, and its token among those sent. */
    private static boolean codeOk(JsonObject b) {
        String[] c = codes.get(str(b, "username"));
        return c != null && c[0].equals(str(b, "verifyCode")) && b.has("verifyCodeToken") && b.get("verifyCodeToken").toString().contains("\"" + c[1] + "\"");
    }

    private static JsonObject user(HttpExchange x) {
        for (String h : new String[]{"x-login-token", "ucLoginToken"}) {
            JsonObject u = find("users", "loginToken", x.getRequestHeaders().getFirst(h));
            if (u != null)
                return u;
        }
        return null;
    }

    private static boolean owns(JsonElement d, JsonObject user) {
        return user != null && str(user, "openId").equals(str(d, "ownerId"));
    }

    private static int share(JsonElement d) {
        return d.getAsJsonObject().get("share").getAsInt();
    }

    /** A device as its viewer may see it: the secure token only for the owner. */
    private static JsonObject view(JsonElement d, JsonObject user) {
        JsonObject v = d.getAsJsonObject().deepCopy();
        if (!owns(d, user))
            v.remove("secureToken");
        return v;
    }

    private static JsonObject widgetList(String id, JsonObject device, JsonObject project) {
        JsonObject r = new JsonObject();
        JsonElement w = state.getAsJsonObject("widgets").get(id);
        r.add("widgets", w == null ? new JsonArray() : w);
        r.add("device", device);
        r.add("project", project);
        return r;
    }

    private static JsonObject page(String key, JsonArray all, String q, JsonObject user) {
        int offset = param(q, "offset") == null ? 0 : Integer.parseInt(param(q, "offset"));
        int limit = param(q, "limit") == null ? all.size() : Integer.parseInt(param(q, "limit"));
        JsonArray list = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++)
            list.add(key.equals("devices") ? view(all.get(i), user) : all.get(i));
        JsonObject r = new JsonObject();
        r.addProperty("counts", all.size());
        r.add(key, list);
        return r;
    }

    private static void record(String kind, JsonObject body) {
        posts.computeIfAbsent(kind, k -> new ArrayList<>()).add(body.toString());
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int a = 0; a < b.length; a += 16) {
            int n = Math.min(16, b.length - a), sum = n + (a >> 8) + (a & 0xFF);
            sb.append(String.format(":%02X%04X00", n, a));
            for (int i = 0; i < n; i++) {
                sb.append(String.format("%02X", b[a + i]));
                sum += b[a + i] & 0xFF;
            }
            sb.append(String.format("%02X\n", -sum & 0xFF));
        }
        return sb.append(":00000001FF\n").toString();
    }

    private static JsonObject find(String list, String key, String value) {
        for (JsonElement e : state.getAsJsonArray(list))
            if (value != null && value.equals(str(e, key)))
                return e.getAsJsonObject();
        return null;
    }

    private static String str(JsonElement o, String key) {
        JsonElement e = o.getAsJsonObject().get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String param(String q, String key) {
        if (q != null)
            for (String kv : q.split("&"))
                if (kv.startsWith(key + "="))
                    return kv.substring(key.length() + 1);
        return null;
    }

    private static Matcher match(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }
}
