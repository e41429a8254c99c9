/*
 * Models one SignatureProperty element: a required Target, an optional Id and a non-empty list of
 * content structures. Parsing reads both attributes, turns each child element into a known
 * DOMStructure or, failing that, a plain javax DOMStructure wrapper, and then checks that content
 * and Target are present. Marshalling starts from the node super.marshal returns, adds Target
 * among the attributes, and appends each content item either by marshalling it or by inserting its
 * existing DOM node.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignaturePropertyImpl extends XmldsigDOMStructure implements SignatureProperty
{

  protected List content_;

  protected String id_;

  protected String target_;

  public SignaturePropertyImpl(DOMMarshalContext context, Node node) throws MarshalException
  {
    super(node);

    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null.");

    // Must exist before unmarshal, since unmarshalStructures adds to it.
    content_ = new ArrayList();

    // Content and Target are both required: an element with no child elements or without a Target
    // attribute is rejected as incomplete.
    unmarshal(context);

    // check invariants
    if (content_.isEmpty() || target_ == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");

  }

  public SignaturePropertyImpl(List content, String id, String target)
  {
    content_ = Utils.copyList(content, XMLStructure.class, "content", false, false);

    id_ = id;

    // Enforces the same rule as parsing: Target is required.
    if (target == null)
      throw new NullPointerException("Argument 'target' must not be null.");

    target_ = target;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.xml.crypto.dsig.SignatureProperty#getContent()
   */
  public List getContent()
  {
    // Unmodifiable view of the live list.
    return Collections.unmodifiableList(content_);
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.xml.crypto.dsig.SignatureProperty#getId()
   */
  public String getId()
  {
    return id_;
  }

  public String getLocalName()
  {
    return "SignatureProperty";
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.xml.crypto.dsig.SignatureProperty#getTarget()
   */
  public String getTarget()
  {
    return target_;
  }

  public Node marshal(DOMMarshalContext context) throws MarshalException
  {
    Node childNode = super.marshal(context);

    for (Iterator iterator = content_.iterator(); iterator.hasNext();)
    {
      XMLStructure item = (XMLStructure) iterator.next();
      // Library structures marshal themselves, plain javax DOMStructure wrappers supply a ready
      // node, and anything else cannot be written to DOM and aborts marshalling.
      if (item instanceof DOMStructure)
      {
        childNode.appendChild(((DOMStructure) item).marshal(context));
      }
      else if (item instanceof javax.xml.crypto.dom.DOMStructure)
      {
        Node propertyNode = ((javax.xml.crypto.dom.DOMStructure) item).getNode();
        // import node into result document
        if (propertyNode.getOwnerDocument() != childNode.getOwnerDocument())
        {
          // A node from another document must be imported (deeply, with its subtree) before DOM
          // allows appending it; the import is a copy, so the caller's node stays in its own
          // document.
          propertyNode = childNode.getOwnerDocument().importNode(propertyNode, true);
        }
        // A node already owned by this document is appended as is, which detaches it from any
        // previous parent.
        childNode.appendChild(propertyNode);
      }
      else
      {
        throw new MarshalException("XMLObject supports the DOM marshaling mechanism only");
      }
    }

    return childNode;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dom.XmldsigDOMStructure#marshalAttributes(iaik.xml.crypto.dom.DOMMarshalContext)
   */
  protected List marshalAttributes(DOMMarshalContext context) throws MarshalException
  {
    Document doc = context.getDocument();

    List allAttributes = super.marshalAttributes(context);

    // Target is added after whatever attributes the superclass returns.
    Attr targetAttr = null;
    // Target
    if (target_ != null)
    {
      targetAttr = doc.createAttributeNS("", "Target");
      targetAttr.setValue(target_);
      allAttributes.add(targetAttr);
    }

    return allAttributes;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dom.XmldsigDOMStructure#marshalIDAttribute(iaik.xml.crypto.dom.DOMMarshalContext)
   */
  protected Attr marshalIDAttribute(DOMMarshalContext context)
  {
    Attr id = null;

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
   * @see iaik.xml.crypto.dom.XmldsigDOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap,
   *      iaik.xml.crypto.dom.DOMMarshalContext)
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMMarshalContext context) throws MarshalException
  {
    // Id
    id_ = unmarshalIDAttribute(attributes, context, "Id");

    // required attribute 'Target'
    Attr targetAttr;
    // Target is read without a namespace; if it is absent, target_ stays null and the
    // constructor's check rejects the element.
    if ((targetAttr = (Attr) attributes.getNamedItemNS(null, "Target")) != null)
    {
      target_ = targetAttr.getValue();
    }

    super.unmarshalAttributes(attributes, context);
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dom.XmldsigDOMStructure#unmarshalStructures(org.w3c.dom.NodeList,
   *      iaik.xml.crypto.dom.DOMMarshalContext)
   */
  protected void unmarshalStructures(NodeList children, DOMMarshalContext context) throws MarshalException
  {
    // A null list leaves content_ empty, which the constructor then rejects.
    if (children == null)
      return;

    Node child;
    DOMStructure dstruct;
    for (int i = 0; i < children.getLength(); i++)
    {
      child = children.item(i);

      // Text, comment and other non-element children are skipped.
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        // known elements become DOMStructures, all others are kept as
        // javax.xml.crypto.dom.DOMStructure
        dstruct = DOMStructure.getInstance(child, context);
        // A null from getInstance means the element is not one the library models, so the raw node
        // is kept in a wrapper and written back unchanged by marshal.
        if (dstruct != null)
          content_.add(dstruct);
        else
          // user specific element
          content_.add(new javax.xml.crypto.dom.DOMStructure(child));
      }

    }

  }

}
