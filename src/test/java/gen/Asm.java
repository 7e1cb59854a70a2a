package gen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a .scr script: instruction pairs (opcode, operand base), the operand pool and the
 * symbol table. Operands are built with lit/reg/mem/stk (mode, value pairs); text(...) puts a
 * string's symbol index in one pool word, and name(...) puts a string at its own pool position.
 */
class Asm {
    final List<Integer> code = new ArrayList<Integer>();
    final List<Integer> pool = new ArrayList<Integer>();
    final Map<Integer, String> atPosition = new HashMap<Integer, String>();
    final List<String> texts = new ArrayList<String>();
    final List<Integer> textWords = new ArrayList<Integer>();
    final Map<String, Integer> labels = new HashMap<String, Integer>();
    final Map<Integer, String> jumps = new HashMap<Integer, String>();

    static int[] lit(int v) { return new int[] {0, v}; }
    static int[] reg(int r) { return new int[] {-1, r}; }
    static int[] mem(int a) { return new int[] {1, a}; }
    static int[] stk(int slot) { return new int[] {-slot - 2, 0}; }

    /** One word: a key mask, a jump label's position or a raw number. */
    static Object word(int v) { return new int[] {v}; }

    /** One word holding the symbol index of text. */
    static Object text(String s) { return s; }

    /** A string at this word's own position, read by readString. */
    static Object name(String s) { return new StringBuilder(s); }

    /** One word that becomes label's position. */
    static Object to(String label) { return new String[] {label}; }

    Asm label(String l) { labels.put(l, code.size()); return this; }

    Asm op(int opcode, Object... operands) {
        code.add(opcode);
        code.add(pool.size());
        for (Object o : operands) {
            if (o instanceof int[]) {
                for (int w : (int[]) o) pool.add(w);
            } else if (o instanceof String) {
                textWords.add(pool.size());
                texts.add((String) o);
                pool.add(0);
            } else if (o instanceof StringBuilder) {
                atPosition.put(pool.size(), o.toString());
                pool.add(0);
            } else if (o instanceof String[]) {
                jumps.put(pool.size(), ((String[]) o)[0]);
                pool.add(0);
            }
        }
        return this;
    }

    void save(String name) throws IOException {
        int size = pool.size();
        for (int k = 0; k < textWords.size(); k++) pool.set(textWords.get(k), size + k);
        for (Map.Entry<Integer, String> j : jumps.entrySet()) {
            Integer target = labels.get(j.getValue());
            if (target == null) throw new IllegalStateException(name + ": no label " + j.getValue());
            pool.set(j.getKey(), target);
        }
        Out o = new Out();
        o.i(code.size());
        for (int w : code) o.i(w);
        o.i(size);
        for (int w : pool) o.i(w);
        o.s(size + texts.size());
        for (int k = 0; k < size; k++) o.utf16(atPosition.containsKey(k) ? atPosition.get(k) : "");
        for (String t : texts) o.utf16(t);
        o.save(name);
    }
}
