/*
 * Checked, fatal load exception for PLC input files, always carrying a PLC source position.
 */
package arcade.exceptions;

import arcade.parser.plc.PlcSourcePosition;
import arcade.util.SourceDescriptor;

/**
 * Format/load errors in PLC input files
 *
 */
public class PlcFileException extends LoadFileException {

	private static final long serialVersionUID = -4543342244814116360L;

	public PlcFileException(SourceDescriptor sourceDescriptor, String message) {
		// When no location is known, a position of all zeros is created for the given source
		// descriptor.
		this(message, new PlcSourcePosition(sourceDescriptor, 0, 0, 0, 0));
	}

	public PlcFileException(String message, PlcSourcePosition position) {
		super(message, position);
	}
}
