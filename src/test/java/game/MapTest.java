/*
 * Starts a new game from the title with fire, then holds the up key and checks that the player
 * climbs from y 80 in whole 8-pixel steps, stops at y 16 below the wall row, keeps x 80 and is
 * drawn facing up.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
    @Test
    public void newGameWalksThePlayerUntilTheWall() throws Exception {
        Emu.start();
        assertTrue("title", Emu.waitState(32));
        Emu.key(-5);
        assertTrue("map state after n.scr", Emu.waitState(3));
        Object player = Emu.call(Emu.field(Emu.canvas, "gameState.entityManager"), "get", 0);
        assertEquals("start y", 80, Emu.field(player, "posY"));
        Emu.hold(-1, 2);
        int y = (Integer) Emu.field(player, "posY");
        // After a short hold the player must be part way up and on the 8-pixel grid, for example
        // at y 72 or 64, but not yet at the wall.
        assertTrue("moved up by steps: " + y, y < 80 && y > 16 && y % 8 == 0);
        Emu.hold(-1, 15);
        assertEquals("stopped below the wall row", 16, Emu.field(player, "posY"));
        assertEquals("x unchanged", 80, Emu.field(player, "posX"));
        assertEquals("player drawn facing up", 0x1E1EC8, Emu.pixel(Emu.screen(), 88, 24));
    }
}
