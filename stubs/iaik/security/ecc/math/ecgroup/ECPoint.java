/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.math.ecgroup;

/**
 * A point of an {@link EllipticCurve}.
 */
public class ECPoint
{
  /** The curve. */
  private EllipticCurve curve_;

  /** The coordinates; <code>null</code> for the point at infinity. */
  private Coordinate coordinates_;

  ECPoint(EllipticCurve curve, Coordinate coordinates) {
    curve_ = curve;
    coordinates_ = coordinates;
  }

  /**
   * @return the curve of this point
   */
  public EllipticCurve getCurve() {
    return curve_;
  }

  /**
   * @return the coordinates; <code>null</code> for the point at infinity
   */
  public Coordinate getCoordinates() {
    return coordinates_;
  }

  /**
   * @return whether this is the point at infinity
   */
  public boolean isInfinity() {
    return coordinates_ == null;
  }
}
