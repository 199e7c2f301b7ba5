package com.brileren.plugin.listeners;

import com.brileren.plugin.BrilerenPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Listener that checks for pending deliveries when a player joins.
 */
public class PlayerJoinListener implements Listener {
    
    private final BrilerenPlugin plugin;
    
    public PlayerJoinListener(BrilerenPlugin plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!plugin.isConnected()) {
            return;
        }
        
        // A missing key counts as enabled, so checks run on join unless the option is set to
        // false.
        if (!plugin.getConfig().getBoolean("delivery.check-on-join", true)) {
            return;
        }
        
        // The delayed task keeps this Player reference and uses it two seconds later.
        final Player player = event.getPlayer();
        
        // Check for pending deliveries after a short delay
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            plugin.getDeliveryManager().checkPlayer(player);
        }, 40L); // 2 second delay
    }
}
