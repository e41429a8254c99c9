/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * The values of an ESDH public key: y and the domain parameters of {@link ESDHParameterSpec}.
 */
public class ESDHPublicKeySpec extends DHPublicKeySpec
{
  /** The subgroup order. */
  private BigInteger q_;

  /** The seed of the prime generation. */
  private byte[] seed_;

  /** The counter of the prime generation. */
  private int pGenCounter_;

  /**
   * Creates a key specification. Note the order: y, p, q, g.
   *
   * @param y the public value
   * @param p the prime modulus
   * @param q the subgroup order
   * @param g the generator
   * @param seed the seed of the prime generation
   * @param pGenCounter the counter of the prime generation
   */
  public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger q, BigInteger g, byte[] seed,
      int pGenCounter) {
    super(y, p, g);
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
