package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for <code>KeyFactory</code> implementations for RSA keys.
 */
public class RSAProxyKeyFactory extends ProxyKeyFactory {

  /**
   * Creates a new <code>RSAProxyKeyFactory</code> instance.
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a KeyFactorySpi implementation for the algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  public RSAProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.keyfactory.ProxyKeyFactory#getKeyFactoryName()
   */
  protected String getKeyFactoryName() {
    return "RSA";
  }

}
