/*
 * Serves the app's three API calls and the data files through one handler on both the http and
 * https listeners. The constructor loads data.json into the video list and the view and download
 * counters, and builds each theme zip, before listen binds the ports. An API request has its form
 * fields decrypted, is routed by how its path ends and gets a JSON reply, encrypted unless
 * plainReplies is set. FirstCall.php records the device and hands it a token that MainList.php and
 * MainListSrc.php require, and MainListSrc.php raises the counters. The token and counter methods
 * lock the server, while devices is a concurrent map that device reads without the lock.
 */
package com.dorraro.photovideoeditor.server;

import com.dorraro.photovideoeditor.utils.Constants;
import com.dorraro.photovideoeditor.utils.DecriptScript;
import com.dorraro.photovideoeditor.utils.EncryptScript;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (not the real service): FirstCall.php, MainList.php and
 * MainListSrc.php with the app's own field and reply encryption, and the files the replies point
 * at, all from the data folder (data.json, media/, themes/). Each folder in themes/ is zipped at
 * start (into a temp folder, removed at stop), its json.txt encrypted, under a top folder named as
 * the zip, with the app's zip password.
 * Listens on 127.0.0.1 port 80 (http) and 443 (https, key from the system properties
 * server.keystore and server.keystorePassword).
 */
public final class BackendServer {

    private static final String FILES = "http://backend.example/files/";
    private static final int PAGE_SIZE = 6;
    private static BackendServer running;

    /** The FirstCall answer: 101, 102 or 103. Starts as data.json's "FirstCall"; tests may set it. */
    public volatile int firstCall;

    /** Tests may set it: the API's replies then go out unencrypted, which the app can't read. */
    public volatile boolean plainReplies;

    private final JSONObject data;
    private final File dataDir;
    private final File zipDir;
    private final List<JSONObject> videos = new ArrayList<>();
    private final Map<String, Integer> views = new HashMap<>();
    private final Map<String, Integer> downloads = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    /** Starts the server on dataDir (stubs/server/data); a server already running is stopped first. */
    public static synchronized BackendServer start(File dataDir) throws Exception {
        if (running != null) {
            running.stop();
        }
        BackendServer server = new BackendServer(dataDir);
        server.listen();
        running = server;
        return server;
    }

