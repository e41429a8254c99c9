package javax.xml.crypto.enc.dom;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLDecryptContext;

import org.w3c.dom.Element;

/**
 * A DOM decryption context: the key selector and the EncryptedData or EncryptedKey element to
 * unmarshal and decrypt.
 */
public class DOMDecryptContext extends DOMCryptoContext implements XMLDecryptContext {

  private Element encryptedData_;

  public DOMDecryptContext(KeySelector keySelector, Element encryptedData) {
    setKeySelector(keySelector);
    this.encryptedData_ = encryptedData;
  }

  /**
   * Returns the element given to the constructor, which may be an EncryptedKey element.
   */
  public Element getEncryptedData() { return this.encryptedData_; }
}
