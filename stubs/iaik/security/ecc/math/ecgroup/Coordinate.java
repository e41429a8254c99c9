/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.FieldElement;

/**
 * The coordinates of a curve point.
 */
public abstract class Coordinate
{
  /**
   * @return the x coordinate
   */
  public abstract FieldElement getX();

  /**
   * @return the y coordinate
   */
  public abstract FieldElement getY();

  /**
   * @return the same point in affine coordinates
   */
  public abstract Coordinate toAffine();
}
