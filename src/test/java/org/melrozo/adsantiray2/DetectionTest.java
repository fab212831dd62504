package org.melrozo.adsantiray2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DetectionTest extends ServerTest {
    @BeforeEach
    void players() {
        run("join alice op", "join bob", "tp bob 10.5 30 10.5 45");
    }

    private void mineDiamonds() {
        run("break bob 11 30 10 diamond_ore", "break bob 12 30 10 diamond_ore", "break bob 13 30 10 diamond_ore",
                "break bob 14 30 10 emerald_ore");
    }

    @Test
    void recordsOreBreaksTurnsAndToolSwitches() {
        assertTrue(run("break bob 11 30 10 diamond_ore").contains("[INFO] [ADSAntiray2] 玩家 bob 挖掘了 diamond_ore"));
        assertEquals("", run("break bob 12 30 10"));
        for (int yaw = 55; yaw <= 155; yaw += 10) {
            run("tp bob 10.5 30 10.5 " + yaw);
        }
        assertTrue(run("adsar check bob").contains("\nTA: 1.00\n"));
        run("hold bob diamond_pickaxe", "as alice adsar guiop");
        assertTrue(run("click alice 10").contains("[alice] Mineral Mining: 1 times\n[alice] Tool Switching: 1 times"));
    }

    @Test
    void lowAlertThenIpBanAtVl80() throws Exception {
        config("detection.fvd.enabled", false);
        mineDiamonds();
        String first = ticks(20);
        assertTrue(first.contains("[alice] [ADSAntiray2] bob suspicious behavior (QSS: 52.3%)"), first);
        assertTrue(first.contains("玩家 bob QSS: 52.25%, 违规等级: 78"), first);
        assertTrue(run("adsar auto bob").contains("Recommendation for bob: Possibly suspicious, recommend observation"));

        String second = ticks(100);
        assertTrue(second.contains("[alice] [封禁] bob 的IP (127.0.0.3) 已被封禁 3 小时"), second);
        assertTrue(second.contains("[bob] kicked: [ADSAntiray2] Severe cheating detected, IP banned for 3 hours"));
        assertFalse(data("kicks", "bob").exists());
    }

    @Test
    void highAlertKicksRecordsAndBansUntilPardoned() {
        mineDiamonds();
        String out = ticks(20);
        assertTrue(out.contains("[alice] [ADSAntiray2] bob may be cheating! (QSS: 100.0%)"), out);
        assertTrue(out.contains("[bob] kicked: [ADSAntiray2] Suspicious activity detected, automatically kicked"));
        assertTrue(out.contains("[alice] [封禁] bob 的IP (127.0.0.3) 已被封禁 3 小时"));

        run("join bob");
        assertTrue(run("adsar vl bob").endsWith("- world: 150\nPlayer's IP is banned, remaining time: 179分钟"));
        assertTrue(run("adsar history bob").contains("  QSS: 100.0%\n  Violation Level: 150\n  Location: world (10, 30, 10)"));
        assertEquals("Pardoned player 127.0.0.3", run("adsar pardon 127.0.0.3"));
        assertTrue(run("adsar vl bob").endsWith("- world: 150"));
    }

    @Test
    void fastToolSwitchesLiftTheQss() throws Exception {
        for (int i = 0; i < 5; i++) {
            run("hold bob diamond_pickaxe");
        }
        assertTrue(run("adsar check bob").contains("QSS: 0.0%"));
        run("hold bob iron_pickaxe");
        assertTrue(run("adsar check bob").contains("QSS: 100.0%"));
        config("detection.autotool.max-switch-interval-ms", 0);
        assertTrue(run("adsar check bob").contains("QSS: 0.0%"));
    }

    @Test
    void cleanupKeepsAtMostMaxRecords() throws Exception {
        config("detection.max-records", 2);
        run("break bob 11 30 10 iron_ore", "break bob 12 30 10 iron_ore", "break bob 13 30 10 iron_ore",
                "break bob 14 30 10 iron_ore");
        assertTrue(run("adsar check bob").contains("\nH_norm: 0.25\n"));
        assertTrue(ticks(1200).contains("清理了过期数据 (最大分析窗口: 300秒)"));
        assertTrue(run("adsar check bob").contains("\nH_norm: 0.50\n"));
    }

    @Test
    void decoysAlertAndKickAtTheSecondHit() throws Exception {
        config("dbi.debug", true);
        assertFalse(ticks(600).contains("[DBI]"));
        run("adsar setvl bob 25");
        assertTrue(ticks(600).matches("(?s).*\\[bob] \\[DBI] 已部署 \\d+ 个诱饵方块.*"));

        StringBuilder hits = new StringBuilder();
        for (int i = 0; i < 43 * 43 * 10 && server.getPlayer("bob") != null; i++) {
            hits.append(run("punch bob " + (i % 43 - 11) + " " + (25 + i / 1849) + " " + (i / 43 % 43 - 11)));
        }
        assertTrue(hits.toString().contains("[alice] [DBI] bob 可能使用X-Ray（检测到诱饵方块交互）"));
        assertTrue(hits.toString().contains("[bob] kicked: [ADSAntiray2] 检测到X-Ray作弊行为"));
        assertTrue(data("kicks", "bob").exists());
    }
}
