package iaik.xml.crypto.alg.cipher;

import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

/**
 * Parameters of the RSA-OAEP key transport algorithm
 * (http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p): the digest method and
 * the OAEPparams. The mask generation function is MGF1 with SHA-1, fixed by
 * the algorithm URI.
 *
 */
public class RSAOAEPParameterSpec implements EncryptionMethodParameterSpec {

  /**
   * The URI of the digest method.
   */
  protected String digestMethod_;

  /**
   * The OAEPparams, or <code>null</code> if there are none.
   */
  protected byte[] oaepParams_;

  /**
   * Constructs a new instance.
   *
   * @param digestMethod
   *   The URI of the digest method, e.g. http://www.w3.org/2000/09/xmldsig#sha1
   * @param oaepParams
   *   The OAEPparams, or <code>null</code> if there are none
   */
  public RSAOAEPParameterSpec(String digestMethod, byte[] oaepParams) {
    this.digestMethod_ = digestMethod;
    this.oaepParams_ = oaepParams;
  }

  /**
   * Returns the URI of the digest method.
   *
   * @return the URI of the digest method
   */
  public String getDigestMethod() {
    return digestMethod_;
  }

  /**
   * Returns the OAEPparams.
   *
   * @return the OAEPparams, or <code>null</code> if there are none
   */
  public byte[] getOAEPparams() {
    return oaepParams_;
  }

}
