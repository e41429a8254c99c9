/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.ecc.spec;

import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.PrimeField;

import java.math.BigInteger;

/**
 * Elliptic curve domain parameters: the curve, the base point G, its order and the cofactor.
 */
public class ECCParameterSpec
{
  /** The coefficient a. */
  private FieldElement a_;

  /** The coefficient b. */
  private FieldElement b_;

  /** The x coordinate of G. */
  private FieldElement gx_;

  /** The y coordinate of G. */
  private FieldElement gy_;

  /** The order of G. */
  private BigInteger order_;

  /** The cofactor, or <code>null</code>. */
  private BigInteger cofactor_;

  /** The seed, or <code>null</code>. */
  private BigInteger seed_;

  /** The object identifier of the named curve, or <code>null</code>. */
  private String oid_;

  /**
   * Creates parameters over a prime field.
   *
   * @param p the prime
   * @param cofactor the cofactor, or <code>null</code>
   * @param order the order of G
   * @param seed the seed the curve was generated from, or <code>null</code>
   * @param unused not used by this stand-in (the project passes <code>null</code>)
   * @param a the coefficient a
   * @param b the coefficient b
   * @param gx the x coordinate of G
   * @param gy the y coordinate of G
   * @param oid the object identifier of the named curve, or <code>null</code>
   */
  public ECCParameterSpec(BigInteger p, BigInteger cofactor, BigInteger order, BigInteger seed,
      Object unused, BigInteger a, BigInteger b, BigInteger gx, BigInteger gy, String oid) {
    this(new PrimeField(p), cofactor, order, seed, a, b, gx, gy, oid);
  }

  /**
   * Creates parameters over a binary field. Each <code>int[]</code> holds a bit string in
   * 32-bit words, least significant word first; bit i is the coefficient of x^i.
   *
   * @param polynomial the irreducible polynomial of the field
   * @param cofactor the cofactor, or <code>null</code>
   * @param order the order of G
   * @param a the coefficient a
   * @param b the coefficient b
   * @param gx the x coordinate of G
   * @param gy the y coordinate of G
   * @param oid the object identifier of the named curve, or <code>null</code>
   */
  public ECCParameterSpec(int[] polynomial, BigInteger cofactor, BigInteger order, int[] a,
      int[] b, int[] gx, int[] gy, String oid) {
    this(new BinaryField(toBigInteger(polynomial)), cofactor, order, null, toBigInteger(a),
        toBigInteger(b), toBigInteger(gx), toBigInteger(gy), oid);
  }

  private ECCParameterSpec(Field field, BigInteger cofactor, BigInteger order, BigInteger seed,
      BigInteger a, BigInteger b, BigInteger gx, BigInteger gy, String oid) {
    a_ = field.newElement(a);
    b_ = field.newElement(b);
    gx_ = field.newElement(gx);
    gy_ = field.newElement(gy);
    order_ = order;
    cofactor_ = cofactor;
    seed_ = seed;
    oid_ = oid;
  }

  /**
   * Reads a bit string stored in 32-bit words, least significant word first.
   */
  private static BigInteger toBigInteger(int[] words) {
    BigInteger value = BigInteger.ZERO;
    for (int i = words.length - 1; i >= 0; i--) {
      value = value.shiftLeft(32).or(BigInteger.valueOf(words[i] & 0xffffffffL));
    }
    return value;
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
   * @return the x coordinate of G
   */
  public FieldElement getGx() {
    return gx_;
  }

  /**
   * @return the y coordinate of G
   */
  public FieldElement getGy() {
    return gy_;
  }

  /**
   * @return the order of G
   */
  public BigInteger getR() {
    return order_;
  }

  /**
   * @return the cofactor, or <code>null</code>
   */
  public BigInteger getK() {
    return cofactor_;
  }

  /**
   * @return the seed, or <code>null</code>
   */
  public BigInteger getS() {
    return seed_;
  }

  /**
   * @return the object identifier of the named curve, or <code>null</code>
   */
  public String getOID() {
    return oid_;
  }
}
