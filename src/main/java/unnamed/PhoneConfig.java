/*
 * Loads the device profile when an instance is built and then keeps track of which bound keys are
 * held. pressKey and releaseKey compare a raw key code with nineteen configured key bytes. Each
 * match sets or clears one bit in pressedMask and one ScriptVm register, so native code and
 * scripts see the same key state. Static helpers test bits and can wipe all key state after a
 * match. All fields are static, so every instance shares the same values.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Device configuration loaded from /phone.stp: screen size, touch-bar
 * metrics and the gameplay key bindings. Also holds the runtime
 * pressed-key bitmask and the shared fonts.
 */
public class PhoneConfig {
    public static short width;
    public static short height;
    /**
     * Computed in load by a right shift, so width 240 gives 120. halfHeight is not updated when
     * the constructor later subtracts the touch bar height.
     */
    public static short halfWidth;
    public static short halfHeight;
    public static String resourceName;
    /**
     * One signed byte per binding, read in the order E to W. Because they are compared with the
     * full int key code, a binding can only match codes from -128 to 127.
     */
    public static byte keyCodeE;
    public static byte keyCodeF;
    public static byte keyCodeG;
    public static byte keyCodeH;
    public static byte keyCodeI;
    public static byte keyCodeJ;
    public static byte keyCodeK;
    public static byte keyCodeL;
    public static byte keyCodeM;
    public static byte keyCodeN;
    public static byte keyCodeO;
    public static byte keyCodeP;
    public static byte keyCodeQ;
    public static byte keyCodeR;
    public static byte keyCodeS;
    public static byte keyCodeT;
    public static byte keyCodeU;
    public static byte keyCodeV;
    public static byte keyCodeW;
    /**
     * One bit per bound key: H 0x1, I 0x2, J 0x4, K 0x8, G 0x10, E 0x20, F 0x40, V 0x80, L 0x100,
     * M 0x200, N 0x400, O 0x800, P 0x1000, Q 0x2000, R 0x4000, S 0x8000, T 0x10000, U 0x20000, W
     * 0x40000.
     */
    public static int pressedMask = 0;
    /**
     * Holds the bit of the most recently released key. Only releaseKey sets it and clearKeys
     * zeroes it; pressing a key leaves it unchanged.
     */
    public static int lastMask = 0;
    public static byte mapCount;
    public static byte fullScreen;
    public static byte mapMode;
    public static byte touchBar;
    public static Font largeFont;
    public static Font smallFont;
    public static int fontHeight;
    /**
     * Width of one CJK ideograph in the small font, measured once at class load.
     */
    public static int cjkCharWidth;
    public static int cornerArc = 5;
    /**
     * True only when load read every field through to the last key byte.
     */
    public static boolean loaded = false;
    public static int touchX;
    public static int touchY;
    /**
     * Set by setTouchPosition and never cleared in this class.
     */
    public static boolean touchActive;
    /**
     * These four defaults stay in effect when the touch bar is off or its image cannot be loaded.
     */
    public static int touchHeight = 16;
    public static int touchLeftWidth = 20;
    public static int touchRightWidth = 20;
    public static int touchButtonWidth = 0;
    static {
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = smallFont.getHeight();
        cjkCharWidth = smallFont.charWidth('\u56fd');
    }

