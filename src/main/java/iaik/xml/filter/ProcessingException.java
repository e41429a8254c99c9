package iaik.xml.filter;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * ProcessingException is an exception being thrown if an error occurs while 
 * processing some content. A processing exception can carry information about
 * the filter that caused it.
 *
 */
public class ProcessingException extends Exception {

  /**
   * Set only by the constructors taking a cause; getCause returns it, so it stays null otherwise.
   */
  private Throwable cause_;
  /**
   * Null unless a constructor taking a filter was used. It is protected, so subclasses may set it.
   */
  protected Filter filter_;
  
  /**
   * Constructs a new ProcessingException without a detail message.
   */
  public ProcessingException() {
    super();
  }
  
  
  /**
   * Constructs a new ProcessingException with the filter.
   * 
   * @param filter the filter.
   */
  public ProcessingException(Filter filter) {
    // Leaves the message and cause null; only the filter is recorded.
    filter_ = filter;
  }
    
  /**
   * Constructs a new ProcessingException with a detail message.
   * 
   * @param s the detail message.
   */
  public ProcessingException(String s) {
    super(s);
  }

 
  /**
   * Constructs a new ProcessingException with a detailed message.
   * 
   * @param s the detail message.
   * @param filter the filter.
   */
  public ProcessingException(String s, Filter filter) {
    super(s);
    filter_ = filter;
  }

  
  /**
   * Constructs a new ProcessingException with a detailed message and an underlying 
   * cause.
   * 
   * @param s the detail message.
   * @param cause the cause.
   */
  public ProcessingException(String s, Throwable cause) {
    super(s);
    cause_ = cause;
  }

 
  /**
   * Constructs a new ProcessingException with a detailed message, an underlying
   * cause and the filter.
   * 
   * @param s the detail message.
   * @param cause the cause.
   * @param filter the filter.
   */
  public ProcessingException(String s, Throwable cause, Filter filter) {
    super(s);
    cause_ = cause;
    filter_ = filter;
  }
  
   
  /** 
   * Constructs a new ProcessingException with an underlying throwable.
   * 
   * @param t the underlying throwable.
   */
  public ProcessingException(Throwable t) {
    // The message is taken from the cause. A null cause gives a null message.
    super(t != null ? t.getMessage() : null);
    cause_ = t;
  }

  
  /**
   * Constructs a new ProcessingException with an underlying throwable and a filter.
   * 
   * @param t the underlying throwable.
   * @param filter the filter.
   */
  public ProcessingException(Throwable t, Filter filter) {
    // Delegates so the message and cause come from t, then records the filter.
    this(t);
    filter_ = filter;
  }
  
  /**
   * Obtains the underlying throwable if any.
   * 
   * @return the underlying throwable or null.
   */
  public Throwable getCause() {
    return cause_;
  }

  /**
   * Obtains the Filter that caused this exception.
   * @return the Filter.
   */
  public Filter getFilter() {
    // May be null when the exception was built without a filter.
    return filter_;
  }    
  
  /**
   * Prints this trace and then, if there is a cause, the cause's trace to the same destination.
   */
  public void printStackTrace() {
    super.printStackTrace();
    if(cause_ != null) {
      cause_.printStackTrace();
    }
  }
  

  public void printStackTrace(PrintStream ps) {
    super.printStackTrace(ps); 
    if(cause_ != null) {
      cause_.printStackTrace(ps);
    }
  }

  
  public void printStackTrace(PrintWriter pw) {
    super.printStackTrace(pw); 
    if(cause_ != null) {
      cause_.printStackTrace(pw);
    }
  }
  
}
