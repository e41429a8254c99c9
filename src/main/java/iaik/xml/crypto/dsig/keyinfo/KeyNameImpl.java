package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.keyinfo.KeyName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The KeyName element, which holds a key's name as its text content.
 */
public class KeyNameImpl extends XmldsigDOMStructure implements KeyName
{
  /** The name of the related key.*/
  protected String name_;

  /**
   * Unmarshales this KeyName object of the passed element
   * @param context The marshaling context.
   * @param keyNameElement The element holding the necessary information.
   * @throws MarshalException If something went wrong while parsing the XML.
   */
  public KeyNameImpl (DOMMarshalContext context, Node keyNameElement)
      throws MarshalException
  {
    super (keyNameElement);

    if (context == null)
      throw new NullPointerException ("Argument 'context' must not be null");

    unmarshal (context);
    // Unmarshaling must have set a name; otherwise the element is rejected.
    if (name_ == null) {
      throw new MarshalException ("The content of element '" +
                                  keyNameElement + "' is not complete.");
    }
  }

  /**
   * Creates a KeyName object with the passed name.
   * @param name The value of the KeyName object.
   * @throws NullPointerException If the passed name is null.
   */
  public KeyNameImpl(String name)
  {
    if (name == null)
      throw new NullPointerException ("Argument 'name' must not be null.");

    // The name is stored as given; marshalElement writes it as the element's text.
    name_ = name;
  }

  public String getLocalName ()
  {
    return "KeyName";
  }

  public String getName()
  {
    return name_;
  }

  protected Element marshalElement (DOMMarshalContext context)
      throws MarshalException
  {
    Element nameElement = super.marshalElement (context);
    DOMUtils.addTextToElement (nameElement, name_);
    return nameElement;
  }

  protected void unmarshalElement (DOMMarshalContext context,
                                   Element structureElement)
      throws MarshalException
  {
    // The name is built from the text of the element's children; this method does not call the
    // superclass.
    name_ = DOMUtils.getAllTextFromChildren (structureElement);
  }

}
