/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.utils;

/**
 * Signals that a string is not an RFC 2253 distinguished name.
 */
public class RFC2253NameParserException extends Exception
{
  /**
   * Creates a new <code>RFC2253NameParserException</code>.
   *
   * @param message the detail message
   */
  public RFC2253NameParserException(String message) {
    super(message);
  }
}
