/*
 * Supplies ProxyCipher with the cipher name ARCFOUR/ECB/NoPadding and with a key size taken from
 * any SecretKey.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class ARCFourProxyCipher extends ProxyCipher {
	
	/**
	 * @throws NoSuchPaddingException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 */
	public ARCFourProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		super();
	}
	
	/** @see ProxyCipher#engineGetKeySize(java.security.Key) */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Bit size is the encoded length times 8, for example 128 for a 16-byte key; other key
		// types are rejected.
		if (key instanceof SecretKey) {
			return key.getEncoded().length << 3;
		}
		throw new InvalidKeyException("Not a AES key.");
	}

	/**
	 * @see ProxyCipher#getCipherName()
	 */
	protected String getCipherName() {
		return "ARCFOUR/ECB/NoPadding";
	}

}
