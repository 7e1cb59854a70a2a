/*
 * Drives the menu and its screens by key presses in one running game, so the tests depend on each
 * other's results: c_ leaves the herb bought in the shop, and e_ saves with it, sells it and loads
 * it back. entry(k) brings the game to the map from the title or from where it is, opens the menu
 * with the left soft key and moves down k rows before firing. Small helpers read the player, the
 * money stat and owned goods counts through the emulator's reflection calls.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu (menu.scr) and its screens, driven by keys in one game: the entries in order are
 * 物品, 装备, 状态, 任务, 商店, 出售, 存档, 读档, 设置, 工具, 重新开始. Runs in name order; quitting is last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Game key codes passed to Emu.key and Emu.hold; the other test classes use the same values
     * without names.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** From the title (new game) or the map, opens menu entry k. */
    static void entry(int k) throws Exception {
        Emu.start();
        // If the title (state 32) is current, fire starts a new game; otherwise the map is assumed
        // to be up already and the wait for state 3 returns at once.
        if (Emu.state() == 32) {
            Emu.key(FIRE);
        }
        assertTrue("map", Emu.waitState(3));
        Emu.frames(3);                                  // the fire that started the game is let go
        Emu.key(SOFT1);
        // Each DOWN moves one menu row, so k counts rows from 0 (物品) to 10 (重新开始); entry(5), for
        // example, opens 出售.
        for (int i = 0; i < k; i++) {
            Emu.key(DOWN);
        }
        Emu.key(FIRE);
    }

    /**
     * Entity 0 of the entity manager is the player.
     */
    static Object player() throws Exception {
        return Emu.call(Emu.field(Emu.canvas, "gameState.entityManager"), "get", 0);
    }

    static int money() throws Exception {
        // Stat code 12 is money, the code DataGen gives 金钱 in the role setup table.
        return ((Number) Emu.call(player(), "getStat", (byte) 12)).intValue();
    }

    static int owned(int id) throws Exception {
        // The values array holds the owned count of each goods id, indexed by the id itself.
        return ((int[]) Emu.field(Emu.canvas, "gameState.listMenu.values"))[id];
    }

    /** Waits for the game loop (MainCanvas.run) to leave every thread. */
    static boolean waitLoopEnd() throws Exception {
        // Polls at most 50 times, advancing one frame between checks; false means MainCanvas.run
        // was still on some thread's stack after the last check.
        for (int i = 0; i < 50; i++) {
            boolean running = false;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement e : stack) {
                    // A match on any frame of any live thread counts as running.
                    running |= e.getClassName().equals("unnamed.MainCanvas") && e.getMethodName().equals("run");
                }
            }
            if (!running) {
                return true;
            }
            Emu.frames(1);
        }
        return false;
    }

    @Test
    public void a_menuOpensOnTheLeftSoftKeyAndCancels() throws Exception {
        Emu.start();
        Emu.waitState(32);
        Emu.key(FIRE);
        assertTrue(Emu.waitState(3));
        Emu.frames(3);
        Emu.key(SOFT1);
        assertEquals("menu.scr in state 24", 24, Emu.state());
        // memory[1] is the value the menu script reads to tell how it was opened.
        assertEquals("opened by the left soft key", 0, Emu.memory()[1]);
        assertEquals("system menu up", (byte) 5, Emu.field(Emu.type("MainCanvas"), "subState"));
        Emu.key(SOFT2);
        assertTrue("back on the map", Emu.waitState(3));
    }

    /** Centred boxes stay centred when measured again, bottom-centred ones too; a reset menu starts at its top. */
    @Test
    public void aa_centredMenusStayOnTheScreenAndAResetMenuStartsAtItsTop() throws Exception {
        Emu.start();
        // The expected x of a centred box is halfWidth minus half its inner width; with halfWidth
        // 88 and an inner width of 60 that is 58.
        int half = (Short) Emu.field(Emu.type("PhoneConfig"), "halfWidth");
        Object menu = Emu.create("PopupMenu", 0, 0, false, 3);
        Emu.call(menu, "measure", (byte) 0);
        // Measured twice so that measuring an already placed box must not move it.
        Emu.call(menu, "measure", (byte) 0);
        assertEquals("centre, measured again", half - ((Integer) Emu.field(menu, "innerWidth") >> 1), Emu.field(menu, "x"));
        // Flag 33 builds the bottom-centred box, which must use the same centring x.
        menu = Emu.create("PopupMenu", 0, 0, false, 33);
        Emu.call(menu, "measure", (byte) 0);
        assertEquals("bottom centre", half - ((Integer) Emu.field(menu, "innerWidth") >> 1), Emu.field(menu, "x"));
        menu = Emu.create("PopupMenu", 30, 0, false, 3);
        // Thirty rows do not fit on one page, so moving up from the first row to the last one must
        // scroll the list.
        for (int i = 0; i < 30; i++) {
            Emu.call(menu, "addItem", "物品" + i, (byte) i);
        }
        Emu.call(menu, "measure", (byte) 0);
        Emu.call(menu, "selectPrevious");
        assertTrue("scrolled to the last page", (Integer) Emu.field(menu, "scrollOffset") > 0);
        Emu.call(menu, "reset");
        assertEquals(0, Emu.field(menu, "scrollOffset"));
    }

    @Test
    public void b_itemScreenListsOwnedGoodsAndCancels() throws Exception {
        entry(0);
        assertTrue("screen state", Emu.waitState(53));
        assertEquals("item.scr", Emu.field(Emu.type("ScriptVm"), "instance.currentCode.scriptName"));
        // memory[318] holds the number of listed goods: the three starting goods, 63 to 65.
        assertEquals("goods 63-65 listed", 3, Emu.memory()[318]);
        assertEquals("screen background", 0xC8DCFF, Emu.pixel(Emu.screen(), 5, 100));
        Emu.key(SOFT2);
        assertTrue("back on the map", Emu.waitState(3));
    }

    @Test
    public void c_sellThenBuyRefusedWhenPoor() throws Exception {
        // The first fire on the sell screen sells the first listed good, 63, for 10, which makes
        // money exactly 10 from a start of 0.
        entry(5);
        assertTrue(Emu.waitState(53));
        Emu.key(FIRE);                                  // sells 金创药 (63) for 10
        assertEquals(0, owned(63));
        assertEquals(10, money());
        Emu.key(SOFT2);
        entry(4);
        assertTrue(Emu.waitState(53));
        Emu.key(FIRE);                                  // 伤药 (0) costs 30: refused
        assertEquals(0, owned(0));
        assertEquals(10, money());
        // DOWN moves from 伤药 (0) to 草药 (1), the next shop row.
        Emu.key(DOWN);
        Emu.key(FIRE);                                  // buys 草药 (1) for 10
        assertEquals(1, owned(1));
        assertEquals(0, money());
        Emu.key(SOFT2);
        assertTrue(Emu.waitState(3));
    }

    @Test
    public void d_loadWithoutSaveGoesOn() throws Exception {
        // d_ runs before e_, so no save exists yet, and loading has to leave the menu up in state
        // 24.
        entry(7);
        assertEquals("menu still up, not stuck loading", 24, Emu.state());
        Emu.key(SOFT2);
        assertTrue(Emu.waitState(3));
    }

    @Test
    public void e_saveThenLoadRestoresPlaceAndItems() throws Exception {
        // 存档 writes the record store "ast2game0" and returns straight to the map.
        entry(6);
        assertTrue(Emu.waitState(3));
        assertTrue("record written", (Boolean) Emu.call(Emu.type("RecordStoreUtil"), "hasRecords", "ast2game0"));
        int x = (Integer) Emu.field(player(), "posX");
        int count = owned(1);
        // Both the position and the herb count are changed after saving, so the later load has to
        // restore each of them.
        Emu.hold(RIGHT, 4);
        assertTrue("moved", x != (Integer) Emu.field(player(), "posX"));
        entry(5);                                       // sell the 草药 (1), first in the list
        assertTrue("sell screen", Emu.waitState(53));
        Emu.key(FIRE);
        assertEquals(count - 1, owned(1));
        Emu.key(SOFT2);
        // 读档 now finds the save made above and must bring back the saved x and herb count.
        entry(7);
        assertTrue("map after load", Emu.waitState(3));
        assertEquals("place", x, Emu.field(player(), "posX"));
        assertEquals("item count", count, owned(1));
    }

    /** A save made with no map current holds only the -1 marker; loading it reads no further. */
    @Test
    public void e2_aSaveWithoutAMapLoadsWithoutReadingOn() throws Exception {
        Emu.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The -1 marker is followed by a 7 standing for whatever comes next in a real save.
        out.writeInt(-1);
        out.writeInt(7);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Emu.call(Emu.create("SceneManager", 2), "loadState", in);
        // loadState must read only the marker, so the next int left in the stream is still 7.
        assertEquals("the next part's data", 7, in.readInt());
    }

    @Test
    public void f_restartToTitleThenQuit() throws Exception {
        // 重新开始 goes back to the title running main.scr; UP from the first title entry lands on 退出.
        entry(10);
        assertTrue("title again", Emu.waitState(32));
        assertEquals("main.scr", Emu.field(Emu.type("ScriptVm"), "instance.currentCode.scriptName"));
        Emu.key(UP);                                    // 退出
        Emu.key(FIRE);
        assertTrue("game loop ended", waitLoopEnd());
    }
}
