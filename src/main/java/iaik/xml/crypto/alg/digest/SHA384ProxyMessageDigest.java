package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for <code>MessageDigest</code> implementations using the SHA-384 algorithm.
 */
public class SHA384ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Creates a new <code>SHA384ProxyMessageDigest</code> instance.
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a MessageDigestSpi implementation for the algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  public SHA384ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.digest.ProxyMessageDigest#getMessageDigestName()
   */
  protected String getMessageDigestName() {
    return "SHA-384";
  }

}
