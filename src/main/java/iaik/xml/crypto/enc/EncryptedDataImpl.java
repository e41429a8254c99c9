/*
 * Encrypts a plaintext that is either an octet stream or a DOM element or element content, and
 * turns an EncryptedData element back into its XML plaintext. encrypt(XMLEncryptContext) works
 * only with a DOM context and an instance built from a plaintext. It lets the superclass encrypt,
 * places node_ under the context's parent, then removes the XML plaintext from its document.
 * encrypt(context, key) yields the cipher bytes, canonicalizing XML plaintext first.
 * decryptAndReplace parses the decrypted bytes through a filter chain and splices the resulting
 * nodes in place of node_.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.FilterChain;
import iaik.xml.filter.FilterConstants;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.ProcessingException;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.enc.ReplaceFilterParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An xenc EncryptedData. The plaintext is an octet stream, or an element or element content of a
 * DOM tree, which the EncryptedData element replaces.
 */
public class EncryptedDataImpl extends EncryptedTypeImpl implements EncryptedData {

  public EncryptedDataImpl(DOMMarshalContext context, Node node)
    throws MarshalException {
    super(node);
    // The context is checked only after super(node), so a null context still fails before
    // unmarshal reads it.
    if (context == null) {
      throw new NullPointerException ("Argument 'context' must not be null");
    }
    unmarshal (context);
    // Unmarshalling must have found a CipherData child, or the element is rejected.
    if (cipherData_ == null) {
      throw new MarshalException ("The content of element '"
        + node
        + "' is not complete.");
    }
  }

  public EncryptedDataImpl (ToBeEncrypted toBeEncrypted,
                            EncryptionMethodImpl encryptionMethod,
                            KeyInfo keyInfo,
                            EncryptionProperties properties,
                            String id,
                            CipherReferenceImpl cipherReference) {
    super (toBeEncrypted,
           encryptionMethod,
           keyInfo,
           properties,
           id,
           cipherReference);
  }

  /**
   * Decrypts the XML plaintext of this EncryptedData (Type Element or Content) and puts it in
   * place of the EncryptedData element in its document.
   */
  public void decryptAndReplace(XMLDecryptContext context) throws XMLEncryptionException {
    // The plaintext is wrapped in an element declaring the namespaces in scope here, and parsed.
    FilterChain chain = new FilterChain(new OctetStreamData(decrypt(context)));
    try {
      // node_ is cast to Element, so this needs an instance whose node is the EncryptedData
      // element in a document.
      chain.appendFilter(FilterConstants.FILTER_ENCRYPTION_REPLACE,
        new ReplaceFilterParameters((Element) node_), null, false);
      chain.appendFilter(FilterConstants.FILTER_PARSE, null, null, false);
    } catch (FilterException fe) {
      throw new XMLEncryptionException("Failed to decrypt. " + fe.getMessage(), fe);
    }
    // The parse filter's output is taken as node-set data, and its iterator drives the chain.
    Iterator nodes = ((NodeSetData) chain.getOutput()).iterator();
    // Parsing runs when the first node is asked for; doFinal then reports its errors.
    boolean parsed = nodes.hasNext();
    try {
      chain.doFinal();
    } catch (ProcessingException pe) {
      throw new XMLEncryptionException("Failed to parse the decrypted data. " + pe.getMessage(), pe);
    }
    // An iterator with no first node means nothing was parsed, so there is nothing to put in
    // place.
    if (!parsed) {
      throw new XMLEncryptionException("Failed to parse the decrypted data.");
    }
    Element wrapper = ((Node) nodes.next()).getOwnerDocument().getDocumentElement();

    Node parent = node_.getParentNode();
    // Each wrapper child is deep-imported into node_'s document and inserted before node_, so
    // several content nodes keep their order; node_ is removed only after all are in.
    for (Node child = wrapper.getFirstChild(); child != null; child = child.getNextSibling()) {
      parent.insertBefore(node_.getOwnerDocument().importNode(child, true), node_);
    }
    parent.removeChild(node_);
  }

