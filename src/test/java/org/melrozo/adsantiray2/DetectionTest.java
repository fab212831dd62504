/*
 * Drives detection through simulated play. bob stands at (10.5, 30, 10.5) facing yaw 45, then
 * breaks ores, turns and switches tools. ticks lets the scheduled analysis run, and its alerts
 * reach op alice. Tests tune config.yml through config, which saves and reloads. They read
 * outcomes from printed text and from the kicks folder of the data directory. Kicks and IP bans
 * show up as [bob] kicked lines, with bob's address taken from the join order.
 */
package org.melrozo.adsantiray2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DetectionTest extends ServerTest {
    @BeforeEach
    void players() {
        run("join alice op", "join bob", "tp bob 10.5 30 10.5 45");
    }

    /**
     * Three diamond ores and one emerald ore in a row at y 30, one to four blocks from bob.
     */
    private void mineDiamonds() {
        run("break bob 11 30 10 diamond_ore", "break bob 12 30 10 diamond_ore", "break bob 13 30 10 diamond_ore",
                "break bob 14 30 10 emerald_ore");
    }

    @Test
    void recordsOreBreaksTurnsAndToolSwitches() {
        assertTrue(run("break bob 11 30 10 diamond_ore").contains("[INFO] [ADSAntiray2] 玩家 bob 挖掘了 diamond_ore"));
        // With no material named, the block is not set to an ore, and the break prints nothing.
        assertEquals("", run("break bob 12 30 10"));
        // Eleven turns of 10 degrees each, from yaw 55 to 155, are enough to set TA to 1.00.
        for (int yaw = 55; yaw <= 155; yaw += 10) {
            run("tp bob 10.5 30 10.5 " + yaw);
        }
        assertTrue(run("adsar check bob").contains("\nTA: 1.00\n"));
        run("hold bob diamond_pickaxe", "as alice adsar guiop");
        // In the admin panel, heads start at slot 9 in join order, so slot 10 is bob.
        assertTrue(run("click alice 10").contains("[alice] Mineral Mining: 1 times\n[alice] Tool Switching: 1 times"));
    }

    @Test
    void lowAlertThenIpBanAtVl80() throws Exception {
        // With FVD off, the same mining reaches only QSS 52.3% instead of the 100% seen in the
        // next test.
        config("detection.fvd.enabled", false);
        mineDiamonds();
        // 21 ticks are enough for the analysis to run and raise the low alert.
        String first = ticks(21);
        assertTrue(first.contains("[alice] [ADSAntiray2] bob suspicious behavior (QSS: 52.3%)"), first);
        assertTrue(first.contains("玩家 bob QSS: 52.25%, 违规等级: 78"), first);
        assertTrue(run("adsar auto bob").contains("Recommendation for bob: Possibly suspicious, recommend observation"));

        String second = ticks(100);
        assertTrue(second.contains("[alice] [封禁] bob 的IP (127.0.0.3) 已被封禁 3 小时"), second);
        assertTrue(second.contains("[bob] kicked: [ADSAntiray2] Severe cheating detected, IP banned for 3 hours"));
        // No kick record is written for this ban, unlike the high-alert kick.
        assertFalse(data("kicks", "bob").exists());
    }

    @Test
    void highAlertKicksRecordsAndBansUntilPardoned() {
        mineDiamonds();
        String out = ticks(21);
        assertTrue(out.contains("[alice] [ADSAntiray2] bob may be cheating! (QSS: 100.0%)"), out);
        assertTrue(out.contains("[bob] kicked: [ADSAntiray2] Suspicious activity detected, automatically kicked"));
        assertTrue(out.contains("[alice] [封禁] bob 的IP (127.0.0.3) 已被封禁 3 小时"));

        // bob is kicked on rejoin; the remaining time is 179 or 180 minutes, depending on when the
        // minute rounds.
        assertTrue(run("join bob").matches(
                "bob joined the game\n\\[bob] kicked: \\[ADSAntiray2] Your IP is banned, remaining time: 1(79|80)分钟"));
        // While the plug-in is off, bob can join despite the ban.
        run("adsar off", "join bob", "adsar on");
        assertTrue(run("adsar vl bob").matches("(?s).*- world: 150\nPlayer's IP is banned, remaining time: 1(79|80)分钟"));
        assertTrue(run("adsar history bob").contains("  QSS: 100.0%\n  Violation Level: 150\n  Location: world (10, 30, 10)"));
        // Pardoning by IP lifts the ban but leaves the violation level at 150.
        assertEquals("Pardoned player 127.0.0.3", run("adsar pardon 127.0.0.3"));
        assertTrue(run("adsar vl bob").endsWith("- world: 150"));
        assertEquals("bob left the game\nbob joined the game", run("quit bob", "join bob"));
    }

    @Test
    void higherSensitivityFiresTheTurnCheckSooner() {
        // Pairs of 15-degree turns (50 to 65, 70 to 85 and so on) with 5 degrees between pairs;
        // only the highest sensitivity counts them as a suspicious turn.
        for (int yaw = 50; yaw <= 130; yaw += 20) {
            run("tp bob 10.5 30 10.5 " + yaw, "tp bob 10.5 30 10.5 " + (yaw + 15));
        }
        run("adsar sensitivity 10");
        assertTrue(run("adsar check bob").contains("\nTA: 1.00\n"));
        run("adsar sensitivity 1");
        assertTrue(run("adsar check bob").contains("\nTA: 0.00\n"));
    }

    @Test
    void fastToolSwitchesLiftTheQss() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Five holds of the same item count as no switch.
            run("hold bob diamond_pickaxe");
        }
        assertTrue(run("adsar check bob").contains("QSS: 0.0%"));
        run("hold bob iron_pickaxe");
        assertTrue(run("adsar check bob").contains("QSS: 100.0%"));
        // With a maximum interval of 0, the earlier switch no longer counts and the check falls
        // back to QSS 0.0%.
        config("detection.autotool.max-switch-interval-ms", 0);
        assertTrue(run("adsar check bob").contains("QSS: 0.0%"));
    }

    @Test
    void cleanupKeepsAtMostMaxRecords() throws Exception {
        config("detection.max-records", 2);
        run("break bob 11 30 10 iron_ore", "break bob 12 30 10 iron_ore", "break bob 13 30 10 iron_ore",
                "break bob 14 30 10 iron_ore");
        // With max-records 2, four breaks still give H_norm 0.25 until cleanup runs.
        assertTrue(run("adsar check bob").contains("\nH_norm: 0.25\n"));
        // 1200 ticks are 60 seconds at 20 ticks a second, enough for a cleanup that trims the
        // records to two.
        assertTrue(ticks(1200).contains("清理了过期数据 (最大分析窗口: 300秒)"));
        assertTrue(run("adsar check bob").contains("\nH_norm: 0.50\n"));
    }

    @Test
    void decoysAlertAndKickAtTheSecondHit() throws Exception {
        config("dbi.debug", true);
        // At level 0, no decoys are placed during 600 ticks.
        assertFalse(ticks(600).contains("[DBI]"));
        run("adsar setvl bob 25");
        String deployed = ticks(600);
        assertTrue(deployed.matches("(?s).*\\[bob] \\[DBI] 已部署 \\d+ 个诱饵方块.*"));

        // The decoy's position is read from the block that only bob is shown.
        Matcher bait = Pattern.compile("\\[bob] sees DIAMOND_ORE at (-?\\d+), (\\d+), (-?\\d+)").matcher(deployed);
        assertTrue(bait.find(), deployed);
        String spot = bait.group(1) + " " + bait.group(2) + " " + bait.group(3);
        // Only a left click on the decoy alerts op alice; breaking it afterwards kicks bob and
        // writes a kick record.
        assertEquals("[alice] [DBI] bob 可能使用X-Ray（检测到诱饵方块交互）", run("punch bob " + spot));
        assertTrue(run("break bob " + spot).contains("[bob] kicked: [ADSAntiray2] 检测到X-Ray作弊行为"));
        assertTrue(data("kicks", "bob").exists());
    }
}
