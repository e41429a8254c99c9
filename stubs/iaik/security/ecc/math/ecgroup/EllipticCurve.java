/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;

/**
 * The elliptic curve y^2 = x^3 + ax + b (prime field) or y^2 + xy = x^3 + ax^2 + b (binary
 * field) over the field of a and b.
 */
public class EllipticCurve
{
  /** The coefficient a. */
  private FieldElement a_;

  /** The coefficient b. */
  private FieldElement b_;

  EllipticCurve(FieldElement a, FieldElement b) {
    a_ = a;
    b_ = b;
  }

  /**
   * @return the field of the curve
   */
  public Field getField() {
    return a_.getField();
  }

  /**
   * @return the coefficient a
   */
  public FieldElement getA() {
    return a_;
  }

  /**
   * @return the coefficient b
   */
  public FieldElement getB() {
    return b_;
  }

  /**
   * Creates a point of this curve.
   *
   * @param coordinates the coordinates; <code>null</code> for the point at infinity
   * @return the point
   */
  public ECPoint newPoint(Coordinate coordinates) {
    return new ECPoint(this, coordinates);
  }
}
