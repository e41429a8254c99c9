/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * Domain parameters of Ephemeral-Static Diffie-Hellman (X9.42): p, g, and also the subgroup order
 * q and the seed and counter from which p was generated. Any of them may be missing.
 */
public class ESDHParameterSpec extends DHParameterSpec
{
  /** The subgroup order. */
  private BigInteger q_;

  /** The seed of the prime generation. */
  private byte[] seed_;

  /** The counter of the prime generation. */
  private int pGenCounter_;

  /**
   * Creates a parameter specification.
   *
   * @param p the prime modulus
   * @param g the generator
   * @param q the subgroup order
   * @param seed the seed of the prime generation
   * @param pGenCounter the counter of the prime generation
   */
  public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q, byte[] seed, int pGenCounter) {
    super(p, g);
    q_ = q;
    seed_ = seed;
    pGenCounter_ = pGenCounter;
  }

  /**
   * @return the subgroup order
   */
  public BigInteger getQ() {
    return q_;
  }

  /**
   * @return the seed of the prime generation
   */
  public byte[] getSeed() {
    return seed_;
  }

  /**
   * @return the counter of the prime generation
   */
  public int getPGenCounter() {
    return pGenCounter_;
  }
}
