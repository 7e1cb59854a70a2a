package gen;

import static gen.Asm.*;

import java.awt.Color;
import java.io.IOException;

/**
 * The map scripts of talk, hotspots and bumps, and the one task.
 * mcN.scr: talk (memory[1] = the NPC): a greeting of two pages, then the choice menu.
 * mtN.scr: talk when a task matches (memory[2] = task, memory[3] = its state 1 offered,
 * 2 active, 3 ready), then the same menu. meN.scr: hotspot (memory[2] = trigger id): 1 on map 0
 * goes to map 1, 2 on map 1 goes back (and gives the herb while the task is active). mlN.scr:
 * bump (memory[1] = the bumped id, -1 for a random encounter, which calls battle.scr).
 * Task 0: bring one herb (goods HERB) to the NPC, reward 100 money. Scratch memory 300-303.
 * The quest marker over the NPC (Role.paint, slot memory[44]): anims/ANIM_MARKER, code 1 a task
 * to offer (yellow), code 2 a task under way (white); n.scr sets it up with
 * op 46 (SLOT_MARKER, ANIM_MARKER) and op 34 (memory[44], SLOT_MARKER).
 */
class GenTalk {
    static final int HERB = 1, REWARD = 100;
    static final int IMG_MARKER = 9, ANIM_MARKER = 7, SLOT_MARKER = 2;
    static final int CHOICE = 300, COUNT = 301, MONEY = 302, STATE = 303;

    static void write() throws IOException {
        for (int map = 0; map < 2; map++) {
            Asm mc = new Asm();
            mc.op(104, mem(1), text("你好，旅行者！|欢迎来到这个小村子。|最近外面不太平，|出门要多加小心。"));
            menu(mc);
            mc.save("mc" + map + ".scr");
            bump(map);
        }
        task();
        hotspots();
        DataGen.image(IMG_MARKER, 16, 8, new int[][] {{0, 0, 8, 8}, {8, 0, 8, 8}}, Color.YELLOW, Color.WHITE);
        Out marker = new Out().s(2);
        for (int k = 0; k < 2; k++) {
            marker.s(0).s(0).s(0).s(0).s(0).s(0).s(0).s(0).sprites(new int[][] {{IMG_MARKER, k, -4, -10}});
        }
        marker.s(2).b(1).b(1).s(1).s(0).s(500).b(2).b(1).s(1).s(1).s(500).save("anims/" + ANIM_MARKER);
        new Out().s(1).b(1).save("Task/task");
        Out t = new Out().utf16("寻找草药").utf16("给村民带一株草药").utf16("草药在另一张地图上").utf16("村民需要一株草药。");
        // giver 1, offered from level 1, turn-in 1, level 1 to complete, money 100, no next task,
        // no time limit; one herb; no monsters
        t.s(DataGen.ROLE_NPC).s(1).s(DataGen.ROLE_NPC).s(1).s(REWARD).s(-1).s(0);
        t.s(1).s(HERB).s(1).s(0).save("Task/0");
    }

    /** The choice menu: chat, battle, effects, shop, leave; cancel gives -1. */
    static void menu(Asm a) {
        a.label("menu");
        a.op(109, mem(CHOICE), lit(4 + 5), text("要做什么？"), lit(0), lit(0), lit(3),
                text("闲聊"), text("战斗"), text("特效"), text("商店"), text("离开"));
        a.op(27, mem(CHOICE), lit(0));
        a.op(4, to("notChat"));
        a.op(104, mem(1), text("听说东边有条小路，|能通到另一张地图。"));
        a.op(10, to("menu"));
        a.label("notChat");
        a.op(27, mem(CHOICE), lit(1));
        a.op(4, to("notBattle"));
        a.op(45, name("battle.scr"));
        a.op(10, to("end"));
        a.label("notBattle");
        a.op(27, mem(CHOICE), lit(2));
        a.op(4, to("notDemo"));
        a.op(45, name("demo.scr"));
        a.op(10, to("end"));
        a.label("notDemo");
        a.op(27, mem(CHOICE), lit(3));
        a.op(4, to("notShop"));
        a.op(110, mem(CHOICE), lit(4 + 2 * 2), text("商店"), lit(0), lit(0), lit(3),
                text("购买"), lit(21), text("出售"), lit(22));
        a.op(10, to("menu"));
        a.label("notShop");
        a.op(27, mem(CHOICE), lit(-1));
        a.op(4, to("leave"));
        a.op(104, mem(1), text("下次再聊吧。"));
        a.op(10, to("end"));
        a.label("leave");
        a.op(104, mem(1), text("再见，一路小心！"));
        a.label("end");
    }

