/*
 * A named enum constant that keeps its owning enum type and integer value, and reports its
 * identifier class as ENUM_VALUE.
 */
package arcade.simulator.plc;

import arcade.parser.plc.PlcSourcePosition;

public class PlcEnumValue extends PlcIdentifier {
  private PlcTypeEnum enumType;

  private int value;

  /**
   * Package-private, so only code in this package creates these; the name and source position are
   * held by the identifier superclass.
   */
  PlcEnumValue(PlcTypeEnum enumType, String name, int value, PlcSourcePosition position) {
    super(name, position);
    this.value = value;
    this.enumType = enumType;
  }

  public PlcTypeEnum getEnumType() {
    return enumType;
  }

  public int getValue() {
    return value;
  }

  @Override
  public IdentifierClass getIdentifierClass() {
    return IdentifierClass.ENUM_VALUE;
  }
}
