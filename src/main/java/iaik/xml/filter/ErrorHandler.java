package iaik.xml.filter;

/**
 * ErrorHandler receives events of warnings and errors from a filter.
 *
 */
public interface ErrorHandler {

  /**
   * Receive a notification of a warning during processing. 
   * 
   * @param exception the ProcessingException.
   */
  public void warning(ProcessingException exception); 
  
  
  /**
   * Receive a notification of a error during processing. 
   * 
   * @param exception the ProcessingException.
   */ 
  public void error(ProcessingException exception);

}
