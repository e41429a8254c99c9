package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for <code>Mac</code> implementations using the HMACSHA512 algorithm.
 */
public class HMACSHA512ProxyMac extends HMACProxyMac {

  /**
   * Creates a new <code>HMACSHA512ProxyMac</code> instance.
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a MacSpi implementation for the algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  public HMACSHA512ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
   */
  protected int getDefaultOutputLength() {
    return 512;
  }

  /**
   * @see iaik.xml.crypto.alg.mac.ProxyMac#getMacName()
   */
  protected String getMacName() {
    return "HmacSHA512";
  }

}
