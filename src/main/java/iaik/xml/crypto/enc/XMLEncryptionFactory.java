/*
 * Concrete factory for the XML Encryption API. Each new... method builds the matching Impl class
 * of this package from the caller's arguments. unmarshalEncryptedType turns a DOM element taken
 * from a decrypt context into an EncryptedType object. Several methods cast interface arguments to
 * Impl classes, so objects from another implementation of those interfaces end in a
 * ClassCastException. Apart from the cipherRef null checks, argument checking is left to the
 * constructors.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.enc.keyinfo.AgreementMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.enc.CipherReference;
import javax.xml.crypto.enc.DataReference;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.EncryptionProperty;
import javax.xml.crypto.enc.KeyReference;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

import org.w3c.dom.Element;

public class XMLEncryptionFactory extends javax.xml.crypto.enc.XMLEncryptionFactory {

  /**
   * This implementation always returns <code>false</code>.
   * 
   * @param feature Feature is ignored.
   */
  public boolean isFeatureSupported(String feature) {
    return false;
  }

  public AgreementMethod newAgreementMethod(String algorithm, byte[] nonce, XMLStructure originatorKeyInfo, XMLStructure recipientKeyInfo,
      AgreementMethodParameterSpec parameter) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // Both key infos are cast to KeyInfoImpl. A null passes the cast and is handed on unchanged.
    return new AgreementMethodImpl(algorithm, nonce, (KeyInfoImpl) originatorKeyInfo, (KeyInfoImpl) recipientKeyInfo, parameter);
  }

  /*
   * (non-Javadoc)
   * @see
   * javax.xml.crypto.enc.XMLEncryptionFactory#newCanonicalizationMethod(java.lang.String,
   * javax.xml.crypto.dsig.spec.C14NMethodParameterSpec)
   */
  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec parameter) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    return new CanonicalizationMethodImpl(algorithm, parameter);
  }

  /*
   * (non-Javadoc)
   * @see javax.xml.crypto.enc.XMLEncryptionFactory#newCipherReference(java.lang.String,
   * java.util.List)
   */
  public CipherReference newCipherReference(String uri, List transforms) {
    return new CipherReferenceImpl(uri, transforms);
  }

  /*
   * (non-Javadoc)
   * @see javax.xml.crypto.enc.XMLEncryptionFactory#newDataReference(java.lang.String,
   * java.util.List)
   */
  public DataReference newDataReference(String uri, List transforms) {
    // This interface has no Id parameter, so null is passed as the Id.
    return new DataReferenceImpl(uri, null, transforms);
  }

  public EncryptedData newEncryptedData(ToBeEncrypted encryptionSpec, EncryptionMethod encryptionMethod, KeyInfo keyInfo,
      EncryptionProperties encryptionProperties, String id) throws IllegalArgumentException {
    // This overload passes null as the cipher reference. Only the overload below accepts one, and
    // there it is mandatory. The encryption method must be an EncryptionMethodImpl, while keyInfo
    // is passed on without a cast.
    return new EncryptedDataImpl(encryptionSpec, (EncryptionMethodImpl) encryptionMethod, keyInfo, encryptionProperties, id, null);
  }

  public EncryptedData newEncryptedData(ToBeEncrypted encryptionSpec, EncryptionMethod encryptionMethod, KeyInfo keyInfo,
      EncryptionProperties encryptionProperties, String id, CipherReference cipherRef) throws IllegalArgumentException {
    if (cipherRef == null) {
      throw new NullPointerException("Argument 'cipherRef' must not be null.");
    }
    return new EncryptedDataImpl(encryptionSpec, (EncryptionMethodImpl) encryptionMethod, keyInfo, encryptionProperties, id, (CipherReferenceImpl) cipherRef);
  }

  public EncryptedKey newEncryptedKey(ToBeEncryptedKey encryptionSpec, EncryptionMethod encryptionMethod, KeyInfo keyInfo,
      EncryptionProperties encryptionProperties, List referenceList, String carriedKeyName, String recipient, String id) {
    // Same split as newEncryptedData: this overload passes a null cipher reference. In the
    // constructor call, id moves ahead of carriedKeyName and recipient, unlike the order of this
    // method's parameters.
    return new EncryptedKeyImpl(encryptionSpec, (EncryptionMethodImpl) encryptionMethod, (KeyInfoImpl) keyInfo, encryptionProperties, referenceList, id,
        carriedKeyName, recipient, null);
  }

  public EncryptedKey newEncryptedKey(ToBeEncryptedKey encryptionSpec, EncryptionMethod encryptionMethod, KeyInfo keyInfo,
      EncryptionProperties encryptionProperties, List referenceList, String carriedKeyName, String recipient, String id, CipherReference cipherRef) {
    if (cipherRef == null) {
      throw new NullPointerException("Argument 'cipherRef' must not be null.");
    }
    // Here keyInfo must be a KeyInfoImpl and cipherRef a CipherReferenceImpl, or the casts throw
    // ClassCastException.
    return new EncryptedKeyImpl(encryptionSpec, (EncryptionMethodImpl) encryptionMethod, (KeyInfoImpl) keyInfo, encryptionProperties, referenceList, id,
        carriedKeyName, recipient, (CipherReferenceImpl) cipherRef);
  }

  /*
   * (non-Javadoc)
   * @see javax.xml.crypto.enc.XMLEncryptionFactory#newEncryptionMethod(java.lang.String,
   * java.lang.Integer, javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec)
   */
  public EncryptionMethod newEncryptionMethod(String algorithm, Integer keySize, EncryptionMethodParameterSpec parameter) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    return new EncryptionMethodImpl(algorithm, keySize, parameter);
  }

  /*
   * (non-Javadoc)
   * @see javax.xml.crypto.enc.XMLEncryptionFactory#newEncryptionProperties(java.util.List,
   * java.lang.String)
   */
  public EncryptionProperties newEncryptionProperties(List encryptionProperties, String id) {
    return new EncryptionPropertiesImpl(encryptionProperties, id);
  }

  /*
   * (non-Javadoc)
   * @see javax.xml.crypto.enc.XMLEncryptionFactory#newEncryptionProperty(java.util.List,
   * java.lang.String, java.lang.String, java.util.Map)
   */
  public EncryptionProperty newEncryptionProperty(List content, String target, String id, Map attributes) {
    return new EncryptionPropertyImpl(content, target, id, attributes);
  }

  /*
   * (non-Javadoc)
   * @see javax.xml.crypto.enc.XMLEncryptionFactory#newKeyReference(java.lang.String,
   * java.util.List)
   */
  public KeyReference newKeyReference(String uri, List transformList) {
    // KeyReferenceImpl hands this list to ReferenceTypeImpl as content, so the transforms become
    // child structures of the KeyReference element. A null uri throws NullPointerException there,
    // and the Id is always null on this path.
    return new KeyReferenceImpl(uri, null, transformList);
  }

  /*
   * (non-Javadoc)
   * @see
   * javax.xml.crypto.enc.XMLEncryptionFactory#unmarshalEncryptedType(javax.xml.crypto.enc.XMLDecryptContext)
   */
  public EncryptedType unmarshalEncryptedType(XMLDecryptContext decryptContext) throws MarshalException {
    // Only DOM-based contexts can be handled, because the element is read through
    // DOMDecryptContext.getEncryptedData.
    if (!(decryptContext instanceof DOMDecryptContext)) {
      throw new MarshalException("The DOM XML representation mechanism is supported only.");
    }
    Element encryptedDataElement = ((DOMDecryptContext) decryptContext).getEncryptedData();

    try {
      // The marshal context combines the decrypt context with the element's owner document, and
      // getInstance chooses the structure class for the element. If the result is not an
      // EncryptedTypeImpl, the cast fails and is reported below as a MarshalException.
      return (EncryptedTypeImpl) DOMStructure.getInstance(encryptedDataElement, new DOMMarshalContext(((DOMDecryptContext) decryptContext), DOMUtils
          .getOwnerDocument(encryptedDataElement)));
    } catch (ClassCastException e) {
      throw new MarshalException("The element specified in context is not a valid EncryptedData or EncryptedKey element");
    }
  }
}
