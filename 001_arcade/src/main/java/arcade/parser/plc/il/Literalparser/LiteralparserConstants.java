/*
 * Token kinds and lexical states for a literal lexer; each kind constant is also the index of its
 * printable image in tokenImage, e.g. DATE = 9 and tokenImage[9] is "<DATE>".
 */
package arcade.parser.plc.il.Literalparser;

public interface LiteralparserConstants {

  int EOF = 0;
  int SIGN = 2;
  int DOT = 3;
  int ZIRK = 4;
  int BIGE = 5;
  int UNDERSCORE = 6;
  int BOOL = 7;
  int BITOCHEX = 8;
  int DATE = 9;
  int TIME = 10;
  int TIMEOFDAY = 11;
  int DATEANDTIME = 12;
  int PAR = 13;
  int BLA = 14;
  int DIGITNUM = 15;
  int SMALLC = 16;
  int BIGC = 17;
  int DIGIT = 18;
  int BEGINSTR = 19;

  /**
   * Lexical state numbers form their own range, apart from the token kinds above, even where the
   * values coincide.
   */
  int DEFAULT = 0;
  int CHAR = 1;

  String[] tokenImage = {
    "<EOF>",
    "\"\\n\"",
    "<SIGN>",
    "\".\"",
    "\"^\"",
    "<BIGE>",
    "\"_\"",
    "<BOOL>",
    "<BITOCHEX>",
    "<DATE>",
    "<TIME>",
    "<TIMEOFDAY>",
    "<DATEANDTIME>",
    "<PAR>",
    "<BLA>",
    "<DIGITNUM>",
    "<SMALLC>",
    "<BIGC>",
    "<DIGIT>",
    "\"\\'\"",
    "\"\\'\"",
    "<token of kind 21>",
  };

}
