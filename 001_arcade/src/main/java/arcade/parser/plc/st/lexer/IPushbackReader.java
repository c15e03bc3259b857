/*
 * Character source that reads one character and can push one back for rereading.
 */
package arcade.parser.plc.st.lexer;

import java.io.IOException;

public interface IPushbackReader {
    public int read() throws IOException;
    public void unread(int c) throws IOException;
}
