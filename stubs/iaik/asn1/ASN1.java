/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * An ASN.1 value together with its DER encoding. Only SEQUENCE and INTEGER are understood.
 */
public class ASN1
{
  /** The top-level value. */
  private ASN1Object object_;

  /**
   * Decodes a DER encoded value.
   *
   * @param der the DER encoding
   * @throws CodingException if the bytes are not DER of a SEQUENCE or INTEGER value
   */
  public ASN1(byte[] der) throws CodingException {
    try {
      object_ = convert(ASN1Primitive.fromByteArray(der));
    } catch (IOException e) {
      throw new CodingException(e.getMessage());
    }
  }

  /**
   * Wraps a value for encoding.
   *
   * @param object the value
   */
  public ASN1(ASN1Object object) {
    object_ = object;
  }

  /**
   * Returns a component of the top-level value.
   *
   * @param index the index of the component, from 0
   * @return the component
   * @throws CodingException if the top-level value has no components
   */
  public ASN1Object getComponentAt(int index) throws CodingException {
    if (!(object_ instanceof ConstructedType)) {
      throw new CodingException("Not a constructed type.");
    }
    return (ASN1Object) ((ConstructedType) object_).components_.get(index);
  }

  /**
   * Returns the DER encoding.
   *
   * @return the DER encoding
   * @throws CodingException if the value cannot be encoded
   */
  public byte[] toByteArray() throws CodingException {
    try {
      return object_.toPrimitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new CodingException(e.getMessage());
    }
  }

  /**
   * Converts a decoded BouncyCastle value.
   */
  private static ASN1Object convert(ASN1Primitive primitive) throws CodingException {
    if (primitive instanceof ASN1Integer) {
      return new INTEGER(((ASN1Integer) primitive).getValue());
    }
    if (primitive instanceof ASN1Sequence) {
      SEQUENCE sequence = new SEQUENCE();
      ASN1Encodable[] components = ((ASN1Sequence) primitive).toArray();
      for (int i = 0; i < components.length; i++) {
        sequence.addComponent(convert(components[i].toASN1Primitive()));
      }
      return sequence;
    }
    throw new CodingException("Unsupported ASN.1 type: " + primitive.getClass().getName());
  }
}
