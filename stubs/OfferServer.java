/*
 * A plain stand-in for the ad network's server, for running and testing the SDK on this machine.
 * It is not the ad network's server: it keeps its state in memory and serves a short list of its own offers.
 *
 * Start: java stubs/OfferServer.java [PORT] [key=value ...]
 * PORT is 8080 when left out; it listens on loopback. The key=value pairs are the online parameters;
 * update_code=N (a version code) and update_info=TEXT among them offer an update to apps below code N.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class OfferServer {

    static final String CURRENCY = "coins";
    /** the offers: pack_name, ad_id, active_time in seconds, points */
    static final String[][] OFFERS = {
        {"com.example.puzzle", "101", "3", "50"},
        {"com.example.reader", "102", "10", "30"},
    };

    static final Map<String, String> params = new LinkedHashMap<>();
    static final Map<String, long[]> accounts = new HashMap<>(); // app_id/device_id: balance, ad account
    static final Set<String> credited = new HashSet<>(); // app_id/device_id/ad_id

    public static void main(String[] args) throws IOException {
        int port = 8080;
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                params.put(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                port = Integer.parseInt(arg);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", OfferServer::handle);
        server.start();
        System.out.println("OfferServer on http://localhost:" + port + "/ with " + params);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String type = "application/json";
        String body;
        if (path.startsWith("/download/")) {
            type = "application/vnd.android.package-archive";
            // The body is a short line of text, not an APK, which is a ZIP archive, even though
            // the Content-Type names the Android package type, so a client cannot install what it
            // downloads here.
            body = "stand-in file " + path;
        } else if (path.equals("/offers")) {
            type = "text/html; charset=utf-8";
            body = offersPage(q);
        } else {
            body = answer(path.substring(1), q, "http://" + ex.getRequestHeaders().getFirst("Host"));
        }
        System.out.println(path + " -> " + (type.startsWith("application/json") ? body : type));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String answer(String call, Map<String, String> q, String host) {
        String user = q.get("app_id") + "/" + q.get("device_id");
        long[] account = accounts.computeIfAbsent(user, k -> new long[2]);
        switch (call) {
            case "report":
                return json("1");
            case "get_money":
            case "get_ad_account":
                return json("1", "user_account", account[0], "ad_account", account[1], "currency_name", CURRENCY);
            case "give_money":
                account[0] += number(q.get("give_point"));
                return json("1", "user_account", account[0], "currency_name", CURRENCY);
            case "spend_money": {
                long n = number(q.get("spend_point"));
                if (!md5(q.get("device_id") + ":" + q.get("time")).equals(q.get("verifier"))) {
                    return json("2", "message", "bad verifier");
                }
                if (n <= 0 || n > account[0]) {
                    return json("3", "message", "balance too low");
                }
                account[0] -= n;
                return json("1", "user_account", account[0], "currency_name", CURRENCY);
            }
            case "add_point":
                for (String[] offer : OFFERS) {
                    if (offer[1].equals(q.get("ad_id"))) {
                        if (!credited.add(user + "/" + offer[1])) {
                            return json("4", "message", "already credited");
                        }
                        account[0] += Long.parseLong(offer[3]);
                        account[1] += Long.parseLong(offer[3]);
                        return json("1", "user_account", account[0], "ad_account", account[1]);
                    }
                }
                return json("5", "message", "unknown ad");
            case "online_params":
                String value = params.get(q.get("p_key"));
                return value == null ? json("6", "message", "unknown key") : json("1", "p_value", value);
            case "update":
                long newest = number(params.get("update_code"));
                if (number(q.get("app_version")) >= newest) {
                    return json("7", "message", "no update");
                }
                return json("1", "app_path", host + "/download/update-" + newest + ".apk",
                        "up_info", params.getOrDefault("update_info", "version " + newest));
            default:
                return json("0", "message", "no such call");
        }
    }

    static String offersPage(Map<String, String> q) {
        StringBuilder page = new StringBuilder("<html><body><h1>Offers for app " + q.get("app_id") + "</h1><ul>");
        for (String[] offer : OFFERS) {
            page.append("<li><a href=\"/download/").append(offer[0]).append(".apk?pack_name=").append(offer[0])
                    .append("&amp;ad_id=").append(offer[1]).append("&amp;active_time=").append(offer[2]).append("\">")
                    .append(offer[0]).append(": use it ").append(offer[2]).append(" s for ").append(offer[3])
                    .append(' ').append(CURRENCY).append("</a></li>");
        }
        return page.append("</ul><a href=\"wtai://wp/mc;10086\">Call us</a> <a href=\"zalbevo:return\">Back</a>")
                .append("</body></html>").toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String json(String status, Object... fields) {
        StringBuilder s = new StringBuilder("{\"status\":\"" + status + "\"");
        for (int i = 0; i < fields.length; i += 2) {
            s.append(",\"").append(fields[i]).append("\":\"")
                    .append(String.valueOf(fields[i + 1]).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return s.append('}').toString();
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
