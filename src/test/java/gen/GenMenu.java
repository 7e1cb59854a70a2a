package gen;

import static gen.Asm.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game menu (menu.scr, op 110), the screen scripts of PopupMenu.screenFiles (run from the
 * start every paint in state 53; memory[61] is 0 on the first run, made from the menu key) and
 * the goods. Memory used: 300-326 scratch and settings, 330 equipped id + 1, 400 on a list of
 * ids. Right soft key (mask 64) leaves a screen with op 111 action 0 (back to the map).
 */
class GenMenu {
    static final int KEY = 301, OLD = 302, P = 310, Y = 311, ID = 312, N = 313, PRICE = 314, MONEY = 315, MSG = 316,
            BONUS = 317, COUNT = 318, CUR = 319, CLOCK = 320, EQUIP = 330, LIST = 400;
    static final int TOP = 30, ROW = 20;
    /** goods kind (stat 13): 1 medicine, 2 equipment (raises 最大生命, stat 3), 3 other */
    static final int MEDICINE = 1, EQUIPMENT = 2;

    static void write() throws IOException {
        goods(0, "伤药", "恢复80点生命", MEDICINE, 30, 2, 80);
        goods(GenTalk.HERB, "草药", "恢复30点生命", MEDICINE, 10, 2, 30);
        goods(2, "仙丹", "恢复200点生命", MEDICINE, 100, 2, 200);
        goods(3, "布衣", "最大生命+20", EQUIPMENT, 40, 3, 20);
        goods(4, "皮甲", "最大生命+50", EQUIPMENT, 100, 3, 50);
        goods(5, "铁甲", "最大生命+100", EQUIPMENT, 300, 3, 100);
        goods(6, "护身符", "最大生命+30", EQUIPMENT, 60, 3, 30);
        goods(7, "钥匙", "一把旧钥匙", 3, 0, 0, 0);
        goods(8, "信件", "一封信", 3, 0, 0, 0);
        goods(9, "宝石", "可以卖钱", 3, 50, 0, 0);
        goods(63, "金创药", "恢复50点生命", MEDICINE, 20, 2, 50);
        goods(64, "止血草", "恢复20点生命", MEDICINE, 8, 2, 20);
        goods(65, "旧布衣", "最大生命+10", EQUIPMENT, 10, 3, 10);
        menu();
        itemScreen();
        taskScreen();
        infoScreen();
        equipScreen();
        buyScreen();
        sellScreen();
        setupScreen();
        toolScreen();
    }

    /**
     * /Goods/id: attribute values in the order of DataGen.STAT_CODES; stat (2 生命 for a medicine,
     * 3 最大生命 for equipment) gets value, 13 the kind, 12 the price and 23 target 1 (one ally).
     */
    static void goods(int id, String name, String text, int kind, int price, int stat, int value) throws IOException {
        Out o = new Out().utf16(name).utf16(text).b(kind).s(price).s(0).b(0).b(0).b(0).b(0).i(0);
        o.s(DataGen.STAT_CODES.length);
        for (int code : DataGen.STAT_CODES) {
            int v = code == 13 ? kind : code == 12 ? price : code == 23 ? 1 : code == stat && stat != 0 ? value : 0;
            o.b(code).s(v);
        }
        o.save("Goods/" + id);
    }

    /** menu.scr: one system menu (op 110); the engine runs the chosen entry, cancel writes -1. */
    static void menu() throws IOException {
        Asm a = new Asm();
        String[] names = {"物品", "装备", "状态", "任务", "商店", "出售", "存档", "读档", "设置", "工具", "重新开始"};
        int[] values = {11, 20, 10, 13, 21, 22, 12, 1, 5, 7, 4};
        // result, count of words from the title on, title, selected, multiColumn, anchor, items
        List<Object> ops = new ArrayList<Object>(Arrays.asList(mem(300), lit(4 + 2 * names.length), text("菜单"), lit(0), lit(0), lit(3)));
        for (int i = 0; i < names.length; i++) {
            ops.add(text(names[i]));
            ops.add(lit(values[i]));
        }
        a.op(110, ops.toArray());
        a.save("menu.scr");
    }

    /** item.scr: the owned goods with their counts. */
    static void itemScreen() throws IOException {
        Asm a = begin();
        a.op(62, lit(1), lit(0), lit(DataGen.ITEM_COUNT - 1), lit(1));    // owned ids into ListMenu
        a.op(60, mem(COUNT), lit(LIST));
        a.op(10, to("end"));
        a.label("draw");
        background(a, "物品");
        rows(a, "{I:1,312,0,0}  x{D:1,313}", false, false);
        leave(a);
        a.label("end");
        a.save("item.scr");
    }

