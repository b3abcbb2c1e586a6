// Stand-in for the server's API: where commands are registered.
package org.bukkit.command;

public interface CommandMap {

    void register(String fallbackPrefix, Command command);
}
