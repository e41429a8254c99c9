/*
 * Checked exception for failed URI parsing or path resolution; it stores its own cause, which
 * getCause returns.
 */
package iaik.xml.crypto.utils;

public class URIException extends Exception {
	
	protected Throwable cause_;
	
	public URIException() {
		super();
	}
	
	public URIException(String string) {
		super(string);
	}
	
	public URIException(String string, Throwable cause) {
		super(string);
		cause_ = cause;
	}
	
	public URIException(Throwable cause) {
		super(cause != null ? cause.getMessage() : null);
		cause_ = cause;
	}
	
	public Throwable getCause() {
		return cause_;
	}

}
