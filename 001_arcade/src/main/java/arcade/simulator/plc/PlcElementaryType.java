package arcade.simulator.plc;

import arcade.util.StringUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Defines the elementary types for PLC data.
 *
 */
public enum PlcElementaryType {
  /**
   * The numbers are row and column positions in lookuptable, not declaration order: the table
   * header order SINT, USINT, INT, ... DT is index order 0 to 19. Negative indexes have no row, so
   * determineNextDataType gives UNKNOWN for them in the table step.
   */
  SINT(0), INT(2), DINT(4), LINT(6), USINT(1), UINT(3), UDINT(5), ULINT(7), BOOL(14), BYTE(8), WORD(9), DWORD(10), LWORD(11), STRING(15), REAL(12), LREAL(13), TIME(16), TOD(17), DATE(18), DT(19), UNKNOWN(
      -1), POINTER(-2), ARRAY(-3), STRUCT(-4), ENUM(-5), FUNCTIONBLOCK(-7), VOID(-8);

  /**
   * defines the binary index of the elementary type within the lookup table.
   */
  int internalIndex;

  /**
   * Constructor method.
   *
   * @param internalIndex
   *          binary index of the elementary type within the lookup table.
   */
  PlcElementaryType(int internalIndex) {
    this.internalIndex = internalIndex;
  }

  /**
   * Converts a string representation of an elementary type into its matching enum constant.
   *
   * @param op
   *          the string containing the elementary type identifier.
   *
   * @return the matching enum constant of the elementary type of UNKNOWN if there is no matching enum constant.
   */
  public static final PlcElementaryType stringToElementaryType(String op) {
    // Relies on declaration order: the loop stops at UNKNOWN, so POINTER, ARRAY, STRUCT, ENUM,
    // FUNCTIONBLOCK and VOID are never matched by name. Matching is exact and case-sensitive, and
    // a null op throws NullPointerException.
    for (PlcElementaryType type : values()) {
      if (type == UNKNOWN) {
        return UNKNOWN;
      }
      if (op.compareTo(type.toString()) == 0) {
        return type;
      }
    }
    return UNKNOWN;
  }

  /**
   * Returns for a specific value the smallest int type that can handle this value. The integer types assumed in this case are: SINT, INT, DINT, LINT
   * for negative values and USINT, UINT, UDINT for all other values.
   *
   * @param lvalue
   *          the long value that has to be stored.
   *
   * @return the smallest int type that can handle the value.
   */
  public static PlcElementaryType smallestIntForValue(long lvalue) {
    // Negative values get signed types and all others get unsigned types. For example, -200 gives
    // INT, 200 gives USINT and 300 gives UINT.
    if (lvalue < 0) {
      if (-128 <= lvalue) {
        return SINT;
      }
      if (-32768 <= lvalue) {
        return INT;
      }
      if (-2147483648 <= lvalue) {
        return DINT;
      }
      // Only values below -2147483648 get this far, so every remaining negative value returns
      // LINT.
      if (lvalue <= -2147483649L) {
        return LINT;
      }
      assert (false);
    } else {
      if (lvalue <= 255) {
        return USINT;
      }
      if (lvalue <= 65535) {
        return UINT;
      }
      if (lvalue <= 4294967295L) {
        return UDINT;
      }
      // Values above 4294967295 reach this point. With assertions disabled the method returns
      // UNKNOWN.
      assert (false);
    }
    return UNKNOWN;
  }

  /**
   * Returns for a specific value the smallest bitwise data type that can handle the value.
   *
   * @param lvalue
   *          the given value.
   *
   * @return the smallest bitwise data type.
   */
  public static PlcElementaryType smallestBitwiseIntForValue(long lvalue) {
    // Negative values pass the first test and return BYTE. Values above 4294967295 always throw,
    // whether assertions are enabled or not.
    if (lvalue <= 255) {
      return BYTE;
    }
    if (lvalue <= 65535) {
      return WORD;
    }
    if (lvalue <= 4294967295L) {
      return DWORD;
    }
    throw new AssertionError();
  }

