/*
 * Builds CFAs from function blocks by choosing the builder for the block's type and recording each
 * result in translatedBlocks. CFAInstruction.Call calls back into createCFA for callees missing
 * from that map, so within one map a block called from several places is translated once.
 */
package arcade.simulator.plc.st.smt.cfa;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;

import java.util.HashMap;
import java.util.Map;

public class CFAFactory {

    public static CFA createCFA(PlcVariable.FunctionBlock fb) {
        Map<PlcVariable.FunctionBlock, CFA> translatedBlocks = new HashMap<>();
        return createCFA(fb, translatedBlocks);
    }

    public static CFA createCFA(PlcVariable.FunctionBlock fb,
                                Map<PlcVariable.FunctionBlock, CFA> translatedBlocks) {
        // Precondition: the block has not been translated yet; with assertions enabled, a second
        // request fails here.
        assert (!translatedBlocks.containsKey(fb));

        if (fb instanceof PlcSTProgramOrganizationUnit.FunctionBlockST) {
            // The CFA is put into the map only after its builder returns, so any callee
            // translations made during construction do not yet see this block in the map.
            CFA cfa = createCFA( (PlcSTProgramOrganizationUnit.FunctionBlockST) fb,
                                translatedBlocks);

            /* add cfa to translated blocks */
            translatedBlocks.put(fb, cfa);
            return cfa;
        }

        else if (fb instanceof PlcVariable.UnknownValue) {
           CFA cfa = createCFA( (PlcVariable.UnknownValue) fb,
                    translatedBlocks);

            translatedBlocks.put(fb, cfa);
            return cfa;
        }

        else {
            // Block types other than structured text and UnknownValue are not supported.
            throw new NotImplementedError("Cannot translate function block " + fb.getFullyQualifiedName() + " of type " + fb.getType() + " yet");
        }
    }

    public static CFA createCFA(PlcSTProgramOrganizationUnit.FunctionBlockST fb,
                                Map<PlcVariable.FunctionBlock, CFA> translatedBlocks) {

        CFABuilder.ST2CFABuilder cfaBldr = new CFABuilder.ST2CFABuilder(fb, translatedBlocks);
        return cfaBldr.getCfa();
    }

    public static CFA createCFA(PlcVariable.UnknownValue fb,
                                Map<PlcVariable.FunctionBlock, CFA> translatedBlocks) {

        CFABuilder.UnknownValue2CFABuilder cfaBldr = new CFABuilder.UnknownValue2CFABuilder(fb, translatedBlocks);
        return cfaBldr.getCfa();
    }
}
