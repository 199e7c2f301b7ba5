// Stand-in for the Brileren store (not the real one): one small HTTP server on loopback that keeps
// its state in memory and answers the plug-in's API from what it is sent. See README.
package com.brileren.stubs;

import com.brileren.libs.gson.JsonArray;
import com.brileren.libs.gson.JsonElement;
import com.brileren.libs.gson.JsonObject;
import com.brileren.libs.gson.JsonParser;
import com.brileren.libs.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StoreStandIn {
    private final HttpServer http;
    private final JsonObject store = new JsonObject();
    private final long linkLifetimeMillis;
    private final Map<String, JsonObject> links = new HashMap<>();
    private final Map<String, JsonObject> servers = new HashMap<>();
    private final List<JsonObject> purchases = new ArrayList<>();
    private final List<JsonObject> deliveries = new ArrayList<>();

    /** Options as key=value: port (8088), name, code, url, link-lifetime (seconds, 300). */
    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            options.put(arg.split("=", 2)[0], arg.split("=", 2)[1]);
        }
        StoreStandIn store = new StoreStandIn(Integer.parseInt(options.getOrDefault("port", "8088")),
                options.getOrDefault("name", "Demo Store"), options.getOrDefault("code", "DEMO"),
                options.getOrDefault("url", "https://demo-store.example"),
                Integer.parseInt(options.getOrDefault("link-lifetime", "300")));
        System.out.println("Store stand-in listening on http://localhost:" + store.port());
    }

    public StoreStandIn(int port, String name, String code, String url, int linkLifetimeSeconds) throws IOException {
        store.addProperty("name", name);
        store.addProperty("code", code);
        store.addProperty("url", url);
        linkLifetimeMillis = linkLifetimeSeconds * 1000L;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, error(e.toString()));
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** What the link page does: makes a server of this store and returns its token. */
    public synchronized String newServer(String type) {
        String token = "brileren_" + UUID.randomUUID().toString().replace("-", "");
        JsonObject server = new JsonObject();
        server.addProperty("name", "Server " + (servers.size() + 1));
        server.addProperty("type", type);
        server.addProperty("sales_seen", purchases.size());
        servers.put(token, server);
        return token;
    }

    /** A buyer paying in the web store: records the purchase and queues its delivery command. */
    public synchronized long buy(String player, String product, String price, String currency, String command) {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("player", player);
        JsonArray items = new JsonArray();
        items.add(object("product", product));
        purchase.add("items", items);
        purchase.addProperty("total", price);
        purchase.addProperty("currency", currency);
        purchase.addProperty("purchased_at", Instant.now().toString());
        purchases.add(purchase);
        JsonObject delivery = object("player", player);
        delivery.addProperty("id", deliveries.size() + 1);
        delivery.addProperty("command", command);
        delivery.addProperty("product", product);
        deliveries.add(delivery);
        return deliveries.size();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        String query = exchange.getRequestURI().getQuery();
        String player = query != null && query.startsWith("player=") ? query.substring(7) : "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String route = method + " " + exchange.getRequestURI().getPath().replaceAll("/([A-Z0-9]{6}|\\d+)(?=/|$)", "/*");

        if (route.equals("POST /api/shop/purchase")) {
            long id = buy(request.get("player").getAsString(), request.get("product").getAsString(),
                    request.get("price").getAsString(), request.get("currency").getAsString(),
                    request.get("command").getAsString());
            reply(exchange, 200, object("id", String.valueOf(id)));
        } else if (route.equals("POST /api/plugin/link/create")) {
            String code = UUID.randomUUID().toString().replace("-", "").substring(0, 6).toUpperCase();
            JsonObject link = object("secret", UUID.randomUUID().toString());
            link.addProperty("server_type", request.has("server_type") ? request.get("server_type").getAsString() : "minecraft");
            link.addProperty("created", System.currentTimeMillis());
            links.put(code, link);
            JsonObject reply = object("code", code);
            reply.addProperty("secret", link.get("secret").getAsString());
            reply.addProperty("link_url", "http://localhost:" + port() + "/link/" + code);
            reply(exchange, 200, reply);
        } else if (route.equals("GET /link/*") || route.equals("GET /api/plugin/link/status/*")) {
            JsonObject link = links.get(path[path.length - 1]);
            String status = link == null ? "unknown" : link.has("token") ? "completed"
                    : System.currentTimeMillis() - link.get("created").getAsLong() > linkLifetimeMillis ? "expired" : "pending";
            if (link == null) {
                reply(exchange, 404, error("unknown link code"));
            } else if (route.startsWith("GET /link/")) {
                if (status.equals("pending")) {
                    link.addProperty("token", newServer(link.get("server_type").getAsString()));
                    status = "completed";
                }
                String page = "Link " + status + (status.equals("completed") ? ": this server is linked to " + name() + "." : ".");
                reply(exchange, 200, new JsonPrimitive(page));
            } else if (!link.get("secret").getAsString().equals(exchange.getRequestHeaders().getFirst("X-Link-Secret"))) {
                reply(exchange, 403, error("wrong link secret"));
            } else {
                JsonObject reply = object("status", status);
                if (status.equals("completed")) {
                    String token = link.get("token").getAsString();
                    reply.addProperty("token", token);
                    reply.addProperty("server_name", servers.containsKey(token) ? servers.get(token).get("name").getAsString() : "Server");
                    reply.addProperty("store", name());
                    reply.addProperty("store_code", store.get("code").getAsString());
                }
                reply(exchange, 200, reply);
            }
        } else if (route.contains(" /api/plugin/")) {
            String token = exchange.getRequestHeaders().getFirst("X-Server-Token");
            JsonObject server = token == null ? null : servers.get(token);
            if (server == null) {
                reply(exchange, 401, error("unknown server token"));
            } else if (route.equals("DELETE /api/plugin/disconnect")) {
                servers.remove(token);
                reply(exchange, 200, new JsonObject());
            } else if (route.equals("GET /api/plugin/status")) {
                JsonObject reply = object("status", "connected");
                reply.add("store", store);
                JsonObject info = object("name", server.get("name").getAsString());
                info.addProperty("type", server.get("type").getAsString());
                reply.add("server", info);
                reply(exchange, 200, reply);
            } else if (route.equals("POST /api/plugin/heartbeat")) {
                JsonArray commands = new JsonArray();
                for (JsonObject delivery : pending(null)) {
                    for (JsonElement online : request.getAsJsonArray("player_names")) {
                        if (online.getAsString().equalsIgnoreCase(delivery.get("player").getAsString())) {
                            JsonObject command = object("command", delivery.get("command").getAsString());
                            command.addProperty("id", delivery.get("id").getAsLong());
                            commands.add(command);
                        }
                    }
                }
                JsonArray sales = new JsonArray();
                for (JsonObject purchase : purchases.subList(server.get("sales_seen").getAsInt(), purchases.size())) {
                    JsonObject sale = object("player", purchase.get("player").getAsString());
                    sale.add("product", purchase.getAsJsonArray("items").get(0).getAsJsonObject().get("product"));
                    sale.add("price", purchase.get("total"));
                    sale.add("currency", purchase.get("currency"));
                    sales.add(sale);
                }
                server.addProperty("sales_seen", purchases.size());
                JsonObject reply = new JsonObject();
                reply.add("commands", commands);
                reply.add("sales", sales);
                reply(exchange, 200, reply);
            } else if (route.equals("POST /api/plugin/commands/*/result")) {
                if (request.get("success").getAsBoolean()) {
                    deliveries.get(Integer.parseInt(path[4]) - 1).addProperty("delivered", true);
                }
                reply(exchange, 200, new JsonObject());
            } else if (route.equals("GET /api/plugin/deliveries/pending")) {
                JsonObject reply = new JsonObject();
                reply.add("deliveries", array(pending(player)));
                reply(exchange, 200, reply);
            } else if (route.equals("GET /api/plugin/purchases")) {
                List<JsonObject> bought = new ArrayList<>();
                for (JsonObject purchase : purchases) {
                    if (purchase.get("player").getAsString().equalsIgnoreCase(player)) {
                        bought.add(purchase);
                    }
                }
                JsonObject reply = new JsonObject();
                reply.add("purchases", array(bought));
                reply(exchange, 200, reply);
            } else {
                reply(exchange, 404, error("not found"));
            }
        } else {
            reply(exchange, 404, error("not found"));
        }
    }

    /** Deliveries not yet reported run with success, of one player or (null) of all. */
    private List<JsonObject> pending(String player) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject delivery : deliveries) {
            if (!delivery.has("delivered") && (player == null || delivery.get("player").getAsString().equalsIgnoreCase(player))) {
                list.add(delivery);
            }
        }
        return list;
    }

    private String name() {
        return store.get("name").getAsString();
    }

    private static JsonArray array(List<JsonObject> objects) {
        JsonArray array = new JsonArray();
        objects.forEach(array::add);
        return array;
    }

    private static JsonObject object(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    private static JsonObject error(String message) {
        return object("error", message);
    }

    private static void reply(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = (body.isJsonPrimitive() ? body.getAsString() : body.toString()).getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", body.isJsonPrimitive() ? "text/plain; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
