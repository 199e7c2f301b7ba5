// Stand-in for the game server (not the real one): it loads the plug-in that plugin.yml names,
// runs its commands, tasks and join events, and reads console lines. See README.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Map<String, Object> description;
    private final File pluginFolder;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new ConcurrentSkipListMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** Starts the server in the run folder args[0] (default "run") and reads console lines until stop. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Map<String, Object> description = new Yaml().load(Server.class.getClassLoader().getResourceAsStream("plugin.yml"));
        Server server = new Server(description, new File(args.length > 0 ? args[0] : "run", "plugins/" + description.get("name")));
        Bukkit.setServer(server);
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        server.scheduler.runAndWait(plugin::onEnable);
        server.print("Done. Console lines: a command, join NAME [op], quit NAME, as NAME LINE, tab [as NAME] LINE, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            final String consoleLine = line;
            if (!line.isBlank()) {
                server.scheduler.runTask(plugin, () -> server.console(consoleLine));
            }
        }
        server.scheduler.runAndWait(plugin::onDisable);
        server.scheduler.shutdown();
        server.print("Server stopped.");
    }

    @SuppressWarnings("unchecked")
    private Server(Map<String, Object> description, File pluginFolder) {
        this.description = description;
        this.pluginFolder = pluginFolder;
        for (String name : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(name, new PluginCommand());
        }
    }

    private void console(String line) {
        String[] words = line.split(" ", 3);
        Player player = words.length > 1 ? players.get(words[1]) : null;
        if (words[0].equals("join") && words.length > 1) {
            player = new Player(words[1], words.length > 2 && words[2].equals("op"));
            players.put(words[1], player);
            print(words[1] + " joined the game");
            try {
                pluginManager.callEvent(new PlayerJoinEvent(player));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (words[0].equals("quit") && player != null) {
            players.remove(words[1]);
            print(words[1] + " left the game");
        } else if (words[0].equals("as") && words.length > 2) {
            if (player != null) {
                dispatchCommand(player, words[2]);
            } else {
                print(words[1] + " is not online");
            }
        } else if (words[0].equals("tab") && words.length > 1) {
            String rest = line.substring(4);
            CommandSender sender = console;
            if (rest.startsWith("as ") && words.length > 2) {
                String[] as = rest.split(" ", 3);
                sender = players.get(as[1]);
                rest = as.length > 2 ? as[2] : "";
            }
            String[] args = rest.split(" ", -1);
            PluginCommand command = commands.get(args[0]);
            print("[tab] " + (command == null ? "" : String.join(", ",
                    command.tabComplete(sender, args[0], Arrays.copyOfRange(args, 1, args.length)))));
        } else {
            dispatchCommand(console, line);
        }
    }

    /** Runs a plug-in command; from the console any other command is printed and counts as run. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0]);
        if (command != null) {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        // Bukkit answers an unknown command from any sender, the console included, with an
        // unknown-command message and false; here only players get that, and console lines that
        // are not plug-in commands are printed and reported as run.
        if (sender != console) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        print("[server] ran: " + commandLine);
        return true;
    }

    /** Permissions that plugin.yml defaults to op go to ops, those that default to true to all. */
    public boolean hasPermission(boolean op, String permission) {
        Object declared = ((Map<?, ?>) description.get("permissions")).get(permission);
        String def = String.valueOf(declared instanceof Map<?, ?> map ? map.get("default") : "op");
        // Only the exact defaults true, op and not op are matched, unlike Bukkit, which also takes
        // aliases such as notop or admin; any other value, false included, grants nothing.
        return def.equals("true") || def.equals(op ? "op" : "not op");
    }

    public void print(String line) {
        synchronized (System.out) {
            System.out.println(line.replaceAll("§.", ""));
        }
    }

    public File getPluginFolder() {
        return pluginFolder;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    public int getMaxPlayers() {
        // A fixed 20 here; Bukkit gives the slot count the server is configured with.
        return 20;
    }

    public String getBukkitVersion() {
        // A fixed label, not the API version string that Bukkit returns.
        return "stand-in";
    }

    public CommandSender getConsoleSender() {
        return console;
    }
}
