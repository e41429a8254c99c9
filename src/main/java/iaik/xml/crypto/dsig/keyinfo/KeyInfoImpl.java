package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A KeyInfo element whose child items are kept in content_ in document order; marshal writes them
 * back in that same order.
 */
public class KeyInfoImpl extends DOMStructure implements KeyInfo
{

  /** List of content items. */
  protected List content_;

  protected String id_;

  /**
   * Defaults for the element name. A parsed element overwrites both with its own local name and
   * namespace, and the setters can change them before marshaling.
   */
  protected String localname = "KeyInfo";

  protected String namsepace = "http://www.w3.org/2000/09/xmldsig#";

  protected KeyInfoImpl ()
  {
    super ();
  }

  /**
   * Unmarshales this KeyInfo object of the passed element
   * 
   * @param context
   *          The marshaling context.
   * @param keyInfoElement
   *          The element holding the necessary information.
   * @throws MarshalException
   *           If something went wrong while parsing the XML.
   */
  public KeyInfoImpl (DOMMarshalContext context, Node keyInfoElement)
      throws MarshalException
  {
    super (keyInfoElement);

    if (context == null)
      throw new NullPointerException ("Argument 'context' must not be null");

    content_ = new ArrayList ();
    unmarshal (context);

    // A KeyInfo must hold at least one child element; one with only text or comments is rejected
    // here.
    if (content_.isEmpty ()) {
      throw new MarshalException ("The content of element '" + keyInfoElement
          + "' is not complete.");
    }
  }

  /**
   * Creates a KeyInfo object with the passed content and Id.
   * 
   * @param content
   *          the content of the KeyInfo object. A List of one or more XMLStructure objects representing key information. The
   *          list is copied.
   * @param Id
   *          the Id (or null if not specified)
   */
  public KeyInfoImpl (List content, String Id)
  {
    // Every item must be an XMLStructure.
    this.content_ = Utils.copyList (
        content,
        XMLStructure.class, "content", false,
        false);
    this.id_ = Id;
  }

  protected KeyInfoImpl (Node node) throws MarshalException
  {
    super (node);

  }

  public List getContent ()
  {
    return Collections.unmodifiableList (content_);
  }

  public String getId ()
  {
    return id_;
  }

  public String getLocalName ()
  {
    return localname;
  }

  public String getNamespace ()
  {
    return namsepace;
  }

  public Node marshal (DOMMarshalContext context) throws MarshalException
  {
    // This structure is the owner while its children are marshaled; the earlier owner is put back
    // afterwards, and becomes this structure's owner_ when one was set.
    DOMStructure oldOwner = context.getOwner ();
    context.setOwner (this);

    Node keyInfoElem = super.marshal (context);
    for (Iterator it = content_.iterator (); it.hasNext ();) {
      XMLStructure xmlStructure = (XMLStructure) it.next ();
      if (xmlStructure instanceof DOMStructure) {
        keyInfoElem.appendChild (((DOMStructure) xmlStructure).marshal (context));
      } else if (xmlStructure instanceof javax.xml.crypto.dom.DOMStructure) {
        Node node = ((javax.xml.crypto.dom.DOMStructure) xmlStructure).getNode ();
        // DOM does not allow appending a node that belongs to another document, so it is imported
        // first; the deep import brings its whole subtree along.
        if (node.getOwnerDocument () != keyInfoElem.getOwnerDocument ()) {
          node = keyInfoElem.getOwnerDocument ().importNode (node, true);
        }
        keyInfoElem.appendChild (node);
      } else {
        // Items that are neither kind of DOM structure cannot be written into the tree.
        throw new MarshalException (
            "KeyInfo supports the DOM marshaling mechanism only");
      }
    }
    if (oldOwner != null) {
      this.owner_ = oldOwner;
    }
    context.setOwner (oldOwner);
    return keyInfoElem;

  }

