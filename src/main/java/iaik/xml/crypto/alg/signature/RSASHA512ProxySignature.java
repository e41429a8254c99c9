package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * This class is a proxy for <code>Signature</code> implementations using the
 * RSA with SHA512 algorithm.
 */
public class RSASHA512ProxySignature extends ProxySignature
{

  /**
   * Creates a new <code>RSASHA512ProxySignature</code>.
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a Signature implementation for the signature algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  public RSASHA512ProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see ProxySignature#getSignatureName()
   */
  protected String getSignatureName() {
    return "SHA512withRSA";
  }

}
