package gen;

import static gen.Asm.*;

import java.awt.Color;
import java.io.IOException;

/**
 * The map part: tiles, the player and NPC (images, animations, roles), /maps/0 and /maps/1 and
 * n.scr, which starts a new game on map 0. Tiles are 16 px; tile positions are (column, row).
 *
 * Map 0 (30x20 tiles): border of walls; player starts at tile (5,5) facing down; a collision
 * rectangle over tiles (10..11, 2..8) drawn as rocks on the back layer; the NPC (group 1) at tile
 * (5,9); trigger id "1" on tile (2,5). Map 1 (20x15 tiles): border of walls; trigger id "2" on
 * tile (7,7).
 */
class GenMap {
    static final int T = 16;
    static final int START_X = 5 * T, START_Y = 5 * T;

    static void write() throws IOException {
        // tiles: cell 0 floor, 1 wall; back-layer pieces: 2 rock (over the collision rectangle), 3 mark (trigger)
        DataGen.image(DataGen.IMG_TILES, 64, 16, cells(4),
                new Color(120, 200, 120), new Color(140, 90, 50), new Color(110, 110, 110), new Color(230, 210, 60));
        // eight cells: per facing up, down, left, right a standing and a stepping block
        DataGen.image(DataGen.IMG_PLAYER, 128, 16, cells(8),
                new Color(30, 30, 200), new Color(90, 90, 255), new Color(200, 30, 30), new Color(255, 100, 100),
                new Color(200, 200, 30), new Color(255, 255, 120), new Color(30, 200, 200), new Color(120, 255, 255));
        DataGen.image(DataGen.IMG_NPC, 128, 16, cells(8),
                new Color(160, 40, 160), new Color(200, 100, 200), new Color(120, 0, 120), new Color(180, 60, 180),
                new Color(160, 40, 160), new Color(200, 100, 200), new Color(120, 0, 120), new Color(180, 60, 180));
        walker(DataGen.ANIM_PLAYER, DataGen.IMG_PLAYER);
        walker(DataGen.ANIM_NPC, DataGen.IMG_NPC);

        // stats in DataGen.STAT_CODES order: name, level, hp, max hp, mp, max mp, step, speed,
        // money, class, exp, next-level exp, target
        DataGen.role(DataGen.ROLE_PLAYER, 1, new Object[] {"勇者", 1, 100, 100, 20, 20, 8, 5, 0, 2, 0, 100, 0}, new int[0][]);
        DataGen.role(DataGen.ROLE_NPC, 1, new Object[] {"村民", 1, 50, 50, 0, 0, 8, 5, 0, 1, 0, 0, 0}, new int[0][]);

        Out m0 = header(30, 20);
        // back layer, sorted by y: rocks over the collision rectangle, a mark on trigger 1
        int[][] back = new int[15][];
        for (int k = 0; k < 14; k++) {
            back[k < 6 ? k : k + 1] = new int[] {DataGen.IMG_TILES, 2, 10 * T + k % 2 * T, (2 + k / 2) * T};
        }
        back[6] = new int[] {DataGen.IMG_TILES, 3, 2 * T, 5 * T};
        m0.sprites(back);
        m0.sprites(new int[0][]).sprites(new int[0][]);                 // front, mid
        m0.s(1).s(10 * T).s(2 * T).s(2 * T).s(7 * T);                  // collision rectangles
        m0.utf16("").s(1).utf16("").s(2 * T).s(5 * T).s(T).s(T).utf16("1");  // triggers
        m0.s(1);                                                        // events: the NPC
        m0.s(DataGen.ANIM_NPC).s(5 * T).s(9 * T).b(0).b(0).b(1);        // flag 0: solid, talks
        m0.s(0).s(0).s(T).s(T);
        m0.s(DataGen.ROLE_NPC + 1).s(DataGen.ROLE_NPC).s(DataGen.SLOT_NPC);
        m0.utf16("").utf16("").utf16("").utf16("");
        m0.s(1).s(5 * T).s(9 * T).b(0).b(0).b(1);                       // one waypoint: stands, faces down
        m0.save("maps/0");

        Out m1 = header(20, 15);
        m1.sprites(new int[][] {{DataGen.IMG_TILES, 3, 7 * T, 7 * T}});  // back layer: mark on trigger 2
        m1.sprites(new int[0][]).sprites(new int[0][]);
        m1.s(0);
        m1.utf16("").s(1).utf16("").s(7 * T).s(7 * T).s(T).s(T).utf16("2");
        m1.s(0);
        m1.save("maps/1");

        Asm n = new Asm();
        n.op(46, lit(DataGen.SLOT_PLAYER), lit(DataGen.ANIM_PLAYER));
        n.op(50, lit(DataGen.ROLE_PLAYER), lit(DataGen.ROLE_PLAYER), lit(START_X), lit(START_Y), lit(1), lit(DataGen.SLOT_PLAYER));
        n.op(34, mem(0), lit(DataGen.ROLE_PLAYER));                     // memory[0]: the player's group
        n.op(2, lit(0));                                                // load map 0
        n.op(17, lit(5), lit(5));                                       // camera at tile row 5, col 5
        n.op(52, lit(DataGen.ROLE_PLAYER));                             // put the player on the map
        n.save("n.scr");
    }

    /** A map's header and tiles: walls (solid) round the edge, floor inside. */
    static Out header(int cols, int rows) throws IOException {
        Out o = new Out().i(0).packed("tiles").s(cols * T).s(rows * T).s(T).s(T);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                boolean wall = r == 0 || c == 0 || r == rows - 1 || c == cols - 1;
                o.i(DataGen.IMG_TILES << 24 | (wall ? 1 << 16 | 1 : 0));
            }
        }
        return o;
    }

    /**
     * A walking animation: frames 2k and 2k+1 are facing k's two cells (up, down, left, right);
     * body box 12x12 inside the 16x16 block. Codes 1-4 stand facing up/down/left/right, 5-8 walk.
     */
    static void walker(int id, int image) throws IOException {
        Out o = new Out().s(8);
        for (int k = 0; k < 8; k++) {
            o.s(0).s(0).s(0).s(0).s(2).s(2).s(12).s(12);
            o.sprites(new int[][] {{image, k, 0, 0}});
        }
        o.s(8);
        for (int d = 0; d < 4; d++) {
            o.b(1 + d).b(1).s(1).s(2 * d).s(200);
        }
        for (int d = 0; d < 4; d++) {
            o.b(5 + d).b(1).s(2).s(2 * d).s(120).s(2 * d + 1).s(120);
        }
        o.save("anims/" + id);
    }

    /** n cells of 16x16 in a row. */
    static int[][] cells(int n) {
        int[][] c = new int[n][];
        for (int k = 0; k < n; k++) {
            c[k] = new int[] {k * T, 0, T, T};
        }
        return c;
    }
}
