/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * The ASN.1 SEQUENCE type (tag 0x30).
 */
public class SEQUENCE extends ConstructedType
{
  /**
   * Creates an empty SEQUENCE.
   */
  public SEQUENCE() {
  }

  ASN1Primitive toPrimitive() {
    ASN1EncodableVector vector = new ASN1EncodableVector();
    for (int i = 0; i < components_.size(); i++) {
      vector.add(((ASN1Object) components_.get(i)).toPrimitive());
    }
    return new DERSequence(vector);
  }
}
