// Stand-in for the app's servers (every host the app names, see StandInFiles): one small web server on
// this machine, http on 127.0.0.1:80 and https on 127.0.0.1:443. It routes each request on its path,
// on its Host where two hosts share a path, and on a query key where one path serves several calls.
// The answers are worked out by the Endpoints classes from the files in stubs/server/data.
package com.quatatra.dafyomi.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** The host the lesson catalog's audioBaseUrl values point at (lesson media). */
    public static final String MEDIA_HOST = "media.studyportal.example";

    /**
     * The endpoint groups.
     */
    private static final Endpoints[] ENDPOINTS = {
            new AppStartEndpoints(),
            new PollEndpoints(),
            new ContentEndpoints(),
            new LessonMapEndpoints(),
            new ForumEndpoints(),
            new HavrutaEndpoints(),
            new ShasEndpoints(),
            new LessonsEndpoints(),
    };

    /**
     * Set once the server runs in this JVM. A system property, not a static field: Robolectric
     * loads its own copy of this class for the tests, and that copy must see the running server.
     */
    private static final String RUNNING_PROPERTY = "standin.running";

    private static StandInServer instance;

    private final List<Route> routes = new ArrayList<>();
    private final Path dataDir;
    private HttpServer http;
    private HttpsServer https;

    private StandInServer(Path dataDir) {
        this.dataDir = dataDir;
        for (Endpoints endpoints : ENDPOINTS) {
            endpoints.register(this);
        }
    }

    /**
     * Writes the hosts file and the certificate (StandInFiles), then starts the server, once per
     * JVM. Called by StandInRunListener before the first test, and by the app-start command.
     */
    public static synchronized void startOnce() throws Exception {
        if (System.getProperty(RUNNING_PROPERTY) != null) {
            return;
        }
        StandInFiles files = StandInFiles.prepare();

        StandInServer server = new StandInServer(
                Paths.get(System.getProperty("standin.data", "stubs/server/data")));
        server.start(files);
        instance = server;
        System.setProperty(RUNNING_PROPERTY, "true");
    }

    /** Stops the server started by startOnce in this class loader, if any. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance.https.stop(0);
            instance = null;
            System.clearProperty(RUNNING_PROPERTY);
        }
    }

    /** Runs the stand-in on its own, until the process is stopped. */
    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("stand-in server listening on 127.0.0.1:80 and 127.0.0.1:443");
    }

    private void start(StandInFiles files) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = files.password.toCharArray();
        try (InputStream in = Files.newInputStream(files.keyStore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        HttpHandler dispatcher = this::dispatch;

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", dispatcher);
        http.setExecutor(executor);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.createContext("/", dispatcher);
        https.setExecutor(executor);

        http.start();
        https.start();
    }

    /**
     * Adds a route. host null answers for every host; a path ending in "/" takes every path under
     * it; queryKey non-null needs that parameter in the query. The first matching route answers.
     */
    public void route(String host, String path, String queryKey, HttpHandler handler) {
        routes.add(new Route(host, path, queryKey, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = Http.host(exchange);
            String path = exchange.getRequestURI().getPath();
            List<String> queryKeys = new ArrayList<>(Http.query(exchange).keySet());
            for (Route route : routes) {
                if (route.matches(host, path, queryKeys)) {
                    route.handler.handle(exchange);
                    return;
                }
            }
            Http.notFound(exchange);
        } catch (Exception e) {
            System.err.println("stand-in server: " + exchange.getRequestURI() + ": " + e);
            Http.send(exchange, 500, "text/plain; charset=utf-8", "stand-in error: " + e);
        } finally {
            exchange.close();
        }
    }

    // ---- the stand-in's data files

    public Path dataFile(String name) {
        return dataDir.resolve(name);
    }

    /**
     * The rows of a tab-separated data file, without blank lines and "#" comment lines.
     */
    public List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile(name), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            rows.add(line.split("\t", -1));
        }
        return rows;
    }

    public Properties properties(String name) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(dataFile(name), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    private static class Route {
        final String host;
        final String path;
        final String queryKey;
        final HttpHandler handler;

        Route(String host, String path, String queryKey, HttpHandler handler) {
            this.host = host;
            this.path = path;
            this.queryKey = queryKey;
            this.handler = handler;
        }

        boolean matches(String requestHost, String requestPath, List<String> requestQueryKeys) {
            if (host != null && !host.equalsIgnoreCase(requestHost)) {
                return false;
            }
            boolean pathMatches = path.endsWith("/")
                    ? requestPath.startsWith(path)
                    : requestPath.equalsIgnoreCase(path);
            return pathMatches && (queryKey == null || requestQueryKeys.contains(queryKey));
        }
    }
}
