/* Stand-in for the VPN panel, the hosted sign-in service (see the class comment below). */
package panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the VPN panel, the sign-in service the app asks for accounts, services, servers,
 * connections and WireGuard client configs (the real panel is a hosted web service). A small HTTP
 * server on 127.0.0.1 that serves the panel protocol from a JSON data file (panel-data.json):
 * POST /client-v1/addon-modules/smartersvpn with a JSON body {"action": ...} and a Bearer token
 * issued by validateLogin; HEAD / for the internet check; GET /flags/NAME.png for flag images.
 * Run: java -cp target/classes:GSON_JAR panel.PanelServer [port, 0 = any free one] [data file]
 */
public class PanelServer {
    /** The QR format's signature, made as QrCodeScannerActivity checks it (AppUtils.generateSignature). */
    static final String QR_SIGNED_TEXT = "CLIENT_KEY_PLACEHOLDER" + "SIGNING_SALT_PLACEHOLDER" + "*" + app.vpn.AppConfig.CLIENT_SECRET;

    private final JsonObject data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Bearer token -> account, for tokens issued at login. */
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    /** Server id -> the server's WireGuard key pair, made on first use. */
    private final Map<String, KeyPair> serverKeys = new ConcurrentHashMap<>();
    private final AtomicInteger nextClientAddress = new AtomicInteger(2);

    public PanelServer(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        PanelServer panel = new PanelServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/panel/panel-data.json"));
        panel.start();
        System.out.println("Panel stand-in on http://127.0.0.1:" + panel.port() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("HEAD") && path.equals("/")) {
                exchange.sendResponseHeaders(200, -1);
            } else if (method.equals("GET") && path.matches("/flags/[a-z]+\\.png")) {
                send(exchange, 200, "image/png", flagImage(path));
            } else if (method.equals("POST") && path.equals("/client-v1/addon-modules/smartersvpn")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
                JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                answer(exchange, text(body, "action"), token, body);
            } else {
                reply(exchange, 404, failure("Not found"));
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            reply(exchange, 400, failure("Bad request"));
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String action, String token, JsonObject body) throws IOException, GeneralSecurityException {
        if (action.equals("validateLogin")) {
            reply(exchange, 200, validateLogin(text(body, "username"), text(body, "password")));
            return;
        }
        if (action.equals("getServers") && token.isEmpty()) {
            reply(exchange, 200, qrServers());
            return;
        }
        JsonObject account = sessions.get(token);
        if (account == null) {
            reply(exchange, 401, failure("Invalid token"));
            return;
        }
        if (action.equals("getServices")) {
            JsonArray services = new JsonArray();
            for (JsonElement service : account.getAsJsonArray("services")) {
                services.add(serviceView(account, service.getAsJsonObject()));
            }
            JsonObject result = success();
            result.add("services", services);
            reply(exchange, 200, result);
            return;
        }
        JsonObject service = findService(account, text(body, "serviceid"), text(body, "userid"));
        if (service == null) {
            reply(exchange, 200, failure("Service not found"));
        } else if (action.equals("getMaxConnection")) {
            JsonObject connection = new JsonObject();
            connection.add("max_connections", service.get("max_connections"));
            connection.add("onlineusers", service.get("onlineusers"));
            JsonObject result = success();
            result.add("connection", connection);
            reply(exchange, 200, result);
        } else if (!service.get("status").getAsString().equals("active")) {
            reply(exchange, 200, failure("Service is not active"));
        } else if (action.equals("getServers")) {
            reply(exchange, 200, servers());
        } else if (action.equals("getClientConfig")) {
            JsonObject server = findServer(text(body, "serverid"));
            if (server == null) {
                reply(exchange, 200, failure("Server not found"));
            } else {
                JsonObject config = new JsonObject();
                config.addProperty("client_config", clientConfig(server));
                JsonObject result = success();
                result.add("data", config);
                reply(exchange, 200, result);
            }
        } else {
            reply(exchange, 400, failure("Unknown action"));
        }
    }

    private JsonObject validateLogin(String username, String password) {
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (text(account, "username").equals(username) && text(account, "password").equals(password)) {
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                sessions.put(token, account);
                JsonObject user = new JsonObject();
                user.add("id", account.get("id"));
                JsonObject result = success();
                result.addProperty("access_token", token);
                result.add("user", user);
                return result;
            }
        }
        return failure("Invalid username or password");
    }

    private JsonObject serviceView(JsonObject account, JsonObject service) {
        JsonObject product = new JsonObject();
        product.add("title", service.get("product"));
        JsonObject view = new JsonObject();
        view.add("id", service.get("id"));
        view.add("userid", account.get("id"));
        view.add("status", service.get("status"));
        view.add("nextduedate", service.get("nextduedate"));
        view.add("product", product);
        view.add("username", service.get("username"));
        view.add("password", service.get("password"));
        return view;
    }

