/*
 * Rewrites the text of instruction and operand tokens in place, mapping German mnemonics onto
 * English ones so that later passes see one spelling. Each instruction case hands its token to
 * rewrite_operation, which swaps the whole text through a fixed table. The four operand cases
 * instead replace characters or substrings inside the text. PlcS7Parser applies this pass after
 * CaseRewriter and before OperationRewriter, and that order matters: "U(" becomes "A(" here, and
 * only then does it match OperationRewriter's "A(" entry, which turns it into "A_NO".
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
import arcade.parser.plc.s7.node.TLogicControlInstructionJl;
import arcade.parser.plc.s7.node.TLogicControlInstructionJu;
import arcade.parser.plc.s7.node.TOperandCounter;
import arcade.parser.plc.s7.node.TOperandInput;
import arcade.parser.plc.s7.node.TOperandOutput;
import arcade.parser.plc.s7.node.TOperandStatusBit;
import arcade.parser.plc.s7.node.TProgramControlInstruction;
import arcade.parser.plc.s7.node.TShiftAndRotateInstruction;
import arcade.parser.plc.s7.node.TWordLogicInstruction;
import arcade.parser.plc.s7.node.Token;

/**
 * Rewrites German instruction mnemonics and operand prefixes to their English equivalents.
 */
public class LanguageRewriter extends DepthFirstAdapter
{

    /**
     * Replaces the token's whole text by exact, case-sensitive comparison, so a mnemonic that is
     * only part of the text, or text with extra spaces, does not match. The instruction token
     * types are passed in as their common Token type, so one table serves all the case methods
     * below.
     */
    private void rewrite_operation(Token token)
    {
        String op = token.getText();

        // The first equal entry wins and ends the chain; text with no entry, such as the already
        // English "L" or "T", falls through unchanged.
        if      ( op.equals("SPA")   ) { op = "JU";   }
        else if ( op.equals("SPB")   ) { op = "JC";   }
        else if ( op.equals("SPBB")  ) { op = "JCB";  }
        else if ( op.equals("SPBI")  ) { op = "JBI";  }
        else if ( op.equals("SPBIN") ) { op = "JNBI"; }
        else if ( op.equals("SPBN")  ) { op = "JCN";  }
        else if ( op.equals("SPBNB") ) { op = "JNB";  }
        else if ( op.equals("SPL")   ) { op = "JL";   }
        else if ( op.equals("SPM")   ) { op = "JM";   }
        else if ( op.equals("SPMZ")  ) { op = "JMZ";  }
        else if ( op.equals("SPN")   ) { op = "JN";   }
        else if ( op.equals("SPO")   ) { op = "JO";   }
        else if ( op.equals("SPP")   ) { op = "JP";   }
        else if ( op.equals("SPPZ")  ) { op = "JPZ";  }
        else if ( op.equals("SPS")   ) { op = "JOS";  }
        else if ( op.equals("SPU")   ) { op = "JUO";  }
        else if ( op.equals("SPZ")   ) { op = "JZ";   }

        else if ( op.equals("SPL")   ) { op = "JL";   }

        else if ( op.equals("TAD")   ) { op = "CAD";  }
        else if ( op.equals("TAR")   ) { op = "CAR";  }
        else if ( op.equals("TAW")   ) { op = "CAW";  }

        else if ( op.equals("U")     ) { op = "A";    }
        else if ( op.equals("U(")    ) { op = "A(";   }
        else if ( op.equals("UD")    ) { op = "AD";   }
        else if ( op.equals("UN")    ) { op = "AN";   }
        else if ( op.equals("UN(")   ) { op = "AN(";  }
        else if ( op.equals("UW")    ) { op = "AW";   }
        else if ( op.equals("ZR")    ) { op = "CD";   }
        else if ( op.equals("ZV")    ) { op = "CU";   }


        else if ( op.equals("BEB")   ) { op = "BEC";  }
        else if ( op.equals("BEA")   ) { op = "BEU";  }

        // The text is always written back, so unmatched text is set to the same value it already
        // had.
        token.setText(op);
    }

    @Override
    public void caseTBitLogicInstruction(TBitLogicInstruction node) {
        // Overriding the case method rewrites the token when the walk reaches it; the other
        // instruction cases below do the same for their own token types.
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
    public void caseTLogicControlInstructionJl(TLogicControlInstructionJl node) {
        rewrite_operation(node);
    }

    @Override
    public void caseTLogicControlInstructionJu(TLogicControlInstructionJu node) {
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
    public void caseTOperandInput(TOperandInput node) {
        // Every 'E' in the text becomes 'I', not just a leading one: "EB" gives "IB" and "EW"
        // gives "IW".
        node.setText(node.getText().replace('E', 'I')); // EB -> IB
    }

    @Override
    public void caseTOperandOutput(TOperandOutput node) {
        // Every 'A' in the text becomes 'Q', so "AB" gives "QB".
        node.setText(node.getText().replace('A', 'Q')); // AB -> QB
    }

    @Override
    public void caseTOperandCounter(TOperandCounter node) {
        // Every 'Z' in the text becomes 'C', so "ZW" gives "CW".
        node.setText(node.getText().replace('Z', 'C')); // ZB -> CB
    }

    @Override
    public void caseTOperandStatusBit(TOperandStatusBit node) {
        // Replaces the substring "BIE" wherever it occurs; status bits without it, such as "==0",
        // are left for OperationRewriter to rename.
        node.setText(node.getText().replace("BIE", "BR")); // BIE -> BR
    }

}
