package unnamed;

/**
 * The game-state stack: setState pushes a state, advance pops back to the one below. The stack
 * is bounded and drops its oldest entry when full.
 */
public class SoundManager {
    private static byte[] states = new byte[16];
    // volatile: the game loop spins on the state while paused and must see the key thread pop it
    private static volatile int top = 0;

    public SoundManager() {
    }

    /**
     * The current state, or with previous set the one below it.
     */
    public static byte getState(boolean previous) {
        return previous ? states[(top + states.length - 1) % states.length] : states[top];
    }

    public static void setState(byte state) {
        top = (top + 1) % states.length;
        states[top] = state;
    }

    /**
     * Resets the stack to previous with current on top.
     */
    public static void setState(byte previous, byte current) {
        for (int i = 0; i < states.length; i++) {
            states[i] = 0;
        }
        top = 1;
        states[0] = previous;
        states[1] = current;
    }

    public static void advance() {
        top = (top + states.length - 1) % states.length;
    }
}
