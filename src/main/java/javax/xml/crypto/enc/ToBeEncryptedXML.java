/*
 * Narrows the payload description to XML that carries a canonicalization method alongside the
 * usual descriptive attributes.
 */
package javax.xml.crypto.enc;

import javax.xml.crypto.dsig.CanonicalizationMethod;

public interface ToBeEncryptedXML extends ToBeEncrypted {
	CanonicalizationMethod getCanonicalizationMethod();
	String getEncoding();
	String getMimeType();
	String getType();
}
