/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc;

/**
 * Signals invalid elliptic curve data.
 */
public class ECCException extends Exception
{
  /**
   * Creates a new <code>ECCException</code>.
   *
   * @param message the detail message
   */
  public ECCException(String message) {
    super(message);
  }
}
