/*
 * Wraps the store's plugin API in blocking HTTP calls. The public methods build a path and, for
 * POSTs, a JSON body, and all of them go through request, which adds the server token header,
 * sends the call and parses a 200 answer as one JSON object. The two list getters then take a
 * single array field out of that object. A volatile shutdown flag, set by shutdown, makes each
 * later request return null before any connection is opened.
 */
package com.brileren.plugin.api;

import com.brileren.libs.gson.JsonArray;
import com.brileren.libs.gson.JsonObject;
import com.brileren.libs.gson.JsonParser;
import com.brileren.plugin.BrilerenPlugin;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client for the store's plugin API. Every call returns null when the store cannot be
 * reached or answers other than 200, and logs why.
 */
public class BrilerenAPI {

    private final String apiUrl;
    private final String token;
    private final BrilerenPlugin plugin;
    /**
     * Volatile so that a shutdown called on one thread is seen by requests running on another.
     * Nothing resets it, so a client that has been shut down stays off.
     */
    private volatile boolean shutdown = false;

    public BrilerenAPI(String apiUrl, String token, BrilerenPlugin plugin) {
        this.apiUrl = apiUrl;
        this.token = token;
        this.plugin = plugin;
    }

    public JsonObject getStatus() {
        return request("GET", "/api/plugin/status", null);
    }

    /**
     * A null playerNames array throws NullPointerException in the loop, before any request is
     * made. The store's reply object is returned as it is.
     */
    public JsonObject sendHeartbeat(int players, int maxPlayers, String[] playerNames, String version, double tps) {
        JsonObject body = new JsonObject();
        body.addProperty("players", players);
        body.addProperty("max_players", maxPlayers);
        JsonArray names = new JsonArray();
        for (String name : playerNames) {
            names.add(name);
        }
        body.add("player_names", names);
        body.addProperty("version", version);
        body.addProperty("tps", tps);
        return request("POST", "/api/plugin/heartbeat", body);
    }

    public JsonObject sendCommandResult(long commandId, boolean success, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", success);
        body.addProperty("message", message);
        // The id goes into the path, so commandId 7 posts to /api/plugin/commands/7/result.
        return request("POST", "/api/plugin/commands/" + commandId + "/result", body);
    }

    public JsonArray getPendingDeliveries(String player) {
        // encode runs outside request's try block, so a null player throws to the caller instead
        // of giving null. A 200 answer that lacks the deliveries field gives null, the same as a
        // failed call.
        JsonObject response = request("GET", "/api/plugin/deliveries/pending?player=" + encode(player), null);
        return response != null && response.has("deliveries") ? response.getAsJsonArray("deliveries") : null;
    }

    public JsonArray getPlayerPurchases(String player) {
        JsonObject response = request("GET", "/api/plugin/purchases?player=" + encode(player), null);
        return response != null && response.has("purchases") ? response.getAsJsonArray("purchases") : null;
    }

    /**
     * Ends the client: later calls send nothing and return null.
     */
    public void shutdown() {
        shutdown = true;
    }

    private JsonObject request(String method, String path, JsonObject body) {
        if (shutdown) {
            return null;
        }
        try {
            URL url = new URL(apiUrl + path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("X-Server-Token", token);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "Brileren-Spigot/1.0.0");
            // The connect timeout is 5 s and the read timeout is 10 s. Going past either throws,
            // and the catch below turns that into null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                // setDoOutput must be set before getOutputStream, which would otherwise refuse to
                // give a stream. Only calls that have a body write one.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.close();
            }

            // Sends the request and reads the status line. Any status other than 200, including
            // other 2xx codes, is logged and gives null.
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                plugin.getLogger().warning("Brileren API " + method + " " + path + " answered HTTP " + responseCode);
                return null;
            }
            // The whole body is read as UTF-8. A body that is not a JSON object throws in
            // getAsJsonObject and ends in the catch.
            String responseBody = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return JsonParser.parseString(responseBody).getAsJsonObject();
        } catch (Exception e) {
            plugin.getLogger().warning("Brileren API " + method + " " + path + " failed: " + e);
            return null;
        }
    }

    private static String encode(String value) {
        // The Charset overload throws no checked exception. A space becomes + and & becomes %26,
        // so a name stays one query value.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
