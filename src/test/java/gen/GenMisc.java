package gen;

import java.io.IOException;

class GenMisc {
    static void write() throws IOException {
    }
}
