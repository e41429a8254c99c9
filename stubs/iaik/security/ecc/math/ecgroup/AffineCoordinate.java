/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.FieldElement;

/**
 * Affine coordinates (x, y).
 */
public class AffineCoordinate extends Coordinate
{
  /** The x coordinate. */
  private FieldElement x_;

  /** The y coordinate. */
  private FieldElement y_;

  /**
   * Creates affine coordinates.
   *
   * @param x the x coordinate
   * @param y the y coordinate
   */
  public AffineCoordinate(FieldElement x, FieldElement y) {
    x_ = x;
    y_ = y;
  }

  public FieldElement getX() {
    return x_;
  }

  public FieldElement getY() {
    return y_;
  }

  /**
   * @return this object
   */
  public Coordinate toAffine() {
    return this;
  }
}
