/*
 * Drives the running game only through Emu: keys go to the canvas, and progress is read from the
 * top of the game-state stack (32 title, 3 map, 29 battle) and from the battle screen's own state
 * field. All tests share the one game that newGame starts, so each begins where the previous one
 * left off. The name-ascending order is therefore required, and a test fails when an earlier one
 * stops somewhere else.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles of GenBattle: a random encounter (ml0.scr) fights one bandit, the talk's 战斗 two. The
 * bandit acts first and hits the level-1 player for 34, the player's attack takes 6 of its 12 HP.
 * The tests play on from one another: magic, then a defeat back to the title, then a new game won.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Key codes as passed to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static final int HP = 2, MP = 4, LEVEL = 1, MONEY = 12, EXP = 14;

    @BeforeClass
    public static void newGame() throws Exception {
        // start runs only once per JVM; the title wait and FIRE below lead from the title into a
        // new game on the map.
        Emu.start();
        assertTrue(Emu.waitState(32));
        Emu.key(FIRE);
        assertTrue("on the map", Emu.waitState(3));
    }

    static Object battle() throws Exception {
        return Emu.field(Emu.type("MainCanvas"), "battleScreen");
    }

    static int battleState() throws Exception {
        return (Integer) Emu.field(battle(), "state");
    }

    /** Waits up to ten seconds for the battle screen's state. */
    static boolean waitBattle(int want) throws Exception {
        for (int i = 0; i < 100; i++) {
            // The game state is tested first, so battleState is not read while no battle screen is
            // set.
            if (Emu.state() == 29 && battleState() == want) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    static Object player() throws Exception {
        // The tests treat entity 0 of the entity manager as the player.
        return Emu.call(Emu.field(Emu.canvas, "gameState.entityManager"), "get", 0);
    }

    static int stat(Object role, int code) throws Exception {
        // The code is cast to byte so that the boxed argument fits getStat's byte parameter.
        return (Integer) Emu.call(role, "getStat", (byte) code);
    }

    static Object enemy(int i) throws Exception {
        return ((Object[]) Emu.field(battle(), "enemyUnits"))[i];
    }

    /** Walks into the wall until the step count runs the random encounter of ml0.scr. */
    static void encounter() throws Exception {
        Emu.hold(UP, 60);
        assertTrue("battle state", Emu.waitState(29));
        // Script memory word 1 is -1 in a random encounter.
        assertEquals("a random encounter", -1, Emu.memory()[1]);
        assertNotNull("op 113 built the battle screen", battle());
    }

    /** Keys through the victory message and the rewards until the map is back. */
    static void leaveVictory() throws Exception {
        // At most ten presses, stopping as soon as the top state leaves 29.
        for (int i = 0; i < 10 && Emu.state() == 29; i++) {
            Emu.key(FIRE);
        }
        assertTrue("back on the map", Emu.waitState(3));
    }

    @Test
    public void a_magicSpendsMpRunsMagicScrAndIsRefusedWhenShort() throws Exception {
        encounter();
        assertTrue("command cross", waitBattle(8));
        // The bandit's 34 damage leaves 100 - 34 = 66 of the new player's HP.
        assertEquals("the bandit hit first", 66, stat(player(), HP));
        Emu.key(LEFT);
        Emu.key(FIRE);
        assertEquals("spell list", 13, battleState());
        Emu.key(FIRE);
        assertEquals("target", 28, battleState());
        Emu.key(FIRE);
        assertEquals("MP spent", 8, stat(player(), MP));
        assertTrue("next turn", waitBattle(8));
        // The fire ball deals 6 + 5 x 1 = 11 to the bandit's 12 HP, leaving 1.
        assertEquals("fire ball: 6 + 5 x level", 1, stat(enemy(0), HP));
        assertTrue("magic.scr drew the cast", Emu.memory()[905] > 0);
        // With 8 MP left the same spell is refused, and the option menu shows the refusal line.
        Emu.key(FIRE);
        Emu.key(FIRE);
        assertEquals("refused", 34, battleState());
        assertEquals("法力不够", ((String[]) Emu.field(Emu.type("MainCanvas"), "optionMenu.lines"))[0]);
        assertEquals("nothing spent", 8, stat(player(), MP));
        Emu.key(FIRE);
        assertEquals("back to the commands", 8, battleState());
        // RIGHT moves the cross off magic; the attack takes 6 from the bandit's last 1 HP and wins
        // the battle (state 14).
        Emu.key(RIGHT);
        Emu.key(FIRE);
        Emu.key(FIRE);
        assertTrue("won", waitBattle(14));
        leaveVictory();
    }

    @Test
    public void b_defeatOffersReviveThenGameOverReturnsToTheTitle() throws Exception {
        // Test a left the player on the map; walking down reaches the NPC, and FIRE is pressed
        // until the map state returns.
        Emu.hold(DOWN, 20);                                     // bumps into the NPC
        for (int i = 0; i < 3 && Emu.state() != 3; i++) {
            Emu.key(FIRE);
        }
        Emu.key(FIRE);                                          // talk: the task offer
        // FIRE pages the task dialogue while subState stays 1, at most six times.
        for (int i = 0; i < 6 && (Byte) Emu.field(Emu.type("MainCanvas"), "subState") == 1; i++) {
            Emu.key(FIRE);
        }
        // DOWN and FIRE decline the task; the following FIRE, DOWN and FIRE pick the battle option
        // from the talk.
        Emu.key(DOWN);
        Emu.key(FIRE);                                          // declined
        Emu.key(FIRE);
        Emu.key(DOWN);
        Emu.key(FIRE);                                          // 战斗
        assertTrue("battle state", Emu.waitState(29));
        assertEquals("two bandits", 2, ((Object[]) Emu.field(battle(), "enemyUnits")).length);
        assertTrue("the first hit kills the level-2 player", waitBattle(36));
        assertEquals(0, stat(player(), HP));
        assertEquals("revive offered: money 20", "是否复活", ((String[]) Emu.field(Emu.type("MainCanvas"), "optionMenu.lines"))[0]);
        // DOWN and FIRE refuse to revive, which leads to game over (state 2) and then, on FIRE, to
        // the title.
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertEquals("game over", 2, battleState());
        Emu.key(FIRE);
        assertTrue("the title", Emu.waitState(32));
    }

    @Test
    public void c_winByAttackingGivesTheRewardsAndReturnsToTheMap() throws Exception {
        // FIRE on the title starts a new game, so the player is again level 1 with 100 HP.
        Emu.key(FIRE);                                          // new game
        assertTrue(Emu.waitState(3));
        // SOFT1 opens the menu, three UPs and two FIREs turn music on in the settings, and SOFT2
        // closes it.
        Emu.key(SOFT1);                                         // menu, 设置: music on
        Emu.key(UP);
        Emu.key(UP);
        Emu.key(UP);
        Emu.key(FIRE);
        Emu.key(FIRE);
        Emu.key(SOFT2);
        assertTrue(Emu.waitState(3));
        Object music = Emu.field(Emu.canvas, "gameState.midiPlayer");
        encounter();
        Object bandit = enemy(0);
        // Each attack takes 12 x 1 - 2 x 3 = 6 from the bandit's 12 HP: 6 are left after the first
        // attack, and 0 and a win (state 14) follow the second.
        for (int hits = 1; hits <= 2; hits++) {
            assertTrue("command cross", waitBattle(8));
            Emu.key(FIRE);
            assertEquals("choose the target", 9, battleState());
            Emu.key(FIRE);
            assertTrue("the attack ends", waitBattle(hits == 1 ? 8 : 14));
            assertEquals("fire.scr 9: 12 x 1 - 2 x 3", 12 - 6 * hits, stat(bandit, HP));
        }
        // The bandit hits once per round: 100 - 2 x 34 = 32.
        assertEquals("two bandit hits", 32, stat(player(), HP));
        assertEquals("battle music /fire.mid", 1, Emu.field(music, "currentTrack"));
        Emu.key(FIRE);
        assertEquals("reward messages", 31, battleState());
        assertEquals("newest first: the level-up", "升级了", ((String[]) Emu.field(Emu.type("MainCanvas"), "optionMenu.lines"))[1]);
        leaveVictory();
        Object player = player();
        assertEquals("money", 20, stat(player, MONEY));
        assertEquals("exp", 100, stat(player, EXP));
        assertEquals("level-up by fire.scr 10", 2, stat(player, LEVEL));
        // Index 63 of the list menu's values holds the dropped item's count, 2 after this battle.
        assertEquals("the drop: 金创药", 2, ((int[]) Emu.field(Emu.canvas, "gameState.listMenu.values"))[63]);
        assertNull("battle screen dropped", battle());
        Emu.frames(5);
        assertEquals("the map's music back", 0, Emu.field(music, "currentTrack"));
        assertNotNull(Emu.field(music, "player"));
        assertNotNull("map buffer rebuilt", Emu.field(Emu.type("SceneManager"), "currentScene.buffer"));
        // Cursor slot 10 is gone, so battle.scr kept running after op 113 built the screen.
        assertNull("battle.scr went on after op 113 and removed its cursor slot",
                Emu.call(Emu.field(Emu.canvas, "gameState.slotTable"), "get", 10));
    }

    /** Numbers as op 88 draws them: every digit past a smaller width, and a signed number filling a larger one. */
    @Test
    public void d_numbersKeepEveryDigitAndFillTheirWidth() throws Exception {
        Graphics g = Image.createImage(176, 208).getGraphics();
        Class<?> images = Emu.type("ImageManager");
        // 12345 drawn at width 2 still draws all five digits, the last one at x = 4 cells.
        Emu.call(images, "drawNumber", g, 6, 12345, 0, 0, true, 2, false, false, 0);
        int cell = (Integer) Emu.field(images, "digitRect.width");
        assertEquals("fifth digit", 4 * cell, Emu.field(images, "lastDrawRect.x"));
        // 42, signed, at width 5 fills the width with a sign, two zeros and two digits, again
        // ending at 4 cells.
        Emu.call(images, "drawNumber", g, 6, 42, 0, 0, true, 5, true, true, 0);
        assertEquals("sign, two zeros, two digits", 4 * cell, Emu.field(images, "lastDrawRect.x"));
    }
}
