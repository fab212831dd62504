/*
 * Checks start-up and shutdown. Started as Minecraft 1.20.4, the plug-in passes its self test and
 * writes config.yml. Started as 1.21, the self test fails and adsar is left without an executor.
 * Help text is filtered by permission, and stopping the server saves a player's violation level
 * per world under playerdata.
 */
package org.melrozo.adsantiray2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTest {
    @Test
    void enablesOnMc1204AndShowsHelpByPermission() {
        assertTrue(String.join("\n", server.getOutput()).contains("自检结果: 通过"));
        assertTrue(data("config.yml").exists());
        String console = run("adsar");
        assertTrue(console.contains("/adsar pardon <player> - Pardon player"));
        assertTrue(console.contains("/adsar report - Report suspicious player"));

        String bob = run("join bob", "as bob adsar help");
        assertTrue(bob.contains("[bob] /adsar report - Report suspicious player"));
        assertTrue(bob.contains("[bob] /adsar help - Show this help"));
        // bob lacks admin rights, so admin commands such as on are left out of his help.
        assertFalse(bob.contains("/adsar on"));
    }

    @Test
    void mc121FailsTheSelfTestAndSetsNoExecutor() throws Exception {
        // The server started before each test is stopped first, so the 1.21 server loads the
        // plug-in again in the same folder.
        server.stop();
        start("1.21");
        String log = String.join("\n", server.getOutput());
        assertTrue(log.contains("不支持的Minecraft版本: 21"));
        assertTrue(log.contains("ADSAntiray2 自检失败。插件已禁用。"));
        assertEquals("adsar has no executor", run("adsar help"));
    }

    @Test
    void disablingSavesTheViolationLevel() {
        run("join bob", "adsar setvl bob 42");
        // Stopping runs onDisable, which writes the file read below.
        server.stop();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(data("playerdata", "bob"));
        assertEquals(42, saved.getInt("worlds.world.violation-level"));
    }
}