  /**
   * Determines the data type for an integer number including its signedness.
   *
   * @param bitSize
   *          the amount of bits that are used to store the data.
   *
   * @param signed
   *          if set to <code>true</code> the data type is signed.
   *
   * @return the resulting data type.
   */
  public static PlcElementaryType getNumFor(int bitSize, boolean signed) {
    // Only the widths 1, 8, 16 and 32 are mapped. Any other width, including 64, gives UNKNOWN.
    switch (bitSize) {
      case 1:
        return BOOL;
      case 8:
        if (signed) {
          return SINT;
        }
        return USINT;
      case 16:
        if (signed) {
          return INT;
        }
        return UINT;
      case 32:
        if (signed) {
          return DINT;
        }
        return UDINT;
      default:
        return UNKNOWN;
    }
  }

  /**
   * Determines the data type for a given bitsize.
   *
   * @param bitSize
   *          the given binary size.
   *
   * @return the data type that matches to a given binary size.
   */
  public static PlcElementaryType getBitFor(int bitSize) {
    switch (bitSize) {
      case 1:
        return BOOL;
      case 8:
        return BYTE;
      case 16:
        return WORD;
      case 32:
        return DWORD;
      default:
        return UNKNOWN;
    }
  }

  /**
   * Converts an int or bitwise binary data type into the equivalent bit type.
   *
   * @return the equivalent bit type or the process will lead into UNKNOWN if conversion fails.
   */
  public PlcElementaryType bitOrNumToBit() {
    // Keeps the width and drops the signedness. For example, SINT, USINT and BYTE all give BYTE.
    switch (this) {
      case SINT:
      case USINT:
      case BYTE:
        return BYTE;
      case INT:
      case UINT:
      case WORD:
        return WORD;
      case DINT:
      case UDINT:
      case DWORD:
        return DWORD;
      case LINT:
      case ULINT:
      case LWORD:
        return LWORD;
      case BOOL:
        return BOOL;
      default:
        return UNKNOWN;
    }
  }

  /**
   * Converts an int or bitwise binary data type into the equivalent int type.
   *
   * @return the equivalent int type.
   */
  public PlcElementaryType bitOrNumToNum() {
    // Bit types give unsigned ints of the same width, except LWORD, which gives LINT. BOOL gives
    // USINT.
    switch (this) {
      case SINT:
        return SINT;
      case INT:
        return INT;
      case DINT:
        return DINT;
      case LINT:
      case LWORD:
        return LINT;
      case USINT:
      case BOOL:
      case BYTE:
        return USINT;
      case UINT:
      case WORD:
        return UINT;
      case UDINT:
      case DWORD:
        return UDINT;
      case ULINT:
        return ULINT;
      default:
        return UNKNOWN;
    }
  }

  /**
   * Determines for each PLC data type the amount of bits that are used to store the data.
   *
   * @return the amount of bits that are used to store the data.
   *
   * @throws AssertionError
   *           occurs if the data type is unknown.
   */
  public int getBitSize() {
    // STRING, POINTER, UNKNOWN and the composite types have no case and throw AssertionError.
    switch (this) {
      case SINT:
      case USINT:
        return 8;

      case INT:
      case UINT:
        return 16;

      case DINT:
      case UDINT:
        return 32;

      case LINT:
      case ULINT:
        return 32;

      case BOOL:
        return 1;

      case BYTE:
        return 8;

      case WORD:
        return 16;

      case DWORD:
        return 32;

      case LWORD:
        return 32;

      case REAL:
        return 32;
      case LREAL:
        return 32;

      case TIME:
        return 32;
      case TOD:
        return 32;
      case DATE:
        return 32;
      case DT:
        return 32;

      default:
        throw new AssertionError();
    }
  }

