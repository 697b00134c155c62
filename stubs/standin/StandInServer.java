/*
 * Stand-in for the app's servers, run on this machine: the push server's endpoints and the picture
 * and avatar files. POST to a push path with a JSON body: kept under its path, 200 (400 for a body
 * that is not JSON). GET: its query kept under its path; a file of the folder given at the start, 404
 * for a missing one, 304 with no body when the query's md5 is the file's md5.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talvoria.cordova.picture.MD5Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private static final List<String> PUSH_PATHS = Arrays.asList("/ngpush/mobile/device",
            "/ngpush/mobile/environment", "/ngpush/mobile/environment/autolaunch", "/ngpush/mobile/ack");
    private final File folder;
    private final HttpServer server;
    private final Map<String, List<String>> received = new ConcurrentHashMap<String, List<String>>();

    public StandInServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What path has received, oldest first: the bodies of POSTs, the queries of GETs. */
    public List<String> received(String path) {
        return received.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<String>()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && PUSH_PATHS.contains(path)) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                try {
                    new JSONObject(body);
                } catch (JSONException e) {
                    respond(exchange, 400, null);
                    return;
                }
                received(path).add(body);
                respond(exchange, 200, null);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                String query = exchange.getRequestURI().getQuery();
                received(path).add(query == null ? "" : query);
                File file = new File(folder, path);
                if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    respond(exchange, 404, null);
                } else if (MD5Util.calcMD5(file).equals(queryValue(exchange, "md5"))) {
                    respond(exchange, 304, null);
                } else {
                    respond(exchange, 200, Files.readAllBytes(file.toPath()));
                }
            } else {
                respond(exchange, 404, null);
            }
        } catch (NoSuchAlgorithmException e) {
            respond(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private static String queryValue(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
