/*
 * Handles /simplemessage reload: with simplemessage.reload the sender gets a plug-in reload and
 * then reload_success, without it no_permission, both colour-translated; completion offers only
 * the word reload.
 */
package com.evrozo.SimpleMessage;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Executor and tab completer of /simplemessage. Any use other than "reload" returns false, so the
 * server shows the usage from plugin.yml.
 */
public class SimpleMessageExecutor implements CommandExecutor, TabCompleter {

    private final SimpleMessage plugin;

    public SimpleMessageExecutor(SimpleMessage plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Exactly one argument, matched in any case: "RELOAD" passes, while "reload now" or no
        // argument at all falls through to the usage.
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            return false;
        }

        if (!sender.hasPermission("simplemessage.reload")) {
            sender.sendMessage(SimpleMessage.translateColors(plugin.getMessage("no_permission")));
            return true;
        }

        plugin.reloadPlugin();
        sender.sendMessage(SimpleMessage.translateColors(plugin.getMessage("reload_success")));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // The typed word is lower-cased and must be a prefix of reload, so "RE" and an empty word
        // both complete to it; nothing is offered from the second argument on.
        if (args.length == 1 && "reload".startsWith(args[0].toLowerCase())) {
            return Collections.singletonList("reload");
        }
        return Collections.emptyList();
    }
}
