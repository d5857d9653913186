// Stand-in for the app's backend: a small HTTP server on 127.0.0.1 that answers the app's
// requests from its own data file (stubs/server/datos.json), for the launcher and the tests.
package stubserver;

import com.drarobex.app.utilidades.Crypto;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes each API request's tk (and uid) with the app's own Crypto, refuses (401) what does not
 * decode or carries a session token it did not issue to that uid, and answers the endpoint from
 * its data. Every request is logged; contact messages are kept.
 */
public class StubServer {

    private static final Pattern TK = Pattern.compile("application/[a-z]+\\?([^?]*)\\?(.+)");
    private static final Pattern ITEM = Pattern.compile("/v/1\\.8/(iptv/canal|vod/pelicula|vod/serie)/(\\d{3,})/");
    private static StubServer running;

    /** One request as the server saw it. */
    public static class Request {
        public final String method;
        public final String path;
        public final String userAgent;
        public final Map<String, String> params;
        public int status;

        Request(String method, String path, String userAgent, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.userAgent = userAgent;
            this.params = params;
        }
    }

    private final HttpServer server;
    private final Crypto crypto = new Crypto();
    private final Path root;
    private final byte[] image;
    private JsonObject data;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private StubServer(Path root) throws IOException {
        this.root = root;
        image = Files.readAllBytes(root.resolve("imagen.png"));
        reload();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The server of this process, started on first use, with every .example host sent to it. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            running = new StubServer(Paths.get(System.getProperty("user.dir"), "stubs", "server"));
            LocalRedirect.install(running.port());
            System.out.println("[stub] servidor en http://127.0.0.1:" + running.port());
        }
        return running;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Reads the data file again, dropping what a test changed in memory. */
    public synchronized void reload() throws IOException {
        String text = new String(Files.readAllBytes(root.resolve("datos.json")), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text).getAsJsonObject();
    }

