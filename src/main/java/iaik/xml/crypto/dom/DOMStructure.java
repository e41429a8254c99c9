package iaik.xml.crypto.dom;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class of all XML structures of this provider. A structure is either built from its parts
 * and marshalled into a DOM tree, or unmarshalled from a DOM element. Both directions run through
 * template methods that the subclasses override: marshalElement, marshalAttributes,
 * marshalIDAttribute and getChildStructures for marshalling; unmarshalElement,
 * unmarshalAttributes and unmarshalStructures (with putChildStructure) for unmarshalling.
 * <p>
 * Subclasses register the elements they implement with {@link #registerStructure}, so that
 * {@link #getInstance(Node, DOMMarshalContext)} can build the right structure for an element.
 */
public abstract class DOMStructure implements XMLStructure {

  /**
   * State of a structure built from scratch that has no DOM node yet.
   */
  public final static int STATE_NEW = 0;

  /**
   * State of a structure that has been marshalled into a DOM tree.
   */
  public final static int STATE_MARSHALLED = 1;

  /**
   * State of a structure that has been unmarshalled from a DOM element.
   */
  public final static int STATE_UNMARSHALLED = 2;

  /**
   * Maps "{namespace}localName" to the name of the implementing class. Class names are resolved
   * only when an element is unmarshalled, so an implementation whose libraries are missing does
   * not keep the others from being registered.
   */
  private final static Map registry_ = new HashMap();

  /**
   * The DOM node of this structure; set when unmarshalling or by marshal.
   */
  protected Node node_;

  /**
   * The life-cycle state of this structure, e.g. {@link #STATE_NEW}.
   */
  protected int state_;

  /**
   * The enclosing structure that owned the marshal context when this structure was processed.
   */
  protected DOMStructure owner_;

  protected DOMStructure() {
  }

  /**
   * Stores the node to be unmarshalled; the subclass calls unmarshal when it is ready.
   *
   * @param node the DOM node of this structure
   */
  protected DOMStructure(Node node) {
    node_ = node;
  }

  /**
   * Registers the class that implements an element.
   *
   * @param namespaceURI the namespace of the element
   * @param localName the local name of the element
   * @param className the name of the class, which must have a public constructor taking a
   *   DOMMarshalContext and a Node
   */
  protected static void registerStructure(String namespaceURI, String localName,
      String className) {
    synchronized (registry_) {
      registry_.put("{" + namespaceURI + "}" + localName, className);
    }
  }

  /**
   * Unmarshals the given element into the structure registered for its namespace and local name.
   *
   * @param node the element
   * @param context the marshal context
   * @return the unmarshalled structure, or <code>null</code> if no structure is registered for
   *   the element
   * @throws MarshalException if the element cannot be unmarshalled
   */
  public static DOMStructure getInstance(Node node, DOMMarshalContext context)
      throws MarshalException {
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return null;
    String className;
    synchronized (registry_) {
      className = (String) registry_.get("{" + node.getNamespaceURI() + "}"
          + node.getLocalName());
    }
    if (className == null)
      return null;

    DOMStructure owner = context.getOwner();
    try {
      return (DOMStructure) Class.forName(className).getConstructor(
          new Class[] { DOMMarshalContext.class, Node.class }).newInstance(
          new Object[] { context, node });
    } catch (InvocationTargetException ite) {
      Throwable cause = ite.getTargetException();
      if (cause instanceof MarshalException)
        throw (MarshalException) cause;
      if (cause instanceof RuntimeException)
        throw (RuntimeException) cause;
      if (cause instanceof Error)
        throw (Error) cause;
      throw new MarshalException(cause);
    } catch (Exception e) {
      throw new MarshalException("Failed to instantiate '" + className + "'.", e);
    } catch (LinkageError le) {
      throw new MarshalException("Failed to instantiate '" + className + "'. " + le);
    } finally {
      // a child that makes itself the owner must not become the owner of its siblings
      context.setOwner(owner);
    }
  }

  /**
   * Returns the qualified name of an element.
   *
   * @param prefix the prefix, or <code>null</code> or "" for none
   * @param localName the local name
   * @return <code>prefix:localName</code>, or the local name if there is no prefix
   */
  public static String getQualifiedName(String prefix, String localName) {
    return (prefix == null || prefix.length() == 0) ? localName : prefix + ":" + localName;
  }

  /**
   * Appends the Base64 encoding of the given bytes as text to the element.
   *
   * @param element the element
   * @param bytes the bytes
   */
  public static void addBytesToElement(Element element, byte[] bytes) {
    element.appendChild(element.getOwnerDocument().createTextNode(
        Base64.getEncoder().encodeToString(bytes)));
  }

  /**
   * Decodes the Base64 text of the element; white space is ignored.
   *
   * @param element the element
   * @return the decoded bytes
   * @throws MarshalException if the text is not Base64
   */
  public static byte[] getBytesFromElement(Element element) throws MarshalException {
    StringBuffer text = new StringBuffer();
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.TEXT_NODE
          || child.getNodeType() == Node.CDATA_SECTION_NODE)
        text.append(child.getNodeValue());
    }
    try {
      return Base64.getMimeDecoder().decode(text.toString());
    } catch (IllegalArgumentException iae) {
      throw new MarshalException("The content of element '" + element.getLocalName()
          + "' is not Base64 encoded.", iae);
    }
  }

  /**
   * Returns a stream of the decoded Base64 text of the element.
   *
   * @param element the element
   * @return the stream of decoded bytes
   * @throws MarshalException if the text is not Base64
   */
  public static InputStream getBytesFromElementStream(Element element)
      throws MarshalException {
    return new ByteArrayInputStream(getBytesFromElement(element));
  }

  public abstract String getLocalName();

  public abstract String getNamespace();

  public Node getNode() {
    return node_;
  }

  public boolean isFeatureSupported(String feature) {
    if (feature == null)
      throw new NullPointerException("Argument 'feature' must not be null.");
    return false;
  }

  /**
   * Builds the element of this structure with its attributes and child structures. The element is
   * returned and not inserted anywhere.
   *
   * @param context the marshal context
   * @return the new element
   * @throws MarshalException if the structure cannot be marshalled
   */
  public Node marshal(DOMMarshalContext context) throws MarshalException {
    DOMStructure owner = context.getOwner();
    if (owner != this)
      owner_ = owner;

    Element element = marshalElement(context);
    node_ = element;

    for (Iterator i = marshalAttributes(context).iterator(); i.hasNext();)
      element.setAttributeNodeNS(adoptAttribute(element, (Attr) i.next()));
    Attr idAttr = marshalIDAttribute(context);
    if (idAttr != null) {
      element.setAttributeNodeNS(adoptAttribute(element, idAttr));
      registerID(element, idAttr.getLocalName(), context);
    }

    for (Iterator i = getChildStructures().iterator(); i.hasNext();) {
      Object child = i.next();
      if (child instanceof DOMStructure) {
        element.appendChild(((DOMStructure) child).marshal(context));
        context.setOwner(owner);
      } else if (child instanceof javax.xml.crypto.dom.DOMStructure) {
        Node childNode = ((javax.xml.crypto.dom.DOMStructure) child).getNode();
        if (childNode.getOwnerDocument() != element.getOwnerDocument())
          childNode = element.getOwnerDocument().importNode(childNode, true);
        element.appendChild(childNode);
      } else {
        throw new MarshalException(getLocalName()
            + " supports the DOM marshaling mechanism only");
      }
    }
    state_ = STATE_MARSHALLED;
    return element;
  }

  /**
   * Returns the attribute itself, or a copy of it if it belongs to another element or document.
   */
  private static Attr adoptAttribute(Element element, Attr attr) {
    if (attr.getOwnerElement() != null || attr.getOwnerDocument() != element.getOwnerDocument())
      return (Attr) element.getOwnerDocument().importNode(attr, true);
    return attr;
  }

  /**
   * Registers the attribute with the given local name as ID attribute of the element, in the
   * element itself and in the crypto context, so that same-document references find it.
   */
  private static void registerID(Element element, String localName, DOMMarshalContext context) {
    element.setIdAttributeNS(null, localName, true);
    context.getDOMCryptoContext().setIdAttributeNS(element, null, localName);
  }

  /**
   * Creates the element of this structure, in its namespace with the prefix the context binds to
   * that namespace.
   *
   * @param context the marshal context
   * @return the new element
   * @throws MarshalException if the element cannot be created
   */
  protected Element marshalElement(DOMMarshalContext context) throws MarshalException {
    return context.getDocument().createElementNS(getNamespace(),
        getQualifiedName(context.getNamespacePrefix(getNamespace()), getLocalName()));
  }

  /**
   * Returns the attributes of this structure's element.
   *
   * @param context the marshal context
   * @return a new, modifiable list of <code>Attr</code> nodes
   * @throws MarshalException if an attribute cannot be created
   */
  protected List marshalAttributes(DOMMarshalContext context) throws MarshalException {
    return new ArrayList();
  }

  /**
   * Returns the ID attribute of this structure's element.
   *
   * @param context the marshal context
   * @return the ID attribute, or <code>null</code> if there is none
   */
  protected Attr marshalIDAttribute(DOMMarshalContext context) {
    return null;
  }

  /**
   * Returns the child structures that marshal appends to this structure's element, in order.
   *
   * @return a new, modifiable list
   */
  protected List getChildStructures() {
    return new ArrayList();
  }

  /**
   * Takes a child structure found by unmarshalStructures. The default ignores it.
   *
   * @param child the child structure
   */
  protected void putChildStructure(DOMStructure child) {
  }

  /**
   * Reads this structure from its node: the element, its attributes and its children.
   *
   * @param context the marshal context
   * @throws MarshalException if the element cannot be unmarshalled
   */
  public void unmarshal(DOMMarshalContext context) throws MarshalException {
    if (!(node_ instanceof Element))
      throw new MarshalException("Node '" + node_ + "' is not an element.");
    DOMStructure owner = context.getOwner();
    if (owner != this)
      owner_ = owner;

    Element element = (Element) node_;
    unmarshalElement(context, element);
    // a copy, so that subclasses may remove what they have read
    unmarshalAttributes(element.cloneNode(false).getAttributes(), context);
    unmarshalStructures(element.getChildNodes(), context);
    state_ = STATE_UNMARSHALLED;
  }

  /**
   * Reads the element itself, e.g. its text. The default does nothing.
   *
   * @param context the marshal context
   * @param element the element
   * @throws MarshalException if the element cannot be read
   */
  protected void unmarshalElement(DOMMarshalContext context, Element element)
      throws MarshalException {
  }

  /**
   * Reads the attributes of the element. The default does nothing.
   *
   * @param attributes a copy of the attributes of the element
   * @param context the marshal context
   * @throws MarshalException if an attribute cannot be read
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMMarshalContext context)
      throws MarshalException {
  }

  /**
   * Reads the ID attribute of the element and registers it as ID.
   *
   * @param attributes the attributes of the element
   * @param context the marshal context
   * @param localName the local name of the ID attribute
   * @return the value of the ID attribute, or <code>null</code> if there is none
   * @throws MarshalException if the attribute cannot be read
   */
  protected String unmarshalIDAttribute(NamedNodeMap attributes, DOMMarshalContext context,
      String localName) throws MarshalException {
    Attr attr = (Attr) attributes.getNamedItemNS(null, localName);
    if (attr == null)
      return null;
    registerID((Element) node_, localName, context);
    return attr.getValue();
  }

  /**
   * Unmarshals every child element that a structure is registered for and hands it to
   * putChildStructure; other children are skipped.
   *
   * @param children the child nodes of the element
   * @param context the marshal context
   * @throws MarshalException if a child cannot be unmarshalled
   */
  protected void unmarshalStructures(NodeList children, DOMMarshalContext context)
      throws MarshalException {
    if (children == null)
      return;
    for (int i = 0; i < children.getLength(); i++) {
      DOMStructure child = getInstance(children.item(i), context);
      if (child != null)
        putChildStructure(child);
    }
  }

}
