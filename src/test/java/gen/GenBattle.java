package gen;

import static gen.Asm.*;
import static gen.DataGen.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * The battle: battle.scr (started with op 45 by the map scripts), fire.scr (the commands that
 * BattleScreen runs with memory[61]), magic.scr (each frame of a cast), the enemy role, the
 * battle images and animations, and the spell in /Goods/10. The bandit's drop and the 商 list are
 * GenMenu's healing item, goods 63 (金创药).
 */
class GenBattle {
    // battle sprites of the two sides: slot keys not in the SlotTable, so op 113 builds them uncached
    static final int SLOT_PLAYER_BATTLE = 20, SLOT_ENEMY_BATTLE = 21;
    // cells of IMG_ENEMY, which holds every battle sprite
    static final int CELL_ENEMY = 0, CELL_ENEMY_HIT = 1, CELL_HERO = 2, CELL_HERO_HIT = 3, CELL_HERO_CAST = 4,
            CELL_CURSOR = 5, CELL_DUST = 6;
    static final int SPELL = 10, HEAL_ITEM = 63, REVIVE_PRICE = 10;
    // stat codes
    static final int LEVEL = 1, HP = 2, MAX_HP = 3, MONEY = 12, EXP = 14, NEXT_EXP = 15;
    // scratch cells of the battle scripts
    static final int T = 900;

    static void write() throws IOException {
        images();
        anims();
        // name, level, HP, max HP, MP, max MP, step, delay, money, kind, exp given, next exp, target:
        // faster than the player (delay 5); it hits a level-1 player for 34 and falls to two of his attacks
        role(ROLE_ENEMY, 3, new Object[] {"山贼", 3, 12, 12, 0, 0, 0, 3, 20, 0, 100, 0, 0},
                new int[][] {{0, HEAL_ITEM + 1, 100, 1, 1}});
        // attributes in setup order: power (code 2) 6, MP cost (code 4) 12, target (code 23) 0 = one enemy
        goods(SPELL, "火球", "烧伤一个敌人", new int[] {0, 0, 6, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0});
        battleScr();
        fireScr();
        magicScr();
    }

    /**
     * battle.scr: registers the cursor and move slots, sets the battle cells, then fights one
     * bandit on a random encounter (memory[1] = -1) or two when called from a talk; afterwards the
     * two slots are removed again.
     */
    static void battleScr() throws IOException {
        Asm a = new Asm();
        a.op(46, lit(SLOT_CURSOR), lit(ANIM_CURSOR));
        a.op(46, lit(SLOT_MOVE), lit(ANIM_MOVE));
        a.op(34, mem(54), lit(IMG_CORNERS));
        a.op(34, mem(56), lit(SLOT_MOVE));
        a.op(34, mem(58), lit(SLOT_CURSOR));
        a.op(34, mem(59), lit(IMG_DAMAGE));
        a.op(34, mem(60), lit(IMG_HEAL));
        a.op(34, mem(45), lit(1));                                      // exp multiplier
        a.op(27, mem(1), lit(-1));
        a.op(4, to("two"));
        a.op(113, lit(0), lit(IMG_BATTLE_BG), lit(0), lit(1), mem(0), lit(ROLE_PLAYER), lit(SLOT_PLAYER_BATTLE), lit(ANIM_PLAYER_BATTLE),
                lit(1), lit(ROLE_ENEMY), lit(ROLE_ENEMY), lit(SLOT_ENEMY_BATTLE), lit(ANIM_ENEMY_BATTLE));
        a.op(10, to("after"));
        a.label("two");
        a.op(113, lit(0), lit(IMG_BATTLE_BG), lit(0), lit(1), mem(0), lit(ROLE_PLAYER), lit(SLOT_PLAYER_BATTLE), lit(ANIM_PLAYER_BATTLE),
                lit(2), lit(ROLE_ENEMY), lit(ROLE_ENEMY), lit(SLOT_ENEMY_BATTLE), lit(ANIM_ENEMY_BATTLE),
                lit(ROLE_ENEMY + 1), lit(ROLE_ENEMY), lit(SLOT_ENEMY_BATTLE + 1), lit(ANIM_ENEMY_BATTLE));
        a.label("after");
        a.op(47, lit(SLOT_CURSOR));
        a.op(47, lit(SLOT_MOVE));
        a.save("battle.scr");
    }

