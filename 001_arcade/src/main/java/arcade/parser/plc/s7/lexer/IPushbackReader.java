/*
 * Reads one int value at a time and lets a read value be pushed back.
 */
package arcade.parser.plc.s7.lexer;

import java.io.IOException;

public interface IPushbackReader {
    int read() throws IOException;
    void unread(int result) throws IOException;

}
