package gen;

import java.io.IOException;

class GenMap {
    static void write() throws IOException {
    }
}
