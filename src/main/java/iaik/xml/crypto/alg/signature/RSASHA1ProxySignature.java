package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * This class is a proxy for <code>Signature</code> implementations using the
 * RSA with SHA1 algorithm.
 */
public class RSASHA1ProxySignature extends ProxySignature
{

  /**
   * Creates a new <code>RSASHA1ProxySignature</code>.
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a Signature implementation for the signature algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  public RSASHA1ProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see ProxySignature#getSignatureName()
   */
  protected String getSignatureName() {
    return "SHA1withRSA";
  }

}
