/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.FieldElement;

import java.math.BigInteger;

/**
 * Creates elliptic curves.
 */
public class ECGroupFactory
{
  /** The only instance. */
  private static final ECGroupFactory INSTANCE_ = new ECGroupFactory();

  private ECGroupFactory() {
  }

  /**
   * @return the factory
   */
  public static ECGroupFactory getInstance() {
    return INSTANCE_;
  }

  /**
   * Creates the curve with coefficients a and b, over the field of a.
   *
   * @param a the coefficient a
   * @param b the coefficient b
   * @param order the order of the base point; not needed by this stand-in
   * @param coordinateType the coordinate type of the points; this stand-in only has affine
   *   coordinates
   * @return the curve
   */
  public EllipticCurve getCurve(FieldElement a, FieldElement b, BigInteger order,
      int coordinateType) {
    return new EllipticCurve(a, b);
  }
}
