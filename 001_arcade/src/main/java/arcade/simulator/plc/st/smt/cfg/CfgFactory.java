/*
 * Turns a function block into a Cfg by dispatching on the block's runtime type to the matching
 * CfgBuilder subclass, then records the result in the translatedBlocks map. Call nodes inside a
 * block translate their callees through the same map, so callees are stored before the block that
 * calls them.
 */
package arcade.simulator.plc.st.smt.cfg;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.PlcVariable.FunctionBlock;
import arcade.simulator.plc.PlcVariable.UnknownValue;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit.FunctionBlockST;

import java.util.HashMap;
import java.util.Map;

public class CfgFactory {
    /**
     * Starts with an empty map, so nothing from earlier translations is reused.
     */
    public static Cfg createCfg(FunctionBlock fb) {
        Map<FunctionBlock, Cfg> translatedBlocks = new HashMap<>();
        return createCfg(fb, translatedBlocks);
    }

    public static Cfg createCfg(FunctionBlock fb, Map<FunctionBlock, Cfg> translatedBlocks) {
        // Precondition: the block must not already be in this map. Callers such as the Call node
        // check the map before calling.
        assert !translatedBlocks.containsKey(fb);
        if (fb instanceof FunctionBlockST) {
            // The cast selects the FunctionBlockST overload at compile time, so this is not a
            // recursive call to this method.
            var cfg = createCfg((FunctionBlockST) fb, translatedBlocks);
            translatedBlocks.put(fb, cfg);
            return cfg;
        } else if (fb instanceof PlcVariable.UnknownValue) {
            var cfg = createCfg((PlcVariable.UnknownValue) fb, translatedBlocks);
            translatedBlocks.put(fb, cfg);
            return cfg;
        } else {
            throw new NotImplementedError("Cannot translate function block " + fb.getFullyQualifiedName()
                    + " of type " + fb.getType() + " yet");
        }
    }

    public static Cfg createCfg(FunctionBlockST fb, Map<FunctionBlock, Cfg> translatedBlocks) {
        var cfaBldr = new CfgBuilder.ST2CfgBuilder(fb, translatedBlocks);
        return cfaBldr.getCfg();
    }

    public static Cfg createCfg(UnknownValue fb, Map<FunctionBlock, Cfg> translatedBlocks) {
        var cfaBldr = new CfgBuilder.UnknownValue2CfgBuilder(fb, translatedBlocks);
        return cfaBldr.getCfg();
    }
}
