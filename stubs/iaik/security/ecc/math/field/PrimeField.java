/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.math.field;

import java.math.BigInteger;

/**
 * The prime field of integers modulo p.
 */
public class PrimeField extends Field
{
  /** The prime. */
  private BigInteger p_;

  /**
   * Creates a prime field.
   *
   * @param p the prime
   */
  public PrimeField(BigInteger p) {
    p_ = p;
  }

  public int getFieldId() {
    return 1;
  }

  /**
   * @return the prime p
   */
  public BigInteger getSize() {
    return p_;
  }
}
