/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.math.field;

import java.math.BigInteger;

/**
 * A finite field.
 */
public abstract class Field
{
  /**
   * @return 1 for a prime field, 2 for a binary field
   */
  public abstract int getFieldId();

  /**
   * @return the number of elements of the field
   */
  public abstract BigInteger getSize();

  /**
   * Creates an element.
   *
   * @param value the value; for a binary field, bit i is the coefficient of x^i
   * @return the element
   */
  public FieldElement newElement(BigInteger value) {
    return new FieldElement(this, value);
  }

  /**
   * Creates an element from its big-endian bytes.
   *
   * @param value the unsigned big-endian value
   * @return the element
   */
  public FieldElement newElement(byte[] value) {
    return newElement(new BigInteger(1, value));
  }
}
