package unnamed;

import java.io.DataInputStream;

/**
 * A compiled script, read from the resource "/" + name: int count and that many instruction
 * words (opcode, operand base pairs), int count and the operand pool, then short count and the
 * symbol strings. A missing or broken resource leaves instructions null.
 */
public class Script {
    public String scriptName;
    public int position;
    public int[] instructions;
    public int[] operands;
    public String[] symbols;

    public Script(String name) {
        this.scriptName = name;
        DataInputStream in = ResourceLoader.openResource("/" + name);
        try {
            int[] code = new int[in.readInt()];
            for (int i = 0; i < code.length; i++) {
                code[i] = in.readInt();
            }
            this.operands = new int[in.readInt()];
            for (int i = 0; i < this.operands.length; i++) {
                this.operands[i] = in.readInt();
            }
            this.symbols = new String[in.readShort()];
            for (int i = 0; i < this.symbols.length; i++) {
                this.symbols[i] = ResourceLoader.readUtf16String(in);
            }
            this.instructions = code;
        } catch (Exception e) {
            this.operands = null;
            this.symbols = null;
        }
        ResourceLoader.closeQuietly(in);
    }

    public void release() {
        this.instructions = null;
        this.operands = null;
        this.symbols = null;
    }
}
