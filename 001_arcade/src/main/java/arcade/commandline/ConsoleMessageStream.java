package arcade.commandline;

import arcade.core.MessageService;

import java.awt.Color;

/**
 * Prints the messages of the MessageService to standard output; styles are ignored.
 */
public class ConsoleMessageStream implements MessageService.StyledMessageStream {

    @Override
    public void print(final String message, final MessageService.MessageStyle style) {
        System.out.print(message);
    }

    @Override
    public void printSeparator(final Color color) {
        System.out.println("--------------------------------------------------------------------------------");
    }
}