  /**
   * Determines for each PLC data type the amount of bytes that are used to store the data.
   *
   * @return the amount of bytes that are used to store the data.
   *
   * @throws AssertionError
   *           occurs if the data type is unknown.
   */
  public int getByteSize() {
    // STRING has a fixed size of 161 bytes, and BOOL takes a full byte. UNKNOWN, ARRAY, STRUCT,
    // ENUM, FUNCTIONBLOCK and VOID throw.
    switch (this) {
      case SINT:
        return 1;
      case USINT:
        return 1;

      case INT:
        return 2;
      case UINT:
        return 2;

      case DINT:
        return 4;
      case UDINT:
        return 4;

      case LINT:
        return 8;
      case ULINT:
        return 8;

      case BOOL:
        return 1;

      case BYTE:
        return 1;
      case WORD:
        return 2;
      case DWORD:
        return 4;
      case LWORD:
        return 8;

      case STRING:
        return 161;

      case REAL:
      case LREAL:
        return 4;

      case TIME:
      case TOD:
      case DATE:
      case DT:
        return 4;

      case POINTER:
        return 4;

      default:
        throw new AssertionError("getByteSize() not implemented for " + this);
    }
  }

  /**
   * Checks if the data type is an integer type.
   *
   * @return <code>True</code> if the data type is an integer, otherwise <code>False</code>.
   */
  public boolean isAnyInt() {
    switch (this) {
      case SINT:
      case INT:
      case DINT:
      case LINT:
      case USINT:
      case UINT:
      case UDINT:
      case ULINT:
        return true;
      default:
        return false;
    }
  }

  /**
   * Checks if the data type is a real type.
   *
   * @return <code>True</code> if the data type is a real type, otherwise <code>False</code>.
   */
  public boolean isAnyReal() {
    switch (this) {
      case REAL:
      case LREAL:
        return true;
    }
    return false;
  }

  /**
   * Checks if the data type is a number.
   *
   * @return <code>True</code> if the data type is a number, otherwise <code>False</code>.
   */
  public boolean isAnyNum() {
    if (isAnyInt() || isAnyReal()) {
      return true;
    }
    return false;
  }

  /**
   * Checks if the data type is a scalar.
   *
   * @return <code>True</code> if the data type is a data type, otherwise <code>False</code>.
   */
  public boolean isAnyScalar() {
    // Unlike isAnyNum, this also counts the bit types, BOOL included. TIME, the date types and
    // STRING are not scalars.
    if (isAnyBitOrInt() || isAnyReal()) {
      return true;
    }
    return false;
  }

  /**
   * Checks if the data type is a bit type.
   *
   * @return <code>True</code> if the data type is a bit type, otherwise <code>False</code>.
   */
  public boolean isAnyBit() {
    switch (this) {
      case BOOL:
      case BYTE:
      case WORD:
      case DWORD:
      case LWORD:
        return true;
    }
    return false;
  }

  /**
   * Checks if the data type is a bit type or an integer type.
   *
   * @return <code>True</code> if the data type is a bit type or an integer type, otherwise <code>False</code>.
   */
  public boolean isAnyBitOrInt() {
    if (isAnyBit() || isAnyInt()) {
      return true;
    }
    return false;
  }

  /**
   * Checks if the data type is the boolean type.
   *
   * @return <code>True</code> if the data type is the boolean type, otherwise <code>False</code>.
   */
  public boolean isBool() {
    if (this == BOOL) {
      return true;
    }
    return false;
  }

  /**
   * Determines if the elemental type is signed or unsigned.
   *
   * @return if the elemental type is signed <code>True</code> is returned, otherwise <code>False</code>.
   */
  public boolean isSigned() {
    // The time and date types count as signed here. Unsigned ints, bit types, BOOL and STRING do
    // not.
    switch (this) {
      case SINT:
      case INT:
      case DINT:
      case LINT:
      case REAL:
      case LREAL:
      case TIME:
      case TOD:
      case DATE:
      case DT:
        return true;
    }
    return false;
  }

