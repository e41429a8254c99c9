package iaik.xml.crypto.dom;

import iaik.xml.crypto.utils.DOMUtils;

import org.w3c.dom.Document;

/**
 * Carries what marshalling and unmarshalling need: the crypto context, the document new nodes
 * are created in, and the structure that currently owns the context.
 */
public class DOMMarshalContext {

  protected javax.xml.crypto.dom.DOMCryptoContext context_;

  protected Document document_;

  protected DOMStructure owner_;

  /**
   * Creates a marshal context for the document that the crypto context refers to.
   *
   * @param context the crypto context
   */
  public DOMMarshalContext(javax.xml.crypto.dom.DOMCryptoContext context) {
    this(context, DOMUtils.getDocFromDOMCryptoContext(context));
  }

  /**
   * Creates a marshal context.
   *
   * @param context the crypto context
   * @param document the document new nodes are created in
   */
  public DOMMarshalContext(javax.xml.crypto.dom.DOMCryptoContext context, Document document) {
    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null.");
    context_ = context;
    document_ = document;
  }

  public Document getDocument() {
    return document_;
  }

  public javax.xml.crypto.dom.DOMCryptoContext getDOMCryptoContext() {
    return context_;
  }

  /**
   * Returns the prefix the crypto context binds to the namespace.
   *
   * @param namespaceURI the namespace
   * @return the prefix, or <code>null</code> if none is bound
   */
  public String getNamespacePrefix(String namespaceURI) {
    return context_.getNamespacePrefix(namespaceURI, null);
  }

  public DOMStructure getOwner() {
    return owner_;
  }

  public void setOwner(DOMStructure owner) {
    owner_ = owner;
  }

}