    /** fire.scr: one flat block per command in memory[61]; the inputs and outputs are memory[62..67]. */
    static void fireScr() throws IOException {
        Asm a = new Asm();
        a.op(34, mem(T), lit(0));
        when(a, 0);                                                     // item list: owned goods
        a.op(62, lit(1), lit(0), lit(ITEM_COUNT - 1), lit(1));
        done(a, 0);
        when(a, 1);                                                     // use item [62] on [63]: HP + attribute 2, capped
        a.op(63, mem(T), mem(62), lit(HP));
        a.op(56, mem(T + 1), mem(63), lit(HP));
        a.op(18, mem(T), mem(T + 1));
        a.op(34, mem(T + 1), stk(0));
        a.op(56, mem(T + 2), mem(63), lit(MAX_HP));
        a.op(23, mem(T + 1), mem(T + 2));
        a.op(4, to("notFull"));
        a.op(34, mem(T + 1), mem(T + 2));
        a.label("notFull");
        a.op(55, mem(63), lit(HP), mem(T + 1));
        a.op(61, mem(T + 3), mem(62), lit(-1));
        a.op(34, mem(62), lit(0));                                      // the turn is used
        done(a, 1);
        when(a, 2);                                                     // spell list
        a.op(62, lit(0), lit(SPELL), lit(SPELL), lit(1));
        done(a, 2);
        when(a, 5);                                                     // cast start: keep the rows for magic.scr
        a.op(19, mem(66), mem(67));
        a.op(34, mem(T + 4), stk(0));                                   // bottom of the top row
        a.op(34, mem(T + 5), lit(0));                                   // cast frames
        done(a, 5);
        when(a, 6);                                                     // 商 list: the healing item, priced by attribute 12
        a.op(62, lit(0), lit(HEAL_ITEM), lit(HEAL_ITEM), lit(1));
        done(a, 6);
        when(a, 7);                                                     // 商 confirm: buy [62] when the leader can pay
        a.op(63, mem(T), mem(62), lit(MONEY));
        a.op(56, mem(T + 1), mem(0), lit(MONEY));
        a.op(34, mem(T + 6), lit(2));
        a.op(34, mem(T + 7), lit(0));
        a.op(24, mem(T + 1), mem(T));
        a.op(4, to("cannotPay"));
        a.op(19, mem(T + 1), mem(T));
        a.op(55, mem(0), lit(MONEY), stk(0));
        a.op(61, mem(T + 3), mem(62), lit(1));
        a.op(34, mem(T + 6), lit(1));
        a.label("cannotPay");
        done(a, 7);
        when(a, 8);                                                     // 商 message, 12 frames, then back to the menu
        a.op(18, mem(T + 7), lit(1));
        a.op(34, mem(T + 7), stk(0));
        a.op(27, mem(T + 6), lit(1));
        a.op(4, to("poor"));
        message(a, "买到了");
        a.op(10, to("shown"));
        a.label("poor");
        message(a, "钱不够");
        a.label("shown");
        a.op(25, mem(T + 7), lit(12));
        a.op(4, to("back"));
        a.op(10, to("end"));
        a.label("back");
        a.op(73);
        a.op(111, lit(0));
        done(a, 8);
        when(a, 9);                                                     // hit: [64] takes the amount
        a.op(56, mem(T), mem(63), lit(LEVEL));
        a.op(56, mem(T + 1), mem(64), lit(LEVEL));
        a.op(27, mem(67), lit(-1));
        a.op(4, to("spell"));
        a.op(20, mem(T), lit(12));                                      // attack: 12 x level - 2 x target level
        a.op(20, mem(T + 1), lit(2));
        a.op(19, stk(0), stk(1));
        a.op(34, mem(T + 2), stk(2));
        a.op(10, to("atLeast1"));
        a.label("spell");
        a.op(63, mem(T + 3), mem(67), lit(HP));                         // spell: power + 5 x level
        a.op(20, mem(T), lit(5));
        a.op(18, mem(T + 3), stk(0));
        a.op(34, mem(T + 2), stk(1));
        a.label("atLeast1");
        a.op(25, mem(T + 2), lit(1));
        a.op(4, to("hit"));
        a.op(34, mem(T + 2), lit(1));
        a.label("hit");
        a.op(34, mem(64), mem(T + 2));
        done(a, 9);
        when(a, 10);                                                    // level-up: exp kept, level + 1, max HP + 10, next exp x 2
        a.op(55, mem(62), lit(EXP), mem(63));
        a.op(56, mem(T), mem(62), lit(LEVEL));
        a.op(18, mem(T), lit(1));
        a.op(55, mem(62), lit(LEVEL), stk(0));
        a.op(56, mem(T), mem(62), lit(MAX_HP));
        a.op(18, mem(T), lit(10));
        a.op(55, mem(62), lit(MAX_HP), stk(1));
        a.op(20, mem(64), lit(2));
        a.op(55, mem(62), lit(NEXT_EXP), stk(2));
        done(a, 10);
        when(a, 11);                                                    // 破 is offered; the purchase decides
        a.op(34, mem(62), lit(1));
        done(a, 11);
        when(a, 12);                                                    // party down: revive only when the leader can pay
        a.op(56, mem(T), mem(0), lit(MONEY));
        a.op(24, mem(T), lit(REVIVE_PRICE));
        a.op(34, mem(62), stk(0));
        done(a, 12);
        when(a, 13);                                                    // revive: pay, full HP
        a.op(56, mem(T), mem(0), lit(MONEY));
        a.op(19, mem(T), lit(REVIVE_PRICE));
        a.op(55, mem(0), lit(MONEY), stk(0));
        a.op(56, mem(T), mem(0), lit(MAX_HP));
        a.op(55, mem(0), lit(HP), mem(T));
        a.op(111, lit(0));
        done(a, 13);
        when(a, 14);                                                    // 破: an SMS purchase; paid wins the battle
        a.op(34, mem(T + 8), lit(0));
        a.op(74, mem(T + 8), lit(1));
        a.op(27, mem(T + 8), lit(1));
        a.op(4, to("refused"));
        a.op(111, lit(0));
        a.label("refused");
        a.op(111, lit(-1));
        done(a, 14);
        a.label("end");
        a.save("fire.scr");
    }

