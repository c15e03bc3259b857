/*
 * Checked exception that keeps the InvalidToken behind a lexing error along with its message;
 * getToken hands that token to the handler.
 */
package arcade.parser.plc.s7.lexer;

import arcade.parser.plc.s7.node.InvalidToken;

@SuppressWarnings("serial")
public class LexerException extends Exception{
    private InvalidToken invalidToken;

    public LexerException(InvalidToken invalidToken, String message){
        super(message);
        this.invalidToken = invalidToken;
    }

    public InvalidToken getToken(){
        return this.invalidToken;
    }
}
