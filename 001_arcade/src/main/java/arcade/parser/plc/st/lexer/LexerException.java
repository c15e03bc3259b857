/*
 * Lexer failure that carries the invalid token where scanning stopped, together with a message.
 */
package arcade.parser.plc.st.lexer;

import arcade.parser.plc.st.node.InvalidToken;

public class LexerException extends Exception {
    private InvalidToken invalidToken;

    public LexerException(InvalidToken invalidToken, String message) {
        super(message);
        this.invalidToken = invalidToken;
    }

    public InvalidToken getToken() { return invalidToken; }
}
