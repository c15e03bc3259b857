/*
 * Fixed-text token for "=>", dispatched by apply to caseTRightArrow; a switch that is not an
 * Analysis fails the cast.
 */
package arcade.parser.plc.st.node;

import arcade.parser.plc.st.analysis.Analysis;

@SuppressWarnings("nls")
public final class TRightArrow extends Token
{
    public TRightArrow()
    {
        super.setText("=>");
    }

    public TRightArrow(int line, int pos)
    {
        // The text is set first through super, then the given source line and position.
        super.setText("=>");
        setLine(line);
        setPos(pos);
    }

    @Override
    public Object clone()
    {
        return new TRightArrow(getLine(), getPos());
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTRightArrow(this);
    }

    @Override
    public void setText(String text)
    {
        throw new RuntimeException("Cannot change TRightArrow text.");
    }
}
