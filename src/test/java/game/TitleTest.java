/*
 * Starts the emulator and checks that main.scr runs in title state 32 and fills the background;
 * separately reads a UTF-16 string that begins with a byte order mark.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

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

    @Test
    public void aStringAfterAByteOrderMarkIsRead() throws Exception {
        Emu.start();
        // The reader has to pass over the two leading mark bytes and still return the text OK.
        byte[] bytes = {(byte) 0xFE, (byte) 0xFF, 0, 4, 'O', 0, 'K', 0};
        assertEquals("OK", Emu.call(Emu.type("ResourceLoader"), "readUtf16String", new DataInputStream(new ByteArrayInputStream(bytes))));
    }
}
