package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

/**
 * This class is used to provide a JCE compatible interface to Triple-DES
 * (CBC, PKCS5 padding) cipher objects. This is a "Proxy Cipher" that
 * invokes real ciphers from different security librarys .
 * 
 * 
 */
public class DESedeProxyCipher extends BlockCipherProxyCipher {

  /**
   * Constructs a new instance.
   * 
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws NoSuchPaddingException
   */
  public DESedeProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException,
      NoSuchPaddingException {
    // All delegate-cipher setup happens in the superclass constructor chain.
    super();

  }
  
  /**
   * Returns the key size of the given key object in number of bits. 
   * @param key
   * @return the key size
   * @throws InvalidKeyException
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    // Fixed at 3 x 56 effective bits; the key argument is ignored.
    return 168;
  }
  
  /**
   * Returns a constant, so the name does not depend on any state of this object.
   */
  protected String getCipherName(){
    return "DESede/CBC/PKCS5Padding";
  }
}
