package iaik.xml.crypto.alg.cipher;

import iaik.utils.Util;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAKey;

import javax.crypto.NoSuchPaddingException;

/**
 * RSAv15ProxyCipher is a proxy class that forwards all calls to an RSA
 * (PKCS#1 v1.5 padding) cipher, for the key transport algorithm
 * http://www.w3.org/2001/04/xmlenc#rsa-1_5.
 *
 */
public class RSAv15ProxyCipher extends ProxyCipher {

  /**
   * @throws NoSuchPaddingException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   */
  public RSAv15ProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    super();
  }

  /**
   * Returns the size of the modulus of the given RSA key in number of bits.
   *
   * @see ProxyCipher#engineGetKeySize(java.security.Key)
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    if (key instanceof RSAKey) {
      return ((RSAKey) key).getModulus().bitLength();
    }
    throw new InvalidKeyException("Not a RSA key.");
  }

  /**
   * Unwraps a key. The algorithm of the wrapped key may be given as an XML
   * Encryption URI; the key gets the JCE name of that algorithm.
   *
   * @see ProxyCipher#engineUnwrap(byte[], java.lang.String, int)
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    return super.engineUnwrap(wrappedKey, Util.getKeyAlgorithm(wrappedKeyAlgorithm), wrappedKeyType);
  }

  /**
   * @see ProxyCipher#getCipherName()
   */
  protected String getCipherName() {
    return "RSA/ECB/PKCS1Padding";
  }

}
