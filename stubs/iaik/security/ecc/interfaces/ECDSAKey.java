/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.interfaces;

/**
 * An ECDSA key.
 */
public interface ECDSAKey
{
  /**
   * @return the domain parameters of the key
   */
  ECDSAParams getParameter();
}