  /**
   * Encrypts and inserts the EncryptedData element at the parent and next sibling of the context.
   * The XML plaintext, the element or its content, is removed from its document.
   */
  public void encrypt(XMLEncryptContext context) throws
    XMLEncryptionException, MarshalException {
    if (!(context instanceof DOMEncryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism "
        +"is supported only.");
    }
    DOMEncryptContext domContext = (DOMEncryptContext) context;
    // Only the constructor taking a ToBeEncrypted supplies tbe_, so an instance read from a node
    // cannot be encrypted.
    if (tbe_ == null) {
      throw new XMLEncryptionException("Cannot encrypt an unmarshaled EncryptedData.");
    }

    super.encrypt(domContext);
    if (domContext.getParent() != null) {
      // By the DOM rule, a null next sibling makes insertBefore append node_ as the last child of
      // the parent.
      domContext.getParent().insertBefore (node_, domContext.getNextSibling());
    }
    if (tbe_ instanceof DOMToBeEncryptedXML) {
      Element element = ((DOMToBeEncryptedXML) tbe_).getElement();
      // For Content, the element itself stays and only its children go. node_ is skipped in case
      // the context put it inside this element. next is saved first because a removed child no
      // longer has a sibling to follow.
      if (EncryptedType.CONTENT.equals(type_)) {
        for (Node child = element.getFirstChild(), next; child != null; child = next) {
          next = child.getNextSibling();
          if (child != node_) {
            element.removeChild(child);
          }
        }
      } else {
        // For an Element plaintext, the whole element is detached from its parent.
        element.getParentNode().removeChild(element);
      }
    }
  }

  protected byte[] encrypt(XMLEncryptContext context, Key key) throws
    XMLEncryptionException {
    InputStream plainText;
    // An octet stream is encrypted as given; XML is first turned into canonical bytes; any other
    // ToBeEncrypted kind is refused.
    if (tbe_ instanceof ToBeEncryptedOctetStream) {
      plainText = ((ToBeEncryptedOctetStream) tbe_).getInputStream();
    } else if (tbe_ instanceof DOMToBeEncryptedXML) {
      plainText = new ByteArrayInputStream(canonicalize((DOMToBeEncryptedXML) tbe_, context));
    } else {
      throw new XMLEncryptionException("Failed to encrypt. "+
                                       "ToBeEncrypted type '"+
                                       tbe_+
                                       "' is not supported by EncryptedData.");
    }
    try {
      // The encryption method returns a stream, which is drained here into the cipher bytes.
      return readAll(encryptionMethod_.encrypt(key, plainText));
    } catch (IOException e) {
      throw new XMLEncryptionException ("Failed to encrypt. "
        + e.getMessage(), e);
    }
  }

  /**
   * Canonicalizes the element, or its content, with the canonicalization method of the plaintext.
   */
  protected byte[] canonicalize(DOMToBeEncryptedXML tbe, XMLEncryptContext context)
    throws XMLEncryptionException {
    Element element = tbe.getElement();
    List nodes = new ArrayList();
    // For Content, each child node of the element is encrypted, including text and comments;
    // otherwise the element itself is.
    if (EncryptedType.CONTENT.equals(tbe.getType())) {
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        nodes.add(child);
      }
    } else {
      nodes.add(element);
    }
    // The canonicalizer sees namespaces only as declarations on the elements.
    List namespaces = DOMUtils.distributeNSDeclarations(element);
    try {
      OctetStreamData data = (OctetStreamData) tbe.getCanonicalizationMethod().transform(
        new DOMNodeSetData(new SequenceTraverser(nodes.iterator(), true, true)), context);
      return readAll(data.getOctetStream());
    } catch (TransformException te) {
      throw new XMLEncryptionException("Failed to encrypt. " + te.getMessage(), te);
    } catch (IOException ioe) {
      throw new XMLEncryptionException("Failed to encrypt. " + ioe.getMessage(), ioe);
    } finally {
      // The declarations added for canonicalization are removed even when the transform fails, so
      // the caller's tree keeps its attributes.
      DOMUtils.withdrawDistributedNSDeclarations(element, namespaces);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    // Reads in 1024-byte chunks until read returns -1; for example, 2500 bytes arrive as 1024,
    // 1024 and 452. The stream is not closed here.
    ByteArrayOutputStream out = new ByteArrayOutputStream ();
    byte[] buffer = new byte [1024];
    int len;
    while ((len = in.read(buffer)) != -1) {
      out.write(buffer, 0, len);
    }
    return out.toByteArray();
  }

  public String getLocalName() {
    return "EncryptedData";
  }
}
