package arcade.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Vector;

/** Implements several small procedures like file name handling in strings */
public class StringUtil {
    
    /**
     * Braces become spaces and trimming happens before the cut at the first '/', so spaces before
     * it stay. E.g. "main { // x" gives "main" followed by three spaces.
     */
    static public String clearScopeName(String cline) {
        String scopeName = cline.replace('{', ' ');
        scopeName = scopeName.replace('}', ' ');
        scopeName = scopeName.trim();
        scopeName = scopeName.replaceAll("\t", "");
        scopeName = scopeName.replaceAll("\n", "");
        int commentIndex = scopeName.indexOf('/');
        if(commentIndex != -1) {
            scopeName = scopeName.substring(0, commentIndex);
        }
        return scopeName;
    }
    
    /**
     * The result includes the dot, e.g. "a.txt" gives ".txt". A dot at the first or last position
     * gives "", so ".profile" and "a." have none.
     */
    public static String getExtension(String name) {
        int lastIndexOf = name.lastIndexOf(".");
        if(lastIndexOf > 0 && lastIndexOf < name.length()-1) {
            return name.substring(lastIndexOf);
        }
        return "";
    }
    
    /**
     * Uses the platform separator. With '/', "a/b/c" gives "a/b"; no separator, one at index 0 or
     * a trailing one gives "".
     */
    public static String removeLastDir(String name) {
        int lastIndexOf = name.lastIndexOf(System.getProperty("file.separator"));
        if(lastIndexOf > 0 && lastIndexOf < name.length()-1) {
            return name.substring(0,lastIndexOf);
        }
        return "";
    }
    
    /**
     * The result keeps the separator: with '/', "dir/f.txt" gives "/f.txt". A path with no
     * separator or starting with one gives "".
     */
    public static String getFileString(String nameWithPath) {
        int lastIndexOf = nameWithPath.lastIndexOf(System.getProperty("file.separator"));
        if(lastIndexOf > 0) {
            return nameWithPath.substring(lastIndexOf, nameWithPath.length());
        }
        return "";
    }

    /*
     * Reads the stream line by line and returns a vector of strings
     */
    static public Vector<String> getStreamAsStrings(InputStream stream) throws IOException {
	Vector<String> result = new Vector<String>();
	// Decodes with the platform default charset.
	BufferedReader reader = new BufferedReader(new InputStreamReader(
	            stream));
	String line = null;
	while ((line = reader.readLine()) != null) {
	   // readLine strips terminators, so each line gets "\n" back; "\r\n" input comes out as "\n".
	   result.add(line+"\n");
	}
	return result;
    }
    
    
    /** Append on the right side of the string. Do for example a 
     * filename+spaces(10-filename.length) to get everything into the 10
     * character field.
     * @param s String to be appended on
     * @param c Character you want to have in the double spaced area
     * @param length Length shall have altogether.
     */
    static public String leftJustify(String s,char c,int length) {
	// Never shortens: a string already at least length long comes back as is.
	if(s.length()<length) {
	    StringBuilder b = new StringBuilder();
	    for(int i=s.length();i<length;i++) {
		b.append(c);
	    }
	    
	    return s+b.toString();
	}
	return s;
    }
    
    /** delivers spaces as string for multiple usage */
    static public String spaces(int n) {
	StringBuilder b = new StringBuilder(n);
	while(n-->0) b.append(' ');
	return b.toString();
    }
    
    /** Prepend left of the string. Do for example a String("12345678").rightJustify('0',10)
     * to get: "0012345678" e.g. for number formatting.
     * @param s String to be appended on
     * @param c Character you want to have in the double spaced area
     * @param length Length shall have altogether.
     */
    static public String rightJustify(String s,char c,int length) {
	// Padding goes on the left; a string not shorter than length comes back unchanged.
	if(s.length()<length) {
	    StringBuilder b = new StringBuilder();
	    for(int i=s.length();i<length;i++) {
		b.append(c);
	    }
	    
	    return b.toString()+s;
	}
	return s;
    }

    /** Get an integer string with leading 0's and its binary
     * representation.
     * @param number to be represented.
     * @param i number of digits to be used.
     */
    static public String intToBinary(int number,int i) {
	// Negative numbers yield all 32 two's complement digits, wider than i.
	return rightJustify(Integer.toBinaryString(number), '0', i);
    }

    /** Get an integer string with leading 0's and its hexadecimal
     * representation.
     * @param number to be represented.
     * @param i number of digits to be used.
     */ 
    static public String intToHex(int number,int i) {
	return rightJustify(Integer.toHexString(number).toUpperCase(Locale.ENGLISH), '0', i);
    }
 
    /** Get a long string with leading 0's and its hexadecimal
     * representation.
     * @param number to be represented.
     * @param i number of digits to be used.
     */ 
    static public String longToHex(long number,int i) {
	return rightJustify(Long.toHexString(number).toUpperCase(Locale.ENGLISH), '0', i);
    }
 
