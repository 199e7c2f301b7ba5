// Stand-in for the game server API (not the real one): only what the plug-in calls. See README.
package org.bukkit.event;

public interface Listener {
}
