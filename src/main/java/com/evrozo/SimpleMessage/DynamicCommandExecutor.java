/*
 * Handles every label that a loaded command file defines, sending its configured message after an
 * optional permission check and a per-sender cooldown. One instance is shared by the main command
 * and all its aliases. A cooldown started through one label therefore also blocks the others.
 */
package com.evrozo.SimpleMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DynamicCommandExecutor implements CommandExecutor {

    private final String command;
    private final List<String> aliases;
    private final String message;
    private final String permission;
    private final String permissionDenyMessage;
    private final SimpleMessage plugin;
    private final boolean cooldownEnabled;
    private final int cooldownTime;
    private final String cooldownMessage;
    private final boolean permissionEnabled;

    /**
     * Holds the last successful use time in milliseconds, keyed by sender name and the main
     * command name. It lives only as long as this executor, so reloading the commands starts fresh
     * cooldowns.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();

    public DynamicCommandExecutor(String command, List<String> aliases, String message, String permission, String permissionDenyMessage, boolean cooldownEnabled, int cooldownTime, String cooldownMessage, boolean permissionEnabled, SimpleMessage plugin) {
        this.command = command;
        this.aliases = aliases;
        this.message = message;
        this.permission = permission;
        this.permissionDenyMessage = permissionDenyMessage;
        this.cooldownEnabled = cooldownEnabled;
        this.cooldownTime = cooldownTime;
        this.cooldownMessage = cooldownMessage;
        this.permissionEnabled = permissionEnabled;
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Permission check: skip if permission-enabled is false or permission field is null.
        if (permissionEnabled && permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(SimpleMessage.translateColors(permissionDenyMessage));
            return false;
        }

        if (cooldownEnabled) {
            long currentTime = System.currentTimeMillis();
            // A sender with no entry gets 0, which puts timeLeft far below zero on a first use.
            long lastUseTime = cooldowns.getOrDefault(sender.getName() + "_" + command, 0L);
            // The 1000L makes the multiplication long, so large cooldown-time values do not
            // overflow int. Example: a 10 second cooldown, last use at 0 and now at 2000 gives
            // 8000 ms left, shown as 8.
            long timeLeft = (lastUseTime + (cooldownTime * 1000L)) - currentTime;

            if (timeLeft > 0) {
                // Rounded up, so 6500 ms shows as 7 and the final 999 ms shows as 1, never 0.
                String messageWithCooldown = cooldownMessage.replace("%cooldown%", String.valueOf((timeLeft + 999) / 1000));
                sender.sendMessage(SimpleMessage.translateColors(messageWithCooldown));
                return false;
            }

            // Only a use that passes both checks records a new time, so refused attempts do not
            // extend the wait.
            cooldowns.put(sender.getName() + "_" + command, currentTime);
        }

        sender.sendMessage(SimpleMessage.translateColors(message));
        return true;
    }
}
