/*
 * Token whose text is fixed at ":"; both constructors set it through super.setText, and the second
 * also records line and position. clone copies only line and position because the text never
 * varies, and apply passes the token to Analysis.caseTDp.
 */
package arcade.parser.plc.s7.node;

import arcade.parser.plc.s7.analysis.Analysis;

@SuppressWarnings("nls")
public final class TDp
    extends Token
{
    public TDp()
    {
        super.setText(":");
    }

    public TDp(int line,
               int pos)
    {
        super.setText(":");
        setLine(line);
        setPos(pos);
    }

    @Override
    public Object clone()
    {
      return new TDp(getLine(), getPos());
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTDp(this);
    }

    /**
     * Throws for any argument, so calls from outside can never replace the fixed text.
     */
    @Override
    public void setText(String text)
    {
        throw new RuntimeException("Cannot change TDp text.");
    }
}
