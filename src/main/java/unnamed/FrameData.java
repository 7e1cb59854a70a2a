package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A role's drop table: short count, then for each entry five shorts: group + 1 (0 = none),
 * item + 1, chance in percent, least and most amount.
 */
public class FrameData {
    public int count;
    public int[] groups;
    public int[] items;
    public int[] chances;
    public int[] minAmounts;
    public int[] maxAmounts;

    public FrameData(DataInputStream in) throws IOException {
        this.count = in.readShort();
        this.groups = new int[this.count];
        this.items = new int[this.count];
        this.chances = new int[this.count];
        this.minAmounts = new int[this.count];
        this.maxAmounts = new int[this.count];
        for (int i = 0; i < this.count; i++) {
            this.groups[i] = in.readShort();
            this.items[i] = in.readShort();
            this.chances[i] = in.readShort();
            this.minAmounts[i] = in.readShort();
            this.maxAmounts[i] = in.readShort();
        }
    }
}
