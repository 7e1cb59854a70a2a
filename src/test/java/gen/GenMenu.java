package gen;

import java.io.IOException;

class GenMenu {
    static void write() throws IOException {
    }
}
