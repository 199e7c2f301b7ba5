/*
 * Handles the plugin's root command: onCommand sends the first argument to one handler per
 * subcommand, and onTabComplete suggests those subcommands and online player names. Handlers that
 * call the remote service do the HTTP work in an async scheduler task, then switch back to the
 * main thread with runTask before sending chat or changing the config. The connect flow creates a
 * link session, shows its code and URL, then polls the session status until it completes, expires
 * or runs out of attempts; on success it saves the returned token and reloads the plugin. Logout,
 * status, lookup and stats all use the saved connection through the plugin's config and API
 * helper.
 */
package com.brileren.plugin.commands;

import com.brileren.libs.gson.JsonArray;
import com.brileren.libs.gson.JsonObject;
import com.brileren.libs.gson.JsonParser;
import com.brileren.plugin.BrilerenPlugin;
import com.brileren.plugin.utils.MapUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Main /brileren command handler.
 */
public class BrilerenCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared plugin instance. Every handler reads the config, the message manager and the API
     * helper from it, and it also owns every scheduled task, so it must be the enabled plugin that
     * registered this executor.
     */
    private final BrilerenPlugin plugin;

    public BrilerenCommand(BrilerenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, even for unknown subcommands, so Bukkit never prints the usage text
     * from the plugin description. Unknown input goes to sendHelp instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments there is no subcommand to route, so the help list is shown. This also
        // keeps the args[0] read below in bounds.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // Matching ignores case because args[0] is lower-cased, so "STATUS" and "status" reach the
        // same handler. Permission checks are done inside each handler, not here.
        switch (args[0].toLowerCase()) {
            case "connect":
                handleConnect(sender);
                break;
            case "logout":
                handleLogout(sender, args);
                break;
            case "reload":
                handleReload(sender);
                break;
            case "status":
                handleStatus(sender);
                break;
            case "lookup":
                handleLookup(sender, args);
                break;
            case "claim":
                handleClaim(sender);
                break;
            case "stats":
                handleStats(sender);
                break;
            default:
                sendHelp(sender);
                break;
        }
        
        return true;
    }

    /**
     * Handle /brileren connect - Start the link flow
     */
    private void handleConnect(CommandSender sender) {
        // Linking replaces the saved token, so only senders with the admin permission may start
        // it.
        if (!sender.hasPermission("brileren.admin")) {
            plugin.getMessageManager().send(sender, "error.no-permission");
            return;
        }
        
        // Check if already connected
        if (plugin.isConnected()) {
            // An existing connection is not replaced here; reconnecting goes through reload after
            // the token in the config has changed.
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§aAlready connected to §f" + plugin.getStoreName() + "§a. Use §f/brileren reload §a to reconnect.");
            return;
        }
        
        sender.sendMessage(plugin.getMessageManager().getPrefix() + "§eCreating link session...");
        
        // The HTTP calls block, so they run off the main thread. Every later chat message is
        // scheduled back with runTask because the sender is a Bukkit object.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    // The base URL of the link service comes from connection.link-url, with a
                    // built-in default when the key is missing. Logout reads the same key.
                    String apiUrl = plugin.getConfig().getString("connection.link-url", "https://store-link.example");
                    
                    URL url = new URL(apiUrl + "/api/plugin/link/create");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("User-Agent", "Brileren-Spigot/1.0.0");
                    conn.setDoOutput(true);
                    // A 5000 ms connect timeout and a 10000 ms read timeout limit how long this
                    // async task can hang on a service that does not respond.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    
                    // Send server type
                    String payload = "{\"server_type\":\"minecraft\"}";
                    // The JSON body must be written before getResponseCode. HttpURLConnection will
                    // not hand out an output stream once the response has been read.
                    OutputStream os = conn.getOutputStream();
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                    os.close();
                    
                    // getResponseCode sends the request and blocks until the status line arrives
                    // or the read timeout fires.
                    int responseCode = conn.getResponseCode();
                    
                    // Any status other than 200 counts as failure. The error stream may be null
                    // when the service sent no body; readStream then returns an empty string and
                    // the message ends after the colon.
                    if (responseCode != 200) {
                        final String error = readStream(conn.getErrorStream());
                        Bukkit.getScheduler().runTask(plugin, new Runnable() {
                            @Override
                            public void run() {
                                sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cFailed to create link session: " + error);
                            }
                        });
                        return;
                    }
                    
                    String responseBody = readStream(conn.getInputStream());
                    // The body must be a JSON object with code, secret and link_url. If a key is
                    // missing, get returns null and getAsString throws; the catch below then
                    // reports it as an error.
                    final JsonObject response = JsonParser.parseString(responseBody).getAsJsonObject();
                    
                    final String code = response.get("code").getAsString();
                    final String secret = response.get("secret").getAsString();
                    final String linkUrl = response.get("link_url").getAsString();
                    
                    // Show the link to the user in a clickable format
                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            // Blank lines frame the block so the link stands out in chat. These
                            // plain-text lines go to every sender, the console included.
                            sender.sendMessage("");
                            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§b§lLink your server to Brileren");
                            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7Open this link in your browser:");
                            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§a§n" + linkUrl);
                            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7Code: §f§l" + code);
                            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7Waiting for confirmation...");
                            sender.sendMessage("");
                            
                            // If player, try to make it clickable
                            if (sender instanceof Player) {
                                Player player = (Player) sender;
                                try {
                                    // Use tellraw for clickable link
                                    String tellraw = "tellraw " + player.getName() + " " +
                                        "{\"text\":\"§b[Click here to open]\",\"clickEvent\":{\"action\":\"open_url\",\"value\":\"" + linkUrl + "\"},\"hoverEvent\":{\"action\":\"show_text\",\"value\":\"§7Click to open in browser\"}}";
                                    // The clickable line is produced by running tellraw as the
                                    // console, aimed at the player by name. Any failure is
                                    // swallowed, since the plain link above has already been
                                    // shown.
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), tellraw);
                                } catch (Exception ignored) {}
                            }
                        }
                    });
                    
                    // Start polling
                    pollLinkStatus(sender, apiUrl, code, secret, 0);
                    
                } catch (final Exception e) {
                    // Errors from URL building, the network and JSON parsing all end up here.
                    // e.getMessage() can be null, which prints as the text "null".
                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cError: " + e.getMessage());
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Each call schedules a single status check 60 ticks later. That check either ends the flow or
     * calls this method again with attempt + 1, so polling is a chain of delayed tasks, not a
     * loop. Non-200 replies, exceptions and pending statuses all raise the counter, so the chain
     * ends by attempt 100 at the latest. The first check also waits the full delay.
     */
    private void pollLinkStatus(final CommandSender sender, final String apiUrl, final String code, final String secret, final int attempt) {
        // At 60 ticks per check and the standard 20 ticks per second, 100 attempts take 100 × 3 s
        // = 300 s, about five minutes, before the session is treated as expired here.
        if (attempt >= 100) { // ~5 minutes at 3 second intervals
            Bukkit.getScheduler().runTask(plugin, new Runnable() {
                @Override
                public void run() {
                    sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cLink session expired. Run §f/brileren connect §cagain.");
                }
            });
            return;
        }
        
        // Wait 3 seconds between checks
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    // The session code goes in the path and the secret in the X-Link-Secret
                    // header, pairing each status request with the session created earlier.
                    URL url = new URL(apiUrl + "/api/plugin/link/status/" + code);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("X-Link-Secret", secret);
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("User-Agent", "Brileren-Spigot/1.0.0");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    
                    int responseCode = conn.getResponseCode();
                    
                    // A non-200 reply is handled like a pending session: no message is shown and
                    // the next attempt is scheduled.
                    if (responseCode != 200) {
                        pollLinkStatus(sender, apiUrl, code, secret, attempt + 1);
                        return;
                    }
                    
                    String responseBody = readStream(conn.getInputStream());
                    JsonObject response = JsonParser.parseString(responseBody).getAsJsonObject();
                    
                    // Only "completed" and "expired" end the polling. Any other status value
                    // continues the chain.
                    String status = response.get("status").getAsString();
                    
                    if ("completed".equals(status)) {
                        // Success!
                        final String token = response.get("token").getAsString();
                        // Only token is required. server_name falls back to "Server", and store
                        // and store_code fall back to empty strings when absent or JSON null.
                        final String serverName = response.has("server_name") ? response.get("server_name").getAsString() : "Server";
                        final String storeName = response.has("store") && !response.get("store").isJsonNull() ? response.get("store").getAsString() : "";
                        final String storeCode = response.has("store_code") && !response.get("store_code").isJsonNull() ? response.get("store_code").getAsString() : "";
                        
                        // Config changes and chat happen on the main thread. The token is written
                        // and saved to disk first, then reload is called so the plugin uses the
                        // new token.
                        Bukkit.getScheduler().runTask(plugin, new Runnable() {
                            @Override
                            public void run() {
                                // Save token to config
                                plugin.getConfig().set("connection.token", token);
                                plugin.saveConfig();
                                
                                sender.sendMessage("");
                                sender.sendMessage(plugin.getMessageManager().getPrefix() + "§a§l✓ Server linked successfully!");
                                sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7Server: §f" + serverName);
                                // The store line is skipped when no store name came back. The
                                // store code is added in parentheses only when it is present.
                                if (!storeName.isEmpty()) {
                                    sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7Store: §f" + storeName + (storeCode.isEmpty() ? "" : " §7(" + storeCode + ")"));
                                }
                                sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7Token saved to config.yml");
                                sender.sendMessage("");
                                
                                // Reload to apply the new token
                                plugin.reload();
                            }
                        });
                        
                    } else if ("expired".equals(status)) {
                        // Expiry reported by the server stops the chain and tells the sender to
                        // run connect again.
                        Bukkit.getScheduler().runTask(plugin, new Runnable() {
                            @Override
                            public void run() {
                                sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cLink session expired. Run §f/brileren connect §cagain.");
                            }
                        });
                    } else {
                        // Still pending, keep polling
                        pollLinkStatus(sender, apiUrl, code, secret, attempt + 1);
                    }
                    
                } catch (Exception e) {
                    // Retry on error
                    pollLinkStatus(sender, apiUrl, code, secret, attempt + 1);
                }
            }
        }, 60L); // 3 seconds
    }
    
    /**
     * Reads the whole stream as UTF-8 and joins its lines with no separator, so line breaks in the
     * body are lost. A null stream gives "", which lets callers pass getErrorStream directly. An
     * IOException goes to the caller's catch block.
     */
    private String readStream(InputStream stream) throws IOException {
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Handle /brileren logout - Disconnect server from store
     */
    private void handleLogout(CommandSender sender, String[] args) {
        // Logout removes the server from the store, so it needs the admin permission.
        if (!sender.hasPermission("brileren.admin")) {
            plugin.getMessageManager().send(sender, "error.no-permission");
            return;
        }
        
        // Check if connected
        if (!plugin.isConnected()) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cNot connected to any store.");
            return;
        }
        
        // Require confirmation
        if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
            sender.sendMessage("");
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§c§lDisconnect this server?");
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7This will remove the server from your Brileren store.");
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7Deliveries will stop working until you reconnect.");
            sender.sendMessage("");
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7Type §f/brileren logout confirm §7to proceed.");
            sender.sendMessage("");
            return;
        }
        
        sender.sendMessage(plugin.getMessageManager().getPrefix() + "§eDisconnecting...");
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    // The token defaults to empty when the key is absent. It is sent as
                    // X-Server-Token to identify this server in the disconnect request.
                    String apiUrl = plugin.getConfig().getString("connection.link-url", "https://store-link.example");
                    String token = plugin.getConfig().getString("connection.token", "");
                    
                    URL url = new URL(apiUrl + "/api/plugin/disconnect");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("DELETE");
                    conn.setRequestProperty("X-Server-Token", token);
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("User-Agent", "Brileren-Spigot/1.0.0");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    
                    // Only the status code is read and the response body is ignored. It is final
                    // so the main-thread task below can use it.
                    final int responseCode = conn.getResponseCode();
                    
                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            // Only a 200 reply ends the connection. The token key is overwritten
                            // with a fixed value and saved, then reload runs so the plugin drops
                            // its connection before the success message is sent.
                            if (responseCode == 200) {
                                // Clear the token from config
                                plugin.getConfig().set("connection.token", "brileren_your_token_here");
                                plugin.saveConfig();
                                
                                // Reload to disconnect
                                plugin.reload();
                                
                                sender.sendMessage("");
                                sender.sendMessage(plugin.getMessageManager().getPrefix() + "§a§l✓ Server disconnected successfully.");
                                sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7Use §f/brileren connect §7to link to a store again.");
                                sender.sendMessage("");
                            } else {
                                // Any other status leaves the saved token unchanged, so the server
                                // stays connected locally.
                                sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cFailed to disconnect. Try again or remove the server from the dashboard.");
                            }
                        }
                    });
                    
                } catch (final Exception e) {
                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cError: " + e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Handle /brileren reload
     */
    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("brileren.admin")) {
            plugin.getMessageManager().send(sender, "error.no-permission");
            return;
        }
        
        // Runs on the calling thread, unlike the network handlers, and reports success without
        // checking any result.
        plugin.reload();
        plugin.getMessageManager().send(sender, "reload.success");
    }

    /**
     * Handle /brileren status
     */
    private void handleStatus(CommandSender sender) {
        if (!sender.hasPermission("brileren.admin")) {
            plugin.getMessageManager().send(sender, "error.no-permission");
            return;
        }
        
        // When not connected, no API call is made; the sender gets the disconnected message plus a
        // hint to run connect.
        if (!plugin.isConnected()) {
            plugin.getMessageManager().send(sender, "status.disconnected");
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7Run §f/brileren connect §7to link your server.");
            return;
        }
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                // getStatus runs on the async thread because it reaches the remote API. Its
                // result, which may be null, is passed to the main-thread task.
                final JsonObject status = plugin.getApi().getStatus();
                
                Bukkit.getScheduler().runTask(plugin, new Runnable() {
                    @Override
                    public void run() {
                        // A null result and a result without a store object are both shown as
                        // disconnected, so an API failure looks the same as an unlinked server.
                        if (status != null && status.has("store")) {
                            JsonObject store = status.getAsJsonObject("store");
                            JsonObject srv = status.has("server") ? status.getAsJsonObject("server") : null;
                            
                            String storeName = store.has("name") ? store.get("name").getAsString() : "Unknown";
                            String storeCode = store.has("code") ? store.get("code").getAsString() : "";
                            
                            // Format: "name (code)"
                            String storeDisplay = storeCode.isEmpty() ? storeName : storeName + " §7(" + storeCode + ")";
                            
                            plugin.getMessageManager().send(sender, "status.connected");
                            plugin.getMessageManager().sendRaw(sender, "status.store-name", 
                                MapUtil.of("store", storeDisplay));
                            
                            // Server details are optional, and a missing name or type prints "?".
                            if (srv != null) {
                                sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7Server: §f" + 
                                    (srv.has("name") ? srv.get("name").getAsString() : "?"));
                                sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7Type: §f" + 
                                    (srv.has("type") ? srv.get("type").getAsString() : "?"));
                            }
                            
                            // Show store URL if available
                            if (store.has("url")) {
                                sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7URL: §b" + store.get("url").getAsString());
                            }
                        } else {
                            plugin.getMessageManager().send(sender, "status.disconnected");
                        }
                    }
                });
            }
        });
    }

    /**
     * Handle /brileren lookup <player>
     */
    private void handleLookup(CommandSender sender, String[] args) {
        // Lookup has its own permission, separate from admin, so a sender can view purchases
        // without being able to link or unlink.
        if (!sender.hasPermission("brileren.lookup")) {
            plugin.getMessageManager().send(sender, "error.no-permission");
            return;
        }
        
        if (!plugin.isConnected()) {
            plugin.getMessageManager().send(sender, "error.not-configured");
            return;
        }
        
        // The player name is required as the second argument. It is passed as typed, and the
        // player does not need to be online.
        if (args.length < 2) {
            plugin.getMessageManager().send(sender, "error.usage");
            return;
        }
        
        final String playerName = args[1];
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                // Purchases are fetched off the main thread. A null result is treated below the
                // same as an empty array.
                final JsonArray purchases = plugin.getApi().getPlayerPurchases(playerName);
                
                Bukkit.getScheduler().runTask(plugin, new Runnable() {
                    @Override
                    public void run() {
                        // The header is always sent, even when there are no purchases.
                        plugin.getMessageManager().sendRaw(sender, "lookup.header", 
                            MapUtil.of("player", playerName));
                        
                        if (purchases == null || purchases.size() == 0) {
                            plugin.getMessageManager().sendRaw(sender, "lookup.no-purchases", 
                                MapUtil.of("player", playerName));
                        } else {
                            // One lookup.entry line is sent per purchase. After the loop a footer
                            // is sent with total and count both set to the number of purchases and
                            // with an empty currency.
                            for (int i = 0; i < purchases.size(); i++) {
                                // A missing total shows "0" and a missing currency "EUR". The date
                                // keeps at most the first 10 characters of purchased_at, so a
                                // value in the form yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd, while
                                // shorter strings are kept whole. An absent or null date shows
                                // "?".
                                JsonObject purchase = purchases.get(i).getAsJsonObject();
                                
                                // Get product from items array
                                String product = "?";
                                // Only the first item's product name is shown for each purchase; a
                                // purchase with no items shows "?".
                                if (purchase.has("items") && purchase.getAsJsonArray("items").size() > 0) {
                                    product = purchase.getAsJsonArray("items").get(0).getAsJsonObject().get("product").getAsString();
                                }
                                
                                // Display purchase entry
                                plugin.getMessageManager().sendRaw(sender, "lookup.entry", MapUtil.of(
                                    "product", product,
                                    "price", purchase.has("total") ? purchase.get("total").getAsString() : "0",
                                    "currency", purchase.has("currency") ? purchase.get("currency").getAsString() : "EUR",
                                    "date", purchase.has("purchased_at") && !purchase.get("purchased_at").isJsonNull() ? 
                                        purchase.get("purchased_at").getAsString().substring(0, Math.min(10, purchase.get("purchased_at").getAsString().length())) : "?"
                                ));
                            }
                            
                            // Footer
                            plugin.getMessageManager().sendRaw(sender, "lookup.footer", MapUtil.of(
                                "total", String.valueOf(purchases.size()),
                                "currency", "",
                                "count", String.valueOf(purchases.size())
                            ));
                        }
                    }
                });
            }
        });
    }

    /**
     * Handle /brileren claim
     */
    private void handleClaim(CommandSender sender) {
        // Claiming is tied to a player, so the console and other non-player senders are refused
        // with a plain message before any permission check.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return;
        }
        
        Player player = (Player) sender;
        
        if (!player.hasPermission("brileren.claim")) {
            plugin.getMessageManager().send(sender, "error.no-permission");
            return;
        }
        
        // The delivery manager does the claim work for this player; this handler only controls who
        // may reach it.
        plugin.getDeliveryManager().claimDeliveries(player);
    }

    /**
     * Handle /brileren stats
     */
    private void handleStats(CommandSender sender) {
        if (!sender.hasPermission("brileren.admin")) {
            plugin.getMessageManager().send(sender, "error.no-permission");
            return;
        }
        
        // Stats uses the same getStatus call as status. Without a connection it stops with the
        // not-configured message instead.
        if (!plugin.isConnected()) {
            plugin.getMessageManager().send(sender, "error.not-configured");
            return;
        }
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                JsonObject status = plugin.getApi().getStatus();
                
                Bukkit.getScheduler().runTask(plugin, new Runnable() {
                    @Override
                    public void run() {
                        // A null status is reported as an API error. Otherwise only the sections
                        // present are printed, so an object with neither server nor store prints
                        // just the heading.
                        if (status == null) {
                            plugin.getMessageManager().send(sender, "error.api-error", 
                                MapUtil.of("message", "Could not fetch status"));
                            return;
                        }
                        
                        // Server Info
                        sender.sendMessage(plugin.getMessageManager().getPrefix() + "§bServer Info");
                        
                        if (status.has("server")) {
                            JsonObject srv = status.getAsJsonObject("server");
                            sender.sendMessage("§8• §7Server: §f" + (srv.has("name") ? srv.get("name").getAsString() : "?"));
                            sender.sendMessage("§8• §7Type: §f" + (srv.has("type") ? srv.get("type").getAsString() : "?"));
                        }
                        
                        if (status.has("store")) {
                            JsonObject store = status.getAsJsonObject("store");
                            String sName = store.has("name") ? store.get("name").getAsString() : "?";
                            String sCode = store.has("code") ? store.get("code").getAsString() : "";
                            // Same name-and-code format as the status command, but a missing name
                            // shows "?" here instead of "Unknown".
                            sender.sendMessage("§8• §7Store: §f" + sName + (sCode.isEmpty() ? "" : " §7(" + sCode + ")"));
                            sender.sendMessage("§8• §7URL: §b" + (store.has("url") ? store.get("url").getAsString() : "?"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Send help message
     */
    private void sendHelp(CommandSender sender) {
        // A fixed list with no permission checks, so every sender sees all seven subcommands.
        sender.sendMessage(plugin.getMessageManager().getPrefix() + "§bBrileren Commands");
        sender.sendMessage("§8• §f/brileren connect §7- Link server to your Brileren store");
        sender.sendMessage("§8• §f/brileren logout §7- Disconnect server from store");
        sender.sendMessage("§8• §f/brileren status §7- Check API connection");
        sender.sendMessage("§8• §f/brileren lookup <player> §7- View player purchases");
        sender.sendMessage("§8• §f/brileren claim §7- Claim pending deliveries");
        sender.sendMessage("§8• §f/brileren stats §7- View server info");
        sender.sendMessage("§8• §f/brileren reload §7- Reload configuration");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // A new list is returned on each call; an empty list means no suggestions for that
        // argument.
        List<String> completions = new ArrayList<String>();
        
        if (args.length == 1) {
            // Suggestions appear in this order. The names must match the case labels in onCommand
            // for a completion to reach a handler.
            List<String> subcommands = Arrays.asList("connect", "logout", "status", "lookup", "claim", "stats", "reload");
            for (String sub : subcommands) {
                // Prefix match on the lower-cased input. An empty first argument matches all
                // seven, and "s" gives status and stats.
                if (sub.startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("lookup")) {
            // Only online players are suggested. Names are compared ignoring case but added with
            // their real capitalization.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
        }
        
        return completions;
    }
}
