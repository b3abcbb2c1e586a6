// Stand-in for the server's API: a command that a plug-in lists in its plugin.yml.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {

    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Ignores plugin.yml permissions and whether the plug-in is enabled; real Bukkit checks
        // both before calling the executor.
        boolean handled = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!handled && !usage.isEmpty()) {
            sender.sendMessage(usage);
        }
        return handled;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? super.tabComplete(sender, alias, args) : completer.onTabComplete(sender, this, alias, args);
    }
}
