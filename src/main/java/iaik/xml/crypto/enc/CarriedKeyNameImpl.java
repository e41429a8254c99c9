package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds a CarriedKeyName element whose text content is the name of the encrypted key.
 */
public class CarriedKeyNameImpl extends XencDOMStructure {

  protected String name_;

  public CarriedKeyNameImpl(String name) {
    if (name == null) {
      throw new NullPointerException("Argument 'name' must not be null.");
    }
    name_ = name;
  }

  /**
   * @param ctx CAN NOT be null because of unmarshalling method invocation.
   * @param node can not be null
   */
  public CarriedKeyNameImpl(DOMMarshalContext ctx, Node node) throws MarshalException {
    super(node);
    if (ctx == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    unmarshal(ctx);
    if (name_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  public String getLocalName() {
    return "CarriedKeyName";
  }

  public String getName() {
    return name_;
  }

  protected Element marshalElement(DOMMarshalContext ctx) throws MarshalException {
    Element nameElem = super.marshalElement(ctx);
    DOMUtils.addTextToElement(nameElem, name_);
    return nameElem;
  }

  protected void unmarshalElement(DOMMarshalContext ctx, Element nameElem) throws MarshalException {
    name_ = DOMUtils.getAllTextFromChildren(nameElem);
  }
}
