/*
 * Token kind numbers and lexical states for the IL parser, with tokenImage giving the printable
 * form of each kind. A kind constant doubles as an index into tokenImage, e.g. CAL = 7 and
 * tokenImage[7] is "CAL" in quotes, so the order of the array must stay in step with the
 * constants.
 */
package arcade.parser.plc.il;

public interface PlcILParserConstants {

  int EOF = 0;
  int EOL = 6;
  int CAL = 7;
  int PROGRAMTAG = 8;
  int END_PROGRAM = 9;
  int VARTAG = 10;
  int END_VAR = 11;
  int COLON = 12;
  int SEMIC = 13;
  int ASSIGN = 14;
  int COMMA = 15;
  int LBRACKET = 16;
  int RBRACKET = 17;
  int LPAREN = 18;
  int RPAREN = 19;
  int AT = 20;
  int OFTYPE = 21;
  int TOTYPE = 22;
  int POINTER = 23;
  int INSTR = 24;
  int ADROP = 25;
  int NUMOP = 26;
  int STDFCT = 27;
  int BOOLOP = 28;
  int ANY_TO_ANY = 29;
  int LOADSTORE = 30;
  int SELECTION = 31;
  int BITSTRINGOP = 32;
  int COMPARE = 33;
  int STRINGOP = 34;
  int JUMP = 35;
  int RET = 36;
  int TYPE = 37;
  int INT = 38;
  int BITSTRING = 39;
  int REAL = 40;
  int DATE = 41;
  int TIME = 42;
  int TIMEOFDAY = 43;
  int DATEANDTIME = 44;
  int ARRAY = 45;
  int FBS = 46;
  int NAME = 47;
  int SIGN = 48;
  int SMALLC = 49;
  int BIGC = 50;
  int DIGIT = 51;
  int QCHAR = 52;

  /**
   * Lexical state numbers, a separate range from the token kinds; WithinComment is the only state
   * besides DEFAULT.
   */
  int DEFAULT = 0;
  int WithinComment = 1;

  /**
   * Kinds 1 to 5 have images but no named constant ("(*", "*)", an unnamed kind 3, a space and a
   * tab), so they can only be referred to by number.
   */
  String[] tokenImage = {
    "<EOF>",
    "\"(*\"",
    "\"*)\"",
    "<token of kind 3>",
    "\" \"",
    "\"\\t\"",
    "<EOL>",
    "\"CAL\"",
    "<PROGRAMTAG>",
    "<END_PROGRAM>",
    "<VARTAG>",
    "\"END_VAR\"",
    "\":\"",
    "\";\"",
    "\":=\"",
    "\",\"",
    "\"[\"",
    "\"]\"",
    "\"(\"",
    "\")\"",
    "\"AT\"",
    "\"OF\"",
    "\"TO\"",
    "\"POINTER\"",
    "<INSTR>",
    "\"ADR\"",
    "<NUMOP>",
    "<STDFCT>",
    "<BOOLOP>",
    "<ANY_TO_ANY>",
    "<LOADSTORE>",
    "<SELECTION>",
    "<BITSTRINGOP>",
    "<COMPARE>",
    "<STRINGOP>",
    "<JUMP>",
    "<RET>",
    "<TYPE>",
    "<INT>",
    "<BITSTRING>",
    "<REAL>",
    "\"DATE\"",
    "\"TIME\"",
    "<TIMEOFDAY>",
    "<DATEANDTIME>",
    "\"ARRAY\"",
    "<FBS>",
    "<NAME>",
    "<SIGN>",
    "<SMALLC>",
    "<BIGC>",
    "<DIGIT>",
    "\"\\'\"",
  };

}
