package javax.xml.crypto.enc;

/**
 * A DataReference element, which points to an EncryptedData encrypted with the key.
 */
public interface DataReference extends ReferenceType {
}
