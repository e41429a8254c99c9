package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * AESProxyCipher is a proxy class that forwards all AES call.
 * 
 *
 */
public class AESProxyCipher extends BlockCipherProxyCipher {

  /**
   * @throws NoSuchPaddingException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   */
  public AESProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
    super();
  }

  /** @see ProxyCipher#engineGetKeySize(java.security.Key) */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    if (key instanceof SecretKey) {
      return key.getEncoded().length << 3;
    }
    throw new InvalidKeyException("Not a AES key.");
  }

  /**
   * @see ProxyCipher#getCipherName()
   */
  protected String getCipherName() {
    return "AES/CBC/PKCS5Padding";
  }

}
