// Stand-in for the Bukkit API, not the real one: a YAML file configuration.
package org.bukkit.configuration.file;

import java.io.File;

public class YamlConfiguration extends FileConfiguration {
    /** Reads the file; a missing or broken file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception e) {
            // as Bukkit does, an unreadable file leaves the configuration empty
        }
        return config;
    }
}
