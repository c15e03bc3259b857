package arcade.util;

import arcade.simulator.Saveable;

import java.io.File;
import java.util.Comparator;

/**
 * A position in the source code.
 * 
 * 
 * 
 */
public class SourcePosition implements Saveable {
	
	/**
	 * Compare two source positions by their lines.
	 *
	 */
	public static class SourcePositionLineComparator implements Comparator<SourcePosition> {

		/**
		 * Only start lines are compared, so positions on the same line compare as 0 even where
		 * equals says they differ. A sorted set using this comparator keeps one position per line.
		 */
		@Override
		public int compare(SourcePosition sp1, SourcePosition sp2) {
			if (sp1.getLine() == sp2.getLine())
				return 0;
			else if (sp1.getLine() < sp2.getLine())
				return -1;
			else if (sp1.getLine() > sp2.getLine())
				return 1;
			else
				return 0;
		}
		
	}
	
	/**
	 * The encoding method used for converting Strings to bits.
	 */
	protected static final String SAVE_RESTORE_ENCODING = "UTF-8";
	
	/**
	 * The line.
	 */
	protected int line;
	
	/**
	 * The column.
	 */
	protected int column;
	
	/**
	 * The end line.
	 */
	protected int endLine;
	
	/**
	 * The end column.
	 */
	protected int endColumn;
	
	/**
	 * the source in which this position is located
	 */
	protected SourceDescriptor sourceDescriptor;
	
	/**
	 * Constructor. The source position lies on a single line and
	 * ends <code>length</code> columns after the start column.
	 * 
	 * @param file
	 * 			the file
	 * 
	 * @param line
	 * 			the line in the file
	 * 
	 * @param column
	 * 			the column in the line
	 * 
	 * @param length
	 * 			the number of columns covered
	 */
	public SourcePosition(final File file, final int line, final int column,
			final int length) {
		// The end column is the start plus the length: column 5 with length 3 gives end column 8.
		this(file, line, column, line, column + length);
	}
	
	/**
	 * Constructor. The source position lies on a single line and
	 * ends <code>length</code> columns after the start column.
	 * 
	 * @param sourceDescriptor
	 * 			the descriptor of the source
	 * 
	 * @param line
	 * 			the line in the source
	 * 
	 * @param column
	 * 			the column in the line
	 * 
	 * @param length
	 * 			the number of columns covered
	 */
	public SourcePosition(final SourceDescriptor sourceDescriptor, final int line, final int column,
			final int length) {
		this(sourceDescriptor, line, column, line, column + length);
	}

