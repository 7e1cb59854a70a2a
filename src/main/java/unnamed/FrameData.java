package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A role's drop table: short count, then for each entry five shorts: group + 1 (0 = none),
 * item + 1, chance in percent, least and most amount.
 */
public class FrameData {
    public int count;
    public int[] widths;
    public int[] heights;
    public int[] modes;
    public int[] xs;
    public int[] ys;

    public FrameData(DataInputStream in) throws IOException {
        this.count = in.readShort();
        this.widths = new int[this.count];
        this.heights = new int[this.count];
        this.modes = new int[this.count];
        this.xs = new int[this.count];
        this.ys = new int[this.count];
        for (int i = 0; i < this.count; i++) {
            this.widths[i] = in.readShort();
            this.heights[i] = in.readShort();
            this.modes[i] = in.readShort();
            this.xs[i] = in.readShort();
            this.ys[i] = in.readShort();
        }
    }
}
