/*
 * Report entry for one program source: the descriptor supplies the short label through toString,
 * while the full text is the source string passed in.
 */
package arcade.exceptions.reportableinformations;

import arcade.exceptions.ReportableException;
import arcade.util.SourceDescriptor;

public class SourceInformation extends ReportableException.ReportableInformation {

  final SourceDescriptor sourceDesc;
  
  final String source;
  
  public SourceInformation(SourceDescriptor sourceDesc, String source) {
    super("Source Code");
    this.sourceDesc = sourceDesc;
    this.source = source;
  }
  
  @Override
  public String toString() {
    return sourceDesc.toString();
  }
  
  @Override
  public String getFullInformation() {
    return source;
  }
}
