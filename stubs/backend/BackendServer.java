// Stand-in for the app's backend server: a small JDK HTTP server that serves the app config, the VPN node
// list and a node's content from data.json beside it, a download file and an upload sink for the speed test.
// Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.BackendServer [-Dexec.args=PORT]
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class BackendServer {
    /** What speed/download sends: more than a fixed-duration test takes on loopback. */
    private static final long DOWNLOAD_BYTES = 1L << 30;

    private final HttpServer server;
    private final JsonObject data;
    public final int port;

    private BackendServer(int port, Path dataFile) throws IOException {
        data = new Gson().fromJson(Files.readString(dataFile), JsonObject.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/config", ex -> reply(ex, ok(data.get("config"))));
        server.createContext("/node/list", ex -> reply(ex, ok(nodeList())));
        server.createContext("/node/content", ex -> reply(ex, nodeContent(query(ex, "id"))));
        server.createContext("/speed/download", this::download);
        server.createContext("/speed/upload", this::upload);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        this.port = server.getAddress().getPort();
    }

    /** Starts on [port] (0 picks a free one) with stubs/backend/data.json. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, Path.of("stubs/backend/data.json"));
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in on http://127.0.0.1:" + backend.port + "/");
    }

    private JsonArray nodeList() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("nodes")) {
            JsonObject node = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("b01", node.get("id"));
            item.add("b02", node.get("name"));
            item.add("b04", node.get("icon"));
            item.add("delay", node.get("delay"));
            list.add(item);
        }
        return list;
    }

    /** Node [id]'s connection content; the auto node (0) is the node with the least delay. */
    private JsonObject nodeContent(String id) {
        JsonObject found = null;
        for (JsonElement e : data.getAsJsonArray("nodes")) {
            JsonObject node = e.getAsJsonObject();
            boolean auto = "0".equals(id)
                    && (found == null || node.get("delay").getAsInt() < found.get("delay").getAsInt());
            if (auto || node.get("id").getAsString().equals(id)) found = node;
        }
        if (found == null) return response(1, "no node " + id, null);
        JsonObject content = new JsonObject();
        content.add("b01", found.get("id"));
        content.add("b02", found.get("name"));
        content.add("b03", found.get("gateway"));
        content.add("b04", found.get("username"));
        content.add("b05", found.get("password"));
        content.add("delay", found.get("delay"));
        return ok(content);
    }

    private static JsonObject ok(JsonElement payload) {
        return response(0, "ok", payload);
    }

    private static JsonObject response(int code, String message, JsonElement payload) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        body.add("data", payload);
        return body;
    }

    private static String query(HttpExchange ex, String key) {
        String query = ex.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        }
        return "";
    }

    private static void reply(HttpExchange ex, JsonObject body) throws IOException {
        ex.getRequestBody().readAllBytes();
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void download(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(200, DOWNLOAD_BYTES);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = ex.getResponseBody()) {
            for (long sent = 0; sent < DOWNLOAD_BYTES; sent += chunk.length) out.write(chunk);
        } catch (IOException closedByClient) {
            // the test stops reading once its time is up
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }
}
