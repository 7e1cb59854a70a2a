package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Collision rectangles of a map: short count, then x, y, width, height as shorts for each.
 */
public class RectList {
    public int count;
    public Rect[] rects;

    public RectList(DataInputStream in) throws IOException {
        this.count = in.readShort();
        this.rects = new Rect[this.count];
        for (int i = 0; i < this.count; i++) {
            this.rects[i] = new Rect(in.readShort(), in.readShort(), in.readShort(), in.readShort());
        }
    }

    public void clear() {
        this.rects = null;
        this.count = 0;
    }
}
