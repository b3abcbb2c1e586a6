package com.evrozo.SimpleMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks Spigot's legacy update API for the latest published version of a resource and compares it
 * with the plug-in's own. The system property "simplemessage.update-url" replaces the address
 * before the resource id.
 */
public class UpdateChecker {

    public enum UpdateResult {
        FAIL_SPIGOT,
        UPDATE_AVAILABLE,
        NO_UPDATE
    }

    private final JavaPlugin plugin;
    private final int resourceId;

    public UpdateChecker(JavaPlugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    public UpdateResult getResult() {
        String address = System.getProperty("simplemessage.update-url", "https://api.spigotmc.org/legacy/update.php?resource=") + resourceId;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(address).openStream(), StandardCharsets.UTF_8))) {
            String latestVersion = reader.readLine();
            if (latestVersion == null) {
                return UpdateResult.FAIL_SPIGOT;
            }
            return plugin.getDescription().getVersion().equals(latestVersion.trim()) ? UpdateResult.NO_UPDATE : UpdateResult.UPDATE_AVAILABLE;
        } catch (IOException e) {
            return UpdateResult.FAIL_SPIGOT;
        }
    }
}
