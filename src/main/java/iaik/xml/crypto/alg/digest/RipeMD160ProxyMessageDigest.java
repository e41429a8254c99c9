package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for <code>MessageDigest</code> implementations using the RIPEMD-160 algorithm.
 */
public class RipeMD160ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Creates a new <code>RipeMD160ProxyMessageDigest</code> instance.
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a MessageDigestSpi implementation for the algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  public RipeMD160ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.digest.ProxyMessageDigest#getMessageDigestName()
   */
  protected String getMessageDigestName() {
    // The JDK has no RIPEMD-160; a provider such as BouncyCastle must serve this name.
    return "RIPEMD160";
  }

}
