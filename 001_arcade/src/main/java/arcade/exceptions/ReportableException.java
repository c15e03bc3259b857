/*
 * Checked exception that wraps an optional cause and collects named pieces of information to
 * report, taking its message from the cause when there is one.
 */
package arcade.exceptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportableException extends Exception {
	private static final long serialVersionUID = -1916255965500727481L;

	/**
	 * Named item attached to a report; subclasses supply the text through toString, and
	 * getFullInformation returns that same text unless overridden.
	 */
	public abstract static class ReportableInformation {
		private String name;

		public ReportableInformation(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		/**
		 * Defaults to false; subclasses can override it to mark the item as a file path.
		 */
		public boolean isFilePath() {
			return false;
		}

		@Override
		public abstract String toString();

		public String getFullInformation() {
			return toString();
		}
	}

	private List<ReportableInformation> reportableInformations = new ArrayList<ReportableException.ReportableInformation>();

	public ReportableException(Throwable t) {
		super(t);
	}

	public ReportableException() {
		this(null);
	}

	public void addReportableInformation(ReportableInformation reportableInformation) {
		this.reportableInformations.add(reportableInformation);
	}

	public List<ReportableInformation> getReportableInformations() {
		// Callers get a read-only view, so items can be added only through
		// addReportableInformation.
		return Collections.unmodifiableList(this.reportableInformations);
	}

	@Override
	public String getMessage() {
		if (super.getCause() == null) {
			return super.getMessage();
		}
		return super.getCause().getMessage();
	}
}
