/*
 * Stand-in for the parent's server (test code, not the product's): a small HTTP server (JDK
 * com.sun.net.httpserver) that answers the device API the app calls (.../api_device_v1/ reg,
 * chkbind, chkupd, chkver, chksync, romapp, upact, upfeed), serves the new version's download
 * (.../download/NAME, a file beside the data file), and answers the pages the parent's phone
 * opens from the app's QR codes: .../halo/bind/{ueid} binds the device, .../halo/mandev/{ueid}/{ts}
 * shows the unlock code for that QR and pushes an "unlock" command, .../halo/audit/{ueid}/{pkg}
 * approves the app in the rules. The app reaches it through the JVM's http proxy settings, so a
 * request carries the code's absolute URL and only its path is routed.
 * <p>
 * Its state is a JSON data file that a person edits as the parent would (parent-data.json beside
 * this file is a sample): devices, the bound device, its rules, the version, the adaptation
 * config, the preinstalled apps, and the feedback and acts received. The file is re-read when it
 * changes, and what the server learns is written back into it. Whenever the rules answer for a
 * device changes, an "upd" command goes to the push sink.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public class ParentServer {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final File dataFile;
    private final HttpServer server;
    private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "parent-server-watch");
        t.setDaemon(true);
        return t;
    });
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Map<String, String> lastAnswers = new HashMap<>();
    private volatile BiConsumer<String, String> pushSink;
    private JsonObject data;
    private String loadedText;
    private boolean dirty;

    private ParentServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        reloadIfChanged();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(workers);
    }

    /** Points this JVM's plain-http requests at the server on this port as their proxy; the app's URLs stay. */
    public static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "localhost|127.*");
    }

    public static ParentServer start(int port, File dataFile) throws IOException {
        ParentServer parent = new ParentServer(port, dataFile);
        parent.server.start();
        parent.watcher.scheduleWithFixedDelay(parent::watch, 500, 500, TimeUnit.MILLISECONDS);
        return parent;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        watcher.shutdownNow();
        server.stop(0);
        workers.shutdownNow();
    }

    /** Receives (ueid, JSON command) for the device's push link. */
    public void setPushSink(BiConsumer<String, String> sink) {
        pushSink = sink;
    }

    private synchronized void watch() {
        try {
            reloadIfChanged();
        } catch (Exception e) {
            System.err.println("ParentServer: " + e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        int status = 200;
        byte[] reply;
        String type = "application/json; charset=utf-8";
        try {
            JsonObject body = readBody(exchange);
            synchronized (this) {
                reloadIfChanged();
                String answer;
                if (path.length == 2 && "api_device_v1".equals(path[0])) {
                    answer = api(path[1], body);
                } else if (path.length >= 3 && "halo".equals(path[0])) {
                    type = "text/plain; charset=utf-8";
                    answer = halo(path);
                } else if (path.length == 2 && "download".equals(path[0])) {
                    type = "application/vnd.android.package-archive";
                    answer = null;
                } else {
                    throw new IllegalArgumentException("no such page");
                }
                reply = answer != null ? answer.getBytes(StandardCharsets.UTF_8)
                        : Files.readAllBytes(new File(dataFile.getAbsoluteFile().getParentFile(), path[1]).toPath());
                if (dirty) {
                    save();
                }
            }
        } catch (Exception e) {
            status = 404;
            type = "text/plain; charset=utf-8";
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String api(String name, JsonObject body) {
        String ueid = text(body, "ueid");
        JsonObject device = findDevice("ueid", ueid, null, null);
        if (device == null && !"reg".equals(name)) {
            return "{\"errno\":0}";
        }
        JsonObject result = new JsonObject();
        result.addProperty("errno", 1);
        JsonObject answer = new JsonObject();
        switch (name) {
            case "reg":
                device = findDevice("mac", text(body, "mac"), "serial", text(body, "serial"));
                if (device == null) {
                    device = body.deepCopy();
                    device.addProperty("ueid", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
                    array(data, "devices").add(device);
                    dirty = true;
                }
                answer.addProperty("ueid", text(device, "ueid"));
                answer.addProperty("status", isBound(text(device, "ueid")) ? 1 : 0);
                break;
            case "chkbind":
                answer.addProperty("status", isBound(ueid) ? 1 : 0);
                break;
            case "chkupd":
                return rulesAnswer(ueid);
            case "chkver":
                JsonObject version = data.getAsJsonObject("version");
                if (version == null) {
                    return "{\"errno\":0}";
                }
                answer = version.deepCopy();
                answer.addProperty("downUrl", "http://api.example/download/" + text(version, "file"));
                break;
            case "chksync":
                answer = data.getAsJsonObject("adapt");
                break;
            case "romapp":
                result.add("preloadedApp", array(data, "preloadedApps"));
                answer = null;
                break;
            case "upact":
            case "upfeed":
                body.addProperty("time", System.currentTimeMillis());
                array(data, "upact".equals(name) ? "acts" : "feedback").add(body);
                dirty = true;
                answer = null;
                break;
            default:
                throw new IllegalArgumentException("no such api: " + name);
        }
        if (answer != null) {
            result.add("data", answer);
        }
        return GSON.toJson(result);
    }

    private String halo(String[] path) {
        String ueid = path[2];
        JsonObject device = findDevice("ueid", ueid, null, null);
        if (device == null) {
            throw new IllegalArgumentException("no such device: " + ueid);
        }
        switch (path[1]) {
            case "bind":
                data.addProperty("bound", ueid);
                dirty = true;
                return "Bound " + text(device, "deviceName") + "\n";
            case "mandev":
                // the unlock code for this QR: the first 5 hex digits of MD5(ueid##XYZ##ts), at least 100000
                int code = Integer.parseInt(md5(ueid + "##XYZ##" + path[3]).substring(0, 5), 16) % 1000000;
                if (code < 100000) {
                    code += 100000;
                }
                JsonElement minutes = data.get("unlockMinutes");
                push(ueid, "{\"cmd\":\"unlock\",\"code\":" + code + ",\"min\":" + (minutes == null ? 30 : minutes.getAsInt()) + "}");
                return "Unlock code: " + code + "\n";
            case "audit":
                if (!isBound(ueid)) {
                    throw new IllegalArgumentException("device not bound: " + ueid);
                }
                String pkg = path[3];
                JsonObject rules = object(data, "rules");
                array(rules, "appBans").remove(new JsonPrimitive(pkg));
                JsonArray allows = array(rules, "appAllows");
                for (JsonElement allow : allows) {
                    if (pkg.equals(text(allow.getAsJsonObject(), "app"))) {
                        allows.remove(allow);
                        break;
                    }
                }
                JsonObject allow = new JsonObject();
                allow.addProperty("app", pkg);
                allow.addProperty("maxHour", 0);
                allow.add("allowRange", new JsonArray());
                allows.add(allow);
                dirty = true;
                return "Approved " + pkg + "\n";
            default:
                throw new IllegalArgumentException("no such page: " + path[1]);
        }
    }

    /** The chkupd answer: the rules with status 1 for the bound device, status 0 for another. */
    private String rulesAnswer(String ueid) {
        JsonObject answer = isBound(ueid) ? object(data, "rules").deepCopy() : new JsonObject();
        answer.addProperty("status", isBound(ueid) ? 1 : 0);
        JsonObject version = data.getAsJsonObject("version");
        if (version != null) {
            answer.add("softVersion", version.get("ver"));
        }
        JsonObject result = new JsonObject();
        result.addProperty("errno", 1);
        result.add("data", answer);
        return GSON.toJson(result);
    }

    private boolean isBound(String ueid) {
        return ueid != null && ueid.equals(text(data, "bound"));
    }

    private JsonObject findDevice(String key, String value, String key2, String value2) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JsonElement e : array(data, "devices")) {
            JsonObject device = e.getAsJsonObject();
            if (value.equals(text(device, key)) && (key2 == null || String.valueOf(value2).equals(String.valueOf(text(device, key2))))) {
                return device;
            }
        }
        return null;
    }

    private void reloadIfChanged() throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        if (data != null && text.equals(loadedText)) {
            return;
        }
        loadedText = text;
        data = JsonParser.parseString(text).getAsJsonObject();
        pushChangedRules();
    }

    private void save() throws IOException {
        loadedText = GSON.toJson(data);
        Files.write(dataFile.toPath(), loadedText.getBytes(StandardCharsets.UTF_8));
        dirty = false;
        pushChangedRules();
    }

    /** An "upd" command to each device whose rules answer changed since it was last seen. */
    private void pushChangedRules() {
        for (JsonElement e : array(data, "devices")) {
            String ueid = text(e.getAsJsonObject(), "ueid");
            String answer = rulesAnswer(ueid);
            String last = lastAnswers.put(ueid, answer);
            if (last != null && !last.equals(answer)) {
                push(ueid, "{\"cmd\":\"upd\"}");
            }
        }
    }

    private void push(String ueid, String command) {
        BiConsumer<String, String> sink = pushSink;
        if (sink != null) {
            sink.accept(ueid, command);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        String text = bytes.toString("UTF-8").trim();
        return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
    }

    private static String text(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject object(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonObject()) {
            parent.add(key, new JsonObject());
        }
        return parent.getAsJsonObject(key);
    }

    private static JsonArray array(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonArray()) {
            parent.add(key, new JsonArray());
        }
        return parent.getAsJsonArray(key);
    }
}
