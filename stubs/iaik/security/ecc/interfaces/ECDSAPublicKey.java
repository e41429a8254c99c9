/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;

import java.security.PublicKey;

/**
 * An ECDSA public key.
 */
public interface ECDSAPublicKey extends ECDSAKey, PublicKey
{
  /**
   * @return the public point W
   */
  ECPoint getW();
}
