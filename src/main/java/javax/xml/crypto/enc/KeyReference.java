package javax.xml.crypto.enc;

/**
 * A KeyReference element, which points to an EncryptedKey encrypted with the key.
 */
public interface KeyReference extends ReferenceType {
}