    /** Prepend spaces left of the number's decimal representation.
     * @param number The integer number to be used.
     * @param len the length it shall have
     */
    static public String intToString(int number,int len) {
	return rightJustify(Integer.toString(number), ' ', len);
    }
    
    static public String longToString(long number,int len) {
	return rightJustify(Long.toString(number), ' ', len);
    }
    
    static public String toBinaryString(int number,int len) {
	return "0b"+intToBinary(number, len);
    }
    
    /** mask enabled hex string for java style */
    static public String toHexString(int number,int len) {
	return "0x"+intToHex(number, len);
    }

    /**
     * Each character shifts one octal place; characters other than 0 to 7 count as digit 0, e.g.
     * "17" gives 15 and "19" gives 8.
     */
    static public long octalStringToUnsignedLong(String s) {
	long res = 0;
	for(int i = 0; i < s.length(); i++) {
	    res *= 8;
	    int octal = 0;
	    if(s.charAt(i) == '0') octal = 0;
	    if(s.charAt(i) == '1') octal = 1;
	    if(s.charAt(i) == '2') octal = 2;
	    if(s.charAt(i) == '3') octal = 3;
	    if(s.charAt(i) == '4') octal = 4;
	    if(s.charAt(i) == '5') octal = 5;
	    if(s.charAt(i) == '6') octal = 6;
	    if(s.charAt(i) == '7') octal = 7;
	    res += octal;
	}
	return res;
    }
    
     /** Fill a string left side with 0 */
    static public final String fillWithZero(String result,int len) {
        return StringUtil.rightJustify(result,'0',len);
    }
    
    /** Evaluating a integer literal string. Supports 0x, 0X, $, 0, 0b, 0B prefixes. */
    public static int evaluateIntegerLiteral(String val) {
        // "0x" and "0b" must be tested before the plain "0" test, which would send them to octal
        // parsing. E.g. "0b101" gives 5, "010" gives 8, "$1F" gives 31. Values outside int range
        // throw NumberFormatException.
        if(val.startsWith("0x") || val.startsWith("0X")) {
            return Integer.parseInt(val.substring(2), 16);
        }
        if(val.startsWith("$")) {
            return Integer.parseInt(val.substring(1), 16);
        }
        if(val.startsWith("0b") || val.startsWith("0B")) {
            return Integer.parseInt(val.substring(2),2);
        }
        if(val.startsWith("0")) {
            return Integer.parseInt(val,8);
        }
        return Integer.parseInt(val);
    }
    
    public static String formatNumber(final int number) {
        final StringBuilder result = new StringBuilder(Integer.toString(number));
        return formatNumber(result);
    }

    public static String formatNumber(final long number) {
        final StringBuilder result = new StringBuilder(Long.toString(number));
        return formatNumber(result);
    }
    
    /** format time for pretty output **/
    static public String formatTime(long ntime) {
        // Input is nanoseconds. E.g. 3723450000000 gives "1h 2min 3.45s (3,723.45s)"; the fraction
        // shows truncated hundredths.
        int s = (int)(ntime / 1000000000);
        int d = (int)(ntime / 86400000000000L);
        ntime %= 86400000000000L;
        int h = (int)(ntime / 3600000000000L);
        ntime %= 3600000000000L;
        int m = (int)(ntime / 60000000000L);
        ntime %= 60000000000L;
        int sec = (int)(ntime / 1000000000L);
        ntime %= 1000000000L;
        int msec = (int)(ntime / 1000000);
        ntime %= 1000000L;
        
        String stimeSec = sec + "." + fillWithZero(String.valueOf(msec / 10), 2);
        String stimeMin = m + "";
        String stimeH = h + "";
        String stimeFullSec = formatNumber(s) + "." + fillWithZero(String.valueOf(msec / 10), 2);
        
        if (d > 0) return "" + d + (d == 1 ? " day " : " days ") + stimeH + "h " + stimeMin + "min " + stimeSec + "s " + "(" + stimeFullSec + "s)";
        if (h > 0) return stimeH + "h " + stimeMin + "min " + stimeSec + "s " + "(" + stimeFullSec + "s)";
        if (m > 0) return stimeMin + "min " + stimeSec + "s " + "(" + stimeFullSec + "s)";
        return stimeSec + "s";
    }
    
    /**
     * The first group holds length mod 3 digits; each later step skips three digits plus the
     * inserted comma. E.g. "1234567" gives "1,234,567"; two or fewer digits stay unchanged.
     */
    private static String formatNumber(final StringBuilder result) {
        int start = result.charAt(0) == '-' ? 1 : 0;
        int index = start + (result.length() - start) % 3;
        if (index == start || result.length() - start <= 2) {
            index += 3;
        } else {
            result.insert(index, ",");
            index += 4;
        }
        for (; index < result.length(); index += 4) {
            result.insert(index, ",");
        }

        return result.toString();
    }
    
    /** delete character from string value **/
    static public String deleteChar(String value1, char value2) {
        while (value1.indexOf(value2) >= 0) {
            final String begin = value1.substring(0, value1.indexOf(value2));
            final String end = value1.substring(value1.indexOf(value2) + 1);
            value1 = begin + end;
        }
        return value1;
    }