    /** task.scr: the active tasks, copied to ListMenu by the engine before the first run. */
    static void taskScreen() throws IOException {
        Asm a = begin();
        a.op(60, mem(COUNT), lit(LIST));
        a.op(10, to("end"));
        a.label("draw");
        background(a, "任务");
        a.op(33, mem(COUNT));
        a.op(9, to("none"));
        rows(a, "{T:1,312,0,0}", false, false);
        a.op(10, to("keys"));
        a.label("none");
        GenTitle.textLine(a, "暂无任务", 16, TOP);
        a.label("keys");
        leave(a);
        a.label("end");
        a.save("task.scr");
    }

    /** info.scr: the player's stats ({R:1,0,...} is role memory[0]). */
    static void infoScreen() throws IOException {
        Asm a = begin();
        a.op(10, to("end"));
        a.label("draw");
        background(a, "状态");
        String[] lines = {"名字 {R:1,0,0,0}", "等级 {R:1,0,0,1}", "生命 {R:1,0,0,2}/{R:1,0,0,3}",
            "法力 {R:1,0,0,4}/{R:1,0,0,5}", "经验 {R:1,0,0,14}/{R:1,0,0,15}", "金钱 {R:1,0,0,12}"};
        for (int i = 0; i < lines.length; i++) {
            GenTitle.textLine(a, lines[i], 16, TOP + i * ROW);
        }
        leave(a);
        a.label("end");
        a.save("info.scr");
    }

    /** equ.scr: fire on owned equipment wears it: the old one's 最大生命 bonus off, the new one's on. */
    static void equipScreen() throws IOException {
        Asm a = begin();
        a.op(62, lit(1), lit(0), lit(DataGen.ITEM_COUNT - 1), lit(1));
        a.op(60, mem(COUNT), lit(LIST));
        a.op(34, mem(CUR), lit(0));
        a.op(34, mem(MSG), lit(0));
        a.op(10, to("end"));
        a.label("draw");
        background(a, "装备");
        rows(a, "{I:1,312,0,0}  {I:1,312,0,3}", false, true);
        a.op(19, mem(EQUIP), lit(1));
        a.op(34, mem(ID), stk(0));
        a.op(33, mem(EQUIP));
        a.op(9, to("bare"));
        GenTitle.textLine(a, "身上: {I:1,312,0,0}", 16, 170);
        a.op(10, to("msg"));
        a.label("bare");
        GenTitle.textLine(a, "身上: 无", 16, 170);
        a.label("msg");
        message(a, 1, "不能装备");
        cursorKeys(a);
        fire(a, "noFire");
        a.op(18, mem(CUR), lit(LIST));
        a.op(34, mem(P), stk(0));
        a.op(34, mem(ID), new int[] {2, P});
        a.op(63, mem(N), mem(ID), lit(13));
        a.op(27, mem(N), lit(EQUIPMENT));
        a.op(9, to("refuse"));
        a.op(33, mem(EQUIP));                                           // take the old one off
        a.op(9, to("wear"));
        a.op(19, mem(EQUIP), lit(1));
        a.op(34, mem(OLD), stk(0));
        a.op(63, mem(BONUS), mem(OLD), lit(3));
        addStat(a, 3, -1);
        a.label("wear");
        a.op(63, mem(BONUS), mem(ID), lit(3));
        addStat(a, 3, 1);
        a.op(18, mem(ID), lit(1));
        a.op(34, mem(EQUIP), stk(0));
        a.op(34, mem(MSG), lit(0));
        a.op(10, to("noFire"));
        a.label("refuse");
        a.op(34, mem(MSG), lit(1));
        a.label("noFire");
        leave(a);
        a.label("end");
        a.save("equ.scr");
    }

    /** buy.scr: medicines, then equipment, of goods 0-9 (op 98, ids + 1); fire buys one. */
    static void buyScreen() throws IOException {
        Asm a = begin();
        a.op(98, mem(COUNT), lit(MEDICINE), lit(0), lit(9), lit(LIST));
        a.op(18, mem(COUNT), lit(LIST));
        a.op(98, mem(N), lit(EQUIPMENT), lit(0), lit(9), stk(0));
        a.op(18, mem(COUNT), mem(N));
        a.op(34, mem(COUNT), stk(1));
        a.op(34, mem(CUR), lit(0));
        a.op(34, mem(MSG), lit(0));
        a.op(10, to("end"));
        a.label("draw");
        background(a, "商店");
        rows(a, "{I:1,312,0,0} {I:1,312,0,-2}  x{D:1,313}", true, true);
        GenTitle.textLine(a, "金钱 {R:1,0,0,12}", 16, 170);
        message(a, 1, "金钱不足");
        cursorKeys(a);
        fire(a, "noFire");
        a.op(18, mem(CUR), lit(LIST));
        a.op(34, mem(P), stk(0));
        a.op(19, new int[] {2, P}, lit(1));
        a.op(34, mem(ID), stk(0));
        a.op(63, mem(PRICE), mem(ID), lit(-2));
        a.op(56, mem(MONEY), mem(0), lit(12));
        a.op(25, mem(MONEY), mem(PRICE));
        a.op(4, to("pay"));
        a.op(34, mem(MSG), lit(1));                                     // too little money
        a.op(10, to("noFire"));
        a.label("pay");
        a.op(19, mem(MONEY), mem(PRICE));
        a.op(55, mem(0), lit(12), stk(0));
        a.op(61, mem(N), mem(ID), lit(1));
        a.op(34, mem(MSG), lit(0));
        a.label("noFire");
        leave(a);
        a.label("end");
        a.save("buy.scr");
    }

