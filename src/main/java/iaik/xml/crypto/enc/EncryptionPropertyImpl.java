/*
 * Models one EncryptionProperty element. It holds a non-empty list of content structures, an
 * optional Id and Target, and any xml:* attributes kept in a map. Reading from DOM goes through
 * the inherited unmarshal(ctx): unmarshalAttributes takes Id, Target and the xml:* attributes, and
 * unmarshalStructures wraps each child element. On output, marshal and marshalAttributes write the
 * same fields back. Content items are either this library's DOMStructure, which is marshalled
 * recursively, or a plain javax.xml.crypto.dom.DOMStructure node, which is appended directly.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.enc.EncryptionProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EncryptionPropertyImpl extends XencDOMStructure implements EncryptionProperty {

  protected List content_;
  protected String id_;
  protected String target_;
  protected Map attributes_;


  /**
   * @param ctx CAN NOT be null because of unmarshalling method invocation.
   * @param node can not be null
   * @throws MarshalException
   */
  public EncryptionPropertyImpl(DOMMarshalContext ctx, Node node) throws MarshalException {
    super(node);

    if (ctx == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Both collections must exist before unmarshal(ctx), because the unmarshal hooks below add to
    // them. An element without any child element ends up with empty content and is rejected.
    content_ = new ArrayList();
    attributes_ = new HashMap();

    unmarshal(ctx);

    if (content_.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Unlike the node path, which keys xml:* attributes by local name, this constructor keeps the
   * map's keys exactly as the caller supplied them.
   */
  public EncryptionPropertyImpl(List content, String target, String id, Map attributes) {

    content_ = Utils.copyList(content, XMLStructure.class, "content", false, false);

    id_ = id;
    target_ = target;
    attributes_ = new HashMap();

    if (attributes != null) {
      Iterator it = attributes.entrySet().iterator();
      Map.Entry mapEntry;
      Attr attr;
      while (it.hasNext()) {
        mapEntry = (Map.Entry) it.next();
        // Every value must be an Attr, or the cast throws ClassCastException. It must also be in
        // the XML namespace. A single attribute from any other namespace rejects the whole map.
        attr = (Attr) mapEntry.getValue();
        if (!"http://www.w3.org/XML/1998/namespace".equals(attr.getNamespaceURI())) {
          throw new IllegalArgumentException("Attributes in Map 'attributes' must be from XML namespace.");
        }
        attributes_.put(mapEntry.getKey(), attr);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see javax.xml.crypto.enc.EncryptionProperty#getAttributes()
   */
  public Map getAttributes() {
    return Collections.unmodifiableMap(attributes_);
  }

  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  public String getId() {
    return id_;
  }

  public String getLocalName() {
    return "EncryptionProperty";
  }

  /*
   * (non-Javadoc)
   * @see javax.xml.crypto.enc.EncryptionProperty#getTarget()
   */
  public String getTarget() {
    return target_;
  }

  public Node marshal(DOMMarshalContext ctx) throws MarshalException {
    // The superclass creates the element first. Content is then appended in list order.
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
        // appendChild fails with a DOM wrong-document error for a node owned by another Document,
        // so such a node is deep-imported first. The copy is appended and the stored node stays
        // where it was.
        if (childNode.getOwnerDocument() != node.getOwnerDocument()) {
          childNode = node.getOwnerDocument().importNode(childNode, true);
        }
        node.appendChild(childNode);
      } else {
        throw new MarshalException("XMLObject supports the DOM marshaling mechanism only");
      }
    }
    return node;
  }

  protected List marshalAttributes(DOMMarshalContext ctx) throws MarshalException {
    Attr attr;
    Document doc = ctx.getDocument();
    List attributes = super.marshalAttributes(ctx);
    // Target follows the superclass attributes and precedes the xml:* attributes. The order among
    // the xml:* attributes follows HashMap iteration and is unspecified.
    if (target_ != null) {
      attr = doc.createAttributeNS("", "Target");
      attr.setValue(target_);
      attributes.add(attr);
    }
    attributes.addAll(attributes_.values());
    return attributes;
  }

  protected Attr marshalIDAttribute(DOMMarshalContext ctx) {
    Attr attr = null;
    if (id_ != null) {
      attr = ctx.getDocument().createAttributeNS("", "Id");
      attr.setValue(id_);
    }
    return attr;
  }

  protected void unmarshalAttributes(NamedNodeMap nnm, DOMMarshalContext ctx) throws MarshalException {
    id_ = unmarshalIDAttribute(nnm, ctx, "Id");
    // Id and Target are removed once read, so the xml:* scan and the superclass call below work on
    // the remaining attributes only.
    if (id_ != null) {
      nnm.removeNamedItemNS(null, "Id");
    }
    Attr attr = (Attr) nnm.getNamedItemNS(null, "Target");
    if (attr != null) {
      target_ = attr.getValue();
      nnm.removeNamedItemNS(null, "Target");
    }

    // keep the remaining attributes from the XML namespace (xml:*)
    int length = nnm.getLength();
    // Example: xml:lang="en" is stored under the key "lang". Attributes from any other namespace
    // are not kept in attributes_.
    for (int i = 0; i < length; i++) {
      attr = (Attr) nnm.item(i);
      if ("http://www.w3.org/XML/1998/namespace".equals(attr.getNamespaceURI())) {
        attributes_.put(attr.getLocalName(), attr);
      }
    }
    super.unmarshalAttributes(nnm, ctx);
  }

  protected void unmarshalStructures(NodeList childNodeList, DOMMarshalContext ctx) throws MarshalException {
    if (childNodeList == null) {
      return;
    }

    Node childNode;
    DOMStructure domStructure;
    for (int i = 0; i < childNodeList.getLength(); i++) {
      childNode = childNodeList.item(i);
      // Only element children count; text, comments and whitespace are skipped. When getInstance
      // yields null, the child is kept wrapped in a generic javax.xml.crypto.dom.DOMStructure, so
      // no element is lost from content_.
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
