package javax.xml.crypto.enc;

import javax.xml.crypto.XMLCryptoContext;

/**
 * Context for decrypting an EncryptedType or unmarshalling one. It adds nothing to
 * XMLCryptoContext.
 */
public interface XMLDecryptContext extends XMLCryptoContext {
}
