package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite animation, read from "/anims/" + resourceId: short frame count and that many
 * CollisionZone frames, then short sequence count and for each sequence a code byte, a loop
 * byte (1 loops), a short length and that many (frame, milliseconds) short pairs. A sequence is
 * a state; setStateByCode picks one by its code. A missing resource leaves zones null.
 */
public class Animation {
    public int resourceId;
    public int slotKey;
    public CollisionZone[] zones;
    public CollisionZone currentZone;
    public int currentState;
    public int currentIndex;
    public long startTime;
    public boolean finished;
    public boolean loop;
    private byte[] codes;
    private boolean[] loops;
    private short[][] frames;
    private short[][] times;
    // set when a frame is entered, cleared when isCurrentBoxActive reports its box
    private boolean boxPending;

    public Animation(int resourceId, int slotKey) {
        this.resourceId = resourceId;
        this.slotKey = slotKey;
        DataInputStream in = ResourceLoader.openResource("/anims/" + resourceId);
        try {
            CollisionZone[] zones = new CollisionZone[in.readShort()];
            for (int i = 0; i < zones.length; i++) {
                zones[i] = new CollisionZone(in);
            }
            int n = in.readShort();
            this.codes = new byte[n];
            this.loops = new boolean[n];
            this.frames = new short[n][];
            this.times = new short[n][];
            for (int i = 0; i < n; i++) {
                this.codes[i] = in.readByte();
                this.loops[i] = in.readByte() == 1;
                this.frames[i] = new short[in.readShort()];
                this.times[i] = new short[this.frames[i].length];
                for (int j = 0; j < this.frames[i].length; j++) {
                    this.frames[i][j] = in.readShort();
                    this.times[i][j] = in.readShort();
                }
            }
            this.zones = zones;
        } catch (Exception e) {
        }
        ResourceLoader.closeQuietly(in);
    }

    /**
     * Starts the sequence from its first frame when it is another one than the current, or when
     * the current one has finished; otherwise it keeps running.
     */
    public void setState(int state, boolean loop) {
        this.loop = loop;
        if (state != this.currentState || this.finished || this.currentZone == null) {
            this.currentState = state;
            setIndex(0);
        }
    }

    public void setStateByCode(byte code) {
        for (int i = 0; i < this.codes.length; i++) {
            if (this.codes[i] == code) {
                setState(i, this.loops[i]);
                return;
            }
        }
    }

    public void initAnimation() {
        setState(this.currentState, this.loop);
    }

    public void setIndex(int index) {
        this.currentIndex = index;
        this.finished = false;
        this.startTime = System.currentTimeMillis();
        this.boxPending = true;
        this.currentZone = this.zones[this.frames[this.currentState][index]];
    }

    public void goToLastFrame() {
        this.currentIndex = this.frames[this.currentState].length - 1;
        this.currentZone = this.zones[this.frames[this.currentState][this.currentIndex]];
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * True once for each entry into a frame with an attack box: the frame where a hit lands.
     */
    public boolean isCurrentBoxActive() {
        if (this.boxPending && this.currentZone.hasAttackRect()) {
            this.boxPending = false;
            return true;
        }
        return false;
    }

    public void draw(Graphics g, int x, int y) {
        drawNoAdvance(g, x, y);
        advanceFrame();
    }

    public void drawNoAdvance(Graphics g, int x, int y) {
        if (this.currentZone == null) {
            initAnimation();
        }
        this.currentZone.sprites.draw(g, x, y);
    }

    /**
     * Moves to the next frame once the current one's time is up. True when the sequence wrapped
     * or, not looping, ended; it then holds its last frame and is finished.
     */
    public boolean advanceFrame() {
        short[] sequence = this.frames[this.currentState];
        if (this.finished || System.currentTimeMillis() - this.startTime < this.times[this.currentState][this.currentIndex]) {
            return false;
        }
        if (this.currentIndex + 1 < sequence.length) {
            setIndex(this.currentIndex + 1);
            return false;
        }
        if (this.loop) {
            setIndex(0);
        } else {
            this.finished = true;
        }
        return true;
    }

    /**
     * The current frame's body box moved to (x, y), as a new Rect; null when it has none.
     */
    public Rect boundsAt(int x, int y) {
        if (this.currentZone == null) {
            initAnimation();
        }
        if (!this.currentZone.hasBodyRect()) {
            return null;
        }
        Rect box = this.currentZone.bodyRect;
        return new Rect(box.x + x, box.y + y, box.width, box.height);
    }

    public void copyFrameBox(Rect out) {
        copy(this.currentZone.bodyRect, out);
    }

    /**
     * The bounds of the current frame's pieces.
     */
    public void fillBounds(Rect out) {
        copy(this.currentZone.sprites.bounds == null ? new Rect() : this.currentZone.sprites.bounds, out);
    }

    public Rect getActionBox(int index) {
        Rect out = new Rect();
        copyActionBox(index, out);
        return out;
    }

    /**
     * The body box of frame index of the current sequence.
     */
    public void copyActionBox(int index, Rect out) {
        copy(this.zones[this.frames[this.currentState][index]].bodyRect, out);
    }

    private static void copy(Rect from, Rect to) {
        to.x = from.x;
        to.y = from.y;
        to.width = from.width;
        to.height = from.height;
    }

    public void replaceId(int id, int newId) {
        for (int i = 0; i < this.zones.length; i++) {
            this.zones[i].replaceId(id, newId);
        }
    }

    public void release() {
        if (this.zones != null) {
            for (int i = 0; i < this.zones.length; i++) {
                this.zones[i].dispose();
            }
        }
        this.zones = null;
        this.currentZone = null;
    }
}
