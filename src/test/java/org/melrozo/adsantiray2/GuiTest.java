/*
 * Exercises the plug-in's chest menus: the admin panel from adsar guiop, the report chest from
 * adsar report, and the chests they open. look prints a chest as its title, then one line per
 * filled slot in the form "slot MATERIAL name | lore". click fires an inventory click at a slot,
 * so the tests assert on slot numbers and texts. alice is op, while bob and carol are plain
 * players. carol starts at violation level 30, so her head is marked suspicious.
 */
package org.melrozo.adsantiray2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuiTest extends ServerTest {
    @BeforeEach
    void players() {
        run("join alice op", "join bob", "join carol", "adsar setvl carol 30");
    }

    private String submitReport() {
        // In bob's chest the other players fill slots 9 and 10, so 10 picks carol, 40 picks
        // AutoTool and 42 submits.
        return run("as bob adsar report", "click bob 10", "click bob 40", "click bob 42");
    }

    @Test
    void adminPanelShowsStatusHeadsAndButtonsAndKeepsItsItems() {
        run("as alice adsar guiop");
        String look = run("look alice");
        assertTrue(look.startsWith("[alice] ADSAntiray2 Admin Panel\n"
                + "  4 NAME_TAG ADSAntiray2 Admin Panel | Status: Enabled | Sensitivity: 6/10 |  | Click player head"));
        // Heads follow the join order from slot 9: alice 9, bob 10, carol 11.
        assertTrue(look.contains("\n  9 PLAYER_HEAD alice | Violation Level: 0 | Suspicion Score: 0.0% | Normal Behavior"));
        // Level 30 is enough to label carol a suspicious player.
        assertTrue(look.contains("\n  11 PLAYER_HEAD carol | Violation Level: 30 | Suspicion Score: 0.0% | Suspicious Player"));
        assertTrue(look.contains("\n  40 LEVER Control Options | Left Click: Reload Config"));
        assertTrue(look.contains("\n  42 REDSTONE Advanced Options"));
        assertTrue(look.endsWith("\n  44 WRITTEN_BOOK Report Management (0) | Pending Reports: 0 |  | Click to view all reports"));
        run("click alice 4");
        // The look is unchanged after the click, so the plug-in cancelled it; an uncancelled click
        // would have emptied slot 4.
        assertEquals(look, run("look alice"));
        run("hold bob diamond_pickaxe", "click bob 0");
        // With no plug-in menu open, look on bob lists only his inventory title and no filled
        // slot.
        assertEquals("[bob] Inventory", run("look bob"));
    }

    @Test
    void headClickSendsThePlayersDetails() {
        String details = run("as alice adsar guiop", "click alice 11");
        assertTrue(details.contains("[alice] ===== carol Detailed Information =====\n[alice] World: world\n"
                + "[alice] Violation Level: 30\n[alice] Suspicion Score: 0.0%\n[alice] Mineral Mining: 0 times"));
        assertTrue(details.contains("[alice] FVD: 0.00"));
        assertTrue(details.contains("[alice] Recommendation: Normal behavior"));
    }

    @Test
    void controlButtonReloadsOrToggles() {
        run("as alice adsar guiop");
        assertTrue(run("click alice 40").endsWith("[alice] Config reloaded!"));
        // A right click on the lever toggles the plug-in instead of reloading the config.
        assertEquals("[alice] Plugin status disabled", run("click alice 40 right"));
        assertFalse(run("break bob 5 30 5 diamond_ore").contains("挖掘了"));
        assertEquals("[alice] Plugin status enabled", run("click alice 40 right"));
    }

    @Test
    void advancedSettingsAndReportManagementChests() {
        run("as alice adsar guiop", "click alice 42");
        assertEquals("[alice] ADSAntiray2 Advanced Settings\n"
                + "  12 REDSTONE Detection Sensitivity: 6/10 | Left Click to increase | Right Click to decrease |  "
                + "| 1 = Least Sensitive, 10 = Most Sensitive\n"
                + "  14 NOTE_BLOCK Alert Threshold Settings | Low Alert: 30.0% | High Alert: 60.0% |  "
                + "| Click to adjust thresholds", run("look alice"));
        run("as alice adsar guiop", "click alice 44");
        // With no reports, a placeholder paper sits in slot 22.
        assertTrue(run("look alice").contains("\n  22 PAPER No Pending Reports"));
        submitReport();
        run("as alice adsar guiop", "click alice 44");
        assertTrue(run("look alice").contains("\n  0 PLAYER_HEAD bob reported carol | Report Type: AutoTool | Time: "));
    }

    @Test
    void reportChestListsOtherPlayersAndButtons() {
        run("as bob adsar report");
        String look = run("look bob");
        assertTrue(look.startsWith("[bob] Report Suspicious Player\n  4 BOOK Report Suspicious Player"));
        assertTrue(look.contains("\n  9 PLAYER_HEAD alice | Violation Level: 0 | Suspicion Score: 0.0%\n"
                + "  10 PLAYER_HEAD carol | Violation Level: 30 | Suspicion Score: 0.0%\n"
                + "  38 DIAMOND_ORE Report X-Ray"));
        assertTrue(look.contains("\n  40 IRON_PICKAXE Report AutoTool"));
        // Submit stays unavailable until both a player and a reason are chosen.
        assertTrue(look.contains("\n  42 EMERALD_BLOCK Submit Report (Unavailable)"));
        assertTrue(look.endsWith("\n  44 PAPER Report History | View your previous reports |  | Total 0 records"));
    }

    @Test
    void reportNeedsAPlayerAndReasonThenGoesToAdminsOncePerCooldown() {
        run("as bob adsar report");
        // A reason cannot be picked before a player, and submitting needs both.
        assertEquals("[bob] Please select player and report reason first!", run("click bob 42"));
        assertEquals("[bob] Please select a player to report first!", run("click bob 38"));
        assertTrue(run("click bob 10").startsWith("[bob] Selected player to report: carol\n"));
        assertTrue(run("look bob").contains("\n  10 PLAYER_HEAD carol | Violation Level: 30 | Suspicion Score: 0.0% |  | ✓ Selected"));
        assertTrue(run("click bob 38").startsWith("[bob] Selected report reason: X-Ray\n"));
        // The report is relayed to op alice, and bob's chest closes, as the next look shows.
        assertEquals("[alice] [DBI] bob reported player  carol (X-Ray)\n"
                + "[bob] Report submitted! Thank you for your feedback", run("click bob 42"));
        assertEquals("[bob] Inventory", run("look bob"));
        assertTrue(data("reports", "bob").exists());

        // A second report within the cooldown is refused.
        assertTrue(submitReport().endsWith("[bob] Report cooldown, please wait 60 seconds"));
    }

    @Test
    void historyChestReadsTheReportsBack() {
        run("as bob adsar report", "click bob 44");
        // An empty history chest holds only the back button, in slot 26, the last of three rows.
        assertEquals("[bob] Your Report History\n  26 ARROW Back", run("look bob"));
        submitReport();
        run("as bob adsar report", "click bob 44");
        String look = run("look bob");
        assertTrue(look.startsWith("[bob] Your Report History\n  0 WRITTEN_BOOK carol | Report Type: AutoTool | Time: "));
        assertTrue(look.endsWith(" |  | Status: Submitted\n  26 ARROW Back"));
    }

    /**
     * Writes n reports for bob straight into his reports file, then opens his history chest.
     */
    private String history(int entries) throws Exception {
        YamlConfiguration reports = new YamlConfiguration();
        for (int i = 0; i < entries; i++) {
            reports.set("r" + i + ".target", "carol" + i);
            reports.set("r" + i + ".type", "X-Ray");
            reports.set("r" + i + ".timestamp", 0L);
        }
        reports.save(data("reports", "bob"));
        run("as bob adsar report", "click bob 44");
        return run("look bob");
    }

    @Test
    void historyChestShowsEachEntryThatFitsBeforeTheBackButton() throws Exception {
        // 27 entries fill slots 0 to 26, so the chest grows to four rows and the back button moves
        // to slot 35.
        String look = history(27);
        assertTrue(look.contains("\n  26 WRITTEN_BOOK carol26 | "), look);
        assertTrue(look.endsWith("\n  35 ARROW Back"));
        // 60 entries exceed 54 slots, so entries 0 to 52 are shown and the back button takes slot
        // 53.
        look = history(60);
        assertTrue(look.contains("\n  52 WRITTEN_BOOK carol52 | "), look);
        assertTrue(look.endsWith("\n  53 ARROW Back"));
    }

    @Test
    void bothChestsFollowChinese() throws Exception {
        // The language setting also switches the chest titles and texts.
        config("language", "zh");
        run("as bob adsar report");
        assertTrue(run("look bob").startsWith("[bob] 举报可疑玩家\n  4 BOOK 举报可疑玩家"));
        run("as alice adsar guiop");
        assertTrue(run("look alice").startsWith("[alice] ADSAntiray2 管理面板\n  4 NAME_TAG ADSAntiray2 管理面板 | 当前状态: 启用"));
    }
}
