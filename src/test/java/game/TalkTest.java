/*
 * Plays map 0's NPC talk, choice, bump, hotspot and quest scenes by key presses in one game
 * started once for the class. Each test places the player with the entity property setter, then
 * presses keys; pageOn fires through dialogue pages until the script ends or a choice menu opens.
 * The tests run in name order and depend on one another: d_ leaves the player on map 1, and e_
 * starts there. The last two tests call text wrapping, a detached view and a fresh task graph
 * directly.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Talk, choice, bump, hotspot and quest on map 0 (GenTalk's scripts). The NPC (group 1) stands
 * at (80, 144); trigger 1 covers (32, 80). Each test places the player, then plays by keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest {
    static final int DOWN = -2, LEFT = -3, FIRE = -5, RIGHT_SOFT = -7;

    @BeforeClass
    public static void newGame() throws Exception {
        Emu.start();
        assertTrue(Emu.waitState(32));
        Emu.frames(5);                                          // the title drawn
        Emu.key(FIRE);
        assertTrue("on the map", Emu.waitState(3));
    }

    static Object store() throws Exception {
        return Emu.field(Emu.canvas, "gameState.entityManager");
    }

    /** Puts the player at (x, y) facing dir, through the same setter as op 55. */
    static void place(int x, int y, int dir) throws Exception {
        // Properties -2, -3 and -6 of entity 0 take x, y and the direction.
        Emu.call(store(), "setProperty", 0, (byte) -2, x);
        Emu.call(store(), "setProperty", 0, (byte) -3, y);
        Emu.call(store(), "setProperty", 0, (byte) -6, dir);
        // Two frames run so the new position is in place before the next key.
        Emu.frames(2);
    }

    static int subState() throws Exception {
        return ((Number) Emu.field(Emu.type("MainCanvas"), "subState")).intValue();
    }

    /** Fire until the script state ends or a choice menu opens. */
    static void pageOn() throws Exception {
        // Fires at most 10 times while the dialogue box (subState 1) is up; it stops on the map
        // (state 3) or when another subState, such as the choice menu 4, appears.
        for (int i = 0; i < 10 && Emu.state() != 3 && subState() == 1; i++) {
            Emu.key(FIRE);
        }
    }

    @Test
    public void a_talkOpensTheDialogueWithTheSpeaker() throws Exception {
        // (80, 128) is one 16-pixel row above the NPC at (80, 144), facing him.
        place(80, 128, 1);
        Emu.key(FIRE);
        assertEquals(22, Emu.state());
        assertEquals("dialogue box", 1, subState());
        assertEquals("村民", Emu.call(Emu.field(Emu.type("ScriptVm"), "instance.speaker.stats"), "getName", (byte) 0, false));
        // Direction 0 is the NPC turned towards the player above him.
        assertEquals("NPC faces the player", 0, Emu.field(Emu.call(store(), "get", 1), "direction"));
        pageOn();
        assertEquals("the offer's choice menu", 4, subState());
        // The right soft key leaves the offer's menu, and the next menu after more paging is left
        // the same way before the talk ends.
        Emu.key(RIGHT_SOFT);
        pageOn();
        Emu.key(RIGHT_SOFT);
        pageOn();
        assertEquals("closed", 3, Emu.state());
    }

    @Test
    public void b_choiceWritesTheIndexAndCancelMinusOne() throws Exception {
        talk();
        // DOWN moves to the second choice, so its index 1 is written.
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertEquals("拒绝 chosen", 1, Emu.memory()[300]);
        pageOn();
        assertEquals("the talk menu", 4, subState());
        Emu.key(RIGHT_SOFT);
        // Cancelling a choice menu writes -1 to the same cell instead of an index.
        assertEquals("cancelled", -1, Emu.memory()[300]);
        assertEquals("the cancel reply", "下次再聊吧。", ((String[]) Emu.field(Emu.type("ScriptVm"), "instance.widget.lines"))[0]);
        pageOn();
        assertEquals(3, Emu.state());
    }

    @Test
    public void c_bumpRunsTheBumpScriptWithTheId() throws Exception {
        // Two rows above the NPC; holding down walks the player into him.
        place(80, 112, 1);
        Emu.hold(DOWN, 5);
        assertEquals(22, Emu.state());
        assertEquals("ml0.scr", Emu.field(Emu.type("ScriptVm"), "instance.currentCode.scriptName"));
        // memory[1] holds the bumped entity's id, the NPC's group 1.
        assertEquals("bumped the NPC", 1, Emu.memory()[1]);
        pageOn();
        assertEquals(3, Emu.state());
    }

    @Test
    public void d_hotspotChangesMap() throws Exception {
        // Facing left at (64, 80), the walk enters trigger 1, which covers (32, 80).
        place(64, 80, 2);
        Emu.hold(LEFT, 4);
        assertTrue(Emu.waitState(3));
        assertEquals("map 1", 1, Emu.field(Emu.type("SceneManager"), "currentScene.mapId"));
        Object player = Emu.call(store(), "get", 0);
        // The hotspot puts the player at (32, 112) on map 1, facing right.
        assertEquals(32, Emu.field(player, "posX"));
        assertEquals(112, Emu.field(player, "posY"));
        assertEquals("facing right", 3, Emu.field(player, "direction"));
    }

    /** Back from map 1 by trigger 2, accept the task, own the herb, talk again: state 4 and the reward. */
    @Test
    public void e_taskCompletes() throws Exception {
        // On map 1, walking left from (128, 112) enters trigger 2, which leads back to map 0.
        place(128, 112, 2);
        Emu.hold(LEFT, 4);
        assertTrue(Emu.waitState(3));
        assertEquals("map 0", 0, Emu.field(Emu.type("SceneManager"), "currentScene.mapId"));
        Object tasks = Emu.field(Emu.canvas, "gameState.taskGraph");
        // The array is read once and checked again after later steps, so the checks rely on the
        // task graph updating this same array.
        byte[] states = (byte[]) Emu.field(tasks, "states");
        talk();
        // Fire picks the first choice, which accepts the task (state 2).
        Emu.key(FIRE);
        assertEquals("accepted", 2, states[0]);
        pageOn();
        Emu.key(RIGHT_SOFT);
        pageOn();
        Object player = Emu.call(store(), "get", 0);
        Object stats = Emu.field(player, "stats");
        // Money is read before completion so the reward can be checked as a difference of 100.
        int money = (Integer) Emu.call(stats, "getValue", (byte) 12);
        // Adds one herb (goods 1), which the NPC checks for on the next talk.
        Emu.call(Emu.field(Emu.canvas, "gameState.listMenu"), "addValue", 1, 1);   // the herb, as me1.scr gives it
        talk();
        assertEquals("completed", 4, states[0]);
        assertEquals("reward", money + 100, Emu.call(stats, "getValue", (byte) 12));
        // Completion takes the herb, leaving its count at 0.
        assertEquals("herb handed over", 0, ((int[]) Emu.field(Emu.canvas, "gameState.listMenu.values"))[1]);
    }

    @Test
    public void f_aCapitalMIsTextAndABoxSizedToItsTextCentresOnX() throws Exception {
        Object core = Emu.field(Emu.canvas, "gameState");
        // "HP/MP" must come back whole as one line, not split at the capital M.
        String[] lines = (String[]) Emu.call(Emu.type("TextView"), "wrapText", "HP/MP", core, null, -1, 0, -1);
        assertEquals("HP/MP", lines[0]);
        Object view = Emu.call(Emu.field(core, "widgetRegistry"), "createDetached", "村民", 88, 50, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0);
        // A box sized to its text is centred on x 88: with a width of 40 it would start at 68.
        assertEquals(88 - ((Integer) Emu.field(view, "width") >> 1), Emu.field(view, "x"));
    }

    /** A task whose requirements are met on activation is listed once, however often it is activated. */
    @Test
    public void g_aTaskActivatedAgainIsListedOnce() throws Exception {
        // A fresh task graph keeps this test apart from the game's own task states.
        Object tasks = Emu.create("TaskGraph");
        // The herb is owned before activation, so task 0 goes straight to state 3.
        Emu.call(Emu.field(Emu.canvas, "gameState.listMenu"), "addValue", 1, 1);
        Object player = Emu.call(store(), "get", 0);
        Emu.call(tasks, "activate", player, 0);
        assertEquals("requirements met", 3, ((byte[]) Emu.field(tasks, "states"))[0]);
        Emu.call(tasks, "activate", player, 0);
        // The second activation must not add the task to the active list again.
        assertEquals(1, Emu.field(tasks, "activeCount"));
    }

    /** Stands above the NPC facing him, fires and pages to the first choice menu. */
    static void talk() throws Exception {
        place(80, 128, 1);
        Emu.key(FIRE);
        pageOn();
    }
}
