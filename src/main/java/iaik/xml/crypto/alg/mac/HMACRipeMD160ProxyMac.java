package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for <code>Mac</code> implementations using the HMACRipeMD160 algorithm.
 */
public class HMACRipeMD160ProxyMac extends HMACProxyMac {

  /**
   * Creates a new <code>HMACRipeMD160ProxyMac</code> instance.
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a MacSpi implementation for the algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  public HMACRipeMD160ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
   */
  protected int getDefaultOutputLength() {
    return 160;
  }

  /**
   * @see iaik.xml.crypto.alg.mac.ProxyMac#getMacName()
   */
  protected String getMacName() {
    // The JDK has no HmacRIPEMD160; a provider such as BouncyCastle must serve this name.
    return "HmacRIPEMD160";
  }

}
