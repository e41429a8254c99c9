package javax.xml.crypto.enc.keyinfo;

import java.security.Key;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

/**
 * An EncryptedKey element, which may stand in a KeyInfo: an EncryptedType holding a wrapped key,
 * with an optional ReferenceList, CarriedKeyName and Recipient.
 */
public interface EncryptedKey extends EncryptedType {
	/**
	 * Unwraps the key; the result gets the algorithm of 'method', which is the algorithm the key
	 * is to be used with.
	 */
	Key decryptKey(XMLDecryptContext context, AlgorithmMethod method) throws XMLEncryptionException;
	String getCarriedKeyName();
	String getRecipient();
	/**
	 * Returns a list of ReferenceType, empty when there is no ReferenceList.
	 */
	List getReferenceList();
}
