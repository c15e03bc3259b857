/*
 * Fixed-text token for "^", created with or without a source line and position; apply dispatches
 * to caseTDeref on an Analysis.
 */
package arcade.parser.plc.st.node;

import arcade.parser.plc.st.analysis.Analysis;

@SuppressWarnings("nls")
public final class TDeref extends Token
{
    public TDeref()
    {
        super.setText("^");
    }

    public TDeref(int line, int pos)
    {
        super.setText("^");
        setLine(line);
        setPos(pos);
    }

    @Override
    public Object clone()
    {
        return new TDeref(getLine(), getPos());
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTDeref(this);
    }

    @Override
    public void setText(String text)
    {
        // Rejects any text change after construction, so the text set through super stays in
        // place.
        throw new RuntimeException("Cannot change TDeref text.");
    }
}
