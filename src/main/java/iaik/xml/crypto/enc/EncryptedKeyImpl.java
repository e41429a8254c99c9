/*
 * Represents an XML Encryption EncryptedKey element, either built from a key that is to be wrapped
 * or unmarshaled from a DOM node. It adds the ReferenceList and CarriedKeyName children and the
 * Recipient attribute to the shared encrypted-type handling of EncryptedTypeImpl. On encryption,
 * the key held by the ToBeEncryptedKey is wrapped with the encryption method's cipher, and the
 * wrapped bytes become the cipher text. On decryption, all cipher bytes are buffered and then
 * unwrapped as a secret key of the algorithm named by the caller. Both directions get their key
 * through selectKey.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class EncryptedKeyImpl extends EncryptedTypeImpl implements EncryptedKey {

  /**
   * Set by the constructor only for a non-empty list, or by putChildStructure during unmarshaling;
   * null means no ReferenceList child is marshaled and getReferenceList returns an empty list.
   */
  protected ReferenceListImpl referenceList_;

  protected CarriedKeyNameImpl carriedKeyName_;

  /**
   * Optional Recipient attribute value; null means the attribute is neither written nor was it
   * found.
   */
  protected String recipient_;

  /**
   * Algorithm name of the key being unwrapped, taken from the method passed to decryptKey and
   * overwritten on every call.
   */
  protected String keyAlgorithm_;

  /**
   * Unmarshaling constructor: unmarshal calls back into the overridden unmarshalAttributes and
   * putChildStructure hooks, which fill the fields from the DOM node.
   */
  public EncryptedKeyImpl(DOMMarshalContext context, Node node)
    throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException ("Argument 'context' must not be null");
    }
    unmarshal (context);
    // cipherData_ is only assigned through putChildStructure here, so null means the node had no
    // CipherData child.
    if (cipherData_ == null) {
      throw new MarshalException ("The content of element '"
        + node
        + "' is not complete.");
    }
  }

  public EncryptedKeyImpl (ToBeEncryptedKey toBeEncrypted,
                           EncryptionMethodImpl encryptionMethod,
                           KeyInfoImpl keyInfo,
                           EncryptionProperties properties,
                           List referenceList,
                           String id,
                           String carriedKeyName,
                           String recipient,
                           CipherReferenceImpl cipherReference) {
    super (toBeEncrypted,
           encryptionMethod,
           keyInfo,
           properties,
           id,
           cipherReference);
    // An empty list is treated like null, so no empty ReferenceList element is ever created.
    if (referenceList != null && !referenceList.isEmpty()) {
      referenceList_ = new ReferenceListImpl (referenceList);
    }
    if (carriedKeyName != null) {
      carriedKeyName_ = new CarriedKeyNameImpl (carriedKeyName);
    }
    recipient_ = recipient;
  }

  /**
   * The key is selected with DECRYPT purpose, and method must not be null because its algorithm
   * names the unwrapped key. The cipher stream is read fully into memory because unwrapKey needs
   * the complete wrapped key as one byte array.
   */
  public Key decryptKey (XMLDecryptContext context, AlgorithmMethod method)
    throws XMLEncryptionException {

    keyAlgorithm_ = method.getAlgorithm();
    Key key = selectKey (context, false);
    InputStream cipherText = cipherData_.getCipherData (context);

    ByteArrayOutputStream encryptedKey = new ByteArrayOutputStream ();
    try {
      // Reads in chunks of up to 1024 bytes until read returns -1; for example, a 40-byte wrapped
      // key arrives in one read, and the next read ends the loop.
      byte[] buffer = new byte [1024];
      int len;
      while ((len = cipherText.read(buffer)) != -1) {
        encryptedKey.write(buffer, 0, len);
      }
      encryptedKey.flush();
    } catch (IOException e) {
      throw new XMLEncryptionException ("Failed to decrypt. "
        + e.getMessage(), e);
    } finally {
      // The close happens in finally so the stream is released even after a read failure; a
      // failure on close is ignored because the data was already consumed or its error was already
      // thrown.
      try {
        cipherText.close();
      } catch (IOException e) {
        // the cipher text is already read or its failure reported
      }
    }
    // The wrapped key type is fixed to Cipher.SECRET_KEY, so the result is always requested as a
    // secret key named by keyAlgorithm_.
    return encryptionMethod_.unwrapKey(key,
                                       encryptedKey.toByteArray(),
                                       keyAlgorithm_,
                                       Cipher.SECRET_KEY);
  }


  /**
   * Only DOM contexts are accepted. tbe_ is null on instances built from a DOM node, so those
   * cannot be encrypted again. After the base class marshals, the element is inserted under the
   * context's parent before its next sibling; per DOM, a null next sibling appends it as the last
   * child.
   */
  public void encrypt(XMLEncryptContext context) throws
    XMLEncryptionException, MarshalException {
    if (!(context instanceof DOMEncryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism "
        +"is supported only.");
    }

    DOMEncryptContext domContext = (DOMEncryptContext) context;
    if (tbe_ == null) {
      throw new XMLEncryptionException("Cannot encrypt an unmarshaled EncryptedKey.");
    }

    super.encrypt(domContext);
    if (domContext.getParent() != null) {
      domContext.getParent().insertBefore (node_, domContext.getNextSibling());
    }
  }

  /**
   * Called by EncryptedTypeImpl.encrypt(DOMEncryptContext) with the key selected for ENCRYPT; the
   * returned wrapped bytes are stored as the cipher text.
   */
  protected byte[] encrypt(XMLEncryptContext context, Key key) throws
    XMLEncryptionException {
    if (!(tbe_ instanceof ToBeEncryptedKey)) {
      throw new XMLEncryptionException("Failed to encrypt. "+
                                       "ToBeEncrypted type '"+
                                       tbe_+
                                       "' is not supported by EncryptedKey.");
    }
    Key tbeKey = ((ToBeEncryptedKey) tbe_).getKey();
    return encryptionMethod_.wrapKey (key, tbeKey);
  }

  public String getCarriedKeyName() {
    return carriedKeyName_ != null ? carriedKeyName_.getName() : null;
  }

  /**
   * The ReferenceList and CarriedKeyName children are appended after the base class's
   * EncryptionMethod, KeyInfo, CipherData and EncryptionProperties.
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();
    if (referenceList_ != null) {
      childStructures.add(referenceList_);
    }
    if (carriedKeyName_ != null) {
      childStructures.add(carriedKeyName_);
    }
    return childStructures;
  }

  public String getLocalName() {
    return "EncryptedKey";
  }

  public String getRecipient() {
    return recipient_;
  }

  public List getReferenceList() {
    return (referenceList_ != null
      ? referenceList_.getReferences() : Collections.EMPTY_LIST);
  }

  protected List marshalAttributes (DOMMarshalContext context)
   throws MarshalException {

    List attributes = super.marshalAttributes(context);
    Document document = context.getDocument();

    if (recipient_ != null) {
      // An empty namespace URI makes Recipient an unqualified attribute, matching how
      // unmarshalAttributes looks it up.
      Attr recipient = document.createAttributeNS("", "Recipient");
      recipient.setValue (recipient_);
      attributes.add (recipient);
    }

    return attributes;
  }

  protected void putChildStructure(DOMStructure child) {
    // The base class sees every child first; only the two EncryptedKey-specific child types are
    // then captured here.
    super.putChildStructure(child);
    if (child instanceof ReferenceListImpl) {
      referenceList_ = (ReferenceListImpl) child;
    } else if (child instanceof CarriedKeyNameImpl) {
      carriedKeyName_ = (CarriedKeyNameImpl) child;
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attributes,
                                     DOMMarshalContext context)
    throws MarshalException {

    super.unmarshalAttributes(attributes, context);
    // A null namespace matches the unqualified attribute; if it is absent, recipient_ keeps its
    // previous value.
    Attr recipient = (Attr) attributes.getNamedItemNS (null, "Recipient");
    if (recipient != null) {
      recipient_ = recipient.getValue();
    }
  }
}
