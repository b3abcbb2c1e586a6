// Stand-in for the server's API: whoever sends a command (the console, or a player on a real server).
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
