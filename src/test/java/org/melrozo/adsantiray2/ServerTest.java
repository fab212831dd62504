package org.melrozo.adsantiray2;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server on a temporary folder with the plug-in loaded from its plugin.yml. */
abstract class ServerTest {
    /**
     * A new folder for each test, so no config or data file carries over.
     */
    @TempDir
    File folder;
    Server server;

    @BeforeEach
    void start() throws Exception {
        start("1.20.4");
    }

    void start(String minecraftVersion) throws Exception {
        // Console output is thrown away; tests read it from getOutput instead.
        server = new Server(folder, minecraftVersion, new PrintStream(OutputStream.nullOutputStream()));
        server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Runs console lines and gives back what they printed. */
    String run(String... lines) {
        // Only the lines printed after this mark are returned, joined with "\n".
        int from = server.getOutput().size();
        for (String line : lines) {
            server.console(line);
        }
        return since(from);
    }

    /** Runs the ticks and gives back what they printed. */
    String ticks(int count) {
        int from = server.getOutput().size();
        server.ticks(count);
        return since(from);
    }

    private String since(int from) {
        List<String> output = server.getOutput();
        return String.join("\n", output.subList(from, output.size()));
    }

    /** A file in plugins/ADSAntiray2/. */
    File data(String path) {
        return new File(folder, "plugins/ADSAntiray2/" + path);
    }

    File data(String folderName, String player) {
        return data(folderName + "/" + uuid(player) + ".yml");
    }

    /** The offline-mode UUID that the server gives the player on every join. */
    static UUID uuid(String player) {
        // The same name always gives the same UUID, so data files can be found by player name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8));
    }

    /** Changes a value in config.yml on disk and reloads it with the command. */
    void config(String path, Object value) throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml"));
        config.set(path, value);
        config.save(data("config.yml"));
        // A change on disk alone does not reach the running plug-in; the reload command applies
        // it.
        run("adsar reload");
    }
}
