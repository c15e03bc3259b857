/*
 * Fixed-text token for the "?=" assignment-attempt symbol; apply casts the switch to Analysis and
 * calls caseTAssignAttempt.
 */
package arcade.parser.plc.st.node;

import arcade.parser.plc.st.analysis.Analysis;

@SuppressWarnings("nls")
public final class TAssignAttempt extends Token
{
    public TAssignAttempt()
    {
        // This calls super.setText because the override below throws, which would otherwise block
        // setting the fixed text.
        super.setText("?=");
    }

    public TAssignAttempt(int line, int pos)
    {
        super.setText("?=");
        setLine(line);
        setPos(pos);
    }

    @Override
    public Object clone()
    {
        return new TAssignAttempt(getLine(), getPos());
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTAssignAttempt(this);
    }

    @Override
    public void setText(String text)
    {
        throw new RuntimeException("Cannot change TAssignAttempt text.");
    }
}
