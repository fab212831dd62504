/*
 * Checks the /adsar commands through the test server. Op alice and plain bob join before each
 * test. Command lines then run and their printed replies are compared: English by default, Chinese
 * after a reload with language: zh. run returns only the lines printed since it began, so equality
 * checks see just that command's output. Replies to a command run with the as prefix carry that
 * player's [bob] tag. State such as violation levels and sensitivity carries from one command to
 * the next within a test.
 */
package org.melrozo.adsantiray2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandsTest extends ServerTest {
    @BeforeEach
    void players() {
        // alice joins as op and bob without it; the permission checks below rely on bob lacking
        // admin rights.
        run("join alice op", "join bob");
    }

    @Test
    void offStopsRecordingUntilOnOrRestart() {
        assertEquals("ADSAntiray2 has been disabled.", run("adsar off"));
        assertEquals("ADSAntiray2 is already disabled.", run("adsar off"));
        // While disabled, a diamond ore break prints no mining log line at all.
        assertFalse(run("break bob 5 30 5 diamond_ore").contains("挖掘了"));
        // restart leaves the plug-in enabled, which is why the next on only reports that it
        // already is.
        assertEquals("ADSAntiray2 has been restarted.", run("adsar restart"));
        assertEquals("ADSAntiray2 is already enabled.", run("adsar on"));
        assertTrue(run("break bob 5 30 5 diamond_ore").contains("玩家 bob 挖掘了 diamond_ore"));
        // A plain off followed by on gives the enabled message, unlike on while already enabled.
        run("adsar off");
        assertEquals("ADSAntiray2 has been enabled.", run("adsar on"));
    }

    @Test
    void reloadReadsTheFileAndAnswersInChinese() throws Exception {
        Path file = data("config.yml").toPath();
        // The file is edited on disk rather than through config, so the reload below is what makes
        // the plug-in read it.
        Files.writeString(file, Files.readString(file).replace("language: en", "language: zh")
                .replace("sensitivity: 6", "sensitivity: 3"));
        // reload may print more than one line, so reduce keeps only the last one for comparison.
        assertEquals("ADSAntiray2 配置已重新加载。", run("adsar reload").lines().reduce((a, b) -> b).get());
        assertEquals("当前检测灵敏度: 3/10", run("adsar sensitivity"));
        assertTrue(run("adsar help").contains("/adsar pardon <玩家> - 解封玩家"));
        // The refusal is sent to bob, hence the [bob] tag and no console line.
        assertEquals("[bob] 你没有权限执行此命令。", run("as bob adsar list"));
        // carol never joined in this test, so she counts as not online.
        assertEquals("玩家不在线或不存在。", run("adsar vl carol"));
    }

    @Test
    void vlAndSetvlShowTheLevelPerWorld() {
        assertEquals("Set violation level for bob to 42", run("adsar setvl bob 42"));
        // The reply gives the total, then one line per world; the server only has "world".
        assertEquals("Total violation level for bob: 42\n- world: 42", run("adsar vl bob"));
        // A non-integer value is refused even for a player who is online.
        assertEquals("Invalid violation level value. Please enter an integer.", run("adsar setvl alice x"));
        assertEquals("Usage: /adsar setvl <player name> <value>", run("adsar setvl bob"));
        assertEquals("Player is not online or does not exist.", run("adsar setvl carol 1"));
        assertEquals("Usage: /adsar vl <player name>", run("adsar vl"));
    }

    @Test
    void autoRecommendsByViolationLevel() {
        // Only the last line is fixed; at level 0 the advice is normal behaviour, and at 100 it is
        // an immediate kick.
        assertTrue(run("adsar auto bob").endsWith("\nRecommendation for bob: Normal behavior"));
        run("adsar setvl bob 100");
        assertTrue(run("adsar auto bob").endsWith("\nRecommendation for bob: Should be kicked immediately"));
    }

    @Test
    void sensitivityShowsOrSetsWithinOneToTen() {
        // 6 is the default from config.yml.
        assertEquals("Current detection sensitivity: 6/10", run("adsar sensitivity"));
        assertEquals("Detection sensitivity set to 8/10", run("adsar sensitivity 8"));
        assertEquals("Sensitivity must be between 1-10.", run("adsar sensitivity 11"));
        assertEquals("Invalid sensitivity value. Please enter a number between 1-10.", run("adsar sensitivity x"));
        // The rejected 11 and x left the value of 8 in place.
        assertEquals("Current detection sensitivity: 8/10", run("adsar sensitivity"));
    }

    @Test
    void listShowsTrackedOnlinePlayers() {
        // With no violation level set, bob is not listed as tracked; after setvl 7 he is.
        assertEquals("Currently no players are being tracked.", run("adsar list"));
        run("adsar setvl bob 7");
        assertTrue(run("adsar list").contains("- bob (Total VL: 7)\nTracking 1 players"));
    }

    @Test
    void clearAndResetDropThePlayersData() {
        run("adsar setvl bob 42");
        assertEquals("Cleared all tracking data for bob.", run("adsar clear bob"));
        // The reply ends right after "bob: 0", so no per-world line follows once the data is
        // cleared.
        assertTrue(run("adsar vl bob").endsWith("bob: 0"));
        run("adsar setvl bob 42");
        assertEquals("Reset all data for bob.", run("adsar reset bob"));
        assertTrue(run("adsar vl bob").endsWith("bob: 0"));
        assertEquals("Usage: /adsar reset <player name>", run("adsar reset"));
    }

    @Test
    void topvlRanksOnlinePlayersByTotalLevel() {
        assertTrue(run("adsar topvl").contains("Not enough data."));
        run("adsar setvl alice 5", "adsar setvl bob 42");
        // Players are ranked by total level, highest first.
        assertTrue(run("adsar topvl").contains("1. bob - Total VL: 42\n2. alice - Total VL: 5"));
    }

    @Test
    void notifySendsTheMessage() {
        // The message goes to bob with the plug-in prefix, then the console gets a confirmation.
        assertEquals("[bob] [ADSAntiray2] hello there\nSent to bob notification.", run("adsar notify bob hello there"));
        assertEquals("Usage: /adsar notify <player name> <message>", run("adsar notify bob"));
    }

    @Test
    void guisAreForPlayersOnly() {
        // The console cannot open a chest menu.
        assertEquals("This command can only be executed by players.", run("adsar guiop"));
        assertEquals("This command can only be executed by players.", run("adsar report"));
    }

    @Test
    void historyWithoutKicks() {
        assertEquals("bob has no kick records.", run("adsar history bob"));
    }

    @Test
    void checkComputesTheScoresFromTheRecords() {
        run("tp bob 10.5 30 10.5", "break bob 11 30 10 iron_ore", "break bob 12 30 10 iron_ore");
        String check = run("adsar check bob");
        // Console log lines tagged [INFO] may be printed during the check, so they are dropped and
        // only the reply is compared.
        String shown = check.lines().filter(line -> !line.startsWith("[INFO]")).collect(Collectors.joining("\n"));
        // These figures are what the plug-in computes for exactly two iron ore breaks beside bob
        // at (10.5, 30, 10.5); another position, ore or count changes them.
        assertEquals("===== Check Results for bob =====\nQSS: 76.5%\nViolation Level: 0\n\nFVD: 2.00\nTAS: 0.00\n"
                + "H_norm: 0.50\nTA: 0.00\nBTS: 0.83\n\nRecommendation: Highly suspicious, recommend close monitoring\n"
                + "==========================", shown);
    }

    @Test
    void pardonOfAPlayerWhoIsNotBanned() {
        assertEquals("Player bob is not banned", run("adsar pardon bob"));
    }

    @Test
    void mistakesGetTheirOwnMessages() {
        assertEquals("Unknown command. Type /adsar help for help.", run("adsar frobnicate"));
        assertEquals("[bob] You don't have permission to execute this command.", run("as bob adsar topvl"));
        assertEquals("[bob] You don't have permission to execute this command.", run("as bob adsar guiop"));
        assertEquals("Usage: /adsar check <player name>", run("adsar check"));
        assertEquals("Player is not online or does not exist.", run("adsar check carol"));
    }
}