    /** magic.scr: each frame of a cast, a flashing ball over the top enemy row. */
    static void magicScr() throws IOException {
        Asm a = new Asm();
        a.op(34, mem(T + 10), lit(0));                                  // empties the operand stack
        a.op(18, mem(T + 5), lit(1));
        a.op(34, mem(T + 5), stk(0));
        a.op(35, lit(20), lit(255), lit(220), lit(60));
        a.op(35, lit(21), lit(255), lit(120), lit(30));
        a.op(22, mem(T + 5), lit(2));
        a.op(18, stk(0), lit(20));                                      // palette 20 or 21 by frame
        a.op(19, mem(T + 4), lit(34));
        a.op(36, lit(0), stk(2), lit(34), lit(34), stk(1), lit(1), lit(0), lit(360), lit(0), lit(0));
        a.save("magic.scr");
    }

    static void when(Asm a, int command) {
        a.op(27, mem(61), lit(command));
        a.op(4, to("c" + command + "x"));
    }

    static void done(Asm a, int command) {
        a.op(10, to("end"));
        a.label("c" + command + "x");
    }

    /** A one-line text view over the battlefield, drawn each frame while fire.scr 8 runs. */
    static void message(Asm a, String s) {
        a.op(72, mem(T + 9), text(s), lit(48), lit(40), lit(80), lit(20), lit(-1), lit(-1), lit(-1), lit(0), lit(0), lit(0), lit(0), lit(0));
    }

    static void images() throws IOException {
        image(IMG_BATTLE_BG, 176, 220, new int[][] {{0, 0, 176, 220}}, new Color(60, 110, 70));
        image(IMG_CORNERS, 16, 4, new int[][] {{0, 0, 4, 4}, {4, 0, 4, 4}, {8, 0, 4, 4}, {12, 0, 4, 4}}, new Color(240, 200, 90));
        image(IMG_ENEMY, 112, 24, new int[][] {{0, 0, 24, 24}, {24, 0, 24, 24}, {48, 0, 16, 24}, {64, 0, 16, 24},
                {80, 0, 16, 24}, {96, 0, 8, 8}, {104, 0, 8, 8}},
                new Color(200, 40, 40), new Color(255, 120, 40), new Color(40, 80, 220), new Color(120, 170, 255),
                new Color(190, 90, 230), new Color(255, 240, 0), new Color(230, 230, 230));
        digits(IMG_DAMAGE, new Color(255, 70, 50), '-', '+');
        digits(IMG_HEAL, new Color(80, 255, 80), '+', '-');
    }

