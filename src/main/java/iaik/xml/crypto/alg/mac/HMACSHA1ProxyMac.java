package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for <code>Mac</code> implementations using the HMACSHA1 algorithm.
 */
public class HMACSHA1ProxyMac extends HMACProxyMac
{
  /**
   * Creates a new <code>HMACSHA1ProxyMac</code> instance.
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a MacSpi implementation for the algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  public HMACSHA1ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
   */
  protected int getDefaultOutputLength() {
    // 160 bits is the full HMAC-SHA1 length, so requested lengths range from 80 to 160.
    return 160;
  }
  

  /**
   * @see iaik.xml.crypto.alg.mac.ProxyMac#getMacName()
   */
  protected String getMacName() {
    // This name, prefixed with "Mac.", is also the delegation lookup key in ProxyMac.
    return "HMAC/SHA";
  }

}
