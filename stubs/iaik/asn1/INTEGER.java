/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The ASN.1 INTEGER type (tag 0x02).
 */
public class INTEGER extends ASN1Object
{
  /** The value. */
  private BigInteger value_;

  /**
   * Creates an INTEGER.
   *
   * @param value the value
   */
  public INTEGER(BigInteger value) {
    value_ = value;
  }

  /**
   * Returns the value.
   *
   * @return the value, a <code>BigInteger</code>
   */
  public Object getValue() {
    return value_;
  }

  ASN1Primitive toPrimitive() {
    return new ASN1Integer(value_);
  }
}
