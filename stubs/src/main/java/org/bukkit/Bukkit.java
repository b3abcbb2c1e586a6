// Stand-in for the server's API: Bukkit's static access to the one running Server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        // Replaces an earlier server silently; real Bukkit throws if one is already set.
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<?> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static boolean getOnlineMode() {
        return false;
    }

    public static String getVersion() {
        return "1.0";
    }

    public static String getName() {
        return "Bukkit stand-in";
    }
}