  /**
   * Returns a long containing the lowest value that can be stored into this type.
   *
   * @return the lowest value of the datatype as long.
   *
   * @throws AssertionError
   *           occurs if the data type is unknown.
   */
  public long lowerBound() {
    // Types without a case, such as REAL, LREAL and STRING, reach the default. With assertions
    // disabled they return -1, which callers cannot tell apart from a real bound.
    switch (this) {
      case SINT:
        return Byte.MIN_VALUE;
      case INT:
        return Short.MIN_VALUE;
      case DINT:
        return Integer.MIN_VALUE;
      case LINT:
        return Integer.MIN_VALUE;

      case UDINT:
        return 0;
      case BOOL:
        return 0;
      case BYTE:
        return 0;
      case WORD:
        return 0;
      case DWORD:
        return 0;
      case LWORD:
        return 0;
      case USINT:
        return 0;
      case UINT:
        return 0;
      case ULINT:
        return 0;

      case DT:
        return Integer.MIN_VALUE;
      case DATE:
        return Integer.MIN_VALUE;
      case TOD:
        return Integer.MIN_VALUE;
      case TIME:
        return Integer.MIN_VALUE;
      default:
        assert (false);
        return -1;
    }
  }

  /**
   * Returns a long containing the highest value that can be stored into this type.
   *
   * @return the highest value of the datatype as long.
   *
   * @throws AssertionError
   *           occurs if the data type is unknown.
   */
  public long upperBound() {
    // Types without a case, such as REAL, LREAL and STRING, reach the default. With assertions
    // disabled they return -1.
    switch (this) {
      case SINT:
        return Byte.MAX_VALUE;
      case INT:
        return Short.MAX_VALUE;
      case DINT:
        return Integer.MAX_VALUE;
      case LINT:
        return Integer.MAX_VALUE;
      case BYTE:
        return 255;

      case WORD:
        return 0xFFFF;
      case USINT:
        return 255;
      case UINT:
        return 0xFFFF;
      case UDINT:
        return 0xFFFFFFFFL;
      case DWORD:
        return 0xFFFFFFFFL;
      case ULINT:
        return 0xFFFFFFFFL;

      case LWORD:
        return 0xFFFFFFFFL;
      case BOOL:
        return 1;

      case DT:
        return Integer.MAX_VALUE;
      case DATE:
        return Integer.MAX_VALUE;
      case TOD:
        return Integer.MAX_VALUE;
      case TIME:
        return Integer.MAX_VALUE;

      default:
        assert (false);
        return -1;
    }
  }

  /**
   * Determines the data type that is sufficient to apply a binary operation on two elemental data types.
   *
   * @param par
   *          is the given elemental data type.
   *
   * @return the resulting data type.
   */
  public PlcElementaryType determineNextDataType(PlcElementaryType par) {

    // two int types
    if (par.isAnyInt() && isAnyInt()) {
      // The result takes the wider operand and is signed if either operand is signed. For example,
      // USINT (8) with INT (16) gives 16 signed bits, which is INT.
      int newSize = Math.max(par.getBitSize(), this.getBitSize());
      boolean isSigned = par.isSigned() || this.isSigned();
      return PlcElementaryType.getNumFor(newSize, isSigned);
    }
    // two bit types
    if (par.isAnyBit() && isAnyBit()) {
      // BYTE with WORD gives WORD, and BOOL with BOOL stays BOOL because its size is 1.
      int newSize = Math.max(par.getBitSize(), this.getBitSize());
      return PlcElementaryType.getBitFor(newSize);
    }

    // all other combinations: check by look up table
    int accutype = internalIndex;
    int partype = par.internalIndex;
    // The bounds check keeps the negative indexes of POINTER, ARRAY, STRUCT and the others out of
    // the array.
    if ((accutype >= 0) && (partype >= 0) && (accutype < lookuptable.length) && (partype < lookuptable.length)) {
      return lookuptable[accutype][partype];
    } else {
      return UNKNOWN;
    }
  }

