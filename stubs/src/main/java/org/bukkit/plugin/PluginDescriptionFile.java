// Stand-in for the Bukkit API, not the real one: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.util.Map;
import java.util.Set;

public class PluginDescriptionFile {
    private final Map<String, Object> yml;

    public PluginDescriptionFile(Map<String, Object> yml) {
        this.yml = yml;
    }

    public String getName() {
        // A missing key reads as "null" here; Bukkit rejects such a plugin.yml.
        return String.valueOf(yml.get("name"));
    }

    public String getMain() {
        return String.valueOf(yml.get("main"));
    }

    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }

    @SuppressWarnings("unchecked")
    public Set<String> getCommands() {
        Object commands = yml.get("commands");
        return commands instanceof Map ? ((Map<String, ?>) commands).keySet() : Set.of();
    }
}
