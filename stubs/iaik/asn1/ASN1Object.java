/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Base class of the ASN.1 values.
 */
public abstract class ASN1Object
{
  /**
   * Returns this value as a BouncyCastle object, which does the DER encoding.
   *
   * @return the BouncyCastle form of this value
   */
  abstract ASN1Primitive toPrimitive();
}