  /**
   * The row is this type's internalIndex and the column is the parameter's, so the result depends
   * on operand order. For example, row TIME with column DINT gives TIME, but row DINT with column
   * TIME gives UNKNOWN. Row INT with column BYTE gives INT.
   */
  private static PlcElementaryType[][] lookuptable = {
      // SINT, USINT, INT, UINT, DINT, UDINT, LINT, ULINT, BYTE, WORD, DWORD, LWORD, REAL, LREAL, BOOL, STRING, TIME, TOD, DATE, DT
          { SINT, SINT, INT, UINT, DINT, UDINT, LINT, ULINT, SINT, WORD, DWORD, LWORD, REAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN },
          { USINT, USINT, INT, UINT, DINT, UDINT, LINT, ULINT, USINT, WORD, DWORD, LWORD, REAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN },
          { INT, INT, INT, INT, DINT, UDINT, LINT, ULINT, INT, INT, DWORD, LWORD, REAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN },
          { UINT, UINT, UINT, UINT, DINT, UDINT, LINT, ULINT, UINT, UINT, DWORD, LWORD, REAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN },
          { DINT, DINT, DINT, DINT, DINT, DINT, LINT, ULINT, DINT, DINT, DINT, LWORD, REAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN },
          { UDINT, UDINT, UDINT, UDINT, UDINT, UDINT, LINT, ULINT, UDINT, UDINT, UDINT, LWORD, REAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN,
              UNKNOWN },
          { LINT, LINT, LINT, LINT, LINT, LINT, LINT, LINT, LINT, LINT, LINT, LINT, REAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN },
          { ULINT, ULINT, ULINT, ULINT, ULINT, ULINT, ULINT, ULINT, ULINT, ULINT, LINT, LINT, REAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN,
              UNKNOWN },
          { BYTE, BYTE, INT, UINT, DINT, UDINT, LINT, ULINT, BYTE, WORD, DWORD, LWORD, REAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN },
          { WORD, WORD, WORD, WORD, DINT, UDINT, LINT, ULINT, WORD, WORD, DWORD, LWORD, REAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN },
          { DWORD, DWORD, DWORD, DWORD, DWORD, DWORD, LINT, ULINT, DWORD, DWORD, DWORD, LWORD, REAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN,
              UNKNOWN },
          { LWORD, LWORD, LWORD, LWORD, LWORD, LWORD, LWORD, LWORD, LWORD, LWORD, LWORD, LWORD, REAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN,
              UNKNOWN },

          { REAL, REAL, REAL, REAL, REAL, REAL, REAL, REAL, REAL, REAL, REAL, REAL, REAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN },
          { LREAL, LREAL, LREAL, LREAL, LREAL, LREAL, LREAL, LREAL, LREAL, LREAL, LREAL, LREAL, LREAL, LREAL, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN,
              UNKNOWN },
          { UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, BOOL, UNKNOWN,
              UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN },
          { UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, STRING,
              UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN },
          { TIME, TIME, TIME, TIME, TIME, TIME, UNKNOWN, UNKNOWN, TIME, TIME, TIME, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, TIME, UNKNOWN, UNKNOWN,
              UNKNOWN },
          { UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN,
              TOD, TOD, UNKNOWN, UNKNOWN },
          { UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN,
              DATE, UNKNOWN, DATE, UNKNOWN },
          { UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN,
              DT, UNKNOWN, UNKNOWN, DT } };

