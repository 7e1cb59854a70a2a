package gen;

import static gen.Asm.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The music (/start.mid, /fire.mid), the touch bar (/touch.png), the effect animation, demo.scr
 * and game.scr. demo.scr, which the NPC's 特效 choice calls: music when it is on (ops 97, 95), an
 * SMS purchase (op 74) and one with -1 (nothing sent), an effect played three times (op 112), the
 * camera (ops 31, 105, 17), a URL (op 103), the map's track again (ops 96, 95), then op 111 with
 * 100 hands over to game.scr, which runs in paint and so can draw the numbers in digit images
 * (op 88; a script run in the loop's states 22/24/45 draws nowhere visible). Memory 340-349.
 */
class GenMisc {
    static final int PAID = 340, OWNED = 341, X = 342, Y = 343, ROW = 344, COL = 345, PLAYED = 346, KEY = 347;
    /** group of the role that shows the effect while it plays */
    static final int EFFECT_ROLE = 6;
    static final int EFFECT_COUNT = 3;

    static void write() throws IOException {
        midi("start.mid", 0, 96, new int[] {60, 64, 67, 72, 67, 64});
        midi("fire.mid", 30, 48, new int[] {57, 60, 64, 60, 57, 60, 64, 69});
        touchBar();
        effect();
        demo();
        results();
    }

    /** A format-0 MIDI file (96 ticks a beat): one program, then the notes, each ticks long. */
    static void midi(String name, int program, int ticks, int[] notes) throws IOException {
        Out track = new Out().b(0).b(0xC0).b(program);
        for (int n : notes) {
            track.b(0).b(0x90).b(n).b(100).b(ticks).b(0x80).b(n).b(0);
        }
        track.b(0).b(0xFF).b(0x2F).b(0);
        byte[] t = track.bytes.toByteArray();
        Out o = new Out().i(0x4D546864).i(6).s(0).s(1).s(96).i(0x4D54726B).i(t.length);
        o.out.write(t);
        o.save(name);
    }

    /**
     * 176x20, seven zones the way PhoneConfig cuts it (image width / 7 a button, the rest shared
     * by the ends): left soft, up, down, left, right, fire, right soft.
     */
    static void touchBar() throws IOException {
        int w = 176, h = 20, b = w / 7, left = (w - 5 * b) >> 1;
        int[] x = {0, left, left + b, left + 2 * b, left + 3 * b, left + 4 * b, left + 5 * b, w};
        Color[] c = {new Color(90, 90, 90), new Color(60, 90, 160), new Color(60, 90, 160), new Color(60, 90, 160),
            new Color(60, 90, 160), new Color(180, 60, 60), new Color(90, 90, 90)};
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int k = 0; k < 7; k++) {
            g.setColor(c[k]);
            g.fillRect(x[k], 0, x[k + 1] - x[k], h);
            g.setColor(Color.WHITE);
            g.drawRect(x[k], 0, x[k + 1] - x[k] - 1, h - 1);
        }
        g.dispose();
        File f = new File(Out.root, "touch.png");
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    /** Four 24x24 blocks, one a frame, played once (sequence 0, code 1, not looping). */
    static void effect() throws IOException {
        DataGen.image(DataGen.IMG_EFFECT, 96, 24, new int[][] {{0, 0, 24, 24}, {24, 0, 24, 24}, {48, 0, 24, 24}, {72, 0, 24, 24}},
                new Color(255, 240, 80), new Color(255, 170, 40), new Color(230, 60, 30), new Color(120, 20, 20));
        Out o = new Out().s(4);
        for (int k = 0; k < 4; k++) {
            o.s(0).s(0).s(0).s(0).s(0).s(0).s(24).s(24);
            o.sprites(new int[][] {{DataGen.IMG_EFFECT, k, -4, -4}});
        }
        o.s(1).b(1).b(0).s(4);
        for (int k = 0; k < 4; k++) {
            o.s(k).s(150);
        }
        o.save("anims/" + DataGen.ANIM_EFFECT);
    }

    static void demo() throws IOException {
        Asm a = new Asm();
        // music, when it is on (register 30): volume 60, /fire.mid looping
        a.op(33, reg(30));
        a.op(4, to("quiet"));
        a.op(97, lit(60));
        a.op(95, word(0), text("/fire.mid"), lit(60), lit(-1));
        a.label("quiet");
        a.op(104, mem(1), text("特效演示。|音乐开着时换成fire.mid。"));
        // SMS purchase: the stand-in answers unpaid, 0
        a.op(74, mem(PAID), lit(1));
        a.op(27, mem(PAID), lit(0));
        a.op(4, to("paid"));
        a.op(104, mem(1), text("短信购买结果：{D:1,340}|未付费，没有买到。"));
        a.op(10, to("owned"));
        a.label("paid");
        a.op(104, mem(1), text("短信购买结果：{D:1,340}|购买成功！"));
        a.label("owned");
        // -1: already bought, 1 is written and nothing is sent
        a.op(34, mem(OWNED), lit(-1));
        a.op(74, mem(OWNED), lit(1));
        a.op(104, mem(1), text("已购买的项目：{D:1,341}|不再发送短信。"));
        // the effect: a role two tiles right of the NPC shows slot SLOT_EFFECT, played three times
        a.op(46, lit(DataGen.SLOT_EFFECT), lit(DataGen.ANIM_EFFECT));
        a.op(56, mem(X), mem(1), lit(-2));
        a.op(56, mem(Y), mem(1), lit(-3));
        a.op(18, mem(X), lit(32));
        a.op(34, mem(X), stk(0));
        a.op(50, lit(EFFECT_ROLE), lit(DataGen.ROLE_NPC), mem(X), mem(Y), lit(0), lit(DataGen.SLOT_EFFECT));
        a.op(52, lit(EFFECT_ROLE));
        a.op(112, lit(DataGen.SLOT_EFFECT), lit(0), lit(EFFECT_COUNT));
        a.op(34, mem(PLAYED), lit(EFFECT_COUNT));
        a.op(54, lit(EFFECT_ROLE));
        a.op(58, lit(EFFECT_ROLE));
        a.op(47, lit(DataGen.SLOT_EFFECT));
        // the camera scrolls a tile a frame to the far corner and waits, stays 15 frames, then
        // jumps back to the player for 10
        a.op(31, lit(19), lit(29), lit(16));
        a.op(105, lit(15));
        a.op(56, mem(X), mem(0), lit(-2));
        a.op(56, mem(Y), mem(0), lit(-3));
        a.op(21, mem(X), lit(16));
        a.op(34, mem(COL), stk(0));
        a.op(21, mem(Y), lit(16));
        a.op(34, mem(ROW), stk(0));
        a.op(17, mem(ROW), mem(COL));
        a.op(105, lit(10));
        // a URL for the phone's browser
        a.op(103, word(0), text("http://example.com/ast2"));
        // the map's track again
        a.op(33, reg(30));
        a.op(4, to("results"));
        a.op(96);
        a.op(95, word(0), text("/start.mid"), lit(60), lit(-1));
        a.label("results");
        a.op(111, lit(100));
        a.save("demo.scr");
    }

    /**
     * game.scr (op 111 with 100 or more, state 52, run in paint): the demo's numbers in the
     * battle's digit images (op 88); fire goes back to the map.
     */
    static void results() throws IOException {
        Asm a = new Asm();
        a.label("frame");
        a.op(35, lit(9), lit(230), lit(230), lit(200));
        a.op(36, lit(0), lit(0), reg(0), reg(1), lit(9), lit(1), lit(0), lit(0), lit(0), lit(0));
        GenTitle.textLine(a, "演示结果", 60, 10);
        GenTitle.textLine(a, "短信结果", 16, 40);
        number(a, mem(PAID), 44);
        GenTitle.textLine(a, "已购买", 16, 64);
        number(a, mem(OWNED), 68);
        GenTitle.textLine(a, "特效次数", 16, 88);
        number(a, mem(PLAYED), 92);
        GenTitle.textLine(a, "确定键返回", 16, 140);
        a.op(8, word(16), mem(KEY));
        a.op(28, mem(KEY), lit(0));
        a.op(4, to("end"));
        a.op(73);
        a.op(75);
        a.op(111, lit(0));
        a.label("end");
        a.op(16);
        a.op(10, to("frame"));
        a.save("game.scr");
    }

    /** Op 88: value in the damage digits at (100, y), left to right, no padding, no sign. */
    static void number(Asm a, int[] value, int y) {
        a.op(88, lit(DataGen.IMG_DAMAGE), value, lit(100), lit(y), lit(1), lit(0), lit(0), lit(0), lit(0));
    }
}
