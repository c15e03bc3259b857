/*
 * Token whose text is fixed at ":="; both constructors set it through super.setText, and the
 * second also records line and position. clone copies only line and position because the text is
 * constant, and apply passes the token to Analysis.caseTDpEq.
 */
package arcade.parser.plc.s7.node;

import arcade.parser.plc.s7.analysis.Analysis;

@SuppressWarnings("nls")
public final class TDpEq
    extends Token
{
    public TDpEq()
    {
        super.setText(":=");
    }

    public TDpEq(int line,
                 int pos)
    {
        super.setText(":=");
        setLine(line);
        setPos(pos);
    }

    @Override
    public Object clone()
    {
      return new TDpEq(getLine(), getPos());
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTDpEq(this);
    }

    /**
     * Throws for any argument, so calls from outside can never alter the ":=" text.
     */
    @Override
    public void setText(String text)
    {
        throw new RuntimeException("Cannot change TDpEq text.");
    }
}
