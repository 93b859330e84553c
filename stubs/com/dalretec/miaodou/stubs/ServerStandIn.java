/*
 * Stand-in for the SDK maker's server, which can't be had here: a small HTTP server on this
 * machine (the JDK's com.sun.net.httpserver). The SDK reaches it through the system's HTTP proxy
 * setting (http.proxyHost/http.proxyPort, see HostApp.useServer), so it receives each request
 * with the full URL of the address the code names and answers by path:
 *   .../pservice/sdkService.aspx, .../pservice/regOpenLogService.aspx: keeps the posted record
 *       (postdata, decoded with AESHelper.Decrypt when it is not plain JSON) with its sdk_version;
 *   .../service/advertisement: the promotions for the posted community, from stubs/promotions.json.
 * It answers in UTF-8 unless its charset is set to another, which its Content-Type then names.
 * Run alone: java -cp <test class path> com.dalretec.miaodou.stubs.ServerStandIn [port]
 */
package com.dalretec.miaodou.stubs;

import com.dalretec.miaodou.sdk.common.util.AESHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerStandIn {
    /** One record that the server accepted. */
    public static class Record {
        public final String service;
        public final String sdkVersion;
        public final String json;

        Record(String service, String sdkVersion, String json) {
            this.service = service;
            this.sdkVersion = sdkVersion;
            this.json = json;
        }
    }

    private final HttpServer server;
    private final JSONObject promotions;
    private final List<Record> records = new ArrayList<>();
    private int requests;
    /** The charset of the answers. */
    public volatile String charset = "UTF-8";

    public ServerStandIn(int port) throws IOException {
        try {
            promotions = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "promotions.json")), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The records kept for a service, "sdkService" or "regOpenLogService". */
    public synchronized List<Record> records(String service) {
        List<Record> kept = new ArrayList<>();
        for (Record record : records) {
            if (record.service.equals(service)) {
                kept.add(record);
            }
        }
        return kept;
    }

    public synchronized int requestCount() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject answer;
        try {
          synchronized (this) {
            requests++;
            if (path.endsWith("/pservice/sdkService.aspx")) {
                answer = keep("sdkService", form);
            } else if (path.endsWith("/pservice/regOpenLogService.aspx")) {
                answer = keep("regOpenLogService", form);
            } else if (path.endsWith("/service/advertisement")) {
                answer = advertisement(form.get("community"));
            } else {
                answer = error(404, "unknown service");
            }
          }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(charset);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=" + charset);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject keep(String service, Map<String, String> form) throws JSONException {
        String postdata = form.get("postdata");
        if (postdata == null || postdata.trim().isEmpty()) {
            return error(1, "postdata missing");
        }
        String json = postdata.trim();
        if (!json.startsWith("[") && !json.startsWith("{")) {
            try {
                json = AESHelper.Decrypt(postdata);
            } catch (Exception e) {
                json = null;
            }
        }
        try {
            if (json == null) {
                throw new IllegalArgumentException("not decodable");
            }
            json = json.trim();
            if (json.startsWith("[")) {
                new JSONArray(json);
            } else {
                new JSONObject(json);
            }
        } catch (Exception e) {
            return error(2, "postdata unreadable");
        }
        records.add(new Record(service, form.get("sdk_version"), json));
        return new JSONObject().put("code", 0);
    }

    private JSONObject advertisement(String community) throws JSONException {
        if (community == null || community.isEmpty()) {
            return error(3, "community missing");
        }
        JSONArray list = promotions.optJSONArray(community);
        return new JSONObject().put("code", 0).put("data", list == null ? new JSONArray() : list);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("msg", message);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        ServerStandIn server = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in listening on 127.0.0.1:" + server.getPort());
    }
}