  /**
   * Calculates the time in the format specified in IEC 1131-3 and returns it as a integer representing the time in milliseconds.
   *
   * @param value
   *          the original time value.
   *
   * @return the converted time value in milliseconds.
   */
  public static int timeValueToInt(String value) {
    // Units must appear in the order d, h, m, s, ms, and each needs digits before its letter,
    // because every part is cut from the start of what remains. A non-digit part such as 1.5
    // throws NumberFormatException.
    if (value.equals("0")) {
      return 0;
    }

    // remove t# or TIME#
    value = StringUtil.removeTypeAndSharp(value);
    int days = 0;
    int indexday = value.indexOf('d');
    int hours = 0;
    int indexhour = value.indexOf('h');
    int minutes = 0;
    int indexminute = value.indexOf('m');
    int seconds = 0;
    int indexsecond = value.indexOf('s');
    int milliseconds = 0;
    int indexmilliseconds = value.indexOf("ms");
    // there was at least a day; put it to the days and remove it from value (d MUST be used for days)
    if (indexday > 0) {
      days = Integer.valueOf(value.substring(0, indexday));
      value = value.substring(indexday + 1);
      indexhour = value.indexOf('h');
      indexminute = value.indexOf('m');
      indexsecond = value.indexOf('s');
      indexmilliseconds = value.indexOf("ms");
    }
    // time contains hours
    if (indexhour > 0) {
      // The index is taken again because value may have been shortened by the day step.
      indexhour = value.indexOf('h');
      hours = Integer.valueOf(value.substring(0, indexhour));
      value = value.substring(indexhour + 1);
      indexminute = value.indexOf('m');
      indexsecond = value.indexOf('s');
      indexmilliseconds = value.indexOf("ms");
    }
    // time contains minutes; the m is not the one of a trailing ms
    if ((indexminute > 0) && (indexminute != (value.length() - 2))) {
      indexminute = value.indexOf('m');
      minutes = Integer.valueOf(value.substring(0, indexminute));
      value = value.substring(indexminute + 1);
      indexsecond = value.indexOf('s');
      indexmilliseconds = value.indexOf("ms");
    }
    // time contains seconds
    if ((indexsecond > 0) && (value.charAt(indexsecond - 1) != 'm')) {
      indexsecond = value.indexOf('s');
      seconds = Integer.valueOf(value.substring(0, indexsecond));
      value = value.substring(indexsecond + 1);
      indexmilliseconds = value.indexOf("ms");
    }
    // time contains milliseconds
    if (indexmilliseconds > 0) {
      indexmilliseconds = value.indexOf("ms");
      milliseconds = Integer.valueOf(value.substring(0, indexmilliseconds));
    }

    // Example: "1h30m" gives 1 h, then 90 min, then 5400 s, which is 5,400,000 ms. The int result
    // wraps for durations above 2147483647 ms, about 24.8 days.
    hours += days * 24;
    minutes += hours * 60;
    seconds += minutes * 60;
    milliseconds += seconds * 1000;
    return milliseconds;
  }

  /**
   * Calculates the date.
   *
   * @param value
   *          the original date value.
   *
   * @return the converted date value.
   */
  public static int dateValueToInt(String value) {
    if (value.equals("0")) {
      return 0;
    }
    // remove date#
    value = StringUtil.removeTypeAndSharp(value);
    // the first four characters are the year, then a minus, the month, another minus, then the day
    int year = Integer.valueOf(value.substring(0, 4));
    // remove the -
    value = value.substring(5);
    // Expects year-month-day with a four-digit year. The month ends at the next '-', and the rest
    // must be only the day digits.
    int imonth = value.indexOf('-');
    int month = Integer.valueOf(value.substring(0, imonth));
    value = value.substring(imonth + 1);
    int day = Integer.valueOf(value);
    // TODO check this
    Calendar calender = new GregorianCalendar(year, month - 1, day, 0, 0, 0);
    // return the amount of seconds since January 1, 1970 (midnight UTC/GMT)
    return (int) (calender.getTimeInMillis() / 1000);
  }

