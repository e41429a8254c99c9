package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Node;

/**
 * A CipherData element: the cipher text either in a CipherValue or at the URI of a
 * CipherReference.
 */
public class CipherDataImpl extends XencDOMStructure implements CipherData {

  protected CipherValueImpl cipherValue_;

  protected CipherReferenceImpl cipherReference_;

  /**
   * The cipher text of a CipherReference, which the application stores at its URI.
   */
  protected byte[] cipherText_;

  public CipherDataImpl(CipherValueImpl cipherValue) {
    if (cipherValue == null) {
      throw new NullPointerException("Argument 'cipherValue' must not be null.");
    }
    cipherValue_ = cipherValue;
  }

  public CipherDataImpl(CipherReferenceImpl cipherReference) {
    if (cipherReference == null) {
      throw new NullPointerException("Argument 'cipherReference' must not be null.");
    }
    cipherReference_ = cipherReference;
  }

  /**
   * @param ctx CAN NOT be null because of unmarshalling method invocation.
   * @param node can not be null
   */
  public CipherDataImpl(DOMMarshalContext ctx, Node node) throws MarshalException {
    super(node);
    if (ctx == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    unmarshal(ctx);
    if (cipherValue_ == null && cipherReference_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  public CipherData getCipherData() {
    return this;
  }

  /**
   * Returns the cipher octets, from the CipherValue or dereferenced through the CipherReference
   * and its transforms.
   */
  public InputStream getCipherData(XMLCryptoContext ctx) throws XMLEncryptionException {
    if (cipherValue_ != null) {
      return new ByteArrayInputStream(cipherValue_.getValue());
    }
    try {
      Data data = cipherReference_.dereference(ctx);
      if (data instanceof NodeSetData) {
        data = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM").transform(data, ctx);
      }
      return ((OctetStreamData) data).getOctetStream();
    } catch (URIReferenceException ure) {
      throw new XMLEncryptionException("Failed to dereference CipherReference. " + ure.getMessage(), ure);
    } catch (TransformException te) {
      throw new XMLEncryptionException("Failed to dereference CipherReference. " + te.getMessage(), te);
    } catch (java.security.NoSuchAlgorithmException nsae) {
      throw new XMLEncryptionException("Failed to dereference CipherReference. " + nsae.getMessage(), nsae);
    }
  }

  /**
   * Returns the cipher text of the CipherValue, or the one set for a CipherReference.
   *
   * @throws IllegalStateException if there is no cipher text yet
   */
  public InputStream getCipherText() throws IllegalStateException {
    byte[] cipherText = (cipherValue_ != null) ? cipherValue_.getValue() : cipherText_;
    if (cipherText == null) {
      throw new IllegalStateException("No cipher text available.");
    }
    return new ByteArrayInputStream(cipherText);
  }

  public void setCipherText(byte[] cipherText) {
    if (cipherValue_ != null) {
      cipherValue_.setValue(cipherText);
    } else {
      cipherText_ = cipherText;
    }
  }

  protected List getChildStructures() {
    List childStructures = super.getChildStructures();
    childStructures.add(cipherValue_ != null ? cipherValue_ : cipherReference_);
    return childStructures;
  }

  public String getLocalName() {
    return "CipherData";
  }

  protected void putChildStructure(DOMStructure child) {
    if (child instanceof CipherValueImpl) {
      cipherValue_ = (CipherValueImpl) child;
    } else if (child instanceof CipherReferenceImpl) {
      cipherReference_ = (CipherReferenceImpl) child;
    }
  }
}
