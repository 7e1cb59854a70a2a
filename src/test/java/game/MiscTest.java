/*
 * Starts one emulator for the whole class and runs the tests in name order, each continuing from
 * where the last one left off. The host pauses and resumes on the title, then taps on the touch
 * bar act as key presses and releases and start a new game that walks. Holding down then reaches
 * the NPC, whose demo.scr makes an SMS purchase and plays an effect. The helpers tap at a point,
 * read the canvas subState and join the dialogue lines into one string for text checks.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * One emulator for the class, in order: pause on the title, taps that start a new game and walk,
 * then the NPC's 特效 choice (demo.scr): the SMS purchase and the effect.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiscTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        assertTrue("title", Emu.waitState(32));
    }

    @Test
    public void a_hostPauseShowsThePauseScreenAndAnyKeyResumes() throws Exception {
        // The screen object is kept so the check after resuming can show that the same one is
        // still in use.
        Object screen = Emu.field(Emu.midlet, "myScreen");
        MIDletAccess host = MIDletBridge.getMIDletAccess(Emu.midlet);
        host.pauseApp();
        Emu.frames(10);
        host.startApp();
        Emu.frames(3);
        assertSame("no second screen", screen, Emu.field(Emu.midlet, "myScreen"));
        assertEquals("paused", 1, Emu.state());
        // Pixel (5, 5) is 0 on the pause screen but the title background once a key resumes the
        // game.
        assertEquals("pause screen", 0, Emu.pixel(Emu.screen(), 5, 5));
        Emu.key('5');
        assertEquals("one key resumes the title", 32, Emu.state());
        assertEquals("title drawn again", 0xC8DCFF, Emu.pixel(Emu.screen(), 5, 5));
    }

    @Test
    public void b_aTapIsItsZonesKeyAndTheReleaseItsRelease() throws Exception {
        // The touch bar lies below the play area, so play height + 5 is inside it; x picks the
        // zone, here 37 for up, 62 for down and 170 for right soft.
        int bar = (Short) Emu.field(Emu.type("PhoneConfig"), "height") + 5;
        tap(62, bar);
        assertEquals("the down zone moved the title cursor", 1, Emu.memory()[100]);
        tap(37, bar);
        assertEquals("the up zone moved it back", 0, Emu.memory()[100]);
        // (88, 100) lies in the play area above the bar, where a tap counts as fire.
        tap(88, 100);
        assertTrue("a tap on the play area is fire: new game", Emu.waitState(3));
        Object player = Emu.call(Emu.field(Emu.canvas, "gameState.entityManager"), "get", 0);
        // Press and release are split so the down zone stays held for three frames and the player
        // walks.
        Emu.call(Emu.canvas, "pointerPressed", 62, bar);
        Emu.frames(3);
        Emu.call(Emu.canvas, "pointerReleased", 62, bar);
        Emu.frames(2);
        int y = (Integer) Emu.field(player, "posY");
        assertTrue("held down zone walks down: " + y, y > 80);
        // Four more frames after the release must leave y where it stood.
        Emu.frames(4);
        assertEquals("its release stops the walk", y, Emu.field(player, "posY"));
    }

    @Test
    public void c_smsPurchaseAnswersUnpaidAndTheScriptGoesOn() throws Exception {
        Emu.hold(-2, 15);
        // Fires up to 15 times until demo.scr runs; while a five-entry option menu is up, two
        // DOWNs move its cursor before the fire picks an entry.
        for (int i = 0; i < 15 && !"demo.scr".equals(Emu.field(Emu.type("ScriptVm"), "instance.currentCode.scriptName")); i++) {
            if (subState() == 4 && (Integer) Emu.field(Emu.canvas, "optionMenu.count") == 5) {
                Emu.key(-2);
                Emu.key(-2);
            }
            Emu.key(-5);
        }
        Emu.key(-5);
        assertEquals("op 74 wrote 0", 0, Emu.memory()[340]);
        assertTrue("the unpaid branch", dialog().contains("未付费"));
        Emu.key(-5);
        // memory[341] holds 1 after the -1 answer, although no message was sent.
        assertEquals("-1 writes 1 without sending", 1, Emu.memory()[341]);
        assertTrue(dialog().contains("已购买的项目：1"));
    }

    @Test
    public void d_theRightSoftZoneIsReleased() throws Exception {
        int bar = (Short) Emu.field(Emu.type("PhoneConfig"), "height") + 5;
        // A full tap on the right soft zone must leave no bit set in pressedMask.
        tap(170, bar);
        assertEquals("right soft released", 0, Emu.field(Emu.type("PhoneConfig"), "pressedMask"));
    }

    @Test
    public void e_theEffectPlaysItsCountAndTheScriptGoesOn() throws Exception {
        Emu.key(-5);
        Set<Integer> repeatsLeft = new HashSet<Integer>();
        // Samples every 50 ms, at most 60 times, until an effect value has been seen and subState
        // has left 6.
        for (int i = 0; i < 60 && (repeatsLeft.isEmpty() || subState() == 6); i++) {
            if (subState() == 6) {
                repeatsLeft.add((Integer) Emu.field(Emu.canvas, "effectRepeats"));
            }
            Thread.sleep(50);
        }
        // Three plays count the repeats left down as 2, 1 and 0, and each value must have been
        // seen.
        assertEquals("three plays", new HashSet<Integer>(Arrays.asList(2, 1, 0)), repeatsLeft);
        Emu.frames(2);
        // memory[346] being 3 shows that the script went on after the effect.
        assertEquals("the script went on", 3, Emu.memory()[346]);
    }

    /**
     * Press, three frames, release, three frames, so that both the key and its release are handled
     * before the next step.
     */
    static void tap(int x, int y) throws Exception {
        Emu.call(Emu.canvas, "pointerPressed", x, y);
        Emu.frames(3);
        Emu.call(Emu.canvas, "pointerReleased", x, y);
        Emu.frames(3);
    }

    static int subState() throws Exception {
        return ((Number) Emu.field(Emu.type("MainCanvas"), "subState")).intValue();
    }

    static String dialog() throws Exception {
        // Arrays.toString joins the lines so that a contains check can find a phrase on any of
        // them.
        return Arrays.toString((String[]) Emu.field(Emu.type("ScriptVm"), "instance.widget.lines"));
    }
}
