/*
 * Maps PLC elementary types to Z3 sorts and holds naming constants shared by the encodings.
 * Booleans become the Boolean sort. With bit-vector encoding, every other type becomes a
 * bit-vector of its bit size. Without it, bit and integer types and TIME become unbounded
 * integers, and any other type raises NotImplementedError.
 */
package arcade.simulator.plc.st.smt.cbmc;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcElementaryType;

import com.microsoft.z3.Context;
import com.microsoft.z3.Sort;

public class EncodingManager {
    public static final String postfix = "'";
    public static final String pcName = "pc";
    public static final String cycleName = "cyc";

    public static Sort sortFor(PlcElementaryType type, Context ctx, boolean useBvEncoding) {
        if (type.isBool()) {
            return ctx.getBoolSort();
        }
        if (useBvEncoding) {
            return ctx.mkBitVecSort(type.getBitSize());
        }

        if (type.isAnyBitOrInt()) {
            return ctx.getIntSort();
        }
        if (type == PlcElementaryType.TIME) {
            return ctx.getIntSort();
        }
        throw new NotImplementedError("Type " + type + " not supported (in current configuration) yet");
    }
}
