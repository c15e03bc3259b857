/*
 * Each dialect owns one bit, and forbiddenKeywords maps a keyword to the bitmask of dialects in
 * which it is masked. allowFor stores every bit except the given ones, and forbidFor stores only
 * the given ones. Each call replaces the keyword's whole entry, so for a keyword set more than
 * once the last call in the static block decides.
 */
package arcade.parser.plc.st;

import java.util.HashMap;
import java.util.Map;

public enum Dialect {
	IEC61131_1993(1<<0),
	IEC61131_2003(1<<1),
	IEC61131_2013(1<<2),
	CODESYS(1<<3),
	SIEMENS(1<<4);

	int mask;
	
	Dialect(int mask) {
		this.mask = mask;
	}
	
	/**
	 * Only SIEMENS reports label support.
	 */
	public boolean supportLabels() {
		if (this == SIEMENS) {
			return true;
		}
		return false;
	}
	
	/**
	 * OR of every dialect mask, which is 31 for the five dialects; the static block computes it
	 * before any allowFor call, since allowFor takes its complement.
	 */
	static int all = 0;
	
	static Map<String, Integer> forbiddenKeywords = new HashMap<String, Integer>();
	
	static {
		for (Dialect d: Dialect.values()) {
			all |= d.mask;
		}
		
		allowFor(SIEMENS, "BEGIN");
		allowFor(SIEMENS, "GOTO");
		allowFor(SIEMENS, "LABEL");
		allowFor(SIEMENS, "END_LABEL");
		allowFor(SIEMENS, "CONST");
		allowFor(SIEMENS, "END_CONST");
		allowFor(SIEMENS, "TITLE");
		allowFor(SIEMENS, "VERSION");
		allowFor(SIEMENS, "FAMILY");
		allowFor(SIEMENS, "AUTHOR");
		allowFor(SIEMENS, "NAME");
		forbidFor(SIEMENS, "F_EDGE");
		forbidFor(SIEMENS, "R_EDGE");

		forbidFor(IEC61131_1993, "VAR_TEMP");

		allowFor(IEC61131_2013, "THIS");
		allowFor(IEC61131_2013, "SUPER");
		allowFor(IEC61131_2013, "REF");
		allowFor(IEC61131_2013, "REF_TO");
		allowFor(IEC61131_2013, "NULL");
		allowFor(IEC61131_2013, "CLASS");
		allowFor(IEC61131_2013, "END_CLASS");
		allowFor(IEC61131_2013, "FINAL");
		allowFor(IEC61131_2013, "ABSTRACT");
		allowFor(IEC61131_2013, "EXTENDS");
		allowFor(IEC61131_2013, "IMPLEMENTS");

		// This replaces the earlier NULL entry: 31 & ~(4|8) = 19, so NULL is masked for 1993, 2003
		// and SIEMENS.
		allowFor(IEC61131_2013.mask|CODESYS.mask, "NULL");

		allowFor(CODESYS, "POINTER");
		allowFor(CODESYS, "ADR");
		allowFor(CODESYS, "REFERENCE");
		allowFor(CODESYS, "REF=");
		allowFor(CODESYS, "AND_THEN");
		allowFor(CODESYS, "OR_ELSE");
		// This overwrites the SIEMENS-only F_EDGE and R_EDGE entries with mask 16|8 = 24, masking
		// them for CODESYS too.
		forbid(SIEMENS.mask|CODESYS.mask, "F_EDGE");
		forbid(SIEMENS.mask|CODESYS.mask, "R_EDGE");
	}

	/**
	 * GOTO has mask 31 & ~16 = 15, so CODESYS (8) gives 15 & 8 != 0, masked, and SIEMENS (16)
	 * gives 0, not masked; keywords absent from the map are never masked.
	 */
	public boolean isMaskedKeyword(String keyword) {
		Integer keywordMask = forbiddenKeywords.get(keyword);
		if (keywordMask != null && (keywordMask & mask) != 0) {
			return true;
		}
		return false;
	}
	
	private static void allowFor(Dialect dialect, String keyword) {
		forbid((all & ~(dialect.mask)), keyword);
	}
	
	private static void allowFor(int mask, String keyword) {
		forbid((all & ~mask), keyword);
	}
	
	private static void forbidFor(Dialect dialect, String keyword) {
		forbid(dialect.mask, keyword);
	}
	
	private static void forbid(int dialect, String keyword) {
		forbiddenKeywords.put(keyword, dialect);
	}
	

	/**
	 * Matches the constant's name exactly and case-sensitively, and returns null for no match or a
	 * null argument.
	 */
	public static Dialect fromString(String string) {
		for (Dialect d: Dialect.values()) {
			if (d.toString().equals(string))
				return d;
		}
		return null;
	}
	
	
	public static final Dialect defaultDialect = IEC61131_2013;
}
