/*
 * Reads one frame's placement record from a stream: two signed shorts for the X and Y offset, then
 * one byte each for flags, layer and alpha.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class FrameOffset {
    public int offsetX;
    public int offsetY;
    public byte flags;
    public byte layer;
    public byte alpha;

    /**
     * Consumes exactly seven bytes, so the read order must match the data or every later field
     * shifts.
     */
    public FrameOffset(DataInputStream stream) throws IOException {
        offsetX = stream.readShort();
        offsetY = stream.readShort();
        flags = stream.readByte();
        layer = stream.readByte();
        alpha = stream.readByte();
    }
}
