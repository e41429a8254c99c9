package javax.xml.crypto.enc;

/**
 * An EncryptedData element. It adds nothing to EncryptedType.
 */
public interface EncryptedData extends EncryptedType {
}
