/*
 * Stand-in for the push web API, the HTTP server the SDK talks to under
 * http://<ip>:<port>/webrelay/api. No package serves it, so tests and the example host app run
 * this small working replacement in-process: it answers the requests the SDK sends from real
 * state (broker lookups, bindings, a message store per topic with increasing ids) and pushes to
 * devices by publishing on the MQTT broker it is told about.
 */
package com.ralvalor.webrelay;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class PushWebApi implements AutoCloseable {

    private static final String BASE = "/webrelay/api";
    private static final String SETTINGS = "src/main/assets/pn.ipport.properties";

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final MqttClient publisher;
    private final String brokerHost;
    private final int brokerPort;

    /** topic -> (id -> message) */
    private final Map<String, TreeMap<Long, Map<String, Object>>> store = new HashMap<>();
    private final List<Map<String, String>> bindings = new ArrayList<>();
    private final List<String> lookups = new ArrayList<>();
    private final List<String> pulls = new ArrayList<>();
    private long lastId;
    private long lastConnId;

    /**
     * Listens on the address that the SDK's pn.ipport.properties names and publishes on the
     * broker at brokerHost:brokerPort.
     */
    public PushWebApi(String brokerHost, int brokerPort) throws IOException, MqttException {
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS)) {
            settings.load(in);
        }
        publisher = new MqttClient("tcp://" + brokerHost + ":" + brokerPort, "push-web-api", new MemoryPersistence());
        publisher.connect();
        server = HttpServer.create(new InetSocketAddress(settings.getProperty("NPSWebApiServiceIp"),
                Integer.parseInt(settings.getProperty("NPSWebApiServicePort"))), 0);
        server.createContext(BASE + "/xpush/connections/coninfo", this::conInfo);
        server.createContext(BASE + "/xpush/connections/binding/enforcement", this::bind);
        server.createContext(BASE + "/xpush/connections/unbinding", this::unbind);
        server.createContext(BASE + "/xpush/msg", this::msg);
        server.start();
    }

    @Override
    public void close() throws MqttException {
        server.stop(0);
        publisher.disconnect();
        publisher.close();
    }

    /**
     * Pushes a message to the devices subscribed to topic, as the SDK expects it: types 1, 2 and
     * 4 are stored first (type 2 is then announced by a bare signal), the others only published.
     *
     * @return the message's id
     */
    public synchronized long push(String topic, String text, int type) throws MqttException {
        long id = ++lastId;
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("id", id);
        msg.put("con", text);
        if (type == 1 || type == 2 || type == 4) {
            store.computeIfAbsent(topic, t -> new TreeMap<>()).put(id, msg);
        }
        Map<String, Object> notify = new LinkedHashMap<>();
        if (type != 2) {
            notify.put("i", id);
            notify.put("c", gson.toJson(msg));
        }
        notify.put("t", type);
        publish(topic, gson.toJson(notify));
        return id;
    }

    /** Publishes a raw payload on the broker. */
    public void publish(String topic, String payload) throws MqttException {
        publisher.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
    }

    /** The ids of the messages stored for topic. */
    public synchronized List<Long> stored(String topic) {
        return new ArrayList<>(store.getOrDefault(topic, new TreeMap<>()).keySet());
    }

    /** The bindings made so far, each with appId, connId, userId and devType. */
    public synchronized List<Map<String, String>> bindings() {
        return new ArrayList<>(bindings);
    }

    /** The topics that messages were pulled for with GET /xpush/msg, in order. */
    public synchronized List<String> pulls() {
        return new ArrayList<>(pulls);
    }

    /** The client ids that broker lookups were made for. */
    public synchronized List<String> lookups() {
        return new ArrayList<>(lookups);
    }

    private synchronized void conInfo(HttpExchange ex) throws IOException {
        JsonObject req = body(ex);
        JsonElement id = req.get("id");
        Map<String, Object> reply = new LinkedHashMap<>();
        if (id != null) {
            reply.put("id", id.getAsString());
        }
        if (!req.has("method")) {
            // a connection-id request: appId and ext.kswitch
            if (!req.has("appId")) {
                answer(ex, 400, error(1, "appId missing"));
                return;
            }
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("cid", req.get("appId").getAsString() + "-" + (++lastConnId));
            value.put("k", "-1");
            value.put("hi", brokerHost);
            value.put("pi", brokerPort);
            value.put("ho", brokerHost);
            value.put("po", brokerPort);
            reply.put("value", value);
            answer(ex, 200, reply);
            return;
        }
        JsonObject params = req.has("params") ? req.getAsJsonObject("params") : new JsonObject();
        switch (req.get("method").getAsString()) {
            case "getserv": {
                if (!params.has("clientid")) {
                    reply.put("error", error(2, "clientid missing"));
                    break;
                }
                String clientId = params.get("clientid").getAsString();
                lookups.add(clientId);
                JsonObject ext = params.has("ext") ? params.getAsJsonObject("ext") : null;
                Map<String, Object> value = new LinkedHashMap<>();
                value.put("clientID", clientId);
                value.put("host", brokerHost);
                value.put("port", brokerPort);
                value.put("flag", ext != null && ext.has("mosaddr") ? ext.get("mosaddr").getAsString() : "0");
                value.put("key", "-1");
                reply.put("value", value);
                break;
            }
            case "getpsmsg": {
                List<Map<String, Object>> page = page(params.get("topic").getAsString(),
                        number(params.get("startid")), number(params.get("size")));
                Map<String, Object> value = new LinkedHashMap<>();
                value.put("value", page.isEmpty() ? 0 : 1);
                value.put("data", page);
                reply.put("value", value);
                break;
            }
            case "delpsmsg": {
                Map<String, Object> value = new LinkedHashMap<>();
                value.put("value", delete(params.get("topic").getAsString(),
                        number(params.get("startid")), number(params.get("size"))));
                reply.put("value", value);
                break;
            }
            default:
                reply.put("error", error(3, "unknown method " + req.get("method").getAsString()));
        }
        answer(ex, 200, reply);
    }

    private synchronized void bind(HttpExchange ex) throws IOException {
        JsonObject req = body(ex);
        Map<String, String> binding = new LinkedHashMap<>();
        for (String key : new String[]{"appId", "connId", "userId", "devType"}) {
            if (!req.has(key)) {
                answer(ex, 400, error(4, key + " missing"));
                return;
            }
            binding.put(key, req.get(key).getAsString());
        }
        // one binding per connection: a new bind of the same connection replaces the old one
        bindings.removeIf(b -> b.get("connId").equals(binding.get("connId")));
        bindings.add(binding);
        answer(ex, 200, value(1));
    }

    private synchronized void unbind(HttpExchange ex) throws IOException {
        JsonObject req = body(ex);
        // removes the bindings that match every field the request gives
        bindings.removeIf(b -> b.keySet().stream()
                .allMatch(k -> !req.has(k) || req.get(k).getAsString().equals(b.get(k))));
        answer(ex, 200, value(true));
    }

    private synchronized void msg(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (!q.containsKey("topic") || !q.containsKey("quantity")) {
                answer(ex, 400, error(5, "topic or quantity missing"));
                return;
            }
            pulls.add(q.get("topic"));
            List<String> list = new ArrayList<>();
            for (Map<String, Object> m : page(q.get("topic"), number(q.get("startId")), Long.parseLong(q.get("quantity")))) {
                list.add(gson.toJson(m));
            }
            answer(ex, 200, value(list));
        } else if ("DELETE".equals(ex.getRequestMethod())) {
            JsonObject req = body(ex);
            if (!req.has("topic") || !req.has("startId")) {
                answer(ex, 400, error(5, "topic or startId missing"));
                return;
            }
            answer(ex, 200, value(delete(req.get("topic").getAsString(),
                    number(req.get("startId")), number(req.get("quantity")))));
        } else {
            answer(ex, 405, error(6, "method not allowed"));
        }
    }

    /** The messages of topic with ids after startId, at most size of them. */
    private List<Map<String, Object>> page(String topic, long startId, long size) {
        List<Map<String, Object>> page = new ArrayList<>();
        for (Map<String, Object> m : store.getOrDefault(topic, new TreeMap<>()).tailMap(startId, false).values()) {
            if (size >= 0 && page.size() >= size) {
                break;
            }
            page.add(m);
        }
        return page;
    }

    /** Deletes up to size messages of topic from startId on (a negative size: all); returns how many. */
    private int delete(String topic, long startId, long size) {
        int deleted = 0;
        Iterator<Long> it = store.getOrDefault(topic, new TreeMap<>()).tailMap(startId, true).keySet().iterator();
        while (it.hasNext() && (size < 0 || deleted < size)) {
            it.next();
            it.remove();
            deleted++;
        }
        return deleted;
    }

    private static long number(Object v) {
        if (v == null) {
            return 0;
        }
        String s = v instanceof JsonElement ? ((JsonElement) v).getAsString() : v.toString();
        return s.isEmpty() ? 0 : Long.parseLong(s);
    }

    private static Map<String, Object> value(Object value) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("value", value);
        return reply;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        return error;
    }

    private static Map<String, String> query(String raw) {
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

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private void answer(HttpExchange ex, int status, Object reply) throws IOException {
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
