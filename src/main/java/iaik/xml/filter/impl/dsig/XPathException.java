package iaik.xml.filter.impl.dsig;

/**
 * Range of exceptional conditions that occurred during XPath evaluation.
 *
 */
public class XPathException extends Exception
{
    /**
     * Parent exception.
     */
    protected Throwable cause_;

    /**
     * Default creator.
     */
    public XPathException() 
    {
        super();
    }

    /**
     * Creates an exception with a given description.
     *
     * @param message an error description
     */
    public XPathException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception with a given description and reference to the 
     * originating throwable.
     *
     * @param message an error description
     * @param cause a root cause
     */
    public XPathException(String message, Throwable cause)
    {
        super(message);

        // The cause is kept in cause_ and returned by getCause, not handed to the superclass.
        this.cause_ = cause;
    }

    /**
     * Creates an exception wrapping an originating throwable with its propagated 
     * message as a cause if one does exist.
     *
     * @param cause a root cause
     */
    public XPathException(Throwable cause)
    {
        // The cause's message becomes this exception's message; a null cause gives a null message.
        super((cause != null) ? cause.getMessage() : null);

        this.cause_ = cause;
    }

    /**
     * Returns the cause of this throwable or <code>null</code> if the cause is 
     * nonexistent or unknown.  (The cause is the throwable that caused this 
     * throwable to be thrown.)
     *
     * @return the cause of this throwable or <code>null</code> if the cause is 
     *         nonexistent or unknown.
     */
    public Throwable getCause()
    {
        // Returns the cause_ set by the constructors. It is null for the no-argument and
        // message-only forms.
        return(cause_);
    }
}