    /** The data the answers come from; a test may change it, reload() restores it. */
    public JsonObject data() {
        return data;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public List<Map<String, String>> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange);
        Request request = new Request(method, path, exchange.getRequestHeaders().getFirst("User-Agent"), params);
        requests.add(request);
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (path.startsWith("/v/1.8/")) {
                String answer = api(path, params);
                body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
                status = answer == null ? 404 : 200;
            } else if (path.equals("/login.txt") || path.equals("/xxx.txt")) {
                body = data.get(path.equals("/login.txt") ? "login" : "adultos").getAsString().getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else if (data.getAsJsonObject("paginas").has(path)) {
                body = data.getAsJsonObject("paginas").get(path).getAsString().getBytes(StandardCharsets.UTF_8);
                type = path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "text/html; charset=utf-8";
            } else if ((path.endsWith(".png") || path.endsWith(".jpg")) && data.toString().contains(".example" + path + "\"")) {
                body = image;
                type = "image/png";
            } else {
                body = null;
                status = 404;
            }
        } catch (Refused e) {
            body = ("{\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
            status = 401;
        }
        if (body == null) {
            body = "{\"error\":\"no encontrado\"}".getBytes(StandardCharsets.UTF_8);
            status = 404;
        }
        request.status = status;
        System.out.println("[stub] " + method + " " + path + " (" + request.userAgent + ") -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class Refused extends Exception {
        Refused(String reason) {
            super(reason);
        }
    }

    /** The plain text of an encoded field, or a refusal. */
    private String decrypt(String field) throws Refused {
        if (field == null) {
            throw new Refused("falta un campo cifrado");
        }
        try {
            return new String(crypto.decrypt(field), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Refused("campo cifrado ilegible");
        }
    }

    private String encrypt(String text) {
        try {
            return Crypto.encode(crypto.encrypt(text));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value carried by tk: "application/<name>?<value>?<date>". */
    private String tkValue(Map<String, String> params) throws Refused {
        Matcher m = TK.matcher(decrypt(params.get("tk")));
        if (!m.matches() || m.group(1).isEmpty()) {
            throw new Refused("tk mal formado");
        }
        return m.group(1);
    }

    /** Checks that tk carries a session token issued to the uid the request names. */
    private void checkSession(Map<String, String> params) throws Refused {
        String uid = tokens.get(tkValue(params));
        if (uid == null || !uid.equals(decrypt(params.get("uid")))) {
            throw new Refused("sesion no valida");
        }
    }

    private String api(String path, Map<String, String> params) throws Refused {
        switch (path) {
            case "/v/1.8/general/tk/":
                return token(tkValue(params));
            case "/v/1.8/general/contacto/":
                if (!tokens.containsKey(tkValue(params))) {
                    throw new Refused("sesion no valida");
                }
                Map<String, String> message = new LinkedHashMap<>(params);
                message.remove("tk");
                messages.add(message);
                System.out.println("[stub] contacto recibido: " + message);
                // The answer's mensaje is "exito" unless the data names another under "contacto".
                return "{\"OK\":{\"mensaje\":\"" + (data.has("contacto") ? data.get("contacto").getAsString() : "exito") + "\"}}";
            case "/v/1.8/iptv/canales/":
                checkSession(params);
                return list("canales", "canales", "generos");
            case "/v/1.8/iptv/canales-adulto/":
                checkSession(params);
                return list("canales", "canalesAdultos", "generosAdultos");
            case "/v/1.8/vod/peliculas/":
                checkSession(params);
                return list("peliculas", "peliculas", "generosPeliculas");
            case "/v/1.8/vod/series/":
                checkSession(params);
                return list("series", "series", "generosSeries");
            case "/v/1.8/iptv/eventos/":
                checkSession(params);
                JsonObject events = new JsonObject();
                if (data.getAsJsonArray("eventos").size() > 0) {
                    events.add("eventos", data.getAsJsonArray("eventos"));
                }
                return events.toString();
            default:
                Matcher m = ITEM.matcher(path);
                if (!m.matches()) {
                    return null;
                }
                checkSession(params);
                return item(m.group(1), Integer.parseInt(m.group(2)));
        }
    }

    private String token(String uid) {
        String tk = UUID.randomUUID().toString().replace("-", "");
        tokens.put(tk, uid);
        JsonObject ok = new JsonObject();
        // What the data lacks, the answer lacks too.
        for (String key : new String[]{"version", "pub", "modal", "url"}) {
            if (data.has(key)) {
                ok.add(key, data.get(key));
            }
        }
        ok.addProperty("tk", tk);
        ok.addProperty("ads", encrypt(data.getAsJsonArray("ads").toString()));
        JsonObject answer = new JsonObject();
        answer.add("OK", ok);
        return answer.toString();
    }

    /** A section's list, without the fields that only the item's own request gives. */
    private String list(String name, String items, String genres) {
        JsonArray entries = new JsonArray();
        for (JsonElement element : data.getAsJsonArray(items)) {
            JsonObject entry = new JsonObject();
            for (String key : new String[]{"id", "nombre", "imagen", "genero"}) {
                entry.add(key, element.getAsJsonObject().get(key));
            }
            entries.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add(name, entries);
        answer.add("generos", data.getAsJsonArray(genres));
        return answer.toString();
    }

    private JsonObject find(String section, int id) {
        for (JsonElement element : data.getAsJsonArray(section)) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private String item(String kind, int id) {
        JsonObject answer = new JsonObject();
        if (kind.equals("iptv/canal")) {
            JsonObject canal = find("canales", id);
            canal = canal != null ? canal : find("canalesAdultos", id);
            if (canal == null) {
                return null;
            }
            JsonObject out = new JsonObject();
            out.addProperty("url", encrypt(canal.get("url").getAsString()));
            out.add("nombre", canal.get("nombre"));
            out.add("ua", canal.get("ua"));
            out.add("tipo", canal.get("tipo"));
            answer.add("canal", out);
            return answer.toString();
        }
        boolean movie = kind.equals("vod/pelicula");
        JsonObject entry = find(movie ? "peliculas" : "series", id);
        if (entry == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> field : entry.getAsJsonObject("detalle").entrySet()) {
            out.addProperty(field.getKey(), field.getValue().isJsonPrimitive() ? field.getValue().getAsString() : field.getValue().toString());
        }
        out.add("nombre", entry.get("nombre"));
        out.add("imagen", entry.get("imagen"));
        if (movie) {
            out.addProperty("url", sources(entry.getAsJsonObject("detalle").getAsJsonArray("url")));
        } else {
            JsonArray seasons = entry.getAsJsonObject("detalle").getAsJsonArray("temporada").deepCopy();
            for (JsonElement season : seasons) {
                for (JsonElement episode : season.getAsJsonObject().getAsJsonArray("episodio")) {
                    JsonObject e = episode.getAsJsonObject();
                    e.addProperty("url", sources(e.getAsJsonArray("url")));
                }
            }
            out.addProperty("temporada", seasons.toString());
        }
        answer.add(movie ? "pelicula" : "serie", out);
        return answer.toString();
    }

    /** The text of a sources array, with each url and onPageFinished encrypted. */
    private String sources(JsonArray plain) {
        JsonArray out = plain.deepCopy();
        for (JsonElement source : out) {
            JsonObject s = source.getAsJsonObject();
            s.addProperty("url", encrypt(s.get("url").getAsString()));
            s.addProperty("onPageFinished", encrypt(s.get("onPageFinished").getAsString()));
        }
        return out.toString();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(buffer);
        }
        String body = buffer.toString(StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String text : new String[]{body, query}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
