/*
 * Shared base for XML Encryption encrypted elements. It holds the EncryptionMethod, KeyInfo,
 * CipherData and EncryptionProperties children plus the Id, Type, MimeType and Encoding
 * attributes, and maps them to and from DOM through the marshal and unmarshal hooks of
 * XencDOMStructure. An instance is built either from a ToBeEncrypted source, whose type, MIME type
 * and encoding it copies, or from a DOM node, whose children arrive through putChildStructure.
 * encrypt(DOMEncryptContext) selects a key, has the subclass produce cipher bytes, stores them in
 * CipherData and marshals only when the context has a parent. decrypt selects a key and streams
 * the cipher data through the encryption method.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.CacheFilter;

import java.io.InputStream;
import java.security.Key;
import java.security.Provider;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMEncryptContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class EncryptedTypeImpl extends XencDOMStructure implements EncryptedType {

  protected Provider provider_;

  protected EncryptionMethodImpl encryptionMethod_;

  protected KeyInfo keyInfo_;

  protected CipherDataImpl cipherData_;

  protected EncryptionProperties encryptionProperties_;

  protected String id_;

  protected String type_;

  protected String mimeType_;

  protected String encoding_;

  /**
   * Result of the most recent selectKey call; each encrypt or decrypt replaces it.
   */
  protected KeySelectorResult keySelectorResult_;

  protected CacheFilter outputDataCacheFilter_;

  /**
   * Source of the plaintext; null on instances unmarshaled from a DOM node, which subclasses use
   * to refuse encryption.
   */
  protected ToBeEncrypted tbe_;

  /**
   * Leaves every field null; subclasses must fill them before use.
   */
  protected EncryptedTypeImpl () {}

  protected EncryptedTypeImpl (ToBeEncrypted toBeEncrypted,
                               EncryptionMethodImpl method,
                               KeyInfo keyInfo,
                               EncryptionProperties properties,
                               String id,
                               CipherReferenceImpl cipherReference) {
    // A null source is rejected at once, because its type, MIME type and encoding are read below.
    if (toBeEncrypted == null) {
      throw new NullPointerException ("The argument 'toBeEncrypted' must not be null.");
    }
    tbe_ = toBeEncrypted;
    encryptionMethod_ = method;
    keyInfo_ = keyInfo;
    encryptionProperties_ = properties;
    id_ = id;
    // With a cipher reference, the cipher data points to the referenced cipher text, and the
    // reference receives the source's type. Otherwise, an empty CipherValue is created, which
    // encrypt later fills through setCipherText.
    if (cipherReference != null) {
      cipherReference.setType(tbe_.getType());
      cipherData_ = new CipherDataImpl (cipherReference);
    } else {
      cipherData_ = new CipherDataImpl (new CipherValueImpl ());
    }
    type_ = tbe_.getType();
    mimeType_ = tbe_.getMimeType();
    encoding_ = tbe_.getEncoding();
  }

  protected EncryptedTypeImpl(Node node) throws MarshalException {
    super(node);
  }

  /**
   * The key is selected with DECRYPT purpose. The returned stream decrypts lazily through a
   * CipherInputStream, so decryption errors surface as IOExceptions while the caller reads.
   */
  public InputStream decrypt(XMLDecryptContext context) throws XMLEncryptionException {
    Key key = selectKey (context, false);
    InputStream cipherText = cipherData_.getCipherData (context);
    return encryptionMethod_.decrypt (key, cipherText);
  }

  public abstract void encrypt(XMLEncryptContext context) throws
    XMLEncryptionException, MarshalException;

  protected abstract byte[] encrypt(XMLEncryptContext context, Key key) throws
    XMLEncryptionException;

  /**
   * The steps run in order: key selection with ENCRYPT purpose, the subclass's encrypt, then
   * storing the bytes. Without a parent in the context, no DOM is produced, and only the cipher
   * text inside cipherData_ changes.
   */
  public void encrypt(DOMEncryptContext context) throws
    XMLEncryptionException, MarshalException {

    byte[] cipherText = encrypt(context, selectKey (context, true));
    cipherData_.setCipherText(cipherText);

    if (context.getParent() != null) {
      marshal(new DOMMarshalContext(context));
    }
  }

  /**
   * Appends the non-null children in the fixed order EncryptionMethod, KeyInfo, CipherData,
   * EncryptionProperties after the superclass's list; subclasses add their own children after
   * these.
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();
    if (encryptionMethod_ != null) {
      childStructures.add(encryptionMethod_);
    }
    if (keyInfo_ != null) {
      childStructures.add(keyInfo_);
    }
    if (cipherData_ != null) {
      childStructures.add(cipherData_);
    }
    if (encryptionProperties_ != null) {
      childStructures.add(encryptionProperties_);
    }
    return childStructures;
  }

  public CipherData getCipherData() {
    // Delegates to cipherData_, so it requires an instance that has CipherData, which both
    // constructors with arguments guarantee.
    return cipherData_.getCipherData();
  }

  public InputStream getCipherText() throws IllegalStateException {
    return cipherData_.getCipherText();
  }

  public String getEncoding() {
    return encoding_;
  }

  public EncryptionMethod getEncryptionMethod() {
    return encryptionMethod_;
  }

  public EncryptionProperties getEncryptionProperties() {
    return encryptionProperties_;
  }

  public String getId() {
    return id_;
  }

  public KeyInfo getKeyInfo() {
    return keyInfo_;
  }

  public String getMimeType() {
    return mimeType_;
  }

  public ToBeEncrypted getToBeEncrypted() {
    return tbe_;
  }

  public String getType() {
    return type_;
  }

  protected List marshalAttributes (DOMMarshalContext context)
    throws MarshalException {

    List attributes = super.marshalAttributes(context);
    // The XML Encryption namespace declaration is added before the optional attributes.
    attributes.add(DOMUtils.createNSDeclAttribute(context, EncryptedType.XMLNS));
    Document document = context.getDocument();

    if (type_ != null) {
      // Attributes are created with an empty namespace URI, making them unqualified, which matches
      // the null-namespace lookups in unmarshalAttributes.
      Attr type = document.createAttributeNS("", "Type");
      type.setValue (type_);
      attributes.add (type);
    }
    if (mimeType_ != null) {
      Attr mimeType = document.createAttributeNS("", "MimeType");
      mimeType.setValue (mimeType_);
      attributes.add (mimeType);
    }
    if (encoding_ != null) {
      Attr encoding = document.createAttributeNS("", "Encoding");
      encoding.setValue (encoding_);
      attributes.add (encoding);
    }
    return attributes;
  }
  /**
   * Returns null when no Id is set, so no Id attribute is written.
   */
  protected Attr marshalIDAttribute(DOMMarshalContext context) {

    if (id_ != null) {
      Document document = context.getDocument();
      Attr id = document.createAttributeNS("", "Id");
      id.setValue(id_);
      return id;
    }
    return null;
  }

  protected void putChildStructure(DOMStructure child) {
    // Separate ifs rather than else-if, so a child that implements several of these types sets
    // every matching field.
    if (child instanceof EncryptionMethodImpl) {
      encryptionMethod_ = (EncryptionMethodImpl) child;
    }
    if (child instanceof KeyInfo) {
      keyInfo_ = (KeyInfo) child;
    }
    if (child instanceof CipherDataImpl) {
      cipherData_ = (CipherDataImpl) child;
    }
    if (child instanceof EncryptionProperties) {
      encryptionProperties_ = (EncryptionProperties) child;
    }
  }

  /**
   * Never returns null: a missing selector, a null result and a result without a key each raise
   * XMLEncryptionException. A KeySelectorException is wrapped with its message.
   */
  protected Key selectKey(XMLCryptoContext context, boolean forEncryption)
    throws XMLEncryptionException {

    KeySelector keySelector = context.getKeySelector();
    if (keySelector == null) {
      throw new XMLEncryptionException("Failed to select key. "
        +"No KeySelector provided in XMLCryptoContext.");
    }
    try {
      // Purpose follows the flag, with true meaning ENCRYPT; the KeyInfo and the encryption method
      // are passed so the selector can match the key to them.
      keySelectorResult_ = keySelector.select (keyInfo_,
        forEncryption ? KeySelector.Purpose.ENCRYPT
          : KeySelector.Purpose.DECRYPT,
        encryptionMethod_, context);
    } catch (KeySelectorException kse) {
      throw new XMLEncryptionException("Failed to select key. "
        +kse.getMessage(), kse);
    }
    if (keySelectorResult_ == null) {
      throw new XMLEncryptionException("Failed to select key. "
        +"KeySelector returned 'null'.");
    }
    Key key = keySelectorResult_.getKey();
    if (key == null) {
      throw new XMLEncryptionException("Failed to select key. "
        +"KeySelector returned no valid key.");
    }
    return key;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes,
                                     DOMMarshalContext context)
    throws MarshalException {

    // Id goes through unmarshalIDAttribute; Type, MimeType and Encoding are read unqualified, and
    // a missing attribute leaves its field unchanged.
    id_ = unmarshalIDAttribute (attributes, context, "Id");
    Attr typeAttr = (Attr) attributes.getNamedItemNS (null, "Type");
    if (typeAttr != null) {
      type_ = typeAttr.getValue();
    }
    Attr mimeTypeAttr = (Attr) attributes.getNamedItemNS (null, "MimeType");
    if (mimeTypeAttr != null) {
      mimeType_ = mimeTypeAttr.getValue();
    }
    Attr encodingAttr = (Attr) attributes.getNamedItemNS (null, "Encoding");
    if (encodingAttr != null) {
      encoding_ = encodingAttr.getValue();
    }
  }
}
