/*
 * ShopServer: a stand-in for the shop's servers that the app talks to. It is not the real
 * service; it answers from the files in a data folder, so that the app can be run and tried here.
 *
 * It stands in for:
 *   POST /list/API/powerapp_info.html  the settings API (form: admin_id, type, user_id in Base64).
 *                                      Answers the settings only to a request whose Host is the
 *                                      shop's current domain; any other host gets a 403 page.
 *   POST /api/domain_info.html         the domain API (body: the bare admin id). Answers the
 *                                      shop's current domain as plain text.
 *   POST /api/daily_push_stats2.html   the daily push stats API. Appends each form for a known
 *                                      shop_id to push_stats.log in the data folder; an
 *                                      unknown shop gets a 404.
 *   GET  /files/<name>                 file downloads from <data folder>/files/<name>.
 * The three APIs are answered over HTTPS only; over plain HTTP they get a 403. Files are served on
 * both. Repeated slashes in a path are collapsed, so "//list/API/powerapp_info.html" is accepted.
 *
 * Data folder: <admin id>.json holds {"domain": "...", "settings": {...}}; it is read on every
 * request, so edits take effect at once. shop-tls.p12 (password "changeit") holds the stand-in's
 * own self-signed key and certificate for pushapp.example, newshop.example, localhost and
 * 127.0.0.1, and the same certificate as a trusted entry, so that clients here can use the file
 * as their trust store. It was made with keytool:
 *   keytool -genkeypair -alias shop -keyalg EC -groupname secp256r1 -dname "CN=ShopServer stand-in"
 *     -ext "SAN=dns:pushapp.example,dns:newshop.example,dns:localhost,ip:127.0.0.1" -validity 36500
 *     -keystore shop-tls.p12 -storepass changeit
 *   keytool -exportcert -alias shop -keystore shop-tls.p12 -storepass changeit -file shop.cer
 *   keytool -importcert -noprompt -alias shop-trusted -file shop.cer -keystore shop-tls.p12 -storepass changeit
 *
 * Run: java stubs/ShopServer.java [port] [data folder] [https port]
 *      (defaults: 80, stubs/data and 443; the APIs answer on the https port only, see above)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {

    private static final Pattern ADMIN_ID = Pattern.compile("[A-Za-z0-9_-]+");
    private static final String FORBIDDEN_PAGE = "<html><head><title>403 Forbidden</title></head>"
            + "<body><h1>403 Forbidden</h1><p>This shop is not served at this address.</p></body></html>\n";

    private final Path dataDir;

    private ShopServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path dataDir = Path.of(args.length > 1 ? args[1] : "stubs/data");
        int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        ShopServer shop = new ShopServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext(dataDir.resolve("shop-tls.p12"))));
        for (HttpServer s : new HttpServer[]{server, httpsServer}) {
            s.createContext("/", shop::handle);
            s.setExecutor(Executors.newFixedThreadPool(4));
            s.start();
        }
        System.out.println("ShopServer on ports " + port + " (http) and " + httpsPort + " (https), data folder "
                + dataDir.toAbsolutePath());
    }

    private static SSLContext tlsContext(Path keyStoreFile) throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = requestPath(ex.getRequestURI());
            if (!(ex instanceof HttpsExchange) && (path.startsWith("/api/") || path.startsWith("/list/API/"))) {
                log(ex, path, "-> 403, plain HTTP");
                send(ex, 403, "text/plain; charset=utf-8", "HTTPS only\n");
            } else if (method.equals("POST") && path.equals("/list/API/powerapp_info.html")) {
                settings(ex, path);
            } else if (method.equals("POST") && path.equals("/api/domain_info.html")) {
                domain(ex, path);
            } else if (method.equals("POST") && path.equals("/api/daily_push_stats2.html")) {
                pushStats(ex, path);
            } else if ((method.equals("GET") || method.equals("HEAD")) && path.startsWith("/files/")) {
                file(ex, path, path.substring("/files/".length()));
            } else {
                log(ex, path, "-> 404");
                send(ex, 404, "text/plain; charset=utf-8", "not found\n");
            }
        } catch (IllegalArgumentException e) {
            log(ex, ex.getRequestURI().toString(), "-> 400 " + e.getMessage());
            send(ex, 400, "text/plain; charset=utf-8", "bad request\n");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "server error\n");
        } finally {
            ex.close();
        }
    }

    private void settings(HttpExchange ex, String path) throws IOException {
        Map<String, String> form = parseForm(readBody(ex));
        Map<String, String> shop = loadShop(form.get("admin_id"));
        String host = withoutPort(ex.getRequestHeaders().getFirst("Host"));
        if (shop == null) {
            log(ex, path, form + " -> unknown shop");
            send(ex, 200, "application/json", "{\"result\":\"false\"}");
        } else if (!host.equalsIgnoreCase(withoutPort(jsonString(shop.get("domain"))))) {
            log(ex, path, form + " -> 403, not the shop's domain");
            send(ex, 403, "text/html; charset=utf-8", FORBIDDEN_PAGE);
        } else {
            log(ex, path, form + " -> settings");
            send(ex, 200, "application/json; charset=utf-8",
                    "{\"result\":\"true\",\"data\":" + shop.get("settings") + "}");
        }
    }

    private void domain(HttpExchange ex, String path) throws IOException {
        String adminId = readBody(ex).trim();
        Map<String, String> shop = loadShop(adminId);
        String answer = shop == null ? "" : jsonString(shop.get("domain"));
        log(ex, path, "admin id \"" + adminId + "\" -> \"" + answer + "\"");
        send(ex, 200, "text/plain; charset=utf-8", answer);
    }

    private void pushStats(HttpExchange ex, String path) throws IOException {
        Map<String, String> form = parseForm(readBody(ex));
        if (loadShop(form.get("shop_id")) == null) {
            log(ex, path, form + " -> 404, unknown shop");
            send(ex, 404, "application/json", "{\"result\":\"false\"}");
            return;
        }
        String line = LocalDateTime.now().withNano(0) + " " + oneLine(form.toString()) + "\n";
        synchronized (this) {
            Files.writeString(dataDir.resolve("push_stats.log"), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        log(ex, path, form + " -> recorded");
        send(ex, 200, "application/json", "{\"result\":\"true\"}");
    }

    private void file(HttpExchange ex, String path, String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")
                || name.contains("\"")) {
            throw new IllegalArgumentException("bad file name: " + name);
        }
        Path file = dataDir.resolve("files").resolve(name);
        if (!Files.isRegularFile(file)) {
            log(ex, path, "-> 404");
            send(ex, 404, "text/plain; charset=utf-8", "not found\n");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        log(ex, path, "-> " + Files.size(file) + " bytes");
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    /** The shop's data file as its top-level members (raw JSON text), or null if there is none. */
    private Map<String, String> loadShop(String adminId) throws IOException {
        if (adminId == null || !ADMIN_ID.matcher(adminId).matches()) {
            return null;
        }
        Path file = dataDir.resolve(adminId + ".json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Map<String, String> shop = jsonMembers(Files.readString(file, StandardCharsets.UTF_8));
        if (!shop.containsKey("domain") || !shop.getOrDefault("settings", "").startsWith("{")) {
            throw new IllegalStateException(file + " needs \"domain\" and a \"settings\" object");
        }
        return shop;
    }

    /** The request's path with repeated slashes collapsed and escapes decoded. */
    private static String requestPath(URI uri) {
        String raw = uri.getScheme() == null ? uri.toString() : uri.getRawPath();
        raw = raw.replaceAll("[?#].*", "").replaceAll("/{2,}", "/");
        return URI.create(raw).getPath();
    }

    private static String withoutPort(String host) {
        if (host == null) {
            return "";
        }
        host = host.trim();
        int colon = host.startsWith("[") ? host.indexOf(':', host.indexOf(']')) : host.lastIndexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void log(HttpExchange ex, String path, String detail) {
        System.out.println(LocalDateTime.now().withNano(0) + " " + ex.getRequestMethod() + " "
                + ex.getRequestHeaders().getFirst("Host") + " " + path + " " + oneLine(detail));
    }

    /** Keeps a logged value on one line; a Base64 user id, for one, ends in a line break. */
    private static String oneLine(String text) {
        return text.replace("\r", "\\r").replace("\n", "\\n");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            ex.getResponseBody().write(body);
        }
    }

    /** The members of the top-level JSON object in text, each value kept as its raw JSON text. */
    private static Map<String, String> jsonMembers(String text) {
        Map<String, String> members = new LinkedHashMap<>();
        int depth = 0;
        int start = 0;
        int colon = -1;
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (depth++ == 0) {
                    start = i + 1;
                }
            } else if (depth == 1 && c == ':' && colon < 0) {
                colon = i;
            } else if (depth == 1 && (c == ',' || c == '}')) {
                if (colon > 0) {
                    String value = text.substring(colon + 1, i).trim();
                    members.put(jsonString(text.substring(start, colon)), value);
                } else if (!text.substring(start, i).isBlank()) {
                    throw new IllegalStateException("bad JSON member: " + text.substring(start, i).trim());
                }
                start = i + 1;
                colon = -1;
                if (c == '}') {
                    depth--;
                }
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        return members;
    }

    /** The value of a JSON string literal (quotes included). */
    private static String jsonString(String literal) {
        String s = literal.trim();
        if (s.length() < 2 || !s.startsWith("\"") || !s.endsWith("\"")) {
            throw new IllegalStateException("not a JSON string: " + s);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
            } else if (s.charAt(++i) == 'u') {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                int escape = "btnfr".indexOf(s.charAt(i));
                out.append(escape >= 0 ? "\b\t\n\f\r".charAt(escape) : s.charAt(i));
            }
        }
        return out.toString();
    }
}
