/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.asn1;

/**
 * Signals that an ASN.1 value could not be encoded or decoded.
 */
public class CodingException extends Exception
{
  /**
   * Creates a new <code>CodingException</code>.
   *
   * @param message the detail message
   */
  public CodingException(String message) {
    super(message);
  }
}
