package arcade.util;

import java.io.File;

public enum FileType {
	C(new String[] {".c", ".C"}, "C source file"), 
	BATCH(new String[] {".bt"}, "Arcade batch file"),
	DIR(new String[] {}, "directories only"),
	ELF(new String[] { ".elf", ".Elf", ".ELF"}, "Executable file"), 
	EXP( new String[] { ".exp", ".Exp", ".EXP" , "POE", "poe" }, "CoDeSys export file"),
	GIF(new String[] { ".gif" }, "ui data file"),
	HEX( new String[] {".hex", ".Hex", ".HEX", ".ihx" }, "Intel Hex File"),
	MOT( new String[] {".mot", ".Mot", ".MOT" }, "S-Record File"),
	JPG(new String[] { ".jpg" }, "ui data file"),
	UDE( new String[] {".mgf"}, "Arcade environment file"),
	XML( new String[] {".xml"}, "Arcade data file"),
	/**
	 * GRAPHIC repeats the JPG and GIF extensions, so one extension does not pick out a single
	 * type.
	 */
	GRAPHIC( new String[] { ".jpeg", ".jpg", ".png", ".gif" }, "Graphics file"),
	;
	
	/**
	 * What extensions are valid for this file? Empty if the file
	 * cannot have a specific extension (e.g. a directory).
	 */
	private final String[] extensions;
	
	private final String representation;
	
	private FileType(String[] extensions, String representation) {
		this.extensions = extensions;
		this.representation = representation;
	}
	
	/**
	 * @return the first (standard) extension of this file type
	 */
	public final String getStandardExtension() {
		// Returns null for DIR, whose extension list is empty.
		return extensions != null && extensions.length > 0 ? extensions[0] : null;
	}
	
	/**
	 * tries to find a file with the given name and a valid extension
	 * 
	 * @param name
	 * 			name of the file
	 * @return null if the file does not exist. Else the full name of the file is returned.
	 */
	public String findFile(String name) {
		// Extensions are tried in declared order, and the first existing file wins. For DIR the
		// loop is empty and null is returned.
		for (String e : extensions) {
			File file = new File(name + e);
			if( file.exists())
				return name + e;
		}
		return null;
	}
	
	@Override
	public final String toString() {
		return representation+" ("+ArrayUtil.join(extensions, ", ")+")";
	}
	
	/**
	 * Makes a check if the given file extention is valid for this filetype.
	 * 
	 * @param extention extention to check. 
	 * 			Has to be given in the correct form. e.g. ".c" or ".CPP" 
	 * @return true if the extention is valid, false otherwise.
	 * */
	public boolean isValidExtension(String extention)
	{
		for (String e : extensions) 
		{
			// The match is exact and case-sensitive, which is why upper- and mixed-case spellings
			// are listed as separate entries.
			if (extention.equals(e))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Checks if the given file string ends with
	 * any valid extension of this FileType.
	 * 
	 * @param file file to check for valid ending.
	 * @return true if the file ends with a valid ending, false otherwise
	 * */
	public boolean hasValidFileEnding(String file)
	{
		for (String e : extensions) 
		{
			// This is a plain suffix test. Entries without a leading dot, such as "POE", also
			// match names that merely end in those letters.
			if (file.endsWith(e))
				return true;
		}
		
		return false;
	}
}
