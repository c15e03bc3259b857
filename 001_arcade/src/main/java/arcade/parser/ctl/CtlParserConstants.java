package arcade.parser.ctl;

/** Token literal values and constants. */
public interface CtlParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int LPAR = 4;
  /** RegularExpression Id. */
  int RPAR = 5;
  /** RegularExpression Id. */
  int LBRACK = 6;
  /** RegularExpression Id. */
  int RBRACK = 7;
  /** RegularExpression Id. */
  int AX = 8;
  /** RegularExpression Id. */
  int AF = 9;
  /** RegularExpression Id. */
  int AG = 10;
  /** RegularExpression Id. */
  int EX = 11;
  /** RegularExpression Id. */
  int EF = 12;
  /** RegularExpression Id. */
  int EG = 13;
  /** RegularExpression Id. */
  int A = 14;
  /** RegularExpression Id. */
  int E = 15;
  /** RegularExpression Id. */
  int U = 16;
  /** RegularExpression Id. */
  int W = 17;
  /** RegularExpression Id. */
  int R = 18;
  /** RegularExpression Id. */
  int NOT = 19;
  /** RegularExpression Id. */
  int AND = 20;
  /** RegularExpression Id. */
  int OR = 21;
  /** RegularExpression Id. */
  int EQUIV = 22;
  /** RegularExpression Id. */
  int IMPL = 23;
  /** RegularExpression Id. */
  int EQUALS = 24;
  /** RegularExpression Id. */
  int NOT_EQUAL = 25;
  /** RegularExpression Id. */
  int LESS = 26;
  /** RegularExpression Id. */
  int LOE = 27;
  /** RegularExpression Id. */
  int GREATER = 28;
  /** RegularExpression Id. */
  int GOE = 29;
  /** RegularExpression Id. */
  int ADD = 30;
  /** RegularExpression Id. */
  int SUB = 31;
  /** RegularExpression Id. */
  int MULTIPLY = 32;
  /** RegularExpression Id. */
  int DIVIDE = 33;
  /** RegularExpression Id. */
  int TRUE = 34;
  /** RegularExpression Id. */
  int FALSE = 35;
  /** RegularExpression Id. */
  int BIT_OPERATOR = 36;
  /** RegularExpression Id. */
  int ADDRESS_SIGN = 37;
  /** RegularExpression Id. */
  int POS_DECIMAL = 38;
  /** RegularExpression Id. */
  int HEX_LITERAL = 39;
  /** RegularExpression Id. */
  int BIN_LITERAL = 40;
  /** RegularExpression Id. */
  int IDENTIFIER = 41;
  /** RegularExpression Id. */
  int LETTER = 42;
  /** RegularExpression Id. */
  int DIGIT = 43;
  /** RegularExpression Id. */
  int IDENTIFIER1 = 44;
  /** RegularExpression Id. */
  int QUALIFIED_IDENTIFIER = 45;
  /** RegularExpression Id. */
  int LOWER_CASE = 46;
  /** RegularExpression Id. */
  int EOL = 47;
  /** RegularExpression Id. */
  int INVALID = 48;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "\"(\"",
    "\")\"",
    "\"[\"",
    "\"]\"",
    "\"AX\"",
    "\"AF\"",
    "\"AG\"",
    "\"EX\"",
    "\"EF\"",
    "\"EG\"",
    "\"A\"",
    "\"E\"",
    "\"U\"",
    "\"W\"",
    "\"R\"",
    "\"!\"",
    "\"&\"",
    "\"|\"",
    "\"<=>\"",
    "\"=>\"",
    "\"=\"",
    "\"!=\"",
    "\"<\"",
    "\"<=\"",
    "\">\"",
    "\">=\"",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"TT\"",
    "\"FF\"",
    "\":\"",
    "\"$\"",
    "<POS_DECIMAL>",
    "<HEX_LITERAL>",
    "<BIN_LITERAL>",
    "<IDENTIFIER>",
    "<LETTER>",
    "<DIGIT>",
    "<IDENTIFIER1>",
    "<QUALIFIED_IDENTIFIER>",
    "<LOWER_CASE>",
    "\"\\n\"",
    "<INVALID>",
    "\"..\"",
  };

}
