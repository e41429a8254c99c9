package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A CipherValue element holding the Base64 encoded cipher text. It is created empty and filled
 * by encryption.
 */
public class CipherValueImpl extends XencDOMStructure {

  protected byte[] value_;

  public CipherValueImpl() {
  }

  /**
   * @param ctx CAN NOT be null because of unmarshalling method invocation.
   * @param node can not be null
   */
  public CipherValueImpl(DOMMarshalContext ctx, Node node) throws MarshalException {
    super(node);
    if (ctx == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    unmarshal(ctx);
  }

  public String getLocalName() {
    return "CipherValue";
  }

  /**
   * Returns a copy of the cipher text, or <code>null</code> before encryption.
   */
  public byte[] getValue() {
    return (value_ != null) ? value_.clone() : null;
  }

  public void setValue(byte[] value) {
    value_ = value;
  }

  protected Element marshalElement(DOMMarshalContext ctx) throws MarshalException {
    if (value_ == null) {
      throw new MarshalException("CipherValue not computed; call encrypt first.");
    }
    Element cipherValueElem = super.marshalElement(ctx);
    DOMStructure.addBytesToElement(cipherValueElem, value_);
    return cipherValueElem;
  }

  protected void unmarshalElement(DOMMarshalContext ctx, Element cipherValueElem) throws MarshalException {
    value_ = DOMStructure.getBytesFromElement(cipherValueElem);
  }
}
