/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.math.field;

import java.math.BigInteger;

/**
 * An element of a {@link Field}.
 */
public class FieldElement
{
  /** The field. */
  private Field field_;

  /** The value; for a binary field, bit i is the coefficient of x^i. */
  private BigInteger value_;

  FieldElement(Field field, BigInteger value) {
    field_ = field;
    value_ = value;
  }

  /**
   * @return the value; for a binary field, bit i is the coefficient of x^i
   */
  public BigInteger toBigInt() {
    return value_;
  }

  /**
   * @param n the bit index
   * @return whether bit n of the value is set
   */
  public boolean testBit(int n) {
    return value_.testBit(n);
  }

  /**
   * @return the field of this element
   */
  public Field getField() {
    return field_;
  }
}
