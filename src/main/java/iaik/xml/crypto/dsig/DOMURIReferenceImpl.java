package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of the structures that refer to data by a URI and an optional Type attribute, e.g.
 * ds:Reference, ds:RetrievalMethod and the xenc references.
 */
public abstract class DOMURIReferenceImpl extends DOMStructure implements DOMURIReference {

  /**
   * The URI, or <code>null</code> if there is none.
   */
  protected URI uri_;

  /**
   * The Type, or <code>null</code> if there is none.
   */
  protected String type_;

  /**
   * Constructs a reference by unmarshalling the given node.
   *
   * @param node the element of the reference
   */
  protected DOMURIReferenceImpl(Node node) {
    super(node);
  }

  /**
   * Constructs a reference from scratch.
   *
   * @param uri the URI, or <code>null</code>
   * @param type the Type, or <code>null</code>
   * @throws IllegalArgumentException if the URI is not RFC 2396 compliant
   */
  protected DOMURIReferenceImpl(String uri, String type) {
    if (uri != null) {
      try {
        uri_ = new URI(uri);
      } catch (URIException urie) {
        throw new IllegalArgumentException("URI '" + uri + "' is not RFC 2396 compliant.");
      }
    }
    type_ = type;
  }

  public String getURI() {
    return (uri_ != null) ? uri_.toString() : null;
  }

  public String getType() {
    return type_;
  }

  public Node getHere() {
    return node_;
  }

  protected List marshalAttributes(DOMMarshalContext context) throws MarshalException {
    List attributes = super.marshalAttributes(context);
    if (uri_ != null) {
      Attr uri = context.getDocument().createAttributeNS("", "URI");
      uri.setValue(uri_.toString());
      attributes.add(uri);
    }
    if (type_ != null) {
      Attr type = context.getDocument().createAttributeNS("", "Type");
      type.setValue(type_);
      attributes.add(type);
    }
    return attributes;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMMarshalContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Attr uri = (Attr) attributes.getNamedItemNS(null, "URI");
    if (uri != null) {
      try {
        uri_ = new URI(uri.getValue());
      } catch (URIException urie) {
        throw new MarshalException("The URI '" + uri.getValue()
            + "' is not RFC 2396 compliant.");
      }
    }
    Attr type = (Attr) attributes.getNamedItemNS(null, "Type");
    if (type != null)
      type_ = type.getValue();
  }

}
