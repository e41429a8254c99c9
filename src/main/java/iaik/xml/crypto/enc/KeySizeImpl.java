/*
 * Holds a KeySize value as an int and converts it to and from the decimal text of a KeySize
 * element.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KeySizeImpl extends XencDOMStructure {

  protected int keySize_;

  public KeySizeImpl(int keySize) {
    super();
    // There is no range check. Any int, including zero or a negative value, is stored and later
    // written as it is.
    keySize_ = keySize;
  }

  /**
   * @param ctx CAN NOT be null because of unmarshalling method invocation.
   * @param node can not be null
   */
  public KeySizeImpl(DOMMarshalContext ctx, Node node) throws MarshalException {
    super(node);

    if (ctx == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }

    unmarshal(ctx);
  }

  public int getKeySize() {
    return keySize_;
  }

  public String getLocalName() {
    return "KeySize";
  }

  protected Element marshalElement(DOMMarshalContext ctx) throws MarshalException {
    Element keySizeElem = super.marshalElement(ctx);
    // Example: a keySize_ of 256 is written as the text "256".
    DOMUtils.addTextToElement(keySizeElem, String.valueOf(keySize_));
    return keySizeElem;
  }

  protected void unmarshalElement(DOMMarshalContext ctx, Element keySizeElem) throws MarshalException {
    super.unmarshalElement(ctx, keySizeElem);
    String value = DOMUtils.getAllTextFromChildren(keySizeElem);
    // Text that is not a decimal int, such as "abc" or a number beyond the int range, becomes a
    // MarshalException with the NumberFormatException as its cause.
    try {
      keySize_ = Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      throw new MarshalException("Failed to parse KeySize value '" + value + "'.", ex);
    }
  }
}
