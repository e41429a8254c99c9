package javax.xml.crypto.enc.keyinfo;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.XMLStructure;

/**
 * An AgreementMethod element, which may stand in a KeyInfo: the key agreement algorithm with an
 * optional KA-Nonce, OriginatorKeyInfo and RecipientKeyInfo.
 */
public interface AgreementMethod extends AlgorithmMethod, XMLStructure {
	/**
	 * Returns null when there is no KA-Nonce.
	 */
	byte[] getKANonce();
	XMLStructure getOriginatorKeyInfo();
	XMLStructure getRecipientKeyInfo();
}
