/*
 * Builds start and end line/column positions, tied to a source descriptor, for the PLC parsers.
 * Inputs can be ST, IL or S7 tokens, ST tree nodes, spans of other positions, or a "[line,column]"
 * pair inside a message. Inputs that cannot be read yield all-zero positions, which positionRange
 * skips. Positions whose descriptor is an InternalSourceDescriptor, and the nested zero positions,
 * carry an internal flag.
 */
package arcade.parser.plc;

import arcade.parser.plc.st.FirstTokenFromTree;
import arcade.parser.plc.st.LastTokenFromTree;
import arcade.parser.plc.st.node.Node;
import arcade.parser.plc.st.node.Token;
import arcade.util.SourceDescriptor;
import arcade.util.SourcePosition;

import java.util.LinkedList;

public class PlcSourcePosition extends SourcePosition {

    /**
     * The end is found by walking the text: each character advances the column, and a newline
     * resets it to 0 and adds a line. So "abc" at column 5 ends at column 8 on the same line,
     * while "ab\ncd" ends one line lower at column 2. A null token keeps the all-zero position.
     */
    public PlcSourcePosition(SourceDescriptor sourceDescriptor, Token token) {
        this(sourceDescriptor, 0, 0, 0, 0);
        if (token != null) {
            int numberOfLines = 0;
            int lastLineLength = token.getPos();
            for (int i = 0; i < token.getText().length(); i++) {
                lastLineLength++;
                if (token.getText().charAt(i) == '\n') {
                    numberOfLines++;
                    lastLineLength = 0;
                }
            }
            line = token.getLine();
            column = token.getPos();
            endLine = line + numberOfLines;
            endColumn = lastLineLength;
        }
    }

    /**
     * Spans from the start of the node's first token to the end of its last token.
     */
    public static PlcSourcePosition fromTree(SourceDescriptor sourceDescriptor, Node node) {
       return new PlcSourcePosition(
                new PlcSourcePosition(sourceDescriptor, FirstTokenFromTree.apply(node)),
                new PlcSourcePosition(sourceDescriptor,  LastTokenFromTree.apply(node)) );
    }

    public static PlcSourcePosition firstTokenfromTree(SourceDescriptor sourceDescriptor, Node node) {
        return new PlcSourcePosition(sourceDescriptor,  FirstTokenFromTree.apply(node));
    }

    public PlcSourcePosition(SourceDescriptor sourceDescriptor, Node node) {
        this(sourceDescriptor, FirstTokenFromTree.apply(node));
    }

    /**
     * Descriptor and start come from from, the end from until.
     */
    public PlcSourcePosition(PlcSourcePosition from, PlcSourcePosition until) {
        this(from.getSourceDescriptor(), from.getLine(),from.getColumn(),until.getEndLine(),until.getEndColumn());
    }

    /**
     * Positions the token reached through currentToken.next rather than currentToken itself.
     */
    public PlcSourcePosition(SourceDescriptor sourceDescriptor, arcade.parser.plc.il.Token currentToken) {
        this(sourceDescriptor, currentToken.next.beginLine, currentToken.next.beginColumn, currentToken.next.endLine, currentToken.next.endColumn);
    }

    public PlcSourcePosition(SourceDescriptor sourceDescriptor, arcade.parser.plc.s7.node.Token token) {
        // S7 tokens are taken as single-line: end column is start column plus text length.
        this(sourceDescriptor,  token.getLine(), token.getPos(),token.getLine(), token.getPos()+token.getText().length());
    }

    public PlcSourcePosition(SourceDescriptor sourceDescriptor, int line, int pos, int endLine, int endPos) {
        super(sourceDescriptor, line, pos, endLine, endPos);

        // The isInternal initializer runs right after super returns, before this check, so the
        // flag set here is kept.
        if(sourceDescriptor instanceof SourceDescriptor.InternalSourceDescriptor)
            setIsInternal(true);
    }

    private boolean isInternal = false;

    public boolean isInternal() {
        return isInternal;
    }

    public void setIsInternal(boolean internal) {
        isInternal = internal;
    }

    public static PlcSourcePosition positionRange(LinkedList<PlcSourcePosition> positions) {
        int beginLine = Integer.MAX_VALUE;
        int beginPos = Integer.MAX_VALUE;
        int endPos = 0;
        int endLine = 0;
        SourceDescriptor sourceDescriptor = positions.getFirst().getSourceDescriptor();
        for (PlcSourcePosition pos : positions) {
            if(pos.getEndLine()==0)
                continue;
            if (pos.getLine() < beginLine) {
                beginLine = pos.getLine();
                beginPos = pos.getColumn();
            } else if (pos.getColumn() < beginPos && pos.getLine() == beginLine) {
                beginPos = pos.getColumn();
            }

            if (pos.getEndLine() > endLine) {
                endLine = pos.getEndLine();
                endPos = pos.getEndColumn();
            } else if (pos.getEndColumn() > endPos && pos.getEndLine() == endLine) {
                endPos = pos.getEndColumn();
            }
        }
        return new PlcSourcePosition(sourceDescriptor, beginLine, beginPos, endLine, endPos);
    }

    /**
     * Reads the first "[line,column]", so "error at [12,5]" gives the zero-width position
     * 12:5-12:5. With no '[' or ',' the comma index reaches the end and zeros are returned; text
     * Integer.parseInt rejects, such as " 5" with a space, also gives zeros.
     */
    public static PlcSourcePosition getPositionFromMessage(String message, SourceDescriptor sourceDescriptor) {

        int currentCharAt = 0;
        while (currentCharAt < message.length() && message.charAt(currentCharAt) != '[')
            currentCharAt += 1;
        int positionBegin = currentCharAt;
        while (currentCharAt < message.length() && message.charAt(currentCharAt) != ',')
            currentCharAt += 1;
        int positionComma = currentCharAt;
        while (currentCharAt < message.length() && message.charAt(currentCharAt) != ']')
            currentCharAt += 1;
        int positionEnd = currentCharAt;
        if (positionComma >= message.length())
            return new PlcSourcePosition(sourceDescriptor, 0, 0, 0, 0);
        String numberOfLine = message.substring(positionBegin + 1, positionComma);
        String column = message.substring(positionComma + 1, positionEnd);

        int line;
        int pos;
        try {
            line = Integer.parseInt(numberOfLine);
            pos = Integer.parseInt(column);
        } catch (NumberFormatException e) {
            return new PlcSourcePosition(sourceDescriptor, 0, 0, 0, 0);
        }
        return new PlcSourcePosition(sourceDescriptor, line, pos, line, pos);
    }

    /**
     * Shared all-zero position on an internal descriptor, created once.
     */
    public static InternalSourcePosition internalSourcePosition = new InternalSourcePosition();

    static private class InternalSourcePosition extends PlcSourcePosition {
        InternalSourcePosition() {
            super(new SourceDescriptor.InternalSourceDescriptor(), 0, 0, 0, 0);
            setIsInternal(true);
        }
    }

    /**
     * All-zero position for temporary variables, always flagged internal.
     */
    public static class TemporaryVariable extends PlcSourcePosition {
        public TemporaryVariable() {
            super(new SourceDescriptor.TemporaryVariableSourceDescriptor(), 0, 0, 0, 0);
            setIsInternal(true);
        }
    }

    /**
     * All-zero placeholder position, always flagged internal.
     */
    public static class NotAssigned extends PlcSourcePosition {
        public NotAssigned() {
            super(new SourceDescriptor.NotAssignedSourceDescriptor(), 0, 0, 0, 0);
            setIsInternal(true);
        }
    }


}