    /** The account's service with this id, when the user id is the account's own. */
    private JsonObject findService(JsonObject account, String serviceId, String userId) {
        if (!text(account, "id").equals(userId)) {
            return null;
        }
        for (JsonElement service : account.getAsJsonArray("services")) {
            if (text(service.getAsJsonObject(), "id").equals(serviceId)) {
                return service.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findServer(String serverId) {
        for (Map.Entry<String, JsonElement> group : data.getAsJsonObject("servers").entrySet()) {
            for (JsonElement server : group.getValue().getAsJsonArray()) {
                if (text(server.getAsJsonObject(), "id").equals(serverId)) {
                    return server.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The smartersvpn format: {"success":"true","servers":{"server":{group:[...]}}}. */
    private JsonObject servers() {
        JsonObject groups = new JsonObject();
        for (Map.Entry<String, JsonElement> group : data.getAsJsonObject("servers").entrySet()) {
            JsonArray list = new JsonArray();
            for (JsonElement element : group.getValue().getAsJsonArray()) {
                JsonObject server = element.getAsJsonObject();
                JsonObject view = new JsonObject();
                view.add("server_name", server.get("server_name"));
                view.addProperty("flag", flagUrl(server));
                view.add("server_ip", server.get("server_ip"));
                view.add("server_port", server.get("server_port"));
                view.add("server_category", server.get("server_category"));
                view.add("id", server.get("id"));
                view.add("ovpn", server.get("ovpn"));
                view.add("status", server.get("status"));
                view.add("server_status", server.get("server_status"));
                list.add(view);
            }
            groups.add(group.getKey(), list);
        }
        JsonObject server = new JsonObject();
        server.add("server", groups);
        JsonObject result = new JsonObject();
        result.addProperty("success", "true");
        result.add("servers", server);
        return result;
    }

    /** The QR sign-in format: {"result":"success","sc":...,"data":{"Servers":{group:[...]}}}. */
    private JsonObject qrServers() throws GeneralSecurityException {
        JsonObject groups = new JsonObject();
        for (Map.Entry<String, JsonElement> group : data.getAsJsonObject("servers").entrySet()) {
            JsonArray list = new JsonArray();
            for (JsonElement element : group.getValue().getAsJsonArray()) {
                JsonObject server = element.getAsJsonObject();
                JsonObject view = new JsonObject();
                view.add("Name", server.get("server_name"));
                view.addProperty("Flag", flagUrl(server));
                view.add("IP", server.get("server_ip"));
                view.add("openvpnPort", server.get("server_port"));
                view.add("ikevPort", server.get("ikev_port"));
                view.add("type", server.get("server_category"));
                view.add("ovpn", server.get("ovpn"));
                view.add("pem", data.get("ca_pem"));
                view.add("LB", server.get("lb"));
                view.add("server_status", server.get("server_status"));
                list.add(view);
            }
            groups.add(group.getKey(), list);
        }
        JsonObject servers = new JsonObject();
        servers.add("Servers", groups);
        JsonObject result = new JsonObject();
        result.addProperty("result", "success");
        result.addProperty("sc", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(QR_SIGNED_TEXT.getBytes(StandardCharsets.UTF_8))));
        result.add("data", servers);
        return result;
    }

    /** A wg-quick client config with a fresh X25519 key pair, for the server's own key pair. */
    private String clientConfig(JsonObject server) throws GeneralSecurityException {
        KeyPair client = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        KeyPair serverKey = serverKeys.get(text(server, "id"));
        if (serverKey == null) {
            serverKey = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            serverKeys.put(text(server, "id"), serverKey);
        }
        return "[Interface]\n"
                + "PrivateKey = " + rawKey(client.getPrivate().getEncoded()) + "\n"
                + "Address = 10.8.0." + (nextClientAddress.getAndIncrement() % 250 + 2) + "/32\n"
                + "DNS = 10.8.0.1\n"
                + "\n[Peer]\n"
                + "PublicKey = " + rawKey(serverKey.getPublic().getEncoded()) + "\n"
                + "AllowedIPs = 0.0.0.0/0\n"
                + "Endpoint = " + text(server, "server_ip") + ":" + text(server, "server_port") + "\n";
    }

    /** The 32-byte key at the end of a PKCS#8 or X.509 encoding, in base64 as wg-quick writes keys. */
    private static String rawKey(byte[] encoded) {
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
    }

    private String flagUrl(JsonObject server) {
        return "http://127.0.0.1:" + port() + "/" + text(server, "flag");
    }

    /** A small PNG in a colour of the flag's name. */
    private static byte[] flagImage(String path) throws IOException {
        BufferedImage image = new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int x = 0; x < 24; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject success() {
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        return result;
    }

    private static JsonObject failure(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("success", false);
        result.addProperty("message", message);
        return result;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
