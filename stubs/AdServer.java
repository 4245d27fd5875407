/*
 * Stand-in for the ad-order server, which can't be had. It is not the real server: it keeps its
 * orders in memory and answers the library's two requests from what each request carries.
 *
 *   java stubs/AdServer.java [port]     (run from the project's root; listens on 127.0.0.1)
 *
 * POST /ad/pay_new     the app's JSON params; with a username it makes an order.
 * POST /ad/notify_new  CSRsaTool's Base64 text, decrypted with stubs/ad_server_private.key;
 *                      status "1" when order_id and order_token name an order made here.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class AdServer {
    private static final AtomicLong nextOrder = new AtomicLong(1);
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static PrivateKey privateKey;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String key = new String(Files.readAllBytes(Paths.get("stubs/ad_server_private.key")), StandardCharsets.US_ASCII).trim();
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ad/pay_new", exchange -> answer(exchange, payNew(body(exchange))));
        server.createContext("/ad/notify_new", exchange -> answer(exchange, notifyNew(body(exchange))));
        server.start();
        System.out.println("ad-order stand-in listening on http://127.0.0.1:" + port);
    }

    static String payNew(String body) {
        String username = field(body, "username");
        if (username == null) {
            return "{\"status\":\"0\",\"msg\":\"username is missing\"}";
        }
        String orderId = String.valueOf(nextOrder.getAndIncrement());
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(orderId, token);
        String money = field(body, "money");
        return "{\"status\":\"1\",\"data\":{\"order_id\":\"" + orderId + "\",\"order_token\":\"" + token
                + "\",\"username\":\"" + username + "\",\"money\":\"" + (money == null ? "" : money)
                + "\",\"jump_ad\":\"0\"}}";
    }

    static String notifyNew(String body) {
        String json;
        try {
            json = decrypt(body.trim());
        } catch (Exception e) {
            return "{\"status\":\"0\",\"msg\":\"body can't be decrypted\"}";
        }
        System.out.println("  decrypted: " + json);
        String orderId = field(json, "order_id");
        String token = orderId == null ? null : tokens.get(orderId);
        if (token == null || !token.equals(field(json, "order_token"))) {
            return "{\"status\":\"0\",\"msg\":\"unknown order or wrong order_token\"}";
        }
        return "{\"status\":\"1\"}";
    }

    /** Decrypts each key-sized block of the Base64 text and joins the plain parts. */
    static String decrypt(String base64) throws Exception {
        byte[] data = Base64.getDecoder().decode(base64);
        int block = ((RSAPrivateKey) privateKey).getModulus().bitLength() / 8;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The value of a flat string field, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String body(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        return body;
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        System.out.println("  -> " + json);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
