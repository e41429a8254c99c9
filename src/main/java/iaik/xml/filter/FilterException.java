package iaik.xml.filter;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * FilterException is a general exception being thrown if an error occurs while 
 * processing some content. Filters should throw instances of this class in case 
 * of severe problems.
 *
 */
public class FilterException extends Exception {

  /**
   * getCause is overridden to return this field. It stays null unless a constructor taking a cause
   * set it.
   */
  private Throwable cause_;
  
  /**
   * Constructs a new FilterException without a detail message.
   */
  public FilterException() {
    super();
  }
  
   
  /**
   * Constructs a new FilterException with a detail message.
   * 
   * @param s the detail message.
   */
  public FilterException(String s) {
    super(s);
  }

 
  /**
   * Constructs a new FilterException with a detailed message and an underlying 
   * cause.
   * 
   * @param s the detail message.
   * @param cause the cause.
   */
  public FilterException(String s, Throwable cause) {
    super(s);
    cause_ = cause;
  }

   
  /** 
   * Constructs a new FilterException with an underlying throwable.
   * 
   * @param t the underlying throwable.
   */
  public FilterException(Throwable t) {
    // The message is taken from the cause. A null cause gives a null message.
    super(t != null ? t.getMessage() : null);
    cause_ = t;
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
