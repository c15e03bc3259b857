/*
 * Renames symbolic instruction and status-bit token texts to identifier-like names by whole-text
 * replacement, leaving any other text as it was. Instruction cases go through rewrite_operation
 * and status-bit operands through rewrite_operand; each is a fixed lookup chain whose first equal
 * entry wins. The pass runs after LanguageRewriter in PlcS7Parser, so it only needs the English
 * forms: a German "UN(" arrives here as "AN(" and leaves as "AN_NO".
 */
package arcade.parser.plc.s7;

import arcade.parser.plc.s7.analysis.DepthFirstAdapter;
import arcade.parser.plc.s7.node.TAccumulatorInstruction;
import arcade.parser.plc.s7.node.TBitLogicInstruction;
import arcade.parser.plc.s7.node.TCompareInstruction;
import arcade.parser.plc.s7.node.TConversionInstruction;
import arcade.parser.plc.s7.node.TCounterInstruction;
import arcade.parser.plc.s7.node.TIntegerMathInstruction;
import arcade.parser.plc.s7.node.TLoadAndTransferInstruction;
import arcade.parser.plc.s7.node.TLogicControlInstruction;
import arcade.parser.plc.s7.node.TOperandStatusBit;
import arcade.parser.plc.s7.node.TProgramControlInstruction;
import arcade.parser.plc.s7.node.TShiftAndRotateInstruction;
import arcade.parser.plc.s7.node.TWordLogicInstruction;
import arcade.parser.plc.s7.node.Token;

/**
 * Rewrites symbolic operations and status bit operands (i.e. "==I", "+D", "A(", "==0") into plain
 * identifier-like names (i.e. "EQ_I", "ADD_D", "A_NO", "EQ_ZERO").
 */
public class OperationRewriter extends DepthFirstAdapter
{

    /**
     * Matches are exact and case-sensitive, so ">I" does not match ">=I", and a plain "+" is
     * distinct from "+I"; each form needs its own entry. The only lenient entry is the NOP one,
     * which ignores spaces.
     */
    private void rewrite_operation(Token token)
    {
        String op = token.getText();
        // Nesting openers get a _NO suffix in place of the bracket, so "O(" becomes "O_NO"; the
        // closing ")" becomes "NC".
        if      ( op.equals("A(")   ) { op = "A_NO";  }
        else if ( op.equals("AN(")  ) { op = "AN_NO"; }
        else if ( op.equals("O(")   ) { op = "O_NO";  }
        else if ( op.equals("ON(")  ) { op = "ON_NO"; }
        else if ( op.equals("X(")   ) { op = "X_NO";  }
        else if ( op.equals("XN(")  ) { op = "XN_NO"; }

        else if ( op.equals(")")    ) { op = "NC";     }
        else if ( op.equals("=")    ) { op = "ASSIGN"; }
        else if ( op.equals(")")    ) { op = "NC";     }
        else if ( op.equals("==I")  ) { op = "EQ_I";   }
        else if ( op.equals("==D")  ) { op = "EQ_D";   }
        else if ( op.equals("<>I")  ) { op = "NEQ_I";  }
        else if ( op.equals("<>D")  ) { op = "NEQ_D";  }
        else if ( op.equals(">I")   ) { op = "GT_I";   }
        else if ( op.equals(">D")   ) { op = "GT_D";   }
        else if ( op.equals("<I")   ) { op = "LT_I";   }
        else if ( op.equals("<D")   ) { op = "LT_D";   }
        else if ( op.equals(">=I")  ) { op = "GE_I";   }
        else if ( op.equals(">=D")  ) { op = "GE_D";   }
        else if ( op.equals("<=I")  ) { op = "LE_I";   }
        else if ( op.equals("<=D")  ) { op = "LE_D";   }

        else if ( op.equals("+I")   ) { op = "ADD_I"; }
        else if ( op.equals("+D")   ) { op = "ADD_D"; }
        else if ( op.equals("-I")   ) { op = "SUB_I"; }
        else if ( op.equals("-D")   ) { op = "SUB_D"; }
        else if ( op.equals("*I")   ) { op = "MUL_I"; }
        else if ( op.equals("*D")   ) { op = "MUL_D"; }
        else if ( op.equals("/I")   ) { op = "DIV_I"; }
        else if ( op.equals("/D")   ) { op = "DIV_D"; }
        else if ( op.equals("+")    ) { op = "ADD";   }
        else if ( op.equals("+AR1") ) { op = "ADD_AR1"; }
        else if ( op.equals("+AR2") ) { op = "ADD_AR2"; }

        // "NOP 0" may contain spaces
        else if ( op.replace(" ", "")
                    .equals("NOP0") ) { op = "NOP_0"; }

        // The text is always written back, so unmatched text such as "L" or "JU" is set to its own
        // value.
        token.setText(op);
    }

    /**
     * Renames only the six compare-with-zero status bits, so "<>0" becomes "NEQ_ZERO"; other
     * status bits such as "BR" keep their text.
     */
    private void rewrite_operand(Token token)
    {
        String op = token.getText();

        if      ( op.equals("==0") ) { op = "EQ_ZERO";  }
        else if ( op.equals("<>0") ) { op = "NEQ_ZERO"; }
        else if ( op.equals(">0")  ) { op = "GT_ZERO";  }
        else if ( op.equals("<0")  ) { op = "LT_ZERO";  }
        else if ( op.equals(">=0") ) { op = "GE_ZERO";  }
        else if ( op.equals("<=0") ) { op = "LE_ZERO";  }

        token.setText(op);
    }

    @Override
    public void caseTBitLogicInstruction(TBitLogicInstruction node) {
        // Each instruction token type gets the same rewrite, so a symbol is renamed whichever
        // instruction class its token has.
        rewrite_operation(node);
    }

    @Override
    public void caseTCompareInstruction(TCompareInstruction node) {
        rewrite_operation(node);
    }

    @Override
    public void caseTConversionInstruction(TConversionInstruction node) {
        rewrite_operation(node);
    }

    @Override
    public void caseTCounterInstruction(TCounterInstruction node) {
        rewrite_operation(node);
    }

    @Override
    public void caseTLogicControlInstruction(TLogicControlInstruction node) {
        rewrite_operation(node);
    }

    @Override
    public void caseTIntegerMathInstruction(TIntegerMathInstruction node) {
        rewrite_operation(node);
    }

    @Override
    public void caseTLoadAndTransferInstruction(TLoadAndTransferInstruction node) {
        rewrite_operation(node);
    }

    @Override
    public void caseTProgramControlInstruction(TProgramControlInstruction node) {
        rewrite_operation(node);
    }

    @Override
    public void caseTShiftAndRotateInstruction(TShiftAndRotateInstruction node) {
        rewrite_operation(node);
    }

    @Override
    public void caseTWordLogicInstruction(TWordLogicInstruction node) {
        rewrite_operation(node);
    }

    @Override
    public void caseTAccumulatorInstruction(TAccumulatorInstruction node) {
        rewrite_operation(node);
    }

    @Override
    public void caseTOperandStatusBit(TOperandStatusBit node) {
        // Status bits are operands, not operations, so they use the zero-comparison table; a text
        // like "==0" in an instruction token would not be renamed.
        rewrite_operand(node);
    }
}
