package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for <code>MessageDigest</code> implementations using the MD5 algorithm.
 */
public class MD5ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Creates a new <code>MD5ProxyMessageDigest</code> instance.
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a MessageDigestSpi implementation for the algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  public MD5ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.digest.ProxyMessageDigest#getMessageDigestName()
   */
  protected String getMessageDigestName() {
    return "MD5";
  }

}
