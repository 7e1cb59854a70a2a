package gen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the sample game into the resource folder given as the first argument:
 *   javac -d target/gen src/test/java/gen/*.java && java -cp target/gen gen.DataGen src/main/resources
 * Ids shared by the parts below are in this class.
 */
public class DataGen {
    // images (/images/N and /images/Nd)
    static final int IMG_TILES = 0, IMG_PLAYER = 1, IMG_NPC = 2, IMG_ENEMY = 3, IMG_BATTLE_BG = 4,
            IMG_CORNERS = 5, IMG_DAMAGE = 6, IMG_HEAL = 7, IMG_EFFECT = 8, IMG_COUNT = 10;
    // animation resources (/anims/N), below GM[2]
    static final int ANIM_PLAYER = 0, ANIM_NPC = 1, ANIM_PLAYER_BATTLE = 2, ANIM_ENEMY_BATTLE = 3,
            ANIM_CURSOR = 4, ANIM_MOVE = 5, ANIM_EFFECT = 6;
    // roles (/Roles/N), below GM[3]; the role id is also its group id
    static final int ROLE_PLAYER = 0, ROLE_NPC = 1, ROLE_ENEMY = 2;
    // stat codes of /Roles/setup, in file order; role stats and goods attributes follow it
    static final String[] STAT_NAMES = {"名字", "等级", "生命", "最大生命", "法力", "最大法力", "步长", "速度", "金钱", "类别", "经验", "升级经验", "目标"};
    static final int[] STAT_CODES = {0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 23};
    static final int ITEM_COUNT = 70;
    // goods (/Goods/N): 0-9 and 63-65 (owned at start) by GenMenu, 10-19 (spells) by GenBattle
    // animation slots (SlotTable keys)
    static final int SLOT_PLAYER = 0, SLOT_NPC = 1, SLOT_CURSOR = 10, SLOT_MOVE = 11, SLOT_EFFECT = 12;
    static final boolean[] imageWritten = new boolean[IMG_COUNT];

    public static void main(String[] args) throws IOException {
        Out.root = new File(args.length > 0 ? args[0] : "src/main/resources");
        new Out().i(0).i(2).i(16).i(8).i(0).i(ITEM_COUNT).i(ROLE_PLAYER).save("GM.gmp");
        // screen 176x220 full screen (fullScreen 1), touch bar on (touchBar 1: /touch.png under a
        // play area made shorter by its height); keys E..W as in DESIGN.md
        Out phone = new Out().b(0).b(0).b(0).b(0).packed("phone").s(176).s(220).b(0).b(0).b(1).b(1);
        for (int key : new int[] {-6, -7, -5, -1, -2, -3, -4, '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'}) {
            phone.b(key);
        }
        phone.save("phone.stp");
        Out setup = new Out().i(0).s(STAT_NAMES.length);
        for (int k = 0; k < STAT_NAMES.length; k++) {
            setup.utf16(STAT_NAMES[k]).b(STAT_CODES[k]);
        }
        setup.save("Roles/setup");
        GenTitle.write();
        GenMap.write();
        GenTalk.write();
        GenBattle.write();
        GenMenu.write();
        GenMisc.write();
        Out index = new Out().s(IMG_COUNT);
        for (int k = 0; k < IMG_COUNT; k++) {
            index.s(k);
            if (!imageWritten[k]) {
                image(k, 8, 8, new int[][] {{0, 0, 8, 8}}, Color.GRAY);
            }
        }
        index.save("images/images");
    }

    /** A placeholder image: each cell a plain block of one colour, with its cell table. */
    static void image(int id, int w, int h, int[][] cells, Color... colors) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Out d = new Out().s(cells.length);
        for (int k = 0; k < cells.length; k++) {
            int[] c = cells[k];
            g.setColor(colors[k % colors.length]);
            g.fillRect(c[0], c[1], c[2], c[3]);
            d.s(c[0]).s(c[1]).s(c[2]).s(c[3]).s(0).s(0);
        }
        g.dispose();
        save(id, img, d);
    }

    /** Writes image id as a PNG with its cell table. */
    static void save(int id, BufferedImage img, Out d) throws IOException {
        File f = new File(Out.root, "images/" + id);
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
        d.save("images/" + id + "d");
        imageWritten[id] = true;
    }

    /** A role file: stats in setup order (a String for the name), no names or texts, a drop table of (group + 1, item + 1, chance, min, max) rows. */
    static void role(int id, int level, Object[] stats, int[][] drops) throws IOException {
        Out o = new Out().utf16("").s(level).i(0).s(stats.length);
        for (Object v : stats) {
            if (v instanceof String) {
                o.b(1).utf16((String) v);
            } else {
                o.b(0).utf16(String.valueOf(v));
            }
        }
        o.i(0).s(0).i(0).s(0).b(0).s(0).s(0).b(0).s(drops.length);
        for (int[] r : drops) {
            o.s(r[0]).s(r[1]).s(r[2]).s(r[3]).s(r[4]);
        }
        o.save("Roles/" + id);
    }
}
