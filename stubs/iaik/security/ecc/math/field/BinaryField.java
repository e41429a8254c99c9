/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.math.field;

import java.math.BigInteger;

/**
 * The binary field GF(2^m) in polynomial basis.
 */
public class BinaryField extends Field
{
  /** The irreducible polynomial; bit i is the coefficient of x^i, bit m included. */
  private BigInteger polynomial_;

  /**
   * Creates a binary field.
   *
   * @param polynomial the irreducible polynomial of degree m; bit i is the coefficient of x^i
   */
  public BinaryField(BigInteger polynomial) {
    polynomial_ = polynomial;
  }

  public int getFieldId() {
    return 2;
  }

  /**
   * @return 2^m
   */
  public BigInteger getSize() {
    return BigInteger.ONE.shiftLeft(getOrder());
  }

  /**
   * @return the degree m of the field
   */
  public int getOrder() {
    return polynomial_.bitLength() - 1;
  }

  /**
   * @return the irreducible polynomial; bit i is the coefficient of x^i
   */
  public BigInteger getIrreduciblePolynomial() {
    return polynomial_;
  }
}