    /** sell.scr: owned goods; fire sells one for half its price. */
    static void sellScreen() throws IOException {
        Asm a = begin();
        a.op(34, mem(CUR), lit(0));
        a.label("list");
        a.op(62, lit(1), lit(0), lit(DataGen.ITEM_COUNT - 1), lit(1));
        a.op(60, mem(COUNT), lit(LIST));
        a.op(10, to("end"));
        a.label("draw");
        background(a, "出售");
        rows(a, "{I:1,312,0,0} {I:1,312,0,-2}  x{D:1,313}", false, true);
        GenTitle.textLine(a, "金钱 {R:1,0,0,12}", 16, 170);
        cursorKeys(a);
        fire(a, "noFire");
        a.op(18, mem(CUR), lit(LIST));
        a.op(34, mem(P), stk(0));
        a.op(34, mem(ID), new int[] {2, P});
        a.op(63, mem(PRICE), mem(ID), lit(-2));
        a.op(21, mem(PRICE), lit(2));
        a.op(56, mem(MONEY), mem(0), lit(12));
        a.op(18, mem(MONEY), stk(0));
        a.op(55, mem(0), lit(12), stk(1));
        a.op(61, mem(N), mem(ID), lit(-1));
        a.op(33, mem(N));
        a.op(9, to("gone"));
        a.op(10, to("noFire"));
        a.label("gone");                                                // sold the last one: list again
        a.op(19, mem(COUNT), lit(1));
        a.op(24, mem(CUR), stk(0));
        a.op(4, to("list"));
        a.op(33, mem(CUR));
        a.op(4, to("list"));
        a.op(19, mem(CUR), lit(1));
        a.op(34, mem(CUR), stk(0));
        a.op(10, to("list"));
        a.label("noFire");
        leave(a);
        a.label("end");
        a.save("sell.scr");
    }

    /** setup.scr: fire turns music (register 30) on and off; off stops the track. */
    static void setupScreen() throws IOException {
        Asm a = begin();
        a.op(10, to("end"));
        a.label("draw");
        background(a, "设置");
        a.op(33, reg(30));
        a.op(9, to("off"));
        GenTitle.textLine(a, "音乐: 开", 16, TOP);
        a.op(10, to("keys"));
        a.label("off");
        GenTitle.textLine(a, "音乐: 关", 16, TOP);
        a.label("keys");
        GenTitle.textLine(a, "确定键切换", 16, TOP + 2 * ROW);
        a.op(8, word(16), mem(KEY));
        a.op(33, mem(KEY));
        a.op(4, to("noFire"));
        a.op(75);
        a.op(19, lit(1), reg(30));
        a.op(34, reg(30), stk(0));
        a.op(27, reg(30), lit(0));
        a.op(4, to("noFire"));
        a.op(95, word(0), text(""));                                    // "" stops the music
        a.label("noFire");
        leave(a);
        a.label("end");
        a.save("setup.scr");
    }

    /** tool.scr: the phone's clock (op 82). */
    static void toolScreen() throws IOException {
        Asm a = begin();
        a.op(10, to("end"));
        a.label("draw");
        background(a, "工具");
        a.op(82, mem(CLOCK));
        GenTitle.textLine(a, "日期 {D:1,320}-{D:1,321}-{D:1,322}", 16, TOP);
        GenTitle.textLine(a, "时间 {D:1,323}:{D:1,324}:{D:1,325}", 16, TOP + ROW);
        leave(a);
        a.label("end");
        a.save("tool.scr");
    }

    /** Every frame: drop last frame's text views; the first run (memory[61] 0) only sets up. */
    static Asm begin() {
        Asm a = new Asm();
        a.op(73);
        a.op(27, mem(61), lit(0));
        a.op(4, to("draw"));
        return a;
    }

