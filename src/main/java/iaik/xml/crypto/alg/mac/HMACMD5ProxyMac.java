package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for <code>Mac</code> implementations using the HMACMD5 algorithm.
 */
public class HMACMD5ProxyMac extends HMACProxyMac {

  /**
   * Creates a new <code>HMACMD5ProxyMac</code> instance.
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a MacSpi implementation for the algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  public HMACMD5ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
   */
  protected int getDefaultOutputLength() {
    // 128 bits is the full HmacMD5 length. It serves as the default and as the upper bound for a
    // requested length; the lower bound is max(80, 64) = 80.
    return 128;
  }

  /**
   * @see iaik.xml.crypto.alg.mac.ProxyMac#getMacName()
   */
  protected String getMacName() {
    // Standard JCA name. With the "Mac." prefix it is also the delegation lookup key.
    return "HmacMD5";
  }

}
