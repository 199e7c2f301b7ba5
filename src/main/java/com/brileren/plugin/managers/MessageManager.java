/*
 * Loads messages.yml from the plugin's data folder once, in the constructor, so edits to the file
 * show only in a new MessageManager. get looks up a key, turns & colour codes into § codes and
 * fills {name} placeholders. The send methods pass that text to a CommandSender, either behind the
 * prefix entry or alone.
 */
package com.brileren.plugin.managers;

import com.brileren.plugin.BrilerenPlugin;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads the texts in messages.yml from the data folder and sends them.
 */
public class MessageManager {

    private final YamlConfiguration messages;

    public MessageManager(BrilerenPlugin plugin) {
        this.messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    public String getPrefix() {
        return get("prefix", Collections.<String, String>emptyMap());
    }

    /**
     * The text of key with each {name} placeholder filled and & colour codes turned into §.
     */
    public String get(String key, Map<String, String> placeholders) {
        // A missing key gives the key itself as the text. Only digits, a–f, k–o and r, in either
        // case, are converted, so "&aHi" becomes "§aHi" while "&zHi" stays as it is.
        String text = messages.getString(key, key).replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return text;
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Collections.<String, String>emptyMap());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(getPrefix() + get(key, placeholders));
    }

    public void sendRaw(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(get(key, placeholders));
    }
}
