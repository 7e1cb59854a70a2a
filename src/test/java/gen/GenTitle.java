package gen;

import static gen.Asm.*;

import java.io.IOException;

/**
 * main.scr: the title, run in paint (state 32). memory[100] is the selected entry: new game,
 * continue (only when save slot 0 exists), quit.
 */
class GenTitle {
    static void write() throws IOException {
        Asm a = new Asm();
        // with music on (register 30) the title plays /start.mid, the map's track, so a new game
        // after a lost battle does not keep the battle's /fire.mid as its track
        a.op(33, reg(30));
        a.op(4, to("frame"));
        a.op(95, word(0), text("/start.mid"), lit(60), lit(-1));
        a.label("frame");
        a.op(35, lit(1), lit(200), lit(220), lit(255));                 // palette 1: background
        a.op(35, lit(2), lit(40), lit(40), lit(160));                   // palette 2: cursor
        a.op(36, lit(0), lit(0), reg(0), reg(1), lit(1), lit(1), lit(0), lit(0), lit(0), lit(0));
        a.op(20, mem(100), lit(24));                                    // stack 0 = sel * 24
        a.op(18, stk(0), lit(88));                                      // stack 1 = cursor y
        a.op(36, lit(40), stk(1), lit(96), lit(22), lit(2), lit(0), lit(0), lit(0), lit(0), lit(0));
        textLine(a, "Ast2 RPG", 60, 40);
        textLine(a, "新游戏", 60, 90);
        textLine(a, "继续", 60, 114);
        textLine(a, "退出", 60, 138);
        // down (mask 2) and up (mask 1) move the cursor round the three entries
        a.op(8, word(2), mem(101));
        a.op(28, mem(101), lit(0));
        a.op(4, to("up"));
        a.op(18, mem(100), lit(1));
        a.op(22, stk(0), lit(3));
        a.op(34, mem(100), stk(1));
        a.label("up");
        a.op(8, word(1), mem(101));
        a.op(28, mem(101), lit(0));
        a.op(4, to("fire"));
        a.op(18, mem(100), lit(2));
        a.op(22, stk(0), lit(3));
        a.op(34, mem(100), stk(1));
        a.label("fire");
        a.op(8, word(16), mem(101));
        a.op(28, mem(101), lit(0));
        a.op(4, to("end"));
        a.op(27, mem(100), lit(0));
        a.op(4, to("notNew"));
        a.op(111, lit(2));                                              // new game
        a.label("notNew");
        a.op(27, mem(100), lit(1));
        a.op(4, to("quit"));
        a.op(86, mem(102), lit(0));                                     // slot 0 saved?
        a.op(24, mem(102), lit(0));
        a.op(4, to("end"));
        a.op(111, lit(3));                                              // continue
        a.label("quit");
        a.op(13);
        a.label("end");
        a.op(75);                                                       // one step per key press
        a.op(16);
        a.op(10, to("frame"));
        a.save("main.scr");
    }

    /** Op 72: a text view of one line at (x, y), drawn every frame. */
    static void textLine(Asm a, String s, int x, int y) {
        a.op(72, mem(103), text(s), lit(x), lit(y), lit(80), lit(20), lit(-1), lit(-1), lit(-1), lit(0), lit(0), lit(0), lit(0), lit(0));
    }
}
