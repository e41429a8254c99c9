package javax.xml.crypto.enc;

/**
 * Thrown when an XML Encryption structure cannot be encrypted or decrypted, or when no
 * XMLEncryptionFactory implementation can be loaded.
 */
public class XMLEncryptionException extends Exception {

  public XMLEncryptionException(String message) {
    super(message);
  }

  public XMLEncryptionException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * The detail message is taken from the cause, as by Exception(Throwable).
   */
  public XMLEncryptionException(Throwable cause) {
    super(cause);
  }
}
