package gen;

import java.io.IOException;

class GenTalk {
    static void write() throws IOException {
    }
}