    /**
     * Order matters: load must run first, because touchBar and height come from the file. If
     * loading fails, the fields read so far keep their values.
     */
    public PhoneConfig() {
        DataInputStream is = ResourceLoader.openResource("/phone.stp");
        this.load(is);
        ResourceLoader.closeQuietly(is);
        // With the touch bar off, no image is loaded and height keeps the value from the file.
        if (touchBar != 0) {
            if (touchBar != 0) {
                try {
                    // A failed image load is printed and leaves touchImage as it was.
                    MainCanvas.instance.touchImage = Image.createImage("/touch.png");
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            // Metrics are recomputed only from a loaded image. For a width of 143: button 143/7 =
            // 20, left (143-100)>>1 = 21, right 143-100-21 = 22.
            if (MainCanvas.instance.touchImage != null) {
                PhoneConfig.touchHeight = MainCanvas.instance.touchImage.getHeight();
                PhoneConfig.touchButtonWidth = MainCanvas.instance.touchImage.getWidth() / 7;
                PhoneConfig.touchLeftWidth = MainCanvas.instance.touchImage.getWidth() - PhoneConfig.touchButtonWidth * 5 >> 1;
                PhoneConfig.touchRightWidth = MainCanvas.instance.touchImage.getWidth() - PhoneConfig.touchButtonWidth * 5 - PhoneConfig.touchLeftWidth;
            }
            // This runs even when the image failed, so the default 16 is subtracted.
            PhoneConfig.height -= PhoneConfig.touchHeight;
        }
    }

    public void setTouchPosition(int x, int y) {
        PhoneConfig.touchActive = true;
        PhoneConfig.touchX = x;
        PhoneConfig.touchY = y;
    }

    /**
     * Returns 0 when keyCode matches a binding and 1 otherwise. The chain stops at the first
     * match, so when two bindings share a code only the one tested first is set. E, P and G are
     * tested in a different order here than in releaseKey.
     */
    public int pressKey(int keyCode) {
        if (keyCode == PhoneConfig.keyCodeV) {
            PhoneConfig.pressedMask |= 0x80;
            // Each binding owns one register from 4 to 22: V 4, L 5, M 6, N 7, O 8, P 9, Q 10, R
            // 11, S 12, T 13, J 14, K 15, H 16, I 17, G 18, E 19, F 20, W 21, U 22.
            ScriptVm.instance.registers[4] = 1;
        } else if (keyCode == PhoneConfig.keyCodeL) {
            PhoneConfig.pressedMask |= 0x100;
            ScriptVm.instance.registers[5] = 1;
        } else if (keyCode == PhoneConfig.keyCodeM) {
            PhoneConfig.pressedMask |= 0x200;
            ScriptVm.instance.registers[6] = 1;
        } else if (keyCode == PhoneConfig.keyCodeH) {
            PhoneConfig.pressedMask |= 1;
            ScriptVm.instance.registers[16] = 1;
        } else if (keyCode == PhoneConfig.keyCodeS) {
            PhoneConfig.pressedMask |= 0x8000;
            ScriptVm.instance.registers[12] = 1;
        } else if (keyCode == PhoneConfig.keyCodeI) {
            PhoneConfig.pressedMask |= 2;
            ScriptVm.instance.registers[17] = 1;
        } else if (keyCode == PhoneConfig.keyCodeO) {
            PhoneConfig.pressedMask |= 0x800;
            ScriptVm.instance.registers[8] = 1;
        } else if (keyCode == PhoneConfig.keyCodeJ) {
            PhoneConfig.pressedMask |= 4;
            ScriptVm.instance.registers[14] = 1;
        } else if (keyCode == PhoneConfig.keyCodeQ) {
            PhoneConfig.pressedMask |= 0x2000;
            ScriptVm.instance.registers[10] = 1;
        } else if (keyCode == PhoneConfig.keyCodeK) {
            PhoneConfig.pressedMask |= 8;
            ScriptVm.instance.registers[15] = 1;
        } else if (keyCode == PhoneConfig.keyCodeE) {
            PhoneConfig.pressedMask |= 0x20;
            ScriptVm.instance.registers[19] = 1;
        } else if (keyCode == PhoneConfig.keyCodeP) {
            PhoneConfig.pressedMask |= 0x1000;
            ScriptVm.instance.registers[9] = 1;
        } else if (keyCode == PhoneConfig.keyCodeG) {
            PhoneConfig.pressedMask |= 0x10;
            ScriptVm.instance.registers[18] = 1;
        } else if (keyCode == PhoneConfig.keyCodeN) {
            PhoneConfig.pressedMask |= 0x400;
            ScriptVm.instance.registers[7] = 1;
        } else if (keyCode == PhoneConfig.keyCodeF) {
            PhoneConfig.pressedMask |= 0x40;
            ScriptVm.instance.registers[20] = 1;
        } else if (keyCode == PhoneConfig.keyCodeU) {
            PhoneConfig.pressedMask |= 0x20000;
            ScriptVm.instance.registers[22] = 1;
        } else if (keyCode == PhoneConfig.keyCodeW) {
            PhoneConfig.pressedMask |= 0x40000;
            ScriptVm.instance.registers[21] = 1;
        } else if (keyCode == PhoneConfig.keyCodeR) {
            PhoneConfig.pressedMask |= 0x4000;
            ScriptVm.instance.registers[11] = 1;
        } else if (keyCode == PhoneConfig.keyCodeT) {
            PhoneConfig.pressedMask |= 0x10000;
            ScriptVm.instance.registers[13] = 1;
        } else {
            return 1;
        }
        return 0;
    }

    /**
     * Clears the key's bit with an inverted mask (0xFFFFFF7F removes 0x80 for V), stores that bit
     * in lastMask and writes 0 to the register pressKey set. Returns 0 on a match and 1 otherwise.
     */
    public int releaseKey(int keyCode) {
        if (keyCode == PhoneConfig.keyCodeV) {
            PhoneConfig.pressedMask &= 0xFFFFFF7F;
            PhoneConfig.lastMask = 128;
            ScriptVm.instance.registers[4] = 0;
        } else if (keyCode == PhoneConfig.keyCodeL) {
            PhoneConfig.pressedMask &= 0xFFFFFEFF;
            PhoneConfig.lastMask = 256;
            ScriptVm.instance.registers[5] = 0;
        } else if (keyCode == PhoneConfig.keyCodeM) {
            PhoneConfig.pressedMask &= 0xFFFFFDFF;
            PhoneConfig.lastMask = 512;
            ScriptVm.instance.registers[6] = 0;
        } else if (keyCode == PhoneConfig.keyCodeH) {
            PhoneConfig.pressedMask &= 0xFFFFFFFE;
            PhoneConfig.lastMask = 1;
            ScriptVm.instance.registers[16] = 0;
        } else if (keyCode == PhoneConfig.keyCodeS) {
            PhoneConfig.pressedMask &= 0xFFFF7FFF;
            PhoneConfig.lastMask = 32768;
            ScriptVm.instance.registers[12] = 0;
        } else if (keyCode == PhoneConfig.keyCodeI) {
            PhoneConfig.pressedMask &= 0xFFFFFFFD;
            PhoneConfig.lastMask = 2;
            ScriptVm.instance.registers[17] = 0;
        } else if (keyCode == PhoneConfig.keyCodeO) {
            PhoneConfig.pressedMask &= 0xFFFFF7FF;
            PhoneConfig.lastMask = 2048;
            ScriptVm.instance.registers[8] = 0;
        } else if (keyCode == PhoneConfig.keyCodeJ) {
            PhoneConfig.pressedMask &= 0xFFFFFFFB;
            PhoneConfig.lastMask = 4;
            ScriptVm.instance.registers[14] = 0;
        } else if (keyCode == PhoneConfig.keyCodeQ) {
            PhoneConfig.pressedMask &= 0xFFFFDFFF;
            PhoneConfig.lastMask = 8192;
            ScriptVm.instance.registers[10] = 0;
        } else if (keyCode == PhoneConfig.keyCodeK) {
            PhoneConfig.pressedMask &= 0xFFFFFFF7;
            PhoneConfig.lastMask = 8;
            ScriptVm.instance.registers[15] = 0;
        } else if (keyCode == PhoneConfig.keyCodeP) {
            PhoneConfig.pressedMask &= 0xFFFFEFFF;
            PhoneConfig.lastMask = 4096;
            ScriptVm.instance.registers[9] = 0;
        } else if (keyCode == PhoneConfig.keyCodeG) {
            PhoneConfig.pressedMask &= 0xFFFFFFEF;
            PhoneConfig.lastMask = 16;
            ScriptVm.instance.registers[18] = 0;
        } else if (keyCode == PhoneConfig.keyCodeE) {
            PhoneConfig.pressedMask &= 0xFFFFFFDF;
            PhoneConfig.lastMask = 32;
            ScriptVm.instance.registers[19] = 0;
        } else if (keyCode == PhoneConfig.keyCodeN) {
            PhoneConfig.pressedMask &= 0xFFFFFBFF;
            PhoneConfig.lastMask = 1024;
            ScriptVm.instance.registers[7] = 0;
        } else if (keyCode == PhoneConfig.keyCodeF) {
            PhoneConfig.pressedMask &= 0xFFFFFFBF;
            PhoneConfig.lastMask = 64;
            ScriptVm.instance.registers[20] = 0;
        } else if (keyCode == PhoneConfig.keyCodeU) {
            PhoneConfig.pressedMask &= 0xFFFDFFFF;
            PhoneConfig.lastMask = 131072;
            ScriptVm.instance.registers[22] = 0;
        } else if (keyCode == PhoneConfig.keyCodeW) {
            PhoneConfig.pressedMask &= 0xFFFBFFFF;
            PhoneConfig.lastMask = 262144;
            ScriptVm.instance.registers[21] = 0;
        } else if (keyCode == PhoneConfig.keyCodeR) {
            PhoneConfig.pressedMask &= 0xFFFFBFFF;
            PhoneConfig.lastMask = 16384;
            ScriptVm.instance.registers[11] = 0;
        } else if (keyCode == PhoneConfig.keyCodeT) {
            PhoneConfig.pressedMask &= 0xFFFEFFFF;
            PhoneConfig.lastMask = 65536;
            ScriptVm.instance.registers[13] = 0;
        } else {
            return 1;
        }
        return 0;
    }

    public static boolean hasPressedKeys() {
        if (PhoneConfig.pressedMask != 0) {
            return true;
        }
        return false;
    }

    /**
     * Every bit of mask must be held: with pressedMask 0x5, mask 0x1 gives true and 0x3 gives
     * false. A mask of 0 always gives true.
     */
    public static boolean isKeyMaskSet(int mask) {
        if ((PhoneConfig.pressedMask & mask) == mask) {
            return true;
        }
        return false;
    }

    /**
     * With consume set, a match wipes all key bits, lastMask and registers 2 to 22, not only the
     * bits in mask. Other held keys then read as released until they are pressed again.
     */
    public static boolean consumeKey(int mask, boolean consume) {
        if (PhoneConfig.isKeyMaskSet(mask)) {
            if (consume) {
                PhoneConfig.clearKeys();
            }
            return true;
        }
        return false;
    }

    public static boolean consumeKeyGroup(int directionMask, boolean consume) {
        switch (directionMask) {
            case 0: {
                if (PhoneConfig.consumeKey(1, consume)) {
                    return true;
                }
                if (PhoneConfig.consumeKey(512, consume)) {
                    return true;
                }
                break;
            }
            case 1: {
                if (PhoneConfig.consumeKey(2, consume)) {
                    return true;
                }
                if (PhoneConfig.consumeKey(32768, consume)) {
                    return true;
                }
                break;
            }
            case 2: {
                if (PhoneConfig.consumeKey(4, consume)) {
                    return true;
                }
                if (PhoneConfig.consumeKey(2048, consume)) {
                    return true;
                }
                break;
            }
            case 4: {
                if (PhoneConfig.consumeKey(8, consume)) {
                    return true;
                }
                if (PhoneConfig.consumeKey(8192, consume)) {
                    return true;
                }
                break;
            }
            case 8: {
                if (PhoneConfig.consumeKey(16, consume)) {
                    return true;
                }
                if (PhoneConfig.consumeKey(4096, consume)) {
                    return true;
                }
                break;
            }
            // Group 16 has one key, and with no match it falls out of the switch to the false
            // return.
            case 16: {
                if (PhoneConfig.consumeKey(64, consume)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Zeroing starts at register 2, so registers 2 and 3, which the key methods never write, are
     * cleared too; registers 0 and 1 are left alone.
     */
    public static void clearKeys() {
        PhoneConfig.pressedMask = 0;
        PhoneConfig.lastMask = 0;
        int i = 2;
        while (i <= 22) {
            ScriptVm.instance.registers[i] = 0;
            ++i;
        }
    }

    /**
     * Layout: four skipped bytes, a packed string, width and height as shorts, then mapMode,
     * mapCount, fullScreen, touchBar and nineteen key bytes from E to W. Any failure, including a
     * null stream, sets loaded to false but keeps the fields already read. For example, a stream
     * cut after height leaves the sizes set and the key bytes at their earlier values.
     */
    public void load(DataInputStream is) {
        try {
            is.readByte();
            is.readByte();
            is.readByte();
            is.readByte();
            PhoneConfig.resourceName = ResourceLoader.readPackedString(is);
            PhoneConfig.width = is.readShort();
            PhoneConfig.height = is.readShort();
            PhoneConfig.halfWidth = (short)(PhoneConfig.width >> 1);
            PhoneConfig.halfHeight = (short)(PhoneConfig.height >> 1);
            PhoneConfig.mapMode = is.readByte();
            PhoneConfig.mapCount = is.readByte();
            PhoneConfig.fullScreen = is.readByte();
            PhoneConfig.touchBar = is.readByte();
            PhoneConfig.keyCodeE = is.readByte();
            PhoneConfig.keyCodeF = is.readByte();
            PhoneConfig.keyCodeG = is.readByte();
            PhoneConfig.keyCodeH = is.readByte();
            PhoneConfig.keyCodeI = is.readByte();
            PhoneConfig.keyCodeJ = is.readByte();
            PhoneConfig.keyCodeK = is.readByte();
            PhoneConfig.keyCodeL = is.readByte();
            PhoneConfig.keyCodeM = is.readByte();
            PhoneConfig.keyCodeN = is.readByte();
            PhoneConfig.keyCodeO = is.readByte();
            PhoneConfig.keyCodeP = is.readByte();
            PhoneConfig.keyCodeQ = is.readByte();
            PhoneConfig.keyCodeR = is.readByte();
            PhoneConfig.keyCodeS = is.readByte();
            PhoneConfig.keyCodeT = is.readByte();
            PhoneConfig.keyCodeU = is.readByte();
            PhoneConfig.keyCodeV = is.readByte();
            PhoneConfig.keyCodeW = is.readByte();
            PhoneConfig.loaded = true;
        }
        catch (Exception e) {
            PhoneConfig.loaded = false;
        }
    }
}