    /** convert string from binary to integer (without '_', after the '2#' prefix) **/
    static public String bitsToNumber(final String value) {
        // The first two characters are the prefix and are skipped. E.g. "2#101" gives "5"; the
        // bare prefix gives "0".
        if (value.length() == 2) return "0";
        long number = 0;
        int bit = 0;
        final int length = value.length();
        for (int i = length - 1; i >= 2; i--) {
            if (value.charAt(i) == '1') bit = 1;
            if (value.charAt(i) == '0') bit = 0;
            number = number + ((long) bit << length - 1 - i);
        }
        return String.valueOf(number);
    }
    
    /** convert string from octal to PLC specific integer (without '_', after the '8#' prefix) **/
    static public String octalToNumberPlcSpecific(final String value) {
        // Each digit adds three bits at its place, e.g. "8#17" gives "15".
        if (value.length() == 2) return "0";
        long number = 0;
        int octal = 0;
        final int length = value.length();
        for (int i = length - 1; i >= 2; i--) {
            if (value.charAt(i) == '0') octal = 0;
            if (value.charAt(i) == '1') octal = 1;
            if (value.charAt(i) == '2') octal = 2;
            if (value.charAt(i) == '3') octal = 3;
            if (value.charAt(i) == '4') octal = 4;
            if (value.charAt(i) == '5') octal = 5;
            if (value.charAt(i) == '6') octal = 6;
            if (value.charAt(i) == '7') octal = 7;
            number = number + ((long) octal << ((length - 1 - i) * 3));
        }
        return String.valueOf(number);
    }
    
    /** convert string from hexadecimal to PLC specific integer (without '_', after a three character prefix like '16#') **/
    static public String hexToNumberPlcSpecific(final String value) {
        // Reads left to right, four bits per digit, recognising digits and uppercase A to F. E.g.
        // "16#1F" gives "31".
        if (value.length() == 3) return "0";
        long number = 0;
        int hex = 0;
        final int length = value.length();
        for (int i = 3; i < length; i++) {
            if (value.charAt(i) == '0') hex = 0;
            if (value.charAt(i) == '1') hex = 1;
            if (value.charAt(i) == '2') hex = 2;
            if (value.charAt(i) == '3') hex = 3;
            if (value.charAt(i) == '4') hex = 4;
            if (value.charAt(i) == '5') hex = 5;
            if (value.charAt(i) == '6') hex = 6;
            if (value.charAt(i) == '7') hex = 7;
            if (value.charAt(i) == '8') hex = 8;
            if (value.charAt(i) == '9') hex = 9;
            if (value.charAt(i) == 'A') hex = 10;
            if (value.charAt(i) == 'B') hex = 11;
            if (value.charAt(i) == 'C') hex = 12;
            if (value.charAt(i) == 'D') hex = 13;
            if (value.charAt(i) == 'E') hex = 14;
            if (value.charAt(i) == 'F') hex = 15;
            number = (number << 4) + hex;
        }
        return String.valueOf(number);
    }
    
    /** remove typedcast ('_' and '#') from input string and convert it to PLC specific value **/
    static public String removeUnderscoreAndSharp(String value) {
        // Underscores go before conversion: "2#1010_1010" gives "170", "8#7_7" gives "63". Other
        // two character prefixes only lose their underscores.
        if (value.length() >= 2) {
            if (value.charAt(1) == '#') {
                value = deleteChar(value,'_');
                switch ((int) value.charAt(0)) {
                    case 50: // Binary: 2#
                        value = bitsToNumber(value);
                        break;
                    case 56: // Octal: 8#
                        value = octalToNumberPlcSpecific(value);
                        break;
                    default: // Decimal or unknown
                        break;
                }
            }
            // After a two character conversion only digits remain, so this test does not fire
            // again on the result.
            if ((value.length() >= 3) && (value.charAt(2) == '#')) {
                value = deleteChar(value, '_');
                value = hexToNumberPlcSpecific(value);
            }
        }
        return value;
    }
    
    /** remove typedcast (XX and '#') from input string and convert it to PLC specific value **/
    static public String removeTypeAndSharp(String value) {
        // Keeps everything after the first '#', e.g. "INT#5" gives "5"; without '#' indexOf is -1
        // and the whole string comes back.
        int sharp = value.indexOf('#');
        value = value.substring(sharp + 1);
        return value;
    }

    public static String[] prependStringToArray(final String s, final String[] a) {
        // Builds a new array; the argument stays unmodified.
        final String[] resultArray = new String[a.length + 1];
        resultArray[0] = s;
        System.arraycopy(a, 0, resultArray, 1, a.length);
        return resultArray;
    }

    /**
     * An empty string gives false.
     */
    public static boolean containsWhitespaces(final String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * An empty string gives true.
     */
    public static boolean containsOnlyWhitespaces(final String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }

        }
        return true;
    }
}
