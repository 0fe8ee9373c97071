// Stands in for the app's config server (config_2.json, servers/<name>.json) and the ip-api.com IP lookup service.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Config server on 127.0.0.1:<port> plus the IP lookup on 127.0.0.1:80 (HTTP) and :443 (HTTPS). stop()/start() keeps the port. */
public final class StubServer {
    private static final String PASS = "changeit";
    private static final Pattern SERVER_FILE = Pattern.compile(".*/servers/([\\w-]+)\\.json");
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final Map<String, String[]> countryOverrides = new ConcurrentHashMap<>();
    /** The config server's port: ephemeral at the first start, kept across stop()/start(). */
    private int port;
    private HttpServer config, ipHttp;
    private HttpsServer ipHttps;
    private ExecutorService pool;

    public synchronized StubServer start() {
        if (config != null) return this;
        ensureTrustStore();
        pool = Executors.newCachedThreadPool();
        try {
            config = HttpServer.create(new InetSocketAddress(LOOPBACK, port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in config server cannot bind 127.0.0.1:" + port, e);
        }
        config.createContext("/", ex -> handle(ex, () -> serveFile(ex)));
        config.setExecutor(pool);
        config.start();
        port = config.getAddress().getPort();
        try {
            ipHttp = HttpServer.create(new InetSocketAddress(LOOPBACK, 80), 0);
            ipHttps = HttpsServer.create(new InetSocketAddress(LOOPBACK, 443), 0);
            ipHttps.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
            for (HttpServer s : new HttpServer[]{ipHttp, ipHttps}) {
                s.createContext("/", ex -> handle(ex, () -> lookup(ex)));
                s.setExecutor(pool);
                s.start();
            }
        } catch (Exception e) {
            log("IP lookup not available (" + e + "); config server only");
            if (ipHttp != null) ipHttp.stop(0);
            ipHttp = null;
            ipHttps = null;
        }
        log("up: " + getBaseUrl() + (ipHttp != null ? " + ip lookup on :80/:443" : ""));
        return this;
    }

    /** Takes everything down (the stand-in is "down" until start() again on the same port). */
    public synchronized void stop() {
        for (HttpServer s : new HttpServer[]{config, ipHttp, ipHttps}) if (s != null) s.stop(0);
        if (pool != null) pool.shutdownNow();
        config = ipHttp = null;
        ipHttps = null;
        pool = null;
    }

    /** "http://127.0.0.1:<port>", for the view model's backupURL. */
    public synchronized String getBaseUrl() {
        if (port == 0) throw new IllegalStateException("not started yet, no port");
        return "http://127.0.0.1:" + port;
    }

    /** Adds an address-prefix row in front of the shipped countries table (e.g. "127.", "Iran", "IR"). */
    public StubServer putCountry(String prefix, String country, String countryCode) {
        countryOverrides.put(prefix, new String[]{country, countryCode});
        return this;
    }

    private static Path dataDir() {
        return Paths.get(System.getProperty("stubs.dir", "../stubs"), "standin", "data");
    }

    /** Makes the keystore named by javax.net.ssl.trustStore with keytool if it is missing. Call before any TLS use. */
    private static synchronized Path ensureTrustStore() {
        String prop = System.getProperty("javax.net.ssl.trustStore");
        Path store = Paths.get(prop != null ? prop : System.getProperty("java.io.tmpdir") + "/standin-tls.p12");
        if (prop == null) log("javax.net.ssl.trustStore not set; TLS clients will not trust " + store);
        if (Files.isRegularFile(store)) {
            try (InputStream in = Files.newInputStream(store)) { // still usable? (an old target/ may hold an expired one)
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, PASS.toCharArray());
                ((X509Certificate) ks.getCertificate("standin")).checkValidity(new Date(System.currentTimeMillis() + 3_600_000));
                return store;
            } catch (Exception e) {
                log("replacing unusable keystore " + store + ": " + e);
                try { Files.deleteIfExists(store); } catch (IOException ignored) { }
            }
        }
        Path tmp = store.resolveSibling(store.getFileName() + "." + ProcessHandle.current().pid() + ".tmp");
        try {
            Files.createDirectories(store.toAbsolutePath().getParent());
            Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
            Process p = new ProcessBuilder(Files.isExecutable(keytool) ? keytool.toString() : "keytool",
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=pro.ip-api.com",
                    "-ext", "SAN=dns:pro.ip-api.com,dns:www.ip-api.com,dns:ip-api.com,ip:127.0.0.1",
                    "-keystore", tmp.toString(), "-storepass", PASS, "-keypass", PASS, "-storetype", "PKCS12")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
            try {
                Files.createLink(store, tmp); // atomic: a parallel JVM's store wins if it came first
            } catch (FileAlreadyExistsException ignored) {
            }
            return store;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot make the stand-in TLS keystore " + store, e);
        } finally {
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) { }
        }
    }

    private static SSLContext serverContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ensureTrustStore())) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private interface Action { void run() throws Exception; }

    private static void handle(HttpExchange ex, Action action) {
        try {
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) send(ex, 405, "{\"error\":\"GET only\"}");
            else action.run();
        } catch (Exception e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            try { send(ex, 500, "{\"error\":\"stand-in failure\"}"); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher m = SERVER_FILE.matcher(path);
        Path file = path.endsWith("/config_2.json") ? dataDir().resolve("config_2.json")
                : m.matches() ? dataDir().resolve("servers").resolve(m.group(1) + ".json") : null;
        if (file == null || !Files.isRegularFile(file)) send(ex, 404, "{\"error\":\"not found\"}");
        else send(ex, 200, Files.readString(file));
    }

    private void lookup(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().startsWith("/json")) { send(ex, 404, "{\"status\":\"fail\"}"); return; }
        String addr = ex.getRemoteAddress().getAddress().getHostAddress();
        String[] c = country(addr);
        // The reply carries only status, country, countryCode and query, while ip-api.com also
        // returns fields such as regionName, city, isp, lat and lon.
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("country", c[0]);
        o.addProperty("countryCode", c[1]);
        o.addProperty("query", addr);
        send(ex, 200, o.toString());
    }

    /** Longest matching prefix, overrides first, then data/countries.tsv (prefix, country, code; tab-separated). */
    private String[] country(String addr) throws IOException {
        String[] best = {"Unknown", ""};
        int bestLen = -1;
        for (Map.Entry<String, String[]> e : countryOverrides.entrySet())
            if (addr.startsWith(e.getKey()) && e.getKey().length() > bestLen) { best = e.getValue(); bestLen = e.getKey().length(); }
        if (bestLen >= 0) return best;
        for (String line : Files.readAllLines(dataDir().resolve("countries.tsv"))) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 2) continue;
            if (addr.startsWith(f[0]) && f[0].length() > bestLen) { best = new String[]{f[1], f.length > 2 ? f[2] : ""}; bestLen = f[0].length(); }
        }
        return best;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static void log(String msg) { System.err.println("[standin] " + msg); }
}