	/**
	 * Constructor.
	 * @param sourceDescriptor The descriptor of the source of which this source position points to a location in.
	 */
	public SourcePosition(SourceDescriptor sourceDescriptor) {
		// All coordinates are 0, and toString then prints only the descriptor.
		this(sourceDescriptor, 0, 0, 0, 0);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param file
	 * 			the file
	 * 
	 * @param line
	 * 			the start line in the file
	 * 
	 * @param column
	 * 			the start column in the line
	 * 
	 * @param endLine
	 * 			the end line in the file
	 * 
	 * @param endColumn
	 * 			the end column in the line
	 */
	public SourcePosition(final File file, final int line, final int column,
			final int endLine, final int endColumn) {
		// A relative file is made absolute against the current working directory at this point.
		this(new SourceDescriptor.FileSourceDescriptor(file.getAbsolutePath()), line, column, endLine, endColumn);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param sourceDescriptor
	 * 			the descriptor of the source
	 * 
	 * @param line
	 * 			the start line in the source
	 * 
	 * @param column
	 * 			the start column in the line
	 * 
	 * @param endLine
	 * 			the end line in the source
	 * 
	 * @param endColumn
	 * 			the end column in the line
	 */
	public SourcePosition(final SourceDescriptor sourceDescriptor, final int line, final int column,
			final int endLine, final int endColumn) {
		this.sourceDescriptor = sourceDescriptor;
		this.line = line;
		this.column = column;
		this.endLine = endLine;
		this.endColumn = endColumn;
	}
	
	/**
	 * Set the source descriptor of this source position to a new Source Descriptor
	 * @param sourceDescriptor The new source descriptor
	 */
	public void setSourceDescriptor(SourceDescriptor sourceDescriptor) {
		this.sourceDescriptor = sourceDescriptor;
	}

	/**
	 * Get the source descriptor of this source position
	 * @return The source descriptor
	 */
	public SourceDescriptor getSourceDescriptor() {
		return sourceDescriptor;
	}

	/**
	 * Get the absolute path of the file which is used by the source descriptor of this source position.
	 * If the source descriptor does not support file paths, then <code>null</code> is returned.
	 * 
	 * A file path is only supported if the source descriptor of this source position
	 * is a FileSourceDescriptor.
	 * @return The absolute path of the file that the source descriptor points to, or <code>null</code>.
	 */
	public String getAbsolutePath() {
		if (!(sourceDescriptor instanceof SourceDescriptor.FileSourceDescriptor))
			return null;
		else {
			SourceDescriptor.FileSourceDescriptor fileSourceDescriptor = (SourceDescriptor.FileSourceDescriptor) sourceDescriptor;
			
			return fileSourceDescriptor.getAbsolutePath();
		}
	}
	
	/**
	 * Return the start line.
	 * 
	 * @return the start line
	 */
	public int getLine() {
		return line;
	}
	
	/**
	 * Return the start column.
	 * 
	 * @return the start column
	 */
	public int getColumn() {
		return column;
	}
	
	/**
	 * Return the end line.
	 * 
	 * @return the end line
	 */
	public int getEndLine() {
		return endLine;
	}
	
	/**
	 * Return the end column.
	 * 
	 * @return the end column
	 */
	public int getEndColumn() {
		return endColumn;
	}	

	/**
	 * Check if the line is within the source position
	 * 
	 * @param line
	 *            the line to test
	 * @return true, if the line is within the source position
	 */
	public boolean containsLine(final int line) {
		// Both ends are inclusive: a position over lines 3 to 5 contains 3, 4 and 5.
		if (this.line <= line
				&& line <= endLine) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		// Line 0 marks a position without coordinates, as the descriptor-only constructor sets it.
		if (line == 0) {
			return sourceDescriptor.toString();
		}
		
		// A file descriptor on /a/b with lines 3 to 3 and columns 5 to 8 gives "file: /a/b: [3, 5]
		// - [3, 8]".
		return sourceDescriptor.toString() + ": [" + line + ", " + column + "] - [" + endLine + ", " + endColumn + "]";
	}

	/**
	 * hashCode and equals tolerate a null descriptor, but toString, getStorageByteCount and save
	 * dereference it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + column;
		result = prime * result + endColumn;
		result = prime * result + endLine;
		result = prime * result + line;
		result = prime * result
				+ ((sourceDescriptor == null) ? 0 : sourceDescriptor.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof SourcePosition))
			return false;
		SourcePosition other = (SourcePosition) obj;
		if (column != other.column)
			return false;
		if (endColumn != other.endColumn)
			return false;
		if (endLine != other.endLine)
			return false;
		if (line != other.line)
			return false;
		if (sourceDescriptor == null) {
			if (other.sourceDescriptor != null)
				return false;
		} else if (!sourceDescriptor.equals(other.sourceDescriptor))
			return false;
		return true;
	}

	@Override
	public int getStorageByteCount() {
		// Four ints of 4 bytes each make 16 bytes, followed by the descriptor's own byte count.
		return 4 + 4 + 4 + 4 + sourceDescriptor.getStorageByteCount();
	}

	@Override
	public int restore(final byte[] array, final int startIndex) {
		int index = startIndex;
		
		// Fields are read as line, endLine, column, endColumn, which is the order save writes
		// them, not the constructor's argument order.
		line = ArrayUtil.readIntFromByteArray(array, index);
		index += 4;
		endLine = ArrayUtil.readIntFromByteArray(array, index);
		index += 4;
		
		column = ArrayUtil.readIntFromByteArray(array, index);
		index += 4;
		endColumn = ArrayUtil.readIntFromByteArray(array, index);
		index += 4;
		
		// The descriptor is a new object from fromByteArray, not the previous one filled in.
		Pair<SourceDescriptor, Integer> sourceDescAndIndex = SourceDescriptor.fromByteArray(array, index); 
		sourceDescriptor = sourceDescAndIndex.left();
		index = sourceDescAndIndex.right();
		
		return Math.min(array.length, index);
	}

	@Override
	public int save(final byte[] array, final int startIndex) {
		int index = startIndex;
		
		// The write order must match the read order in restore.
		index = ArrayUtil.writeIntToByteArray(line, array, index);
		index = ArrayUtil.writeIntToByteArray(endLine, array, index);
		
		index = ArrayUtil.writeIntToByteArray(column, array, index);
		index = ArrayUtil.writeIntToByteArray(endColumn, array, index);
		
		index = sourceDescriptor.save(array, index);
		
		return Math.min(array.length, index);
	}
}
