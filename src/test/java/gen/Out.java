package gen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A big-endian resource file with the string layouts of ResourceLoader: utf16 is a short byte
 * length then UTF-16 little-endian units, packed the same with a one-byte length.
 */
class Out {
    static File root;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);

    Out b(int v) throws IOException { out.writeByte(v); return this; }
    Out s(int v) throws IOException { out.writeShort(v); return this; }
    Out i(int v) throws IOException { out.writeInt(v); return this; }

    Out utf16(String text) throws IOException {
        out.writeShort(text.length() * 2);
        return chars(text);
    }

    Out packed(String text) throws IOException {
        out.writeByte(text.length() * 2);
        return chars(text);
    }

    private Out chars(String text) throws IOException {
        for (char c : text.toCharArray()) {
            out.writeByte(c & 0xFF);
            out.writeByte(c >> 8);
        }
        return this;
    }

    /** A SpriteSet record: (image, cell, x, y) per piece. */
    Out sprites(int[][] pieces) throws IOException {
        s(pieces.length);
        for (int[] p : pieces) {
            b(p[0]).b(p[1]).b(0).b(0).b(0).s(p[2]).s(p[3]);
        }
        return this;
    }

    void save(String path) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream file = new FileOutputStream(f);
        file.write(bytes.toByteArray());
        file.close();
    }
}