  /**
   * Calculates the time of day.
   *
   * @param value
   *          the original tod value.
   *
   * @return the converted tod value.
   */
  public static int todValueToInt(String value) {
    if (value.equals("0")) {
      return 0;
    }

    // tod: hour is absolutely needed
    // remove the type prefix and #
    value = StringUtil.removeTypeAndSharp(value);
    int hours = 0;
    int indexhour = value.indexOf(':');
    int minutes = 0;
    int indexminute = 0;
    int seconds = 0;
    int indexsecond = 0;
    int milliseconds = 0;
    // time contains hour
    if (indexhour > 0) {
      // Example: "13:53:18" gives ((13 * 60 + 53) * 60 + 18) * 1000 = 49,998,000.
      hours = Integer.valueOf(value.substring(0, indexhour));
      value = value.substring(indexhour + 1);
      indexminute = value.indexOf(':');
    } else if (indexhour < 0) {
      // if not minute, then it is hour only time value, e.g. tod#13
      if (value.length() > 0) {
        // Example: "13" gives 13 * 3,600,000 = 46,800,000 ms.
        hours = Integer.valueOf(value);
        return hours * 60 * 60 * 1000;
      }
    }

    // time contains minutes;
    if (indexminute > 0) {
      minutes = Integer.valueOf(value.substring(0, indexminute));
      value = value.substring(indexminute + 1);
      indexsecond = value.indexOf('.');
    } else if (indexminute < 0) {
      // if not second, then it is value only time value, e.g. tod#13:53
      if (value.length() > 0) {
        // Example: "13:53" gives (13 * 60 + 53) * 60,000 = 49,980,000 ms.
        minutes = Integer.valueOf(value);
        minutes += hours * 60;
        return minutes * 1000 * 60;
      }
    }

    // time contains seconds
    if (indexsecond > 0) {
      seconds = Integer.valueOf(value.substring(0, indexsecond));
      value = value.substring(indexsecond + 1);
      milliseconds = Integer.valueOf(value);
    } else if (indexsecond < 0) {
      // if not milliseconds, then it is value only time value, e.g. tod#13:53:18
      if (value.length() > 0) {
        seconds = Integer.valueOf(value);
      }
    }
    // TODO: what about milliseconds
    minutes += hours * 60;
    seconds += minutes * 60;
    milliseconds += seconds * 1000;
    return milliseconds;
  }

  /**
   * Calculates the date and time value.
   *
   * @param value
   *          the original dt value.
   *
   * @return the converted dt value.
   */
  public static int dtValueToInt(String value) {
    if (value.equals("0")) {
      return 0;
    }
    // Splits at the last '-', so the dashes inside the date stay in sdate and only the time of day
    // goes to stime.
    String sdate = value.substring(0, value.lastIndexOf('-'));
    String stime = value.substring(value.lastIndexOf('-') + 1);
    int date = dateValueToInt(sdate);
    // The time-of-day milliseconds are divided by 1000 before the sum, which drops any sub-second
    // part.
    int time = (todValueToInt(stime) / 1000);
    return date + time;
  }

  /**
   * Prints the value of a data type in a human readable way.
   *
   * @param value
   *          the given (dynamic) value.
   *
   * @return The pretty print version of the specified value.
   */
  public String prettyPrintValue(long value) {
    // BOOL values other than 0 and 1 are printed as plain numbers.
    if (this.isBool()) {
      if (value == 0) {
        return "FALSE";
      } else if (value == 1) {
        return "TRUE";
      } else {
        return "" + value;
      }
    } else if (this.isAnyBit()) {
      // Bit values from 0 to 9 print in decimal, since they read the same in hex. Larger or
      // negative values print as 16# hex.
      if ((value > 9L) || (value < 0)) {
        return "16#" + StringUtil.longToHex(value, 0);
      }
    } else if (this == TIME) {
      return "T#" + value + "ms";
    }
    return "" + value;
  }
}
