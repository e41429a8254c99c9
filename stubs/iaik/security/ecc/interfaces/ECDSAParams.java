/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;

import java.math.BigInteger;

/**
 * ECDSA domain parameters. The curve is that of the base point.
 */
public interface ECDSAParams
{
  /**
   * @return the base point G
   */
  ECPoint getG();

  /**
   * @return the object identifier of the named curve, or <code>null</code>
   */
  String getOID();

  /**
   * @return the seed the curve was generated from, or <code>null</code>
   */
  BigInteger getS();

  /**
   * @return the order of G
   */
  BigInteger getR();

  /**
   * @return the cofactor, or <code>null</code>
   */
  BigInteger getK();
}
