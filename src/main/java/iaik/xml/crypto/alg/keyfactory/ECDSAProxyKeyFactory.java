package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for <code>KeyFactory</code> implementations for ECDSA keys.
 */
public class ECDSAProxyKeyFactory extends ProxyKeyFactory {

  /**
   * Creates a new <code>ECDSAProxyKeyFactory</code> instance.
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a KeyFactorySpi implementation for the algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  public ECDSAProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.keyfactory.ProxyKeyFactory#getKeyFactoryName()
   */
  protected String getKeyFactoryName() {
    // ECDSA keys are EC keys; "EC" is the name the JDK's key factory is registered under.
    return "EC";
  }

}
