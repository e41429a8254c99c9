/*
 * Gives the descriptive attributes of any payload awaiting encryption.
 */
package javax.xml.crypto.enc;

public interface ToBeEncrypted {
	String getEncoding();
	String getMimeType();
	String getType();
}
