/*
 * Error-localization exception whose message wraps the given formula text, e.g. "EF x" yields
 * "Formula type EF x is not supported for error localization".
 */
package arcade.simulator.plc.errorlocalizationRef.exceptions;

public class FormulaTypeNotSupportedException extends ErrorLocException {

  private static final long serialVersionUID = 3890568234032747523L;

  private static String EX_PREFIX = "Formula type ";

  private static String EX_POSTFIX = " is not supported for error localization";

  public FormulaTypeNotSupportedException(String formula) {
    super(EX_PREFIX + formula + EX_POSTFIX);
  }

}
