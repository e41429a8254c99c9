/*
 * Registers the XML-Encryption element names with their implementation classes, once, when the
 * class is initialized, and gives its subclasses the XML-Encryption namespace. The static block
 * passes each name and class name to registerStructure with the fixed namespace. The constructors
 * only hand an optional node on to DOMStructure.
 */
package iaik.xml.crypto.dom;

import org.w3c.dom.Node;

/**
 * Base class of the structures in the XML-Encryption namespace. Loading this class registers the
 * structures of XML-Encryption.
 */
public abstract class XencDOMStructure extends DOMStructure {

  /**
   * The XML-Encryption namespace.
   */
  private final static String XMLNS = "http://www.w3.org/2001/04/xmlenc#";

  static {
    // A flat list of pairs, each a local name followed by a class name, and the trailing comma
    // adds no element. OriginatorKeyInfo and RecipientKeyInfo both map to the XML-Signature
    // KeyInfoImpl.
    String[] mappings = {
      "EncryptedData", "iaik.xml.crypto.enc.EncryptedDataImpl",
      "EncryptedKey", "iaik.xml.crypto.enc.EncryptedKeyImpl",
      "EncryptionMethod", "iaik.xml.crypto.enc.EncryptionMethodImpl",
      "KeySize", "iaik.xml.crypto.enc.KeySizeImpl",
      "CipherData", "iaik.xml.crypto.enc.CipherDataImpl",
      "CipherValue", "iaik.xml.crypto.enc.CipherValueImpl",
      "CipherReference", "iaik.xml.crypto.enc.CipherReferenceImpl",
      "Transforms", "iaik.xml.crypto.enc.TransformsImpl",
      "EncryptionProperties", "iaik.xml.crypto.enc.EncryptionPropertiesImpl",
      "EncryptionProperty", "iaik.xml.crypto.enc.EncryptionPropertyImpl",
      "ReferenceList", "iaik.xml.crypto.enc.ReferenceListImpl",
      "DataReference", "iaik.xml.crypto.enc.DataReferenceImpl",
      "KeyReference", "iaik.xml.crypto.enc.KeyReferenceImpl",
      "CarriedKeyName", "iaik.xml.crypto.enc.CarriedKeyNameImpl",
      "AgreementMethod", "iaik.xml.crypto.enc.keyinfo.AgreementMethodImpl",
      "KA-Nonce", "iaik.xml.crypto.enc.keyinfo.KANonceImpl",
      "OriginatorKeyInfo", "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl",
      "RecipientKeyInfo", "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl",
      "DHKeyValue", "iaik.xml.crypto.enc.keyinfo.DHKeyValueImpl",
    };
    // Steps by two, so the array length must stay even: an odd length makes mappings[i + 1] run
    // past the end and fails class initialization.
    for (int i = 0; i < mappings.length; i += 2)
      registerStructure(XMLNS, mappings[i], mappings[i + 1]);
  }

  protected XencDOMStructure() {
  }

  protected XencDOMStructure(Node node) {
    super(node);
  }

  public String getNamespace() {
    return XMLNS;
  }

}
