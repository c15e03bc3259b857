/*
 * Fixed-text token for "{", created with or without a source line and position; apply dispatches
 * to caseTLeftBrace on an Analysis.
 */
package arcade.parser.plc.st.node;

import arcade.parser.plc.st.analysis.Analysis;

@SuppressWarnings("nls")
public final class TLeftBrace extends Token
{
    public TLeftBrace()
    {
        super.setText("{");
    }

    public TLeftBrace(int line, int pos)
    {
        super.setText("{");
        setLine(line);
        setPos(pos);
    }

    @Override
    public Object clone()
    {
        // The copy keeps the source line and position, and its text comes from the constructor.
        return new TLeftBrace(getLine(), getPos());
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTLeftBrace(this);
    }

    @Override
    public void setText(String text)
    {
        throw new RuntimeException("Cannot change TLeftBrace text.");
    }
}
