/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.ECGroupFactory;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.spec.ECCParameterSpec;

import java.math.BigInteger;

/**
 * ECDSA domain parameters built from an {@link ECCParameterSpec}.
 */
public class ECDSAParameter implements ECDSAParams
{
  /** The base point. */
  private ECPoint g_;

  /** The object identifier of the named curve, or <code>null</code>. */
  private String oid_;

  /** The seed, or <code>null</code>. */
  private BigInteger s_;

  /** The order of G. */
  private BigInteger r_;

  /** The cofactor, or <code>null</code>. */
  private BigInteger k_;

  /**
   * Builds the curve and base point of a parameter specification.
   *
   * @param spec the parameters
   * @throws ECCException if <code>spec</code> is <code>null</code>, as for an unknown named curve
   */
  public ECDSAParameter(ECCParameterSpec spec) throws ECCException {
    if (spec == null) {
      throw new ECCException("No domain parameters.");
    }
    EllipticCurve curve = ECGroupFactory.getInstance().getCurve(spec.getA(), spec.getB(),
        spec.getR(), 1);
    g_ = curve.newPoint(new AffineCoordinate(spec.getGx(), spec.getGy()));
    oid_ = spec.getOID();
    s_ = spec.getS();
    r_ = spec.getR();
    k_ = spec.getK();
  }

  public ECPoint getG() {
    return g_;
  }

  public String getOID() {
    return oid_;
  }

  public BigInteger getS() {
    return s_;
  }

  public BigInteger getR() {
    return r_;
  }

  public BigInteger getK() {
    return k_;
  }
}
