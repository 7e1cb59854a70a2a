package gen;

import java.io.IOException;

class GenBattle {
    static void write() throws IOException {
    }
}
