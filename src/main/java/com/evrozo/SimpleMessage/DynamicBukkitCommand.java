package com.evrozo.SimpleMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * A command registered straight into the server's command map, outside plugin.yml. It hands every
 * use to its executor.
 */
public class DynamicBukkitCommand extends Command {

    private final CommandExecutor executor;

    public DynamicBukkitCommand(String name, CommandExecutor executor) {
        super(name);
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        return executor.onCommand(sender, this, commandLabel, args);
    }
}
