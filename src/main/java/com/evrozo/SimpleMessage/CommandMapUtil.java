/*
 * Gives the plugin direct access to the server's command registry, so commands can be added and
 * removed while the server runs. The constructor uses reflection to pull out the command map and
 * its label-to-command table. A failed lookup leaves that field null, and each method then skips
 * the work that needs it. Registering always clears the name first. Unregistering ends by writing
 * the table back and asking the server to resync its command list.
 */
package com.evrozo.SimpleMessage;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.java.JavaPlugin;

public class CommandMapUtil {

    private CommandMap commandMap;
    private Map<String, Command> knownCommands;
    private final JavaPlugin plugin;

    public CommandMapUtil(JavaPlugin plugin) {
        this.plugin = plugin;
        try {
            // The command map is read from a field on the server implementation class and the
            // table from SimpleCommandMap, so both lookups depend on those field names being
            // present.
            Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            commandMap = (CommandMap) commandMapField.get(Bukkit.getServer());

            Field knownCommandsField = SimpleCommandMap.class.getDeclaredField("knownCommands");
            knownCommandsField.setAccessible(true);
            knownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);
        } catch (Exception e) {
            plugin.getLogger().severe("Error accessing commandMap: " + e.getMessage());
        }
    }

    public void registerCommand(String name, Command command) {
        if (commandMap != null) {
            try {
                // Clearing first means a new registration replaces any earlier entry with that
                // name, including other plugins' prefixed ones. The name argument is used only
                // here and in the log; the label actually registered comes from the command
                // object.
                unregisterCommand(name);

                // The lowercased plugin name is the fallback prefix, which matches the prefixed
                // key that commandExists and unregisterCommand look for.
                commandMap.register(plugin.getName().toLowerCase(), command);

                plugin.getLogger().info("Command registered: " + name);
            } catch (Exception e) {
                plugin.getLogger().warning("Error registering command: " + e.getMessage());
            }
        }
    }

    public boolean commandExists(String name) {
        if (knownCommands == null) {
            return false;
        }

        // Only these three keys are checked, so a command under some other plugin's prefix is not
        // found.
        return knownCommands.containsKey(name) ||
                knownCommands.containsKey(plugin.getName().toLowerCase() + ":" + name) ||
                knownCommands.containsKey("minecraft:" + name);
    }

    public void unregisterCommand(String commandName) {
        if (commandMap == null || knownCommands == null) {
            return;
        }

        try {
            synchronized (knownCommands) {
                String[] keysToRemove = {
                        commandName,
                        plugin.getName().toLowerCase() + ":" + commandName,
                        "minecraft:" + commandName
                };

                for (String key : keysToRemove) {
                    if (knownCommands.containsKey(key)) {
                        knownCommands.remove(key);
                    }
                }

                // Iterating a copy lets entries be removed from the live table without a
                // ConcurrentModificationException. For commandName hello this also drops
                // otherplugin:hello and even x:hello:y, because only the segment between the first
                // and second colon is compared.
                Map<String, Command> commandCopy = new HashMap<>(knownCommands);
                for (Map.Entry<String, Command> entry : commandCopy.entrySet()) {
                    String alias = entry.getKey();
                    if (alias.contains(":")) {
                        String[] split = alias.split(":");
                        if (split.length > 1 && split[1].equals(commandName)) {
                            knownCommands.remove(alias);
                        }
                    }
                }
            }

            // Runs after the lock is released, once the table no longer holds the removed keys.
            updateCommandCache();

            plugin.getLogger().info("Command '" + commandName + "' fully unregistered.");
        } catch (Exception e) {
            plugin.getLogger().warning("Error unregistering '" + commandName + "': " + e.getMessage());
            e.printStackTrace();
        }
    }

    void updateCommandCache() {
        try {
            try {
                Field field = SimpleCommandMap.class.getDeclaredField("knownCommands");
                field.setAccessible(true);
                // Writes the same map instance back into the field. Failures here are ignored so
                // that the resync below is still attempted.
                field.set(commandMap, knownCommands);
            } catch (Exception ignored) {}

            try {
                Object minecraftServer = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());

                // Names are tried in order, and the loop stops at the first one that exists and
                // runs without throwing. If none works, nothing is logged.
                String[] methodNames = {"syncCommands", "reloadCommandAliases", "updateCommands"};
                for (String methodName : methodNames) {
                    try {
                        minecraftServer.getClass().getMethod(methodName).invoke(minecraftServer);
                        plugin.getLogger().info("Successfully updated command cache using method: " + methodName);
                        break;
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to update command cache: " + e.getMessage());
        }
    }
}
