/*
 * Runs a Bukkit plugin that links the server to a remote store through a BrilerenAPI client, which
 * is built only when a real token is configured. onEnable loads the config and messages, registers
 * the command and join listener, and starts a repeating main-thread timer that gathers server
 * stats. Each heartbeat goes out on an async task, and its response drives the connected flag,
 * console command dispatch with result reporting, and sale notices. Any work that touches players
 * or dispatches commands is sent back to the main thread with runTask. reload rebuilds the message
 * manager and client from fresh config but leaves the timer as it is.
 */
package com.brileren.plugin;

import com.brileren.libs.gson.JsonArray;
import com.brileren.libs.gson.JsonObject;
import com.brileren.plugin.api.BrilerenAPI;
import com.brileren.plugin.commands.BrilerenCommand;
import com.brileren.plugin.listeners.PlayerJoinListener;
import com.brileren.plugin.managers.DeliveryManager;
import com.brileren.plugin.managers.MessageManager;

import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class BrilerenPlugin extends JavaPlugin {

    /**
     * Default base URL, used when connection.api-url is absent.
     */
    public static final String API_URL = "https://store.example";
    
    /**
     * Assigned first thing in onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static BrilerenPlugin instance;
    /**
     * Stays null while the token is empty or still the placeholder, which is why the timer and
     * onDisable check it.
     */
    private BrilerenAPI api;
    private MessageManager messageManager;
    private DeliveryManager deliveryManager;
    /**
     * Volatile because async heartbeat and status tasks write it while main-thread callers read it
     * through isConnected.
     */
    private volatile boolean connected = false;
    /**
     * Empty until a status check succeeds; set to "Unknown" when the response carries no store
     * name.
     */
    private String storeName = "";

    @Override
    public void onEnable() {
        instance = this;
        
        saveDefaultConfig();
        // replace=false leaves an admin-edited messages.yml untouched, and the file is written
        // before MessageManager is created.
        saveResource("messages.yml", false);
        
        messageManager = new MessageManager(this);

        String token = getConfig().getString("connection.token", "");
        String apiUrl = getConfig().getString("connection.api-url", API_URL);

        // Same placeholder test as reload; either way no client is created and the plugin runs
        // without a connection.
        if (token.isEmpty() || token.equals("brileren_your_token_here")) {
            getLogger().warning("========================================");
            getLogger().warning("  Brileren server token not configured!");
            getLogger().warning("  Edit plugins/Brileren/config.yml");
            getLogger().warning("  Get your token from the dashboard:");
            getLogger().warning("  Servers > Edit > Plugin Token");
            getLogger().warning("========================================");
        } else {
            api = new BrilerenAPI(apiUrl, token, this);
            // The check is asynchronous, so connected turns true only some time after onEnable has
            // returned.
            testConnection();
        }

        deliveryManager = new DeliveryManager(this);

        // The executor and the tab completer are two separate BrilerenCommand instances.
        getCommand("brileren").setExecutor(new BrilerenCommand(this));
        getCommand("brileren").setTabCompleter(new BrilerenCommand(this));

        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);

        // The interval is in seconds and becomes the timer period in ticks: 60 gives 60 * 20 =
        // 1200 ticks. Zero or negative schedules no timer, so no heartbeats, commands or sales are
        // handled until a restart.
        int checkInterval = getConfig().getInt("delivery.check-interval", 60);
        if (checkInterval > 0) {
            final BrilerenPlugin self = this;
            getServer().getScheduler().runTaskTimer(this, new Runnable() {
                @Override
                public void run() {
                    // The timer starts even without a client; this check lets it become active
                    // after reload creates one.
                    if (api == null) return;
                    final int playerCount = getServer().getOnlinePlayers().size();
                    final int maxPlayers = getServer().getMaxPlayers();
                    final String version = getServer().getBukkitVersion();
                    final String[] playerNames = new String[playerCount];
                    int i = 0;
                    for (Player p : getServer().getOnlinePlayers()) {
                        playerNames[i++] = p.getName();
                    }

                    // Read the recent TPS via reflection; stays at 20 when unavailable
                    double rawTps = 20.0;
                    // Reflectively calls getServer on the server object and reads the first entry
                    // of its recentTps array; any failure keeps 20.0.
                    try {
                        Object minecraftServer = getServer().getClass().getMethod("getServer").invoke(getServer());
                        double[] tpsArray = (double[]) minecraftServer.getClass().getField("recentTps").get(minecraftServer);
                        rawTps = tpsArray[0];
                    } catch (Exception ignored) {}
                    // Copied into a final local so the anonymous async task can capture it.
                    final double tps = rawTps;

                    // The network call runs off the main thread; the values it sends were
                    // collected on the main thread above.
                    getServer().getScheduler().runTaskAsynchronously(self, new Runnable() {
                        @Override
                        public void run() {
                            JsonObject response = api.sendHeartbeat(playerCount, maxPlayers, playerNames, version, tps);
                            if (response == null) {
                                // Warnings fire only on the change from connected to disconnected,
                                // so a long outage logs once instead of every interval.
                                if (connected) {
                                    connected = false;
                                    getServer().getScheduler().runTask(self, new Runnable() {
                                        @Override
                                        public void run() {
                                            getLogger().warning("Server has been disconnected from Brileren!");
                                            for (Player p : getServer().getOnlinePlayers()) {
                                                if (p.hasPermission("brileren.admin")) {
                                                    p.sendMessage(messageManager.getPrefix() + "§c§lServer disconnected from Brileren!");
                                                    p.sendMessage(messageManager.getPrefix() + "§7Use §f/brileren connect §7to reconnect.");
                                                }
                                            }
                                        }
                                    });
                                }
                                return;
                            }
                            // Reconnecting only sets the flag; no message is sent.
                            if (!connected) {
                                connected = true;
                            }
                            if (response.has("commands")) {
                                final JsonArray commands = response.getAsJsonArray("commands");
                                if (commands.size() > 0) {
                                    // Commands run on the main thread as the console, and each
                                    // result is reported back to the API on its own async task.
                                    getServer().getScheduler().runTask(self, new Runnable() {
                                        @Override
                                        public void run() {
                                            for (int j = 0; j < commands.size(); j++) {
                                                JsonObject cmdObj = commands.get(j).getAsJsonObject();
                                                final long cmdId = cmdObj.get("id").getAsLong();
                                                final String command = cmdObj.get("command").getAsString();
                                                try {
                                                    // false from dispatchCommand is reported as "Command
                                                    // failed"; a thrown exception reports its message
                                                    // instead.
                                                    boolean success = getServer().dispatchCommand(getServer().getConsoleSender(), command);
                                                    getServer().getScheduler().runTaskAsynchronously(self, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            api.sendCommandResult(cmdId, success, success ? "Command executed" : "Command failed");
                                                        }
                                                    });
                                                } catch (final Exception e) {
                                                    getServer().getScheduler().runTaskAsynchronously(self, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            api.sendCommandResult(cmdId, false, e.getMessage());
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            if (response.has("sales")) {
                                final JsonArray sales = response.getAsJsonArray("sales");
                                // Scheduled even for an empty array, in which case the loop does
                                // nothing.
                                getServer().getScheduler().runTask(self, new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int j = 0; j < sales.size(); j++) {
                                            JsonObject sale = sales.get(j).getAsJsonObject();
                                            deliveryManager.notifySale(sale.get("player").getAsString(), sale.get("product").getAsString(),
                                                    sale.get("price").getAsString(), sale.get("currency").getAsString());
                                        }
                                    }
                                });
                            }
                            // Runs on the async thread right after the main-thread tasks are
                            // queued, so it may run before the commands and sales above are
                            // processed.
                            deliveryManager.checkAllOnlinePlayers();
                        }
                    });
                }
            }, 100L, checkInterval * 20L);
        }

        // Logs the constant, not the configured api-url.
        getLogger().info("Brileren plugin enabled! - " + API_URL);
    }

    @Override
    public void onDisable() {
        if (api != null) {
            api.shutdown();
        }
        getLogger().info("Brileren plugin disabled.");
    }

    /**
     * Marks the plugin connected and records the store name only when the response's status field
     * equals "connected". A missing status field throws inside the try and is logged as a warning.
     */
    private void testConnection() {
        getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject result = api.getStatus();
                    if (result != null && "connected".equals(result.get("status").getAsString())) {
                        connected = true;
                        JsonObject storeObj = result.getAsJsonObject("store");
                        storeName = (storeObj != null && storeObj.has("name")) ? storeObj.get("name").getAsString() : "Unknown";
                        getLogger().info("Connected to Brileren store: " + storeName);
                    } else {
                        getLogger().warning("Failed to connect to Brileren. Check your server token.");
                    }
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Failed to connect to Brileren: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Because the timer is created only in onEnable, a changed check-interval takes effect only
     * after a restart. A valid token replaces the client, shutting the old one down first, and
     * re-runs the status check.
     */
    public void reload() {
        reloadConfig();
        messageManager = new MessageManager(this);
        String token = getConfig().getString("connection.token", "");
        String apiUrl = getConfig().getString("connection.api-url", API_URL);
        if (!token.isEmpty() && !token.equals("brileren_your_token_here")) {
            if (api != null) api.shutdown();
            api = new BrilerenAPI(apiUrl, token, this);
            testConnection();
        } else if (api != null) {
            api.shutdown();
            connected = false;
        }
    }

    public static BrilerenPlugin getInstance() { return instance; }
    public BrilerenAPI getApi() { return api; }
    public MessageManager getMessageManager() { return messageManager; }
    public DeliveryManager getDeliveryManager() { return deliveryManager; }
    /**
     * Requires both the flag and a client, so it stays false while no token is configured.
     */
    public boolean isConnected() { return connected && api != null; }
    public String getStoreName() { return storeName; }
}
