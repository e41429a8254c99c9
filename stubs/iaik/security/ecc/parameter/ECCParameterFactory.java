/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.parameter;

import iaik.security.ecc.spec.ECCParameterSpec;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Looks up the domain parameters of named curves in the installed providers' "EC" parameters.
 */
public class ECCParameterFactory
{
  /** The only instance. */
  private static final ECCParameterFactory INSTANCE_ = new ECCParameterFactory();

  private ECCParameterFactory() {
  }

  /**
   * @return the factory
   */
  public static ECCParameterFactory getInstance() {
    return INSTANCE_;
  }

  /**
   * Returns the domain parameters of a named curve.
   *
   * @param oid the object identifier of the curve, e.g. "1.2.840.10045.3.1.1"
   * @return the parameters, or <code>null</code> if no installed provider knows the curve
   */
  public ECCParameterSpec getParameterByOID(String oid) {
    ECParameterSpec spec;
    try {
      AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
      parameters.init(new ECGenParameterSpec(oid));
      spec = parameters.getParameterSpec(ECParameterSpec.class);
    } catch (GeneralSecurityException e) {
      return null;
    }
    EllipticCurve curve = spec.getCurve();
    ECPoint g = spec.getGenerator();
    BigInteger cofactor = BigInteger.valueOf(spec.getCofactor());
    if (curve.getField() instanceof ECFieldFp) {
      return new ECCParameterSpec(((ECFieldFp) curve.getField()).getP(), cofactor,
          spec.getOrder(), null, null, curve.getA(), curve.getB(), g.getAffineX(),
          g.getAffineY(), oid);
    }
    return new ECCParameterSpec(toInts(((ECFieldF2m) curve.getField()).getReductionPolynomial()),
        cofactor, spec.getOrder(), toInts(curve.getA()), toInts(curve.getB()),
        toInts(g.getAffineX()), toInts(g.getAffineY()), oid);
  }

  /**
   * Stores a bit string in 32-bit words, least significant word first.
   */
  private static int[] toInts(BigInteger value) {
    int[] words = new int[value.bitLength() / 32 + 1];
    for (int i = 0; i < words.length; i++) {
      words[i] = value.shiftRight(32 * i).intValue();
    }
    return words;
  }
}
