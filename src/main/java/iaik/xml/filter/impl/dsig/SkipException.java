package iaik.xml.filter.impl.dsig;

/*******************************************************
 * Signals (runtime) skipping of the current 'processing unit' to a filter implementation. 
 */
public class SkipException extends RuntimeException {
  
  /**
   * The cause is held here and returned by the overridden getCause, so callers see it through the
   * standard accessor.
   */
  protected Throwable cause_;
  
  public SkipException() { }
  
  public SkipException(String message) { super(message); }
  
  public SkipException(String message, Throwable cause) {
    super(message);
    cause_ = cause;
  }
  
  public SkipException(Throwable cause) {
    // A null cause gives a null message.
    super((cause != null) ? cause.getMessage() : null);
    cause_ = cause;
  }
  
  public Throwable getCause() { return cause_; }
}
