// Stand-in for the app's shop backend (not available here): serves what APIRequest asks for,
// from the data file /shop-data.json on the class path, on this machine's loopback address.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop backend on http://localhost:port/. Catalogue, start page and account texts come from
 * the data file; clients, their ownerships and device tokens are kept in memory. Covers and
 * banners (images/NAME.png) are solid-colour PNGs, and audio files (audio/NUMBER-sN.mp3 for
 * samples, -tN for tracks) are WAV tones as long as their runtime. Failures answer
 * {"error": "<German message>"} with a 4xx or 500 status.
 */
public class ShopServer {

    /** The client fields that the app sends and reads, besides customers_ID. */
    private static final String[] CLIENT_FIELDS = {"company", "salutation", "firstname", "lastname", "street", "city", "postalcode", "country", "email", "phone", "type"};

    private final int port;
    private final String base;
    private final JSONObject data;
    private final JSONArray clients;
    private final List<String> deviceTokens = new ArrayList<>();
    private HttpServer server;

    /** A request the server refuses, with its HTTP status and message. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Loads the data file and turns its relative cover and banner paths into URLs on port. */
    public ShopServer(int port) {
        this.port = port;
        base = "http://localhost:" + port + "/";
        try {
            data = new JSONObject(read(ShopServer.class.getResourceAsStream("/shop-data.json")));
            clients = data.getJSONArray("clients");
            JSONArray products = data.getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                product.put("cover", base + "images/" + product.getString("number") + ".png");
            }
            JSONObject startup = data.getJSONObject("startup");
            JSONArray keys = startup.names();
            for (int i = 0; i < keys.length(); i++) {
                if (keys.getString(i).endsWith("_image")) {
                    startup.put(keys.getString(i), base + startup.getString(keys.getString(i)));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("shop-data.json cannot be read", e);
        }
    }

    public void start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The push tokens that devices registered, in arrival order. */
    public synchronized List<String> getDeviceTokens() {
        return new ArrayList<>(deviceTokens);
    }

    /** The client's current record (customers_ID, the client fields, password); null if unknown. */
    public synchronized Map<String, String> getClient(String email) {
        JSONObject client = clientByEmail(email);
        if (client == null) {
            return null;
        }
        Map<String, String> record = new HashMap<>();
        Iterator<String> keys = client.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("ownerships")) {
                record.put(key, client.optString(key));
            }
        }
        return record;
    }

    /** The numbers of the products the client owns, in purchase order; null if unknown. */
    public synchronized List<String> getOwnedProducts(String email) {
        JSONObject client = clientByEmail(email);
        if (client == null) {
            return null;
        }
        List<String> numbers = new ArrayList<>();
        JSONArray ownerships = client.optJSONArray("ownerships");
        for (int i = 0; i < ownerships.length(); i++) {
            numbers.add(ownerships.optJSONObject(i).optString("number"));
        }
        return numbers;
    }

    /** Answers one request; GET query and POST form parameters are read alike. */
    private void reply(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp3") ? "audio/wav" : "application/json; charset=utf-8";
        int status = 200;
        byte[] body;
        try {
            body = answer(path, params(exchange));
        } catch (Exception e) {
            status = e instanceof Refusal ? ((Refusal) e).status : 500;
            String message = e instanceof Refusal ? e.getMessage() : "Auf dem Server ist ein Fehler aufgetreten.";
            if (status == 500) {
                e.printStackTrace();
            }
            type = "application/json; charset=utf-8";
            body = ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized byte[] answer(String path, Map<String, String> p) throws Exception {
        if (path.startsWith("images/")) {
            return png(path);
        }
        if (path.startsWith("audio/")) {
            return audio(base + path);
        }
        return json(path, p).toString().getBytes(StandardCharsets.UTF_8);
    }

    private Object json(String path, Map<String, String> p) throws Exception {
        JSONObject ok = new JSONObject().put("ok", true);
        switch (path) {
            case "products":
                return data.getJSONArray("products");
            case "categories":
                return data.getJSONArray("categories");
            case "startup":
                return data.getJSONObject("startup");
            case "myaccount":
                return data.getJSONObject("myaccount");
            case "samples":
                return audioList(product("id", value(p, "product_id")), "samples");
            case "tracks":
                return audioList(product("number", value(p, "product_number")), "tracks");
            case "login": {
                JSONObject client = clientByEmail(value(p, "email"));
                if (client == null || !client.getString("password").equals(value(p, "password"))) {
                    throw new Refusal(403, "Emailadresse oder Passwort ist falsch.");
                }
                return user(client);
            }
            case "client":
                return user(clientById(value(p, "customers_ID")));
            case "client/new": {
                if (clientByEmail(value(p, "email")) != null) {
                    throw new Refusal(409, "Für diese Emailadresse besteht bereits ein Kundenkonto.");
                }
                JSONObject client = new JSONObject().put("customers_ID", String.valueOf(1001 + clients.length()));
                for (String field : CLIENT_FIELDS) {
                    client.put(field, value(p, field));
                }
                clients.put(client.put("password", value(p, "password")).put("ownerships", new JSONArray()));
                return ok;
            }
            case "client/update": {
                // The email may change here, so the client is found by its id alone.
                JSONObject client = clientById(value(p, "id"));
                JSONObject owner = clientByEmail(value(p, "email"));
                if (owner != null && owner != client) {
                    throw new Refusal(409, "Für diese Emailadresse besteht bereits ein Kundenkonto.");
                }
                for (String field : CLIENT_FIELDS) {
                    if (p.containsKey(field)) {
                        client.put(field, p.get(field));
                    }
                }
                return ok;
            }
            case "client/password": {
                JSONObject client = client(p);
                if (!client.getString("password").equals(value(p, "old_password"))) {
                    throw new Refusal(403, "Das alte Passwort ist falsch.");
                }
                client.put("password", value(p, "new_password"));
                return ok;
            }
            case "password/reset": {
                JSONObject client = clientByEmail(value(p, "email"));
                if (client == null) {
                    throw new Refusal(404, "Diese Emailadresse ist nicht registriert.");
                }
                String password = UUID.randomUUID().toString().substring(0, 8);
                client.put("password", password);
                System.out.println("ShopServer: neues Passwort für " + client.getString("email") + ": " + password);
                return ok;
            }
            case "ownerships":
                return client(p).getJSONArray("ownerships");
            case "purchase": {
                JSONObject client = client(p);
                String number = product("number", value(p, "product_number")).getString("number");
                client.getJSONArray("ownerships").put(new JSONObject().put("number", number)
                        .put("notice", value(p, "transaction")).put("type", "purchase").put("expires", "2099-12-31"));
                return ok;
            }
            case "device":
                if (!deviceTokens.contains(value(p, "token"))) {
                    deviceTokens.add(value(p, "token"));
                }
                return ok;
            default:
                throw new Refusal(404, "Diese Seite gibt es nicht.");
        }
    }

    /** The parameter's value, or "" when it was not sent. */
    private static String value(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    /** The catalogue product whose key ("id" or "number") has this value. */
    private JSONObject product(String key, String value) throws Exception {
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString(key).equals(value)) {
                return products.getJSONObject(i);
            }
        }
        throw new Refusal(404, "Dieses Produkt gibt es nicht.");
    }

    /** The product's "samples" or "tracks", numbered from 1, with album, artist and file URL. */
    private JSONArray audioList(JSONObject product, String kind) throws JSONException {
        String number = product.getString("number");
        JSONArray source = data.getJSONObject("audio").getJSONObject(number).getJSONArray(kind);
        JSONArray list = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            list.put(new JSONObject(source.getJSONObject(i).toString())
                    .put("number", String.valueOf(i + 1))
                    .put("album", product.getString("title"))
                    .put("artist", product.getString("author"))
                    .put("file", base + "audio/" + number + "-" + kind.charAt(0) + (i + 1) + ".mp3"));
        }
        return list;
    }

    /** The WAV for the sample or track with this file URL: 660 Hz for samples, 440 Hz for tracks. */
    private byte[] audio(String url) throws Exception {
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            for (String kind : new String[] {"samples", "tracks"}) {
                JSONArray list = audioList(products.getJSONObject(i), kind);
                for (int j = 0; j < list.length(); j++) {
                    if (list.getJSONObject(j).getString("file").equals(url)) {
                        return wav(seconds(list.getJSONObject(j).getString("runtime")), kind.equals("samples") ? 660 : 440);
                    }
                }
            }
        }
        throw new Refusal(404, "Diese Datei gibt es nicht.");
    }

    private JSONObject clientByEmail(String email) {
        for (int i = 0; i < clients.length(); i++) {
            if (clients.optJSONObject(i).optString("email").equalsIgnoreCase(email)) {
                return clients.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject clientById(String id) throws Refusal {
        for (int i = 0; i < clients.length(); i++) {
            if (clients.optJSONObject(i).optString("customers_ID").equals(id)) {
                return clients.optJSONObject(i);
            }
        }
        throw new Refusal(404, "Dieses Kundenkonto gibt es nicht.");
    }

    /** The client named by customers_ID, whose email must match the one sent. */
    private JSONObject client(Map<String, String> p) throws Refusal {
        JSONObject client = clientById(value(p, "customers_ID"));
        if (!client.optString("email").equalsIgnoreCase(value(p, "email"))) {
            throw new Refusal(403, "Das Kundenkonto passt nicht zur Emailadresse. Bitte melden Sie sich neu an.");
        }
        return client;
    }

    /** The client record as the app reads it: without password and ownerships. */
    private static JSONObject user(JSONObject client) throws JSONException {
        JSONObject user = new JSONObject(client.toString());
        user.remove("password");
        user.remove("ownerships");
        return user;
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query) + "&" + read(exchange.getRequestBody())).split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                params.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    /** "s", "m:s" or "h:m:s" in seconds. */
    private static int seconds(String runtime) {
        int seconds = 0;
        for (String part : runtime.split(":")) {
            seconds = seconds * 60 + Integer.parseInt(part);
        }
        return seconds;
    }

    /** A solid-colour PNG whose colour follows from the name; banners are wide, covers square. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(name.contains("banner") ? 750 : 300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A sine tone of pitch Hz as 8 kHz, 8-bit mono WAV. */
    private static byte[] wav(int seconds, int pitch) {
        int length = seconds * 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(length);
        for (int i = 0; i < length; i++) {
            wav.put((byte) (128 + 40 * Math.sin(2 * Math.PI * pitch * i / 8000)));
        }
        return wav.array();
    }
}
