package javax.xml.crypto.enc.dom;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.enc.ToBeEncryptedXML;

import org.w3c.dom.Element;

/**
 * XML plaintext in a DOM tree: the element itself (Type EncryptedType.ELEMENT) or its content
 * (Type EncryptedType.CONTENT), canonicalized with the given method before it is encrypted.
 */
public class DOMToBeEncryptedXML implements ToBeEncryptedXML {

  private Element element_;

  private CanonicalizationMethod canonicalizationMethod_;

  private String type_;

  private String mimeType_;

  private String encoding_;

  public DOMToBeEncryptedXML(Element element, CanonicalizationMethod canonicalizationMethod,
      String type, String mimeType, String encoding) {
    this.element_ = element;
    this.canonicalizationMethod_ = canonicalizationMethod;
    this.type_ = type;
    this.mimeType_ = mimeType;
    this.encoding_ = encoding;
  }

  public CanonicalizationMethod getCanonicalizationMethod() { return this.canonicalizationMethod_; }

  /**
   * The element whose whole self or whose content is encrypted.
   */
  public Element getElement() { return this.element_; }

  public String getEncoding() { return this.encoding_; }

  public String getMimeType() { return this.mimeType_; }

  public String getType() { return this.type_; }
}
