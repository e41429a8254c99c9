package javax.xml.crypto.enc;

import javax.xml.crypto.XMLCryptoContext;

/**
 * Context for encrypting an EncryptedType. It adds nothing to XMLCryptoContext.
 */
public interface XMLEncryptContext extends XMLCryptoContext {
}
