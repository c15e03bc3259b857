package arcade.simulator.plc.expressions;

import arcade.exceptions.ExpressionResolverException;
import arcade.modelchecker.atomics.ArithmeticLogicExpression;
import arcade.simulator.HardwareDependentExpressionResolver;
import arcade.simulator.plc.PlcHardware;
import arcade.simulator.plc.PlcVariable;

import java.util.Locale;

public class ExpressionResolver extends HardwareDependentExpressionResolver {
  private final PlcHardware plc;
  /**
   * Translates a fully qualified name into a PlcVariable.
   * @param var variable-to-walk.
   * @param   qualifiedString
   * @return  the resolved variable or null if no such variable was found.
   */
  public static PlcVariable walkQualifiedVariable(PlcVariable.StructuredVariable var, String qualifiedString) {
    // Try the whole string as one member name first, so a member whose name itself contains dots
    // is found before any splitting.
    PlcVariable first = var.getMemberByName(qualifiedString.toUpperCase(Locale.ENGLISH));
    if (first != null) {
      return first;
    }

    // Split at the first dot only, e.g. "A.B.C" gives "A" and "B.C"; the remainder is resolved
    // recursively.
    String[] parts = qualifiedString.split("\\.", 2); // has side effects with `.`, so use escape sequence
    // Names are upper-cased with a fixed locale so lookups do not depend on the default locale.
    String name = parts[0].toUpperCase(Locale.ENGLISH);
    first = var.getMemberByName(name);
    if (first == null) {
      // A name that is not a member may still be an internal temporary of a function block.
      if (var instanceof PlcVariable.GenericIRFunctionBlock) {
        PlcVariable.GenericIRFunctionBlock fb = (PlcVariable.GenericIRFunctionBlock)var;
        return fb.getInternalTemporyByName(name);
      }
      return null;
    }
    if (parts.length == 1) {
      return first;
    }
    if (!(first instanceof PlcVariable.StructuredVariable)) {
      return null; // no further members
    }
    return walkQualifiedVariable((PlcVariable.StructuredVariable)first, parts[1]); // recurse
  }

    /**
     * Initialize the resolver with a context for the PLC string expression arguments to be interpreted and evaluated in.
     *
     * @param plc The context for PLC string expression arguments to be interpreted and evaluated in.
     */
    public ExpressionResolver(PlcHardware plc) {
        this.plc = plc;
    }
    
    @Override
    public ArithmeticLogicExpression getALExpression(String identifier, int index) throws ExpressionResolverException {
      PlcVariable var = walkQualifiedVariable(plc.getMainProgramOrganizationInstance(), identifier);
      if (var == null) {
        throw new ExpressionResolverException("'" + identifier + "' is not a valid variable name.", true);
      }
      // A non-negative index means array access was requested, which is not supported here.
      if (index >= 0) {
        throw new ExpressionResolverException("'" + identifier + "' cannot be accessed as array. ", true);
      }
      addressesInFormula.set(var.getAddress());
      // Only elementary types of at most 32 bits are accepted, in line with the size limit in
      // VariableAbstractValueResolver.
      switch (var.getElementaryType()) {
        case SINT: case INT: case DINT:
        case USINT: case UINT: case UDINT:
        case BOOL:
        case BYTE: case WORD: case DWORD:
        case TIME:
          return new VariableAbstractValueResolver(identifier, var);
        default:
          throw new ExpressionResolverException("Unsupported variable type: " + var.getType(), true);
      }
    }

    @Override
    public ArithmeticLogicExpression getALExpression(String identifier, int address, int size, int index) throws ExpressionResolverException {
      throw new ExpressionResolverException("Unsupported access mode", true);
    }
}
