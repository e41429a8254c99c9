/*
 * Shared base for URI-bearing reference elements such as KeyReference. On top of the URI and Id
 * handled by DOMURIReferenceImpl, it keeps an ordered list of content structures. Subclasses built
 * from a node rely on unmarshalStructures to fill content_. marshal writes each entry back as a
 * child element, either by marshalling this library's DOMStructure or by appending a plain DOM
 * node, imported first when it belongs to another document.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DOMURIReferenceImpl;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.enc.ReferenceType;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ReferenceTypeImpl extends DOMURIReferenceImpl implements ReferenceType {

  protected List content_;


  /**
   * @param node can not be null
   */
  protected ReferenceTypeImpl(Node node) {
    super(node);

    // Starts empty so that unmarshalStructures can append to it. A reference without child
    // elements keeps an empty list.
    content_ = new ArrayList();
  }

  protected ReferenceTypeImpl(String uri, String id, List content) {
    super(uri, id);

    // The null check can only run after super(uri, id), since Java requires the super call first.
    // A null uri therefore reaches the superclass before it is rejected here.
    if (uri == null) {
      throw new NullPointerException("The argument 'uri' must not be null.");
    }
    content_ = Utils.copyList(content, XMLStructure.class, "content", true, true);
  }

  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  public Node marshal(DOMMarshalContext ctx) throws MarshalException {
    Node node = super.marshal(ctx);

    Iterator i = content_.iterator();
    XMLStructure xmlStructure;
    Node childNode;
    while (i.hasNext()) {
      xmlStructure = (XMLStructure) i.next();
      if (xmlStructure instanceof DOMStructure) {
        node.appendChild(((DOMStructure) xmlStructure).marshal(ctx));
      } else if (xmlStructure instanceof javax.xml.crypto.dom.DOMStructure) {
        childNode = ((javax.xml.crypto.dom.DOMStructure) xmlStructure).getNode();
        // appendChild accepts only nodes of the element's own Document, so a foreign node is
        // deep-copied through importNode first.
        if (childNode.getOwnerDocument() != node.getOwnerDocument()) {
          childNode = node.getOwnerDocument().importNode(childNode, true);
        }
        node.appendChild(childNode);
      } else {
        // The message uses getLocalName(). For example, a KeyReferenceImpl reports "KeyReference
        // supports the DOM marshaling mechanism only".
        throw new MarshalException(getLocalName() + " supports the DOM marshaling mechanism only");
      }
    }
    return node;
  }

  protected void unmarshalStructures(NodeList childNodeList, DOMMarshalContext ctx) throws MarshalException {
    if (childNodeList == null) {
      return;
    }

    Node childNode;
    DOMStructure domStructure;
    for (int i = 0; i < childNodeList.getLength(); i++) {
      childNode = childNodeList.item(i);
      if (childNode.getNodeType() == Node.ELEMENT_NODE) {
        domStructure = DOMStructure.getInstance(childNode, ctx);
        if (domStructure != null) {
          content_.add(domStructure);
        } else {
          content_.add(new javax.xml.crypto.dom.DOMStructure(childNode));
        }
      }
    }
  }
}
