package com.mt.airad.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ad server, which is not to be had: a small HTTP server on loopback, with the
 * JDK alone. From the project root, `java stubs/AdServer.java PORT` runs it on its own; tests start
 * it with AdServer.start(port). It answers the library's seven requests, which it tells apart by
 * their opaque codes, serves the banner and content pages and the four banner images (plain
 * placeholders in stubs/res/), and prints each request it gets. Its answers are computed from the
 * request and its own data below: the app IDs it knows and the ads each app holds.
 */
public class AdServer {

    /** The requests, by the codes that the library sends. */
    private static final Map<String, String> REQUESTS = Map.of(
            "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTsAlr8d8U7mM=", "online",
            "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwOfNsEYmx4x_w==", "longLat",
            "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwMjlUd0zZ7BTAjldlM56kJ7", "location",
            "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrDrSGf-LNX8=", "ad",
            "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQT_tuBtBw0dU7UW3rCFqLK0g==", "bannerShow",
            "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTnvQwvzqbC3oI5XZTOepCew==", "adShow",
            "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrgLfKsKBJDb-ECj5LVLgYw==", "adShowFinished");

    /** The version of the banner images; a client that sends it as FV has them all cached. */
    private static final String IMAGES_VERSION = "2";
    private static final String[] IMAGES = {"close", "banner_bg", "banner_fg", "ad_conner"};

    /**
     * The apps it knows and their ads: ID, action code (AA), banner type (BT), the code that its
     * reports are answered with (CF), then the action's ADDR, SUB and BODY.
     */
    private static final Map<String, String[][]> APPS = Map.of(
            "10000001", new String[][] {
                    {"A0", "0", "1", "1", "content/A0.html", "", ""},
                    {"A1", "1", "0", "1", "10086", "", ""},
                    {"A2", "2", "0", "1", "10086", "", "Hello from A2"},
                    {"A3", "3", "0", "1", "ads@example.com", "About A3", "Hello from A3"},
                    {"A4", "4", "0", "1", "https://www.example.com/a4", "", ""},
                    {"A5", "5", "0", "1", "https://www.example.com/a5.mp4", "", ""}},
            "10000002", new String[][] {},
            "10000003", new String[][] {{"R1", "0", "0", "2", "content/R1.html", "", ""}},
            "10000004", new String[][] {{"S1", "0", "0", "3", "content/S1.html", "", ""}});

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** Each request it answered, as it printed it: name, params, answer; or image or page, path. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private String currentApp;   // the app of the last online check: the other requests name none
    private int step;

    private AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServer start(int port) throws IOException {
        return new AdServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("[ad server] listening on 127.0.0.1:" + args[0]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.startsWith("/res/")) {
            log("image " + path);
            reply(exchange, "image/png", Files.readAllBytes(Paths.get("stubs", path)));
        } else if (path.startsWith("/banner/") || path.startsWith("/content/")) {
            log("page " + path);
            reply(exchange, "text/html", ("<html><body><h1>" + path + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String request = REQUESTS.getOrDefault(form.getOrDefault("code", ""), "unknown");
            Map<String, String> params = new TreeMap<>();
            Matcher field = FIELD.matcher(form.getOrDefault("params", ""));
            while (field.find()) {
                params.put(field.group(1), field.group(2).replaceAll("\\\\(.)", "$1"));
            }
            String answer = answer(request, params, host);
            log(request + " " + params + " -> " + answer);
            reply(exchange, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void log(String request) {
        requests.add(request);
        System.out.println("[ad server] " + request);
    }

    private String answer(String request, Map<String, String> params, String host) {
        step++;
        if (request.equals("online")) {
            String[][] ads = APPS.get(params.get("AI"));
            if (ads == null) {
                return json("STEP", "" + step, "CF", "0", "MSG", "Unknown APPID " + params.get("AI"), "FV", "", "HN", "", "RL", "", "NU", "");
            }
            currentApp = params.get("AI");
            // A client that has this version of the images gets none to fetch.
            String[] images = new String[IMAGES_VERSION.equals(params.get("FV")) ? 0 : 2 * IMAGES.length];
            for (int i = 0; i < images.length; i += 2) {
                images[i] = IMAGES[i / 2];
                images[i + 1] = "res/" + IMAGES[i / 2] + ".png";
            }
            return json("STEP", "" + step, "CF", "1", "MSG", "Welcome " + currentApp, "FV", IMAGES_VERSION, "HN", host,
                    "RL", json(images), "NU", params.containsKey("SH") ? "0" : "1");
        } else if (request.equals("ad")) {
            String[][] ads = APPS.get(currentApp);
            if (ads == null) {
                return json("STEP", "" + step, "CF", "0", "MSG", "No online check yet");
            }
            StringBuilder list = new StringBuilder();
            for (String[] ad : ads) {
                list.append(list.length() == 0 ? "" : ",").append(json("ID", ad[0], "AA", ad[1], "BT", ad[2],
                        "BU", "banner/" + ad[0] + ".html", "AU", json("ADDR", ad[4], "SUB", ad[5], "BODY", ad[6])));
            }
            return json("STEP", "" + step, "HN", host, "CF", "1", "MSG", ads.length + " ads for " + currentApp, "IDL", "[" + list + "]");
        } else if (request.startsWith("adShow") || request.equals("bannerShow")) {
            for (String[][] ads : APPS.values()) {
                for (String[] ad : ads) {
                    if (ad[0].equals(params.get("ID"))) {
                        return json("STEP", "" + step, "CF", ad[3], "MSG", "");
                    }
                }
            }
            return json("STEP", "" + step, "CF", "0", "MSG", "Unknown ad " + params.get("ID"));
        } else if (request.equals("longLat") || request.equals("location")) {
            return json("STEP", "" + step, "CF", currentApp == null ? "0" : "1", "MSG", "");
        }
        return json("STEP", "" + step, "CF", "0", "MSG", "Unknown request");
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                fields.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** A JSON object of the given key, value pairs; a value that is an object or list goes in as it is. */
    private static String json(String... pairs) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            String value = pairs[i + 1];
            json.append(i == 0 ? "" : ",").append(quote(pairs[i])).append(":")
                    .append(value.startsWith("{") || value.startsWith("[") ? value : quote(value));
        }
        return json.append("}").toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
