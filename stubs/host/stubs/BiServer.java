// Stand-in for the BI server the app talks to (the real one can't be had here): a small working
// server on 127.0.0.1 with the users, files and versions of stubs/bi-server.json. Alone:
//   mvn -q test-compile exec:exec@server   (port 8080)
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BiServer {

    public static class User {
        public String username;
        public String password;
        public boolean canAccess;
        public int savingMode;
        public int notifications;
        public List<JsonObject> recentItems = new ArrayList<>();
    }

    public static class StoredFile {
        public String name;
        public String contentType;
        public String text;
    }

    /** The data file's contents; tests may change them while the server runs. */
    public static class Data {
        public String authMode;
        public String supportedMobileVersion;
        public String serverVersion;
        public List<User> users = new ArrayList<>();
        public List<StoredFile> files = new ArrayList<>();
    }

    public final Data data;
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer http;

    public BiServer(int port, String dataFile) throws IOException {
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets every session, as a server restart or a timeout would. */
    public void dropSessions() {
        sessions.clear();
    }

    public User user(String username) {
        for (User user : data.users) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/filedownload")) {
                download(exchange);
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, "text/plain", "POST only");
                return;
            }
            JsonObject request;
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                request = gson.fromJson(reader, JsonObject.class);
            }
            switch (path) {
                case "/mobile/settings":
                    JsonObject settings = new JsonObject();
                    settings.addProperty("supportedMobileVersion", data.supportedMobileVersion);
                    reply(exchange, settings, null);
                    break;
                case "/mobile":
                    if (data.authMode.equals("saml")) {
                        send(exchange, 200, "text/html", "<html><body>Single sign-on</body></html>");
                    } else {
                        send(exchange, 401, "text/plain", "Sign in");
                    }
                    break;
                case "/mobile/auth/":
                    authenticate(exchange, request.getAsJsonObject("data"));
                    break;
                case "/API/operations/getTotalFeedsCount/":
                case "/API/operations/getRecentItems/":
                case "/API/admin/getMobileSettings/":
                    User user = sessions.get(String.valueOf(text(request, "auth")));
                    if (user == null) {
                        reply(exchange, null, "Not signed in");
                    } else {
                        operation(exchange, path, user, request.get("data"));
                    }
                    break;
                default:
                    send(exchange, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void authenticate(HttpExchange exchange, JsonObject credentials) throws IOException {
        if (data.authMode.equals("saml")) {
            // a single sign-on server has no form sign-in: it answers with its sign-in page
            send(exchange, 200, "text/html", "<html><body><form action=\"saml\"></form></body></html>");
            return;
        }
        User user = user(text(credentials, "username"));
        if (user == null) {
            send(exchange, 401, "text/plain", "Unknown user");
            return;
        }
        JsonObject settings = new JsonObject();
        if (!user.password.equals(text(credentials, "password"))) {
            settings.addProperty("canAccess", false);
            settings.addProperty("errorMessage", "Wrong password for " + user.username);
        } else {
            settings.addProperty("canAccess", user.canAccess);
            if (user.canAccess) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                settings.addProperty("auth", token);
            }
        }
        settings.addProperty("savingMode", user.savingMode);
        settings.addProperty("serverVersion", data.serverVersion);
        reply(exchange, settings, null);
    }

    private void operation(HttpExchange exchange, String path, User user, Object requestData) throws IOException {
        JsonObject fields = requestData instanceof JsonObject ? (JsonObject) requestData : new JsonObject();
        if (path.endsWith("getTotalFeedsCount/")) {
            if (text(fields, "timeZone") == null) {
                reply(exchange, null, "No time zone");
            } else {
                reply(exchange, user.notifications, null);
            }
        } else if (path.endsWith("getRecentItems/")) {
            reply(exchange, user.recentItems, null);
        } else if (text(fields, "deviceId") == null) {
            reply(exchange, null, "No device id");
        } else {
            JsonObject settings = new JsonObject();
            settings.addProperty("canAccess", user.canAccess);
            settings.addProperty("savingMode", user.savingMode);
            settings.addProperty("serverVersion", data.serverVersion);
            reply(exchange, settings, null);
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        boolean signedIn = false;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                signedIn |= sessions.containsKey(cookie.substring(cookie.indexOf('=') + 1).trim());
            }
        }
        if (!signedIn) {
            send(exchange, 401, "text/plain", "Not signed in");
            return;
        }
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        for (StoredFile file : data.files) {
            if (query.equals("name=" + file.name)) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.name + "\"");
                send(exchange, 200, file.contentType, file.text);
                return;
            }
        }
        send(exchange, 404, "text/plain", "No such file");
    }

    private static String text(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private void reply(HttpExchange exchange, Object result, String error) throws IOException {
        JsonObject body = new JsonObject();
        body.add("data", gson.toJsonTree(result));
        body.addProperty("error", error);
        send(exchange, 200, "application/json", gson.toJson(body));
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BiServer server = new BiServer(port, args.length > 1 ? args[1] : "stubs/bi-server.json");
        System.out.println("BI server stand-in at " + server.url());
    }
}
