/*
 * Looks up a player's pending deliveries through the plugin's API on an async task, then switches
 * back to the main thread with the scheduler to send the result as a message. checkPlayer stays
 * silent when there is nothing to report, while claimDeliveries always answers the player.
 * notifySale broadcasts a prefixed sale message, and optionally a configured sound, to online
 * players holding the notify permission. The only shared state is the plugin reference.
 */
package com.brileren.plugin.managers;

import com.brileren.libs.gson.JsonArray;
import com.brileren.plugin.BrilerenPlugin;
import com.brileren.plugin.utils.MapUtil;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Manages automatic delivery checking and notifications.
 */
public class DeliveryManager {
    
    private final BrilerenPlugin plugin;
    
    public DeliveryManager(BrilerenPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Checks for pending deliveries for a specific player.
     */
    public void checkPlayer(final Player player) {
        // Returns without telling anyone, so checkAllOnlinePlayers does nothing while the plugin
        // is not connected.
        if (!plugin.isConnected()) {
            return;
        }
        
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                // The lookup runs off the server thread so a slow API call does not stall the
                // game, and it is keyed by the player's name.
                final JsonArray pending = plugin.getApi().getPendingDeliveries(player.getName());
                
                // Null and an empty array both count as nothing pending, and then no message is
                // sent; an array of 3 entries sends the count "3".
                if (pending != null && pending.size() > 0) {
                    // Notify player on main thread
                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            // Sending to the player is scheduled with runTask so it happens back
                            // on the main thread.
                            plugin.getMessageManager().send(player, "join.pending", 
                                    MapUtil.of("count", String.valueOf(pending.size())));
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Checks pending deliveries for a player and tells the player the result.
     */
    public void claimDeliveries(final Player player) {
        if (!plugin.isConnected()) {
            plugin.getMessageManager().send(player, "error.not-configured");
            return;
        }
        
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                // Get pending deliveries for this player
                final JsonArray pending = plugin.getApi().getPendingDeliveries(player.getName());
                
                // Uses the same null-or-empty rule as checkPlayer, but here the player is told
                // there is nothing pending.
                if (pending == null || pending.size() == 0) {
                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            plugin.getMessageManager().send(player, "claim.no-pending");
                        }
                    });
                    // Returning here keeps the count message below from also being sent.
                    return;
                }
                
                Bukkit.getScheduler().runTask(plugin, new Runnable() {
                    @Override
                    public void run() {
                        plugin.getMessageManager().send(player, "claim.claimed", 
                                MapUtil.of("count", String.valueOf(pending.size())));
                    }
                });
            }
        });
    }
    
    /**
     * Checks all online players for pending deliveries.
     */
    public void checkAllOnlinePlayers() {
        // Each call schedules its own async lookup, so every online player causes a separate API
        // request.
        for (Player player : Bukkit.getOnlinePlayers()) {
            checkPlayer(player);
        }
    }
    
    /**
     * Notifies online players with the notify permission about a sale.
     */
    public void notifySale(String playerName, String productName, String price, String currency) {
        // If the key is missing, the default of true leaves notifications on.
        if (!plugin.getConfig().getBoolean("notifications.sales-enabled", true)) {
            return;
        }
        
        String message = plugin.getMessageManager().get("sale.notification", 
                MapUtil.of("player", playerName, "product", productName, "price", price, "currency", currency));
        // The prefix is added once, before the loop, so every recipient gets the same text.
        String prefixedMessage = plugin.getMessageManager().getPrefix() + message;
        
        String soundName = plugin.getConfig().getString("notifications.sale-sound", "ENTITY_PLAYER_LEVELUP");
        
        // Notify all players with permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("brileren.notify")) {
                player.sendMessage(prefixedMessage);
                
                // The value "NONE" turns off the sound, and the comparison is case-sensitive.
                if (!"NONE".equals(soundName)) {
                    try {
                        // Sound.valueOf throws IllegalArgumentException for an unknown name. It is
                        // caught for each player, so the message has already gone out and the loop
                        // goes on to the next player.
                        player.playSound(player.getLocation(), Sound.valueOf(soundName), 1.0f, 1.0f);
                    } catch (IllegalArgumentException e) {
                        // Invalid sound name, skip
                    }
                }
            }
        }
    }
}
