/*
 * Launches the game once in a headless emulator thread and lets tests drive and inspect it. start
 * waits for the MIDlet and its canvas, key and hold send key events to that canvas, and field,
 * set, call and create reach private members by reflection through the MIDlet's class loader.
 * Timing relies on sleeping alone: one frame is counted as 100 ms, and the wait helpers poll the
 * game-state stack every 100 ms.
 */
package game;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the MIDlet once in the headless emulator, as a user starts it, and reaches into the
 * game's classes, which the emulator's MIDlet class loader holds, by reflection.
 */
public class Emu {
    static MIDlet midlet;
    static Canvas canvas;

    /**
     * Synchronized, and returns early once a MIDlet is found, so several test classes share one
     * running game.
     */
    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        // Set before the emulator starts, so AWT comes up without a display.
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclasspath", "target/classes", "--rms", "memory", "LorveDor.Ast2Game.GameLet"});
            }
        });
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        // Polls up to 200 x 50 ms = 10 s, until both the MIDlet and its myScreen canvas are
        // available.
        for (int i = 0; i < 200 && (midlet == null || canvas == null); i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                canvas = (Canvas) field(midlet, "myScreen");
            }
        }
        frames(5); // the first frames paint the title
    }

    static Class<?> type(String name) throws Exception {
        // The game classes must come from the MIDlet's loader; the test's own loader would give
        // different Class objects.
        return Class.forName("unnamed." + name, true, midlet.getClass().getClassLoader());
    }

    static Object field(Object owner, String path) throws Exception {
        // Each dot-separated name is read from the previous value, and a Class owner means a
        // static field, as with type("ScriptVm") followed by "instance" and then "memory".
        for (String name : path.split("\\.")) {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = findField(c, name);
            owner = f.get(owner instanceof Class ? null : owner);
        }
        return owner;
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        findField(c, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        // Walks up the superclasses, so inherited and private fields are found.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches by name and argument count only, so among overloads with the same count
                // the first one that getDeclaredMethods lists is taken.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // a method handle, not Method.invoke: after 15 calls invoke generates an
                    // accessor class that the MIDlet class loader cannot link
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    try {
                        // A Class owner calls a static method through the unbound handle;
                        // otherwise the handle is bound to the receiver, and invokeWithArguments
                        // converts the boxed arguments to the parameter types.
                        return (owner instanceof Class ? h : h.bindTo(owner)).invokeWithArguments(args);
                    } catch (Throwable t) {
                        // Any Throwable from the game is wrapped, so callers only declare
                        // Exception.
                        throw new Exception(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A new instance of the game's class through its constructor with that many arguments. */
    static Object create(String name, Object... args) throws Exception {
        for (Constructor<?> c : type(name).getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                try {
                    return MethodHandles.lookup().unreflectConstructor(c).invokeWithArguments(args);
                } catch (Throwable t) {
                    throw new Exception(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The game state on top of the state stack. */
    static int state() throws Exception {
        // getState returns a byte, which comes back boxed; hence the Number.
        return ((Number) call(type("SoundManager"), "getState", false)).intValue();
    }

    static int[] memory() throws Exception {
        return (int[]) field(type("ScriptVm"), "instance.memory");
    }

    /** Presses and releases a key through the canvas, a few frames apart. */
    static void key(int code) throws Exception {
        // Three frames between press and release give the game loop time to see the key held.
        call(canvas, "keyPressed", code);
        frames(3);
        call(canvas, "keyReleased", code);
        frames(3);
    }

    static void hold(int code, int count) throws Exception {
        call(canvas, "keyPressed", code);
        frames(count);
        call(canvas, "keyReleased", code);
        frames(3);
    }

    static void frames(int n) throws InterruptedException {
        // Not tied to the game's real frame rate: the game loop runs on its own, and this only
        // waits.
        Thread.sleep(100L * n);
    }

    /** Waits up to about ten seconds for the state. */
    static boolean waitState(int want) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (state() == want) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The emulator's screen as last painted. */
    static Image screen() {
        return ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
