/*
 * Plugin entry point that turns YAML files in the commands folder into chat commands, each
 * replying with a configured message. On enable it prepares the config, metrics, the language file
 * and the commands folder. It then registers the fixed simplemessage command, plus every
 * file-defined command and alias through CommandMapUtil. Those names are recorded in
 * registeredCommands so they can be removed again on reload or shutdown. Reloading spreads the
 * unregister, load and cache refresh over later ticks, and translateColors is shared with the
 * executors for chat formatting.
 */
package com.evrozo.SimpleMessage;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class SimpleMessage extends JavaPlugin {

    private static final Logger logger = Logger.getLogger("Minecraft");

    public static Logger getPluginLogger(){
        return logger;
    }

    private CommandMapUtil commandMapUtil;

    /**
     * Holds the lowercased labels of every dynamic command and alias currently registered. It is
     * the only source unregisterAllDynamicCommands uses to know what to remove.
     */
    private final Set<String> registeredCommands = new HashSet<>();
    private FileConfiguration messagesConfig = null;
    private File messagesFile = null;
    private String language = "en_US";

    // Keeps track of the loaded commands and their aliases.
    private List<CommandInfo> activeCommands = new ArrayList<>();

    @Override
    public void onEnable() {
        getLogger().info("SimpleMessage plugin enabled.");

        // Must run before getConfig is read below, so that the default config.yml exists on first
        // start.
        saveDefaultConfig();

        int pluginId = 25585;
        Metrics metrics = new Metrics(this, pluginId);

        metrics.addCustomChart(new SimplePie("players_online", () -> String.valueOf(getServer().getOnlinePlayers().size())));

        language = getConfig().getString("language", "en_US");
        getLogger().info("Using language: " + language);

        // Created before loadCustomCommands, which registers through it.
        commandMapUtil = new CommandMapUtil(this);

        // Loaded before the command files because loadCommandFromFile reads no_permission from
        // messagesConfig as a default. That read would fail while messagesConfig is still null.
        loadMessagesConfig();

        if (getConfig().getBoolean("update-checker")) checkUpdate();

        // The example file is written before loading, so a fresh install already loads the example
        // command.
        createCommandFolderAndExample();
        registerStaticCommands();
        loadCustomCommands();
    }

    private void createCommandFolderAndExample() {
        File commandsDir = new File(getDataFolder(), "commands");

        if (!commandsDir.exists()) {
            commandsDir.mkdirs();
        }

        File exampleFile = new File(commandsDir, "example.yml");
        if (!exampleFile.exists()) {
            try (InputStream in = getResource("commands/example.yml")) {
                if (in == null) return;

                Files.copy(in, exampleFile.toPath());
                getLogger().info("Example file 'example.yml' created.");
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Error copying example file.", e);
            }
        }
    }

    public void checkUpdate() {
        // The check runs off the main thread so that waiting on the network does not stall the
        // server; its results are only logged.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            logger.log(Level.INFO, ChatColor.YELLOW + "[SimpleMessage] Checking for updates...");

            final UpdateChecker.UpdateResult result = new UpdateChecker(this, 124207).getResult();

            switch (result) {
                case FAIL_SPIGOT:
                    logger.log(Level.INFO, ChatColor.RED + "[SimpleMessage] Could not contact Spigot to check for updates.");
                    break;
                case UPDATE_AVAILABLE:
                    logger.log(Level.INFO, ChatColor.AQUA + "====================================================");
                    logger.log(Level.INFO, ChatColor.AQUA + "An update for SimpleMessage is available!");
                    logger.log(Level.INFO, ChatColor.AQUA + "Download it at: https://www.spigotmc.org/resources/simplemessage.124207/");
                    logger.log(Level.INFO, ChatColor.AQUA + "====================================================");
                    break;
                case NO_UPDATE:
                    logger.log(Level.INFO, ChatColor.GREEN + "[SimpleMessage] You are using the latest version.");
                    break;
            }
        });
    }

    @Override
    public void onDisable() {
        getLogger().info("SimpleMessage plugin disabled.");
        unregisterAllDynamicCommands();
    }

    private void loadMessagesConfig() {
        File messagesDir = new File(getDataFolder(), "messages");

        if (!messagesDir.exists()) {
            messagesDir.mkdirs();
        }

        // Bundled files are copied only when absent, so edited language files are never
        // overwritten.
        copyDefaultMessagesFile("en_US.yml");
        copyDefaultMessagesFile("de_DE.yml");

        // Determine the language file. If not found, fallback to en_US.yml.
        messagesFile = new File(messagesDir, language + ".yml");

        if (!messagesFile.exists()) {
            getLogger().warning("Language file for '" + language + "' not found, fallback to en_US.yml.");
            messagesFile = new File(messagesDir, "en_US.yml");
        }

        // If even en_US.yml is missing, this yields an empty configuration. The three defaults
        // below are then added and saved, which creates the file.
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        boolean updated = false;
        if (!messagesConfig.contains("prefix")) {
            messagesConfig.set("prefix", "&8[&6&lSimpleMessage&8]");
            updated = true;
        }
        if (!messagesConfig.contains("no_permission")) {
            messagesConfig.set("no_permission", "&cYou do not have permission to execute this command.");
            updated = true;
        }
        if (!messagesConfig.contains("reload_success")) {
            messagesConfig.set("reload_success", "&aSimpleMessage has been successfully reloaded!");
            updated = true;
        }
        // Saves only when a key had to be added, leaving complete files untouched.
        if (updated) {
            try {
                messagesConfig.save(messagesFile);
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Error saving messages", e);
            }
        }
    }

    private void copyDefaultMessagesFile(String fileName) {
        File file = new File(getDataFolder() + "/messages", fileName);

        if (!file.exists()) {
            try (InputStream in = getResource("messages/" + fileName)) {
                if (in == null) return;

                Files.copy(in, file.toPath());
                getLogger().info("Language file '" + fileName + "' created.");
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Error copying '" + fileName + "'", e);
            }
        }
    }

    public String getMessage(String path){
        String message = messagesConfig.getString(path);
        // A missing or empty entry falls back to error_message_not_found, or to a fixed text if
        // that is missing too.
        if (message == null || message.isEmpty()) {
            message = messagesConfig.getString("error_message_not_found", "&cError: Message not found.");
        }

        // This fallback applies only when prefix is absent, which loadMessagesConfig normally
        // prevents by adding its own default.
        String prefix = messagesConfig.getString("prefix", "&8[&6&lSimpleMessage&8]&7 ");
        message = message.replace("%prefix%", prefix);

        return message;
    }

    public String getPrefix(){
        return getMessage("prefix");
    }

    private void registerStaticCommands() {
        SimpleMessageExecutor executor = new SimpleMessageExecutor(this);
        getCommand("simplemessage").setExecutor(executor);
        getCommand("simplemessage").setTabCompleter(executor);
    }

    public void loadCustomCommands() {
        // Clearing the old set first makes commands whose files were deleted disappear, and lets a
        // changed file replace its earlier registration.
        unregisterAllDynamicCommands();
        activeCommands.clear();

        File commandsDir = new File(getDataFolder(), "commands");

        if (!commandsDir.exists()) {
            return;
        }

        // listFiles returns null when the path is not a readable directory. Each .yml file defines
        // one command. If two files use the same name, the one loaded later wins, because
        // registering clears the name first.
        File[] commandFiles = commandsDir.listFiles((dir, name) -> name.endsWith(".yml"));
        if (commandFiles == null) {
            return;
        }

        for (File file : commandFiles) {
            loadCommandFromFile(file);
        }
    }

    private void loadCommandFromFile(File file) {
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        String command = config.getString("command");
        if (command == null || command.isEmpty()) {
            getLogger().warning("Error in file '" + file.getName() + "': 'command' is missing.");
            return;
        }

        // Defaults are no aliases, no permission node, permission checks on and cooldown off, with
        // 10 seconds used once the cooldown is enabled.
        List<String> aliases = config.getStringList("aliases");
        String message = config.getString("message", "&cNo message defined.");
        String permission = config.getString("permission");
        String permissionDenyMessage = config.getString("permission-deny-message", getMessage("no_permission"));
        boolean permissionEnabled = config.getBoolean("permission-enabled", true);

        boolean cooldownEnabled = config.getBoolean("cooldown", false);
        int cooldownTime = config.getInt("cooldown-time", 10);
        String cooldownMessage = config.getString("cooldown-message", "&cPlease wait %cooldown% more seconds.");

        // Remember the command and its aliases.
        CommandInfo cmdInfo = new CommandInfo(command);
        cmdInfo.addAliases(aliases);
        activeCommands.add(cmdInfo);

        CommandExecutor executor = new DynamicCommandExecutor(command, aliases, message, permission, permissionDenyMessage, cooldownEnabled, cooldownTime, cooldownMessage, permissionEnabled, this);
        // Every label gets its own command object but shares this executor, and with it the
        // cooldown table.
        DynamicBukkitCommand dynamicCommand = new DynamicBukkitCommand(command, executor);
        commandMapUtil.registerCommand(command, dynamicCommand);
        // Stored lowercased, and the shutdown and reload paths unregister by exactly these names.
        registeredCommands.add(command.toLowerCase());

        for (String alias : aliases) {
            DynamicBukkitCommand aliasCommand = new DynamicBukkitCommand(alias, executor);
            commandMapUtil.registerCommand(alias, aliasCommand);
            registeredCommands.add(alias.toLowerCase());
        }

        getLogger().info("Command '" + command + "' from file '" + file.getName() + "' loaded. (" + aliases.size() + " aliases registered)"
                + (permissionEnabled ? " [Permission required]" : " [No permission required]"));
    }

    private void unregisterAllDynamicCommands() {
        // Iterates a copy, and the set itself is cleared only after the loop.
        List<String> commandsToRemove = new ArrayList<>(registeredCommands);
        getLogger().info("Unregistering " + commandsToRemove.size() + " commands...");

        for (String command : commandsToRemove) {
            try {
                commandMapUtil.unregisterCommand(command);
                getLogger().info("Unregistered command: " + command);
            } catch (Exception e) {
                getLogger().severe("Error unregistering command '" + command + "': " + e.getMessage());
            }
        }

        // The scheduler does not accept tasks from a disabled plugin. The delayed refresh, 20
        // ticks or about one second later, is therefore scheduled only while the plugin is
        // enabled.
        if (isEnabled()) {
            getServer().getScheduler().runTaskLater(this, () -> {
                try {
                    commandMapUtil.updateCommandCache();
                    getLogger().info("Command cache reset attempted");
                } catch (Exception e) {
                    getLogger().warning("Error resetting command cache: " + e.getMessage());
                }
            }, 20L);
        } else {
            getLogger().warning("Plugin is disabled, skipping task scheduling.");
        }

        registeredCommands.clear();
    }

    public static String translateColors(String input) {
        if (input == null) {
            return "";
        }

        // Turns the two characters backslash and n, as written in YAML files, into a real line
        // break.
        input = input.replace("\\n", "\n");

        String chatHexPattern = "<#([A-Fa-f0-9]{6})>";
        Matcher chatMatcher = Pattern.compile(chatHexPattern).matcher(input);
        StringBuffer chatBuffer = new StringBuffer();
        while (chatMatcher.find()) {
            String hexCode = chatMatcher.group(1);
            // Builds the section-x form that the client reads as a hex color, with one section
            // sign per digit, so <#FF8800> becomes §x§F§F§8§8§0§0. The replacement holds no $ or
            // backslash, so appendReplacement copies it literally.
            String replacement = ChatColor.COLOR_CHAR + "x";
            for (char c : hexCode.toCharArray()) {
                replacement += ChatColor.COLOR_CHAR + String.valueOf(c);
            }
            chatMatcher.appendReplacement(chatBuffer, replacement);
        }
        chatMatcher.appendTail(chatBuffer);
        input = chatBuffer.toString();

        // Same conversion for the &#RRGGBB form, so &#00FF00 becomes §x§0§0§F§F§0§0.
        String nickHexPattern = "&#([A-Fa-f0-9]{6})";
        Matcher nickMatcher = Pattern.compile(nickHexPattern).matcher(input);
        StringBuffer nickBuffer = new StringBuffer();
        while (nickMatcher.find()) {
            String hexCode = nickMatcher.group(1);
            String replacement = ChatColor.COLOR_CHAR + "x";
            for (char c : hexCode.toCharArray()) {
                replacement += ChatColor.COLOR_CHAR + String.valueOf(c);
            }
            nickMatcher.appendReplacement(nickBuffer, replacement);
        }
        nickMatcher.appendTail(nickBuffer);
        input = nickBuffer.toString();

        // Lastly, & followed by a standard color or format code becomes the section sign, so &a
        // turns the following text green.
        return ChatColor.translateAlternateColorCodes('&', input);
    }

    public void reloadPlugin() {
        // Config and messages are reloaded right away, while the command swap is deferred to
        // scheduled tasks.
        reloadConfig();
        language = getConfig().getString("language", "en_US");
        getLogger().info("Using language: " + language);
        loadMessagesConfig();
        getServer().getScheduler().runTask(this, () -> {
            // Runs on the next tick on the main thread, then waits 40 more ticks before loading
            // the files again. For about two seconds the file commands are absent.
            unregisterAllDynamicCommands();

            getServer().getScheduler().runTaskLater(this, () -> {
                loadCustomCommands();

                getLogger().info("SimpleMessage plugin has been successfully reloaded.");

                // Scheduled after loading, so the refresh sees the new registrations.
                refreshCommandCache();
            }, 40L);
        });
    }

    private void refreshCommandCache() {
        getServer().getScheduler().runTaskLater(this, () -> {
            String tempCommandName = "simplemessage_cache_refresh";

            // Registering and then unregistering a throwaway command ends in updateCommandCache
            // via unregisterCommand, which asks the server to resync. The check skips this when a
            // command with that name already exists, so an existing one is not removed.
            if (!commandMapUtil.commandExists(tempCommandName)) {
                try {
                    DynamicBukkitCommand tempCommand = new DynamicBukkitCommand(
                            tempCommandName,
                            (sender, cmd, label, args) -> true
                    );

                    commandMapUtil.registerCommand(tempCommandName, tempCommand);

                    commandMapUtil.unregisterCommand(tempCommandName);
                    getLogger().info("Command cache refreshed (safe temp command)");
                } catch (Exception e) {
                    getLogger().warning("Failed to refresh command cache: " + e.getMessage());
                }
            }
        }, 10L);
    }

    // Inner class to store a command and its aliases.
    private class CommandInfo {
        private String commandName;
        private List<String> aliases = new ArrayList<>();

        public CommandInfo(String commandName) {
            this.commandName = commandName;
        }

        public void addAlias(String alias) {
            aliases.add(alias);
        }

        public void addAliases(List<String> aliases) {
            this.aliases.addAll(aliases);
        }

        public String getCommandName() {
            return commandName;
        }

        public List<String> getAliases() {
            return aliases;
        }
    }
}
