package iaik.xml.crypto.utils;

import iaik.xml.crypto.dom.DOMMarshalContext;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Static helpers for DOM trees.
 */
public abstract class DOMUtils {

  private final static String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

  /**
   * Creates the namespace declaration for the given namespace, with the prefix the context binds
   * to it.
   *
   * @param context the marshal context
   * @param namespaceURI the namespace
   * @return the <code>xmlns</code> or <code>xmlns:prefix</code> attribute
   */
  public static Attr createNSDeclAttribute(DOMMarshalContext context, String namespaceURI) {
    String prefix = context.getNamespacePrefix(namespaceURI);
    Attr attr = context.getDocument().createAttributeNS(XMLNS_NS,
        (prefix == null || prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix);
    attr.setValue(namespaceURI);
    return attr;
  }

  /**
   * Puts on the element and on each of its descendant elements a declaration of every namespace
   * in scope there that the element does not declare itself, so that every element carries its
   * namespace nodes as attributes.
   *
   * @param root the element
   * @return the added attributes, for {@link #withdrawDistributedNSDeclarations}
   */
  public static List distributeNSDeclarations(Element root) {
    List added = new ArrayList();
    distributeNSDeclarations(root, getInScopeNSAttributes(root.getParentNode()), added);
    return added;
  }

  private static void distributeNSDeclarations(Element element, Map inherited, List added) {
    Map inScope = new HashMap(inherited);
    NamedNodeMap attributes = element.getAttributes();
    List prefixed = new ArrayList();
    for (int i = 0; i < attributes.getLength(); i++) {
      Attr attr = (Attr) attributes.item(i);
      if (XMLNS_NS.equals(attr.getNamespaceURI()))
        inScope.put(attr.getName(), attr);
      else if (attr.getPrefix() != null && !"xml".equals(attr.getPrefix()))
        prefixed.add(attr);
    }
    // a DOM built in memory may use namespaces that no attribute declares
    declare(element, element.getPrefix(), element.getNamespaceURI(), inScope, added);
    for (Iterator i = prefixed.iterator(); i.hasNext();) {
      Attr attr = (Attr) i.next();
      declare(element, attr.getPrefix(), attr.getNamespaceURI(), inScope, added);
    }
    for (Iterator i = inScope.values().iterator(); i.hasNext();) {
      Attr decl = (Attr) i.next();
      if (decl.getValue().length() > 0 && decl.getOwnerElement() != element) {
        Attr copy = element.getOwnerDocument().createAttributeNS(XMLNS_NS, decl.getName());
        copy.setValue(decl.getValue());
        element.setAttributeNodeNS(copy);
        added.add(copy);
      }
    }
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE)
        distributeNSDeclarations((Element) child, inScope, added);
    }
  }

  /**
   * Declares the namespace of the prefix on the element, unless it is declared in scope.
   */
  private static void declare(Element element, String prefix, String namespaceURI, Map inScope,
      List added) {
    String name = (prefix == null) ? "xmlns" : "xmlns:" + prefix;
    String value = (namespaceURI == null) ? "" : namespaceURI;
    Attr decl = (Attr) inScope.get(name);
    if ((decl == null) ? value.length() > 0 : !decl.getValue().equals(value)) {
      Attr attr = element.getOwnerDocument().createAttributeNS(XMLNS_NS, name);
      attr.setValue(value);
      element.setAttributeNodeNS(attr);
      added.add(attr);
      inScope.put(name, attr);
    }
  }

  /**
   * Removes the declarations that {@link #distributeNSDeclarations} added.
   *
   * @param root the element given to distributeNSDeclarations
   * @param added the list it returned
   */
  public static void withdrawDistributedNSDeclarations(Element root, List added) {
    for (Iterator i = added.iterator(); i.hasNext();) {
      Attr attr = (Attr) i.next();
      if (attr.getOwnerElement() != null)
        attr.getOwnerElement().removeAttributeNode(attr);
    }
  }

  /**
   * Appends a text node to the element.
   */
  public static void addTextToElement(Element element, String text) {
    element.appendChild(element.getOwnerDocument().createTextNode(text));
  }

  /**
   * Returns the concatenated text of the element's text children, not trimmed.
   *
   * @param element the element
   * @return the text, or <code>null</code> if the element has no text child
   */
  public static String getAllTextFromChildren(Element element) {
    StringBuffer text = null;
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.TEXT_NODE
          || child.getNodeType() == Node.CDATA_SECTION_NODE) {
        if (text == null)
          text = new StringBuffer();
        text.append(child.getNodeValue());
      }
    }
    return (text == null) ? null : text.toString();
  }

  /**
   * Returns the unsigned big-endian bytes of the integer, without a sign byte.
   */
  public static byte[] bigInteger2byteArray(BigInteger value) {
    byte[] bytes = value.toByteArray();
    if (bytes.length > 1 && bytes[0] == 0) {
      byte[] unsigned = new byte[bytes.length - 1];
      System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
      return unsigned;
    }
    return bytes;
  }

  /**
   * Appends the decimal text of the integer to the element.
   */
  public static void addBigIntegerToElement(Element element, BigInteger value) {
    addTextToElement(element, value.toString());
  }

  /**
   * Returns the node itself if it is a document, else its owner document.
   */
  public static Document getOwnerDocument(Node node) {
    return (node.getNodeType() == Node.DOCUMENT_NODE) ? (Document) node : node.getOwnerDocument();
  }

  /**
   * Returns the document of the node that the context refers to.
   *
   * @param context a sign, validate, encrypt or decrypt context
   * @return the document, or <code>null</code> if the context refers to no node
   */
  public static Document getDocFromDOMCryptoContext(DOMCryptoContext context) {
    Node node = null;
    if (context instanceof DOMSignContext)
      node = ((DOMSignContext) context).getParent();
    else if (context instanceof DOMValidateContext)
      node = ((DOMValidateContext) context).getNode();
    else if (context instanceof DOMEncryptContext)
      node = ((DOMEncryptContext) context).getParent();
    else if (context instanceof DOMDecryptContext)
      node = ((DOMDecryptContext) context).getEncryptedData();
    return (node == null) ? null : getOwnerDocument(node);
  }

  /**
   * Returns the namespace declarations in scope at the element, keyed by attribute name
   * (<code>xmlns</code> or <code>xmlns:prefix</code>), each as the text of the declaration, e.g.
   * <code>xmlns:ds="http://www.w3.org/2000/09/xmldsig#"</code>.
   */
  public static Map getInScopeNSDecls(Element element) {
    Map decls = getInScopeNSAttributes(element);
    for (Iterator i = decls.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      Attr attr = (Attr) entry.getValue();
      entry.setValue(attr.getName() + "=\"" + attr.getValue().replaceAll("&", "&amp;")
          .replaceAll("\"", "&quot;").replaceAll("<", "&lt;") + "\"");
    }
    return decls;
  }

  /**
   * Returns the namespace declaration attributes in scope at the node, keyed by attribute name;
   * the nearest declaration of a prefix wins.
   */
  private static Map getInScopeNSAttributes(Node node) {
    Map decls = new HashMap();
    for (; node instanceof Element; node = node.getParentNode()) {
      NamedNodeMap attributes = node.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        Attr attr = (Attr) attributes.item(i);
        if (XMLNS_NS.equals(attr.getNamespaceURI()) && !decls.containsKey(attr.getName()))
          decls.put(attr.getName(), attr);
      }
    }
    return decls;
  }

}
