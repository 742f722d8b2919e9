/*
 * A test HTTP server that binds localhost on the given port as soon as it is built. The two
 * handlers share the account map, filled once by the constructor, and the captchas map. A
 * captcha's entry is removed after a right answer, so each id works once. stop(0) closes the
 * server with no grace delay, so the next test can bind the same port.
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-in service, which is not rebuilt: a small HTTP server on localhost that
 * holds the accounts it is started with and answers sign-ins with fresh random tokens.
 * <p>
 * POST /login (form: email, password) answers {"error": ...} with 401 for an unknown account or a
 * wrong password, {"captcha_url": ...} for an account that must pass a captcha, else the tokens.
 * GET /captcha?id=ID shows a random code to type back; the right answer gives a page whose
 * script hands the tokens to ZevyBridge.onTokens.
 * <p>
 * Run alone: {@code java stubs/signin/SignInServer.java 18765 email:password:Name[:captcha] ...}
 */
public final class SignInServer {
    private final SecureRandom         random   = new SecureRandom();
    private final Map<String, String[]> accounts = new HashMap<>();
    /** Pending captchas: id to { code, e-mail }. */
    private final Map<String, String[]> captchas = new ConcurrentHashMap<>();
    private final HttpServer           server;

    public SignInServer(int port, String... accountArgs) throws IOException {
        for (String account : accountArgs) {
            String[] fields = (account + "::").split(":", -1);
            accounts.put(fields[0], fields);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/login", this::login);
        server.createContext("/captcha", this::captcha);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new SignInServer(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] account = accounts.get(form.get("email"));
        if (account == null || !account[1].equals(form.get("password"))) {
            send(exchange, 401, "application/json", "{\"error\": \"Wrong e-mail or password.\"}");
        } else if (account[3].equals("captcha")) {
            String id = token();
            captchas.put(id, new String[] { String.valueOf(100000 + random.nextInt(900000)), account[0] });
            String host = exchange.getRequestHeaders().getFirst("Host");
            send(exchange, 200, "application/json", "{\"captcha_url\": \"http://" + host + "/captcha?id=" + id + "\"}");
        } else {
            send(exchange, 200, "application/json", tokens(account));
        }
    }

    private void captcha(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String[] pending = captchas.get(query.get("id"));
        if (pending == null) {
            send(exchange, 404, "text/plain", "No such captcha.");
        } else if (pending[0].equals(query.get("answer"))) {
            captchas.remove(query.get("id"));
            send(exchange, 200, "text/html", "<script>ZevyBridge.onTokens(JSON.stringify(" + tokens(accounts.get(pending[1])) + "))</script>");
        } else {
            send(exchange, 200, "text/html", "<form action=\"/captcha\"><p>Type <b id=\"code\">" + pending[0] + "</b>:</p>"
                    + "<input type=\"hidden\" name=\"id\" value=\"" + query.get("id") + "\"><input name=\"answer\">"
                    + "<button>OK</button></form>");
        }
    }

    private String tokens(String[] account) {
        return "{\"access_token\": \"" + token() + "\", \"refresh_token\": \"" + token() + "\", \"expires_at\": \""
                + Instant.now().plusSeconds(3600) + "\", \"username\": \"" + account[2].replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null) return values;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
