/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.ecc.math.ecgroup.Coordinate;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.PrimeField;
import iaik.security.provider.IAIK;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;

/**
 * An ECDSA public key: the point W and its domain parameters. Its encoding is the X.509
 * SubjectPublicKeyInfo, so JCA "EC" key factories can translate it.
 */
public class ECPublicKey implements ECDSAPublicKey
{
  /** The domain parameters. */
  private ECDSAParameter parameter_;

  /** The public point. */
  private ECPoint w_;

  /**
   * Creates a public key.
   *
   * @param parameter the domain parameters
   * @param w the public point
   */
  public ECPublicKey(ECDSAParameter parameter, ECPoint w) {
    parameter_ = parameter;
    w_ = w;
  }

  public ECDSAParams getParameter() {
    return parameter_;
  }

  public ECPoint getW() {
    return w_;
  }

  /**
   * @return "EC"
   */
  public String getAlgorithm() {
    return "EC";
  }

  /**
   * @return "X.509"
   */
  public String getFormat() {
    return "X.509";
  }

  /**
   * Returns the SubjectPublicKeyInfo, made by the installed "EC" key factory (which names the
   * curves it knows) or, if that fails, by BouncyCastle's (which writes explicit parameters).
   *
   * @return the DER encoding, or <code>null</code> if neither factory accepts the key
   */
  public byte[] getEncoded() {
    EllipticCurve curve = parameter_.getG().getCurve();
    Field field = curve.getField();
    ECField ecField = field instanceof PrimeField ? (ECField) new ECFieldFp(field.getSize())
        : new ECFieldF2m(((BinaryField) field).getOrder(),
            ((BinaryField) field).getIrreduciblePolynomial());
    ECParameterSpec params = new ECParameterSpec(
        new java.security.spec.EllipticCurve(ecField, curve.getA().toBigInt(),
            curve.getB().toBigInt()),
        toPoint(parameter_.getG()), parameter_.getR(),
        parameter_.getK() == null ? 1 : parameter_.getK().intValue());
    ECPublicKeySpec spec = new ECPublicKeySpec(toPoint(w_), params);
    try {
      return KeyFactory.getInstance("EC").generatePublic(spec).getEncoded();
    } catch (GeneralSecurityException e) {
      try {
        return KeyFactory.getInstance("EC", IAIK.getBouncyCastle()).generatePublic(spec)
            .getEncoded();
      } catch (GeneralSecurityException e2) {
        return null;
      }
    }
  }

  /**
   * Converts a point with affine coordinates.
   */
  private static java.security.spec.ECPoint toPoint(ECPoint point) {
    Coordinate coordinates = point.getCoordinates().toAffine();
    return new java.security.spec.ECPoint(coordinates.getX().toBigInt(),
        coordinates.getY().toBigInt());
  }
}