    static void background(Asm a, String title) {
        a.op(35, lit(1), lit(200), lit(220), lit(255));
        a.op(35, lit(2), lit(255), lit(230), lit(140));
        a.op(36, lit(0), lit(0), reg(0), reg(1), lit(1), lit(1), lit(0), lit(0), lit(0), lit(0));
        GenTitle.textLine(a, title, 70, 6);
        GenTitle.textLine(a, "返回", 130, 180);
    }

    /**
     * One text row per id in memory[LIST...] (memory[COUNT] of them), the id (less one when
     * plusOne) in memory[ID] and its owned count in memory[N]; a bar marks row memory[CUR].
     */
    static void rows(Asm a, String row, boolean plusOne, boolean cursor) {
        String l = "row" + a.code.size(), done = "done" + a.code.size(), bar = "bar" + a.code.size();
        a.op(34, mem(P), lit(LIST));
        a.label(l);
        a.op(18, mem(COUNT), lit(LIST));
        a.op(25, mem(P), stk(0));
        a.op(4, to(done));
        a.op(19, mem(P), lit(LIST));
        a.op(20, stk(0), lit(ROW));
        a.op(18, stk(1), lit(TOP));
        a.op(34, mem(Y), stk(2));
        if (plusOne) {
            a.op(19, new int[] {2, P}, lit(1));
            a.op(34, mem(ID), stk(0));
        } else {
            a.op(34, mem(ID), new int[] {2, P});
        }
        a.op(61, mem(N), mem(ID), lit(0));
        if (cursor) {
            a.op(19, mem(P), lit(LIST));
            a.op(27, mem(CUR), stk(0));
            a.op(4, to(bar));
            a.op(36, lit(8), mem(Y), lit(160), lit(ROW - 2), lit(2), lit(1), lit(0), lit(0), lit(0), lit(0));
            a.label(bar);
        }
        a.op(72, mem(303), text(row), lit(16), mem(Y), lit(150), lit(20), lit(-1), lit(-1), lit(-1), lit(0), lit(0), lit(0), lit(0), lit(0));
        a.op(73);
        a.op(18, mem(P), lit(1));
        a.op(34, mem(P), stk(0));
        a.op(10, to(l));
        a.label(done);
    }

    /** Shows text while memory[MSG] == value. */
    static void message(Asm a, int value, String text) {
        String skip = "msg" + a.code.size();
        a.op(27, mem(MSG), lit(value));
        a.op(4, to(skip));
        GenTitle.textLine(a, text, 16, 185);
        a.label(skip);
    }

    /** Up and down move memory[CUR] within the list. */
    static void cursorKeys(Asm a) {
        String up = "up" + a.code.size(), down = "down" + a.code.size();
        a.op(8, word(1), mem(KEY));
        a.op(33, mem(KEY));
        a.op(4, to(up));
        a.op(75);
        a.op(33, mem(CUR));
        a.op(4, to(up));
        a.op(19, mem(CUR), lit(1));
        a.op(34, mem(CUR), stk(0));
        a.op(34, mem(MSG), lit(0));
        a.label(up);
        a.op(8, word(2), mem(KEY));
        a.op(33, mem(KEY));
        a.op(4, to(down));
        a.op(75);
        a.op(19, mem(COUNT), lit(1));
        a.op(25, mem(CUR), stk(0));
        a.op(4, to(down));
        a.op(18, mem(CUR), lit(1));
        a.op(34, mem(CUR), stk(0));
        a.op(34, mem(MSG), lit(0));
        a.label(down);
    }

    /** Falls through on a fire press when the cursor is on a row; jumps to skip otherwise. */
    static void fire(Asm a, String skip) {
        a.op(8, word(16), mem(KEY));
        a.op(33, mem(KEY));
        a.op(4, to(skip));
        a.op(75);
        a.op(25, mem(CUR), mem(COUNT));
        a.op(4, to(skip));
    }

    /** memory[BONUS] times sign onto the player's stat. */
    static void addStat(Asm a, int stat, int sign) {
        a.op(56, mem(OLD), mem(0), lit(stat));
        a.op(34, mem(MONEY), mem(OLD));                                 // op 34 also empties the stack
        a.op(20, mem(BONUS), lit(sign));
        a.op(18, mem(MONEY), stk(0));
        a.op(34, mem(OLD), stk(1));
        a.op(55, mem(0), lit(stat), mem(OLD));
    }

    /** The right soft key goes back to the map. */
    static void leave(Asm a) {
        String stay = "stay" + a.code.size();
        a.op(8, word(64), mem(KEY));
        a.op(33, mem(KEY));
        a.op(4, to(stay));
        a.op(75);
        a.op(111, lit(0));
        a.label(stay);
    }
}
