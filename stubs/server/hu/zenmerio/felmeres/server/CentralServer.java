/*
 * Stand-in for the central survey server, which can't be had here (not part of the app). A small
 * HTTPS server on this machine answers the paths that CentralApi and CentralUpdate use. It checks
 * every device signature against the public key sent at activation and refuses what does not
 * verify with 403. Cemeteries, graves, activation codes and the app version come from
 * central-data.json beside this file; photos and surveys that it takes are kept in memory.
 *
 * The app keeps its fixed address (CentralApi.BASE). The test JVM's https.proxyHost and
 * https.proxyPort settings (pom.xml) send that address here: this server's CONNECT port joins each
 * tunnel to its HTTPS port. The build makes the survey-central.example certificate with keytool
 * (build/resources.sh), and javax.net.ssl.trustStore trusts it.
 */
package hu.zenmerio.felmeres.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CentralServer implements Closeable {
    public static final String KEYSTORE = "target/central-server.p12";
    public static final String DATA = "stubs/server/central-data.json";
    private static final char[] PASSWORD = "felmeres".toCharArray();

    /** Photos received, by photo_id, with their decoded size in "bytes" instead of the data. */
    public final Map<String, JSONObject> photos = new ConcurrentHashMap<>();
    /** Surveys received, by survey_id. */
    public final Map<String, JSONObject> surveys = new ConcurrentHashMap<>();
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> routes = new ConcurrentHashMap<>();
    private final JSONObject data;
    private final HttpsServer https;
    private final ServerSocket tunnel;

    public CentralServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) { store.load(in, PASSWORD); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/api/survey/", this::handle);
        https.start();
        tunnel = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, loopback);
        Thread acceptor = new Thread(this::acceptTunnels, "central-tunnel");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Forgets a device's key, as when the distributor withdraws a phone. */
    public void revoke(String deviceId) { keys.remove(deviceId); }

    @Override
    public void close() throws IOException {
        tunnel.close();
        https.stop(0);
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> joinTunnel(client)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void joinTunnel(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            // Skips the CONNECT request line and headers, up to the empty line.
            for (int state = 0; state < 4; ) {
                int b = in.read();
                if (b < 0) return;
                state = b == (state % 2 == 0 ? '\r' : '\n') ? state + 1 : b == '\r' ? 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> copy(server, c));
            back.start();
            copy(c, server);
            back.join();
        } catch (Exception ignored) {
            // The tunnel ends with either side.
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // The other direction closes the sockets.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring("/api/survey/".length());
        byte[] raw = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] reply;
        try {
            if (action.equals("app.apk")) {
                reply = "felmeres update".getBytes(StandardCharsets.UTF_8);
            } else if (action.equals("app-version")) {
                reply = new JSONObject().put("version_code", data.getJSONObject("app").getLong("version_code"))
                        .put("url", "https://survey-central.example/api/survey/app.apk").toString().getBytes(StandardCharsets.UTF_8);
            } else {
                String text = new String(raw, StandardCharsets.UTF_8);
                reply = answer(action, path, new JSONObject(text), text, exchange).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refused e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (Exception e) {
            status = 400;
            reply = error(e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
    }

    private static byte[] error(String message) {
        return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private String answer(String action, String path, JSONObject body, String text, HttpExchange exchange) throws Exception {
        switch (action) {
            case "activate": {
                String device = body.getString("device_id"), key = body.getString("public_key"), token = body.getString("token");
                if (!contains(data.getJSONArray("activation_codes"), token)) throw new Refused(403, "Ismeretlen aktiválási kód.");
                verify(key, "Zenmerio-activate-v1\n" + device + "\n" + token + "\n" + key, body.getString("signature"));
                keys.put(device, key);
                return new JSONObject().put("device_id", device).put("activated", true).toString();
            }
            case "challenge": {
                String device = body.getString("device_id");
                verify(keys.get(device), "Zenmerio-challenge-v1\n" + device + "\n" + body.getString("client_nonce"), body.getString("signature"));
                String nonce = UUID.randomUUID().toString();
                nonces.put(nonce, device);
                return new JSONObject().put("nonce", nonce).toString();
            }
            default:
        }
        String device = String.valueOf(exchange.getRequestHeaders().getFirst("X-Temeto-Device"));
        String nonce = String.valueOf(exchange.getRequestHeaders().getFirst("X-Temeto-Nonce"));
        if (!nonces.remove(nonce, device))
            throw new Refused(403, "Érvénytelen egyszeri kód.");
        verify(keys.get(device), "Zenmerio-survey-v1\n" + device + "\n" + nonce + "\n" + path + "\n" + sha256(text),
                exchange.getRequestHeaders().getFirst("X-Temeto-Signature"));
        switch (action) {
            case "lease": {
                JSONArray granted = new JSONArray();
                JSONArray cemeteries = data.getJSONArray("cemeteries");
                for (int i = 0; i < cemeteries.length(); i++) {
                    JSONObject c = cemeteries.getJSONObject(i);
                    granted.put(new JSONObject().put("id", c.get("id")).put("town", c.get("town")).put("name", c.get("name"))
                            .put("database_kind", c.get("database_kind")));
                }
                return new JSONObject().put("cemeteries", granted).put("offline_until", offlineUntil()).toString();
            }
            case "lookup": {
                JSONArray found = new JSONArray();
                String query = body.getString("query").toLowerCase();
                for (JSONObject grave : graves(body.getString("cemetery_id")))
                    if (grave.getString("graveCode").toLowerCase().startsWith(query)) found.put(grave);
                return found.toString();
            }
            case "preview": {
                List<JSONObject> selected = select(body);
                return new JSONObject().put("graves", new JSONArray(selected)).put("count", selected.size()).toString();
            }
            case "route": {
                List<JSONObject> selected = select(body);
                if (selected.isEmpty()) throw new Refused(400, "A tartományban nincs felmérhető sír.");
                JSONArray graves = new JSONArray();
                for (JSONObject grave : selected) graves.put(new JSONObject(grave.toString()).put("sortIndex", graves.length() + 1));
                String id = UUID.randomUUID().toString();
                routes.put(id, new JSONObject().put("cemetery_id", body.getString("cemetery_id")).put("graves", graves));
                return new JSONObject().put("route_id", id).put("count", graves.length()).toString();
            }
            case "route-page": {
                String id = body.getString("route_id");
                JSONObject route = routes.get(id);
                if (route == null) throw new Refused(410, "A bejárási út már nem érhető el.");
                if (!route.getString("cemetery_id").equals(body.optString("database_id", route.getString("cemetery_id"))))
                    throw new Refused(403, "Az út másik adatbázishoz tartozik.");
                JSONArray all = route.getJSONArray("graves"), page = new JSONArray();
                for (int i = body.getInt("after"); i < all.length() && page.length() < data.getInt("page_size"); i++) page.put(all.get(i));
                return new JSONObject().put("route_id", id).put("cemetery_id", route.getString("cemetery_id"))
                        .put("offline_until", offlineUntil()).put("graves", page).toString();
            }
            case "photo": {
                int size = Base64.getDecoder().decode(body.getString("data")).length;
                body.remove("data");
                photos.put(body.getString("photo_id"), body.put("bytes", size));
                return new JSONObject().put("photo_id", body.getString("photo_id")).toString();
            }
            case "upload": {
                JSONArray sent = body.getJSONArray("photos");
                for (int i = 0; i < sent.length(); i++)
                    if (!photos.containsKey(sent.getString(i))) throw new Refused(400, "Hiányzó fénykép: " + sent.getString(i));
                surveys.put(body.getString("survey_id"), body);
                return new JSONObject().put("survey_id", body.getString("survey_id")).put("publication_status", "received").toString();
            }
            default:
                throw new Refused(404, "Ismeretlen végpont.");
        }
    }

    private List<JSONObject> graves(String cemetery) throws Exception {
        JSONArray cemeteries = data.getJSONArray("cemeteries");
        for (int i = 0; i < cemeteries.length(); i++) {
            if (!cemeteries.getJSONObject(i).getString("id").equals(cemetery)) continue;
            JSONArray graves = cemeteries.getJSONObject(i).getJSONArray("graves");
            List<JSONObject> list = new ArrayList<>();
            for (int j = 0; j < graves.length(); j++) list.add(graves.getJSONObject(j));
            return list;
        }
        throw new Refused(403, "Nincs jogosultság ehhez a temetőhöz.");
    }

    /** The graves from first_code to last_code in the cemetery's order, less exclude_ids. */
    private List<JSONObject> select(JSONObject body) throws Exception {
        List<JSONObject> selected = new ArrayList<>();
        String first = body.getString("first_code"), last = body.getString("last_code");
        JSONArray excluded = body.optJSONArray("exclude_ids");
        boolean inside = false;
        for (JSONObject grave : graves(body.getString("cemetery_id"))) {
            String code = grave.getString("graveCode");
            if (code.equals(first)) inside = true;
            if (inside && (excluded == null || !contains(excluded, grave.getString("graveId")))) selected.add(grave);
            if (code.equals(last) && inside) return selected;
        }
        throw new Refused(400, "Ismeretlen vagy fordított sírkód-tartomány.");
    }

    private String offlineUntil() throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + data.getLong("lease_days") * 86_400_000L));
    }

    private static boolean contains(JSONArray list, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) if (list.getString(i).equals(value)) return true;
        return false;
    }

    private static void verify(String publicKey, String payload, String signature) throws Refused {
        try {
            Signature check = Signature.getInstance("SHA256withECDSA");
            check.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            check.update(payload.getBytes(StandardCharsets.UTF_8));
            if (check.verify(Base64.getDecoder().decode(signature))) return;
        } catch (Exception unreadable) {
            // An unknown device, a missing header or a malformed key or signature is refused below.
        }
        throw new Refused(403, "Az eszköz aláírása érvénytelen.");
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
