/*
 * Checked, user-facing exception for file loading that also acts as a Problem: it stores a source
 * position, reports fatal severity and the IO type, and takes its source descriptor from the
 * stored position.
 */
package arcade.exceptions;

import arcade.core.Problem;
import arcade.core.ProblemSeverity;
import arcade.core.ProblemType;
import arcade.util.SourceDescriptor;
import arcade.util.SourcePosition;

/**
 * The super class to all exceptions concerning loading files
 *
 */
public class LoadFileException extends BaseException implements Problem {

	private static final long serialVersionUID = 2203551255634922223L;
	private SourcePosition sourcePosition;

	public LoadFileException(String message, SourcePosition sourcePosition) {
		super(message, true);

		this.sourcePosition = sourcePosition;
	}

	/**
	 * Dereferences the stored position, so a null position given to the constructor fails here.
	 */
	public SourceDescriptor getSourceDescriptor() {
		return sourcePosition.getSourceDescriptor();
	}

	public SourcePosition getSourcePosition() {
		return sourcePosition;
	}

	public ProblemSeverity getSeverity() {
		return ProblemSeverity.FATAL;
	}

	public ProblemType getType() {
		return ProblemType.IO;
	}
}
