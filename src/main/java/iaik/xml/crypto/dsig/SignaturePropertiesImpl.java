/*
 * Holds the SignatureProperty children and optional Id of a SignatureProperties element, built
 * either by parsing a DOM node or from an application-supplied list. While parsing,
 * putChildStructure adds each SignatureProperty handed to it, and an element left with none is
 * rejected. Marshalling takes the children from getChildStructures and the Id attribute from
 * marshalIDAttribute.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SignaturePropertiesImpl extends XmldsigDOMStructure implements SignatureProperties
{

  protected List signatureProperties_;

  protected String id_;

  public SignaturePropertiesImpl(DOMMarshalContext context, Node node) throws MarshalException
  {
    super(node);

    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null.");

    // Created before unmarshal, because putChildStructure adds to this list.
    signatureProperties_ = new ArrayList();

    // At least one SignatureProperty must have been collected; otherwise the element is reported
    // as incomplete.
    unmarshal(context);

    // check invariants
    if (signatureProperties_.isEmpty())
      throw new MarshalException("The content of element '" + node + "' is not complete.");

  }

  public SignaturePropertiesImpl(List signatureProperties, String id)
  {
    signatureProperties_ = Utils.copyList(signatureProperties, SignaturePropertyImpl.class, "signatureProperties", false,
            false);

    id_ = id;
  }

  protected List getChildStructures()
  {
    // A fresh list is returned, so callers that add to it leave signatureProperties_ unchanged.
    List allChildren = new ArrayList();
    if (!signatureProperties_.isEmpty())
      allChildren.addAll(signatureProperties_);
    return allChildren;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.xml.crypto.dsig.SignatureProperties#getId()
   */
  public String getId()
  {
    return id_;
  }

  public String getLocalName()
  {
    return "SignatureProperties";
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.xml.crypto.dsig.SignatureProperties#getProperties()
   */
  public List getProperties()
  {
    // Read-only view of the live list: it reflects later additions but rejects changes made
    // through it.
    return Collections.unmodifiableList(signatureProperties_);
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dom.XmldsigDOMStructure#marshalIDAttribute(iaik.xml.crypto.dom.DOMMarshalContext)
   */
  protected Attr marshalIDAttribute(DOMMarshalContext context)
  {
    Attr id = null;

    // Without an Id, null is returned and no attribute is written.
    if (id_ != null)
    {
      Document doc = context.getDocument();

      id = doc.createAttributeNS("", "Id");
      id.setValue(id_);

    }

    return id;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dom.XmldsigDOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure dstruct)
  {
    // Child structures of any other type are dropped without error.
    if (dstruct instanceof SignatureProperty)
      signatureProperties_.add(dstruct);
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dom.XmldsigDOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap,
   *      iaik.xml.crypto.dom.DOMMarshalContext)
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMMarshalContext context) throws MarshalException
  {
    // Id
    id_ = unmarshalIDAttribute(attributes, context, "Id");

    // no more attributes
  }

}