    /** mt0.scr: offer, remind or complete the task, then the menu. */
    static void task() throws IOException {
        Asm a = new Asm();
        a.op(27, mem(3), lit(3));
        a.op(4, to("notReady"));
        a.op(104, mem(1), text("你带回了草药！|太感谢了，|这是给你的报酬。"));
        a.op(69, mem(2));
        a.op(61, mem(COUNT), lit(HERB), lit(-1));
        a.op(56, mem(MONEY), lit(0), lit(12));
        a.op(18, mem(MONEY), lit(REWARD));
        a.op(34, mem(MONEY), stk(0));
        a.op(55, lit(0), lit(12), mem(MONEY));
        a.op(10, to("menu"));
        a.label("notReady");
        a.op(27, mem(3), lit(2));
        a.op(4, to("offer"));
        a.op(104, mem(1), text("草药找到了吗？|它长在另一张地图上。"));
        a.op(10, to("menu"));
        a.label("offer");
        a.op(104, mem(1), text("任务：{T:1,2,0,0}|请到另一张地图去，|帮我找一株草药。"));
        a.op(109, mem(CHOICE), lit(4 + 2), text("接受任务？"), lit(0), lit(0), lit(3), text("接受"), text("拒绝"));
        a.op(27, mem(CHOICE), lit(0));
        a.op(4, to("declined"));
        a.op(65, mem(2));
        a.op(104, mem(1), text("太好了，拜托你了！"));
        a.op(10, to("menu"));
        a.label("declined");
        a.op(104, mem(1), text("那真遗憾。"));
        menu(a);
        a.save("mt0.scr");
    }

    /** me0.scr and me1.scr: trigger 1 on map 0 and trigger 2 on map 1 change map with op 106. */
    static void hotspots() throws IOException {
        Asm a = new Asm();
        a.op(27, mem(2), lit(1));
        a.op(4, to("end"));
        // map 1, view centred on tile row 7, column 2, player there facing right
        a.op(106, lit(1), lit(7), lit(2), lit(2 * 16), lit(7 * 16), lit(3));
        a.label("end");
        a.save("me0.scr");

        a = new Asm();
        a.op(27, mem(2), lit(2));
        a.op(4, to("end"));
        a.op(64, mem(STATE), lit(0));
        a.op(27, mem(STATE), lit(2));
        a.op(4, to("go"));
        a.op(61, mem(COUNT), lit(HERB), lit(0));
        a.op(27, mem(COUNT), lit(0));
        a.op(4, to("go"));
        a.op(61, mem(COUNT), lit(HERB), lit(1));
        a.op(104, lit(0), text("你在路边找到了|一株草药！"));
        a.label("go");
        // map 0, view centred on tile row 5, column 4 (beside trigger 1), player there facing right
        a.op(106, lit(0), lit(5), lit(4), lit(4 * 16), lit(5 * 16), lit(3));
        a.label("end");
        a.save("me1.scr");
    }

    /** mlN.scr: a random encounter calls battle.scr; a bump shows a short message. */
    static void bump(int map) throws IOException {
        Asm a = new Asm();
        a.op(27, mem(1), lit(-1));
        a.op(4, to("bump"));
        a.op(45, name("battle.scr"));
        a.op(10, to("end"));
        a.label("bump");
        a.op(104, mem(1), text("哎呀，撞到了！"));
        a.label("end");
        a.save("ml" + map + ".scr");
    }
}
