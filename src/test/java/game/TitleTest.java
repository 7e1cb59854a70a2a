package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TitleTest {
    @Test
    public void startsOnTheTitleDrawnByMainScr() throws Exception {
        Emu.start();
        assertTrue("title state 32", Emu.waitState(32));
        assertEquals("main.scr", Emu.field(Emu.type("ScriptVm"), "instance.currentCode.scriptName"));
        Emu.frames(5);
        Image screen = Emu.screen();
        assertEquals("background filled by op 36", 0xC8DCFF, Emu.pixel(screen, 5, 5));
    }
}