  /**
   * Marshals this <code>XMLStructure</code> to a DOM tree using the given <code>Node</code> as the parent <code>Node</code> of an
   * <code>Element</code> or <code>DocumentFragment</code> while using the specified <code>XMLCryptoContext</code>. This method is used
   * by implementations of the <b><i>Service Provider Interface </i></b>.
   * 
   * @param parent
   *          The parent structure, non-null
   * @param cryptoContext
   *          The cryptography context to use, may be <code>null</code> to use the default set of information for marshalling.
   * @throws NullPointerException
   *           if <code>parent</code> is <code>null</code>
   * @throws MarshalException
   *           if an unrecoverable error occurs during marshalling (example: this structure is not complete).
   */
  public void marshal (XMLStructure parent, XMLCryptoContext cryptoContext)
      throws MarshalException
  {
    if (parent == null)
      throw new NullPointerException ("Argument 'parent' must not be null.");

    // The parent must be a DOM structure; any other kind fails on this cast. A given crypto
    // context must likewise be a DOM crypto context.
    Node parentNode = ((javax.xml.crypto.dom.DOMStructure) parent).getNode ();

    DOMMarshalContext marshalContext = null;
    if (cryptoContext != null)
      marshalContext = new DOMMarshalContext (
          (javax.xml.crypto.dom.DOMCryptoContext) cryptoContext,
          parentNode.getOwnerDocument ());
    else
      // use default context
      marshalContext = new DOMMarshalContext (
          new iaik.xml.crypto.dom.DOMCryptoContext (),
          parentNode.getOwnerDocument ());
    parentNode.appendChild (marshal (marshalContext));
  }

  protected List marshalAttributes (DOMMarshalContext context)
      throws MarshalException
  {
    // declare the namespace of this element (XML-DSig, or XML-Enc when renamed) as an attribute
    List attributes = super.marshalAttributes (context);
    attributes.add (DOMUtils.createNSDeclAttribute (context, namsepace));
    return attributes;
  }

  protected Attr marshalIDAttribute (DOMMarshalContext context)
  {
    Attr elementIdAttr = null;
    if (id_ != null) {
      // The Id attribute has no namespace. With no id, null is returned and no attribute is
      // written.
      elementIdAttr = context.getDocument ().createAttributeNS ("", "Id");
      elementIdAttr.setValue (id_);
    }
    return elementIdAttr;
  }

  public void setLocalname (String localname)
  {
    this.localname = localname;
  }

  public void setNamsepace (String namsepace)
  {
    this.namsepace = namsepace;
  }

  protected void unmarshalAttributes (NamedNodeMap attributesList,
      DOMMarshalContext context) throws MarshalException
  {
    id_ = unmarshalIDAttribute (attributesList, context, "Id");
    super.unmarshalAttributes (attributesList, context);
  }

  protected void unmarshalElement (DOMMarshalContext context,
      Element keyInfoElement) throws MarshalException
  {
    super.unmarshalElement (context, keyInfoElement);
    // Keeping the parsed name means re-marshaling reproduces the element as read, even when it
    // differs from the defaults.
    localname = keyInfoElement.getLocalName ();
    namsepace = keyInfoElement.getNamespaceURI ();
  }

  protected void unmarshalStructures (NodeList nl, DOMMarshalContext context)
      throws MarshalException
  {
    if (nl == null)
      return;

    for (int i = 0; i < nl.getLength (); i++) {
      Node child = nl.item (i);
      // Text, comments and other non-element children are skipped.
      if (child.getNodeType () == Node.ELEMENT_NODE) {
        DOMStructure structure = DOMStructure.getInstance (child, context);
        // Elements with no matching structure are kept as generic DOM wrappers, so unknown key
        // information is not lost on a round trip.
        if (structure != null) {
          content_.add (structure);
        } else { // use default marshalling
          content_.add (new javax.xml.crypto.dom.DOMStructure (child));
        }
      }
    }
  }

}
