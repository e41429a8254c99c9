package iaik.xml.crypto.enc.keyinfo;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents a DOM implementation of the <code>KA-Nonce</code> element.
 * <p>
 * This class/interface conforms the XML Encryption specification.
 */
public class KANonceImpl extends XencDOMStructure
{

  /**
   * The KA-Nonce value as unique byte array.
   */
  protected byte[] value_;

  /**
   * Creates a new instance of <code>KANonceImpl</code> by unmarshalling the given node representing a
   * <code>KA-Nonce</code>-element of the XML encryption specification.
   * 
   * @param context
   *          the marshalling context which must be a <code>DOMMarshalContext</code>.
   * @param kaNonceElement
   *          the Node representing a <code>KA-Nonce</code>-element.
   * @throws MarshalException
   *           if any error occurs during unmarshalling.
   * @throws NullPointerException
   *           if the parameter <code>context</code> is null.
   */
  public KANonceImpl(DOMMarshalContext context, Node kaNonceElement) throws MarshalException
  {
    super(kaNonceElement);

    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null");

    unmarshal(context);

    // Unmarshalling must yield a value, or the element is rejected. This keeps getValue and
    // marshalElement from meeting a null.
    if (this.value_ == null)
      throw new MarshalException("The content of element '" + kaNonceElement + "' is not complete.");
  }

  /**
   * Creates a new instance of <code>KANonceImpl</code> and initializes it with the given value.
   * 
   * @param value
   *          the KA-Nonce value.
   * @throws NullPointerException
   *           if the parameter <code>value</code> is null.
   */
  public KANonceImpl(byte[] value)
  {
    if (value == null)
      throw new NullPointerException("The argument 'value' must not be null.");

    // The array is stored without copying, so later changes by the caller show up in what is
    // marshalled.
    this.value_ = value;
  }

  /**
   * {@inheritDoc}
   */
  public String getLocalName()
  {
    return "KA-Nonce";
  }

  /**
   * Returns a copy of the KA-Nonce value.
   */
  public byte[] getValue()
  {
    // Cloned on every call so callers cannot change the stored nonce. value_ is never null once
    // either constructor has finished.
    return value_.clone();
  }

  /**
   * {@inheritDoc}
   */
  protected Element marshalElement(DOMMarshalContext context) throws MarshalException
  {
    Element kaNonceElement = super.marshalElement(context);
    DOMStructure.addBytesToElement(kaNonceElement, value_);

    return kaNonceElement;
  }

  /**
   * {@inheritDoc}
   */
  protected void unmarshalElement(DOMMarshalContext context, Element element) throws MarshalException
  {
    super.unmarshalElement(context, element);

    try
    {
      this.value_ = DOMStructure.getBytesFromElement(element);
    }
    catch (NumberFormatException e)
    {
      // A NumberFormatException from decoding the content is wrapped with its cause kept, so
      // callers only deal with MarshalException.
      throw new MarshalException("Failed to parse KA-Nonce value.", e);
    }
  }
}
