// Stand-in for the server's API: a plug-in's plugin.yml (name, version, main class, commands).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, String> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> yaml = new Yaml().load(in);
        // A missing name, version or main becomes the text "null"; real Bukkit rejects such a
        // plugin.yml with InvalidDescriptionException.
        name = String.valueOf(yaml.get("name"));
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        Object listed = yaml.get("commands");
        if (listed instanceof Map<?, ?> map) {
            map.forEach((command, settings) -> commands.put(String.valueOf(command),
                    settings instanceof Map<?, ?> keys && keys.get("usage") != null ? keys.get("usage").toString() : ""));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Each command's name and its usage text. */
    public Map<String, String> getCommands() {
        return commands;
    }
}