    private BackendServer(File dataDir) throws Exception {
        this.dataDir = dataDir.getCanonicalFile();
        data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()), StandardCharsets.UTF_8));
        firstCall = data.getInt("FirstCall");
        JSONArray list = data.getJSONArray("Videos");
        for (int i = 0; i < list.length(); i++) {
            JSONObject video = list.getJSONObject(i);
            videos.add(video);
            views.put(video.getString("ID"), Integer.parseInt(video.getString("EffectView")));
            downloads.put(video.getString("ID"), Integer.parseInt(video.getString("EffectUsed")));
        }
        zipDir = Files.createTempDirectory("backend-zips").toFile();
        File[] themes = new File(dataDir, "themes").listFiles(File::isDirectory);
        for (File theme : themes) {
            zipTheme(theme);
        }
    }

    private void zipTheme(File theme) throws Exception {
        File stage = new File(zipDir, theme.getName());
        stage.mkdirs();
        for (File file : theme.listFiles()) {
            if (file.getName().equals("json.txt")) {
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                Files.write(new File(stage, "json.txt").toPath(),
                        EncryptScript.encode(new EncryptScript().encrypt(json)).getBytes(StandardCharsets.UTF_8));
            } else {
                Files.copy(file.toPath(), new File(stage, file.getName()).toPath());
            }
        }
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword(Constants.stringZip());
        new ZipFile(new File(zipDir, theme.getName() + ".zip")).addFolder(stage, parameters);
    }

    private void listen() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        pool = Executors.newCachedThreadPool();
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        } catch (BindException e) {
            if (http != null) {
                http.stop(0);
            }
            pool.shutdownNow();
            throw new IOException("port 80 or 443 is taken (by another process, or a server started in another Robolectric sandbox)", e);
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(pool);
            server.start();
        }
    }

    /** Conscrypt, not the JDK's TLS: Robolectric puts Conscrypt first, which breaks a JDK TLS server. */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("server.keystorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/server-key.p12"))) {
            keyStore.load(in, password);
        }
        Provider conscrypt = org.conscrypt.Conscrypt.newProvider();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX", conscrypt);
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", conscrypt);
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            pool.shutdownNow();
            http = null;
            try (Stream<Path> files = Files.walk(zipDir.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            } catch (IOException e) {
                System.err.println("BackendServer: " + e);
            }
        }
        synchronized (BackendServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** A theme's view count (EffectView): the data's value plus the views reported since start. */
    public synchronized int views(String id) {
        return views.get(id);
    }

    /** A theme's download count (EffectUsed). */
    public synchronized int downloads(String id) {
        return downloads.get(id);
    }

    /** The decrypted FirstCall fields last sent by this device (Unique_ID), or null. */
    public Map<String, String> device(String uniqueId) {
        return devices.get(uniqueId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
                return;
            }
            JSONObject reply;
            if (path.endsWith("/FirstCall.php")) {
                reply = firstCall(form(exchange));
            } else if (path.endsWith("/MainList.php")) {
                reply = mainList(form(exchange));
            } else if (path.endsWith("/MainListSrc.php")) {
                reply = count(form(exchange));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String text = plainReplies ? reply.toString() : EncryptScript.encode(new EncryptScript().encrypt(reply.toString()));
            send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The form fields, each decrypted; a field that does not decrypt is left out. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
            try {
                String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                fields.put(name, new String(new DecriptScript().decrypt(value), StandardCharsets.UTF_8));
            } catch (Exception e) {
                System.err.println("BackendServer: field " + name + " does not decrypt: " + e);
            }
        }
        return fields;
    }

    private synchronized JSONObject firstCall(Map<String, String> fields) throws Exception {
        String id = fields.get("Unique_ID");
        if (id == null || id.isEmpty()) {
            return new JSONObject().put("Success", 0).put("Msg", "Unique_ID is missing");
        }
        devices.put(id, fields);
        String token = tokens.computeIfAbsent(id, k -> UUID.randomUUID().toString());
        int answer = firstCall;
        JSONObject reply = new JSONObject(data.optJSONObject(String.valueOf(answer)) == null ? "{}"
                : data.getJSONObject(String.valueOf(answer)).toString());
        reply.put("Success", answer);
        if (answer == 101) {
            reply.put("Date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            reply.put("Tkn", token);
            reply.put("Logo", FILES + data.getString("Logo"));
            JSONArray categories = new JSONArray(data.getJSONArray("Category").toString());
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                category.put("catimg", FILES + category.getString("catimg"));
            }
            reply.put("Category", categories);
        }
        return reply;
    }

    private synchronized JSONObject mainList(Map<String, String> fields) throws Exception {
        String token = fields.get("Tkn");
        if (token == null || !tokens.containsValue(token)) {
            return new JSONObject().put("Success", false).put("Msg", "Invalid token");
        }
        String category = fields.get("Cat");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject video : videos) {
            if (category == null || category.isEmpty() || category.equals(video.getString("Cat"))) {
                rows.add(video);
            }
        }
        String sort = String.valueOf(fields.get("Srt"));
        Comparator<JSONObject> byDate = Comparator.comparing(video -> video.optString("Date"));
        if (sort.equals("newest")) {
            rows.sort(byDate.reversed());
        } else if (sort.equals("oldest")) {
            rows.sort(byDate);
        } else if (sort.equals("random")) {
            Collections.shuffle(rows, new Random(token.hashCode()));
        } else {
            rows.sort(Comparator.comparing((JSONObject video) -> views.get(video.optString("ID"))).reversed());
        }
        int page;
        try {
            page = Integer.parseInt(String.valueOf(fields.get("Pge")).trim());
        } catch (NumberFormatException e) {
            page = 1;
        }
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, (page - 1) * PAGE_SIZE); i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
            out.put(row(rows.get(i)));
        }
        return new JSONObject().put("Success", true).put("Rows", out);
    }

    private JSONObject row(JSONObject video) throws Exception {
        String id = video.getString("ID");
        String theme = video.getString("Theme");
        return new JSONObject()
                .put("ID", id)
                .put("EffectName", video.getString("EffectName"))
                .put("EffectSample", FILES + "themes/" + theme + "/sample.mp4")
                .put("EffectThumb", FILES + video.getString("EffectThumb"))
                .put("EffectView", String.valueOf(views.get(id)))
                .put("EffectUsed", String.valueOf(downloads.get(id)))
                .put("EffectZip", FILES + "zips/" + theme + ".zip")
                .put("Date", video.getString("Date"))
                .put("VideoW", video.getString("VideoW"))
                .put("VideoH", video.getString("VideoH"))
                .put("VideoD", video.getString("VideoD"))
                .put("isActive", video.getString("isActive"));
    }

    /** MainListSrc.php: EffectSrc "1" counts a view, "2" a download (Constants.TYPE_VIEW, TYPE_DOWNLOAD). */
    private synchronized JSONObject count(Map<String, String> fields) throws Exception {
        String token = fields.get("Tkn");
        if (token == null || !tokens.containsValue(token)) {
            return new JSONObject().put("Success", false).put("Msg", "Invalid token");
        }
        String id = fields.get("EffectID");
        String source = fields.get("EffectSrc");
        if (id == null || !views.containsKey(id)) {
            return new JSONObject().put("Success", false).put("Msg", "Unknown effect");
        }
        if (Constants.TYPE_VIEW.equals(source)) {
            views.merge(id, 1, Integer::sum);
        } else if (Constants.TYPE_DOWNLOAD.equals(source)) {
            downloads.merge(id, 1, Integer::sum);
        } else {
            return new JSONObject().put("Success", false).put("Msg", "Unknown EffectSrc");
        }
        return new JSONObject().put("Success", true);
    }

    /** /files/zips/NAME.zip from the built zips, any other /files/PATH from the data folder. */
    private void sendFile(HttpExchange exchange, String path) throws IOException {
        File base = path.startsWith("zips/") ? zipDir : dataDir;
        File file = new File(base, path.startsWith("zips/") ? path.substring("zips/".length()) : path).getCanonicalFile();
        if (!file.toPath().startsWith(base.getCanonicalFile().toPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".zip") ? "application/zip"
                : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = file.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.matches("bytes=\\d+-");
        if (partial) {
            from = Math.min(length, Long.parseLong(range.substring(6, range.length() - 1)));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(partial ? 206 : 200, length == from ? -1 : length - from);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(from);
            in.transferTo(out);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
