package javax.xml.crypto.enc;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.XMLStructure;

/**
 * An EncryptionMethod element: the encryption algorithm with its optional KeySize and
 * parameters.
 */
public interface EncryptionMethod extends AlgorithmMethod, XMLStructure {
	/**
	 * Returns null when there is no KeySize.
	 */
	Integer getKeySize();
}