    /** Digits 0-9, then the sign for values of 0 or more and the one for negative values: 7x11 cells of segments. */
    static void digits(int id, Color color, char plus, char minus) throws IOException {
        String[] segments = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg",
            plus == '-' ? "g" : "gp", minus == '-' ? "g" : "gp"};
        BufferedImage img = new BufferedImage(12 * 8, 11, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        Out d = new Out().s(segments.length);
        for (int k = 0; k < segments.length; k++) {
            int x = k * 8;
            for (char s : segments[k].toCharArray()) {
                int[] r = s == 'a' ? new int[] {0, 0, 7, 2} : s == 'b' ? new int[] {5, 0, 2, 6} : s == 'c' ? new int[] {5, 5, 2, 6}
                        : s == 'd' ? new int[] {0, 9, 7, 2} : s == 'e' ? new int[] {0, 5, 2, 6} : s == 'f' ? new int[] {0, 0, 2, 6}
                        : s == 'g' ? new int[] {0, 4, 7, 2} : new int[] {2, 2, 2, 7};
                g.fillRect(x + r[0], r[1], r[2], r[3]);
            }
            d.s(x).s(0).s(8).s(11).s(0).s(0);
        }
        g.dispose();
        DataGen.save(id, img, d);
    }

    /**
     * Units stand on their bottom-left corner, so every piece and box reaches up from y 0. Player
     * codes 3 idle, 21 attack (its hit frame has an attack box), 25 cast; enemy codes 4 idle, 21
     * attack; cursor codes 3 (at an enemy) and 4 (at an ally); the move effect plays once.
     */
    static void anims() throws IOException {
        Out p = new Out().s(4);
        frame(p, null, 16, 24, CELL_HERO, 0);
        frame(p, null, 16, 24, CELL_HERO_HIT, 0);
        frame(p, new int[] {-8, -20, 8, 16}, 16, 24, CELL_HERO_HIT, -6);
        frame(p, null, 16, 24, CELL_HERO_CAST, 0);
        p.s(3);
        sequence(p, 3, true, 0, 300);
        sequence(p, 21, false, 1, 150, 2, 200, 0, 100);
        sequence(p, 25, false, 3, 150, 0, 150, 3, 150, 0, 150, 3, 150);
        p.save("anims/" + ANIM_PLAYER_BATTLE);

        Out e = new Out().s(3);
        frame(e, null, 24, 24, CELL_ENEMY, 0);
        frame(e, null, 24, 24, CELL_ENEMY_HIT, 0);
        frame(e, new int[] {24, -20, 8, 16}, 24, 24, CELL_ENEMY_HIT, 6);
        e.s(2);
        sequence(e, 4, true, 0, 300);
        sequence(e, 21, false, 1, 150, 2, 200, 0, 100);
        e.save("anims/" + ANIM_ENEMY_BATTLE);

        Out c = new Out().s(2);
        frame(c, null, 8, 8, CELL_CURSOR, 0);
        frame(c, null, 8, 8, CELL_CURSOR, 3);
        c.s(2);
        sequence(c, 3, true, 0, 200, 1, 200);
        sequence(c, 4, true, 0, 200, 1, 200);
        c.save("anims/" + ANIM_CURSOR);

        Out m = new Out().s(3);
        frame(m, null, 8, 8, CELL_DUST, 4);
        frame(m, null, 8, 8, CELL_DUST, 0);
        frame(m, null, 8, 8, CELL_DUST, 8);
        m.s(1);
        sequence(m, 0, false, 0, 80, 1, 80, 2, 80);
        m.save("anims/" + ANIM_MOVE);
    }

    /** One frame: attack box or none, a w x h body box above the foot point, one piece shifted by dx. */
    static void frame(Out o, int[] attack, int w, int h, int cell, int dx) throws IOException {
        int[] at = attack == null ? new int[4] : attack;
        o.s(at[0]).s(at[1]).s(at[2]).s(at[3]).s(0).s(-h).s(w).s(h);
        o.sprites(new int[][] {{IMG_ENEMY, cell, dx, -h}});
    }

    /** code, loop, then (frame, milliseconds) pairs. */
    static void sequence(Out o, int code, boolean loop, int... frames) throws IOException {
        o.b(code).b(loop ? 1 : 0).s(frames.length / 2);
        for (int v : frames) {
            o.s(v);
        }
    }

    /** A goods file: name, description, no category/price/stock/sound, attributes in setup order. */
    static void goods(int id, String name, String text, int[] attributes) throws IOException {
        Out o = new Out().utf16(name).utf16(text).b(0).s(0).s(0).b(0).b(0).b(0).b(0).i(0).s(attributes.length);
        for (int k = 0; k < attributes.length; k++) {
            o.b(STAT_CODES[k]).s(attributes[k]);
        }
        o.save("Goods/" + id);
    }
}
