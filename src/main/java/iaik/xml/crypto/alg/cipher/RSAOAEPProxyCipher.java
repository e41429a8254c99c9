package iaik.xml.crypto.alg.cipher;

import iaik.utils.Util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSAOAEPProxyCipher is a proxy class that forwards all calls to an RSA
 * (OAEP padding) cipher, for the key transport algorithm
 * http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p. The
 * {@link RSAOAEPParameterSpec} is translated to an {@link OAEPParameterSpec}
 * with MGF1 and SHA-1.
 *
 */
public class RSAOAEPProxyCipher extends ProxyCipher {

  /**
   * Maps digest method URIs to the JCE names of the digests.
   */
  private static final Map DIGEST_ALGORITHMS_ = new HashMap();

  static {
    DIGEST_ALGORITHMS_.put("http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1");
    DIGEST_ALGORITHMS_.put("http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256");
    DIGEST_ALGORITHMS_.put("http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384");
    DIGEST_ALGORITHMS_.put("http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512");
    DIGEST_ALGORITHMS_.put("http://www.w3.org/2001/04/xmlenc#ripemd160", "RIPEMD160");
  }

  /**
   * @throws NoSuchPaddingException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   */
  public RSAOAEPProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    super();
  }

  /**
   * Returns the size of the modulus of the given RSA key in number of bits.
   *
   * @see ProxyCipher#engineGetKeySize(java.security.Key)
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    if (key instanceof RSAKey) {
      return ((RSAKey) key).getModulus().bitLength();
    }
    throw new InvalidKeyException("Not a RSA key.");
  }

  /**
   * Initializes this cipher. A {@link RSAOAEPParameterSpec} is translated to
   * an {@link OAEPParameterSpec}, <code>null</code> to
   * {@link OAEPParameterSpec#DEFAULT}; any other spec is passed on as is.
   *
   * @see ProxyCipher#engineInit(int, java.security.Key, AlgorithmParameterSpec, java.security.SecureRandom)
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params == null) {
      params = OAEPParameterSpec.DEFAULT;
    } else if (params instanceof RSAOAEPParameterSpec) {
      RSAOAEPParameterSpec spec = (RSAOAEPParameterSpec) params;
      String digest = (String) DIGEST_ALGORITHMS_.get(spec.getDigestMethod());
      byte[] oaepParams = spec.getOAEPparams();
      params = new OAEPParameterSpec(digest, "MGF1", MGF1ParameterSpec.SHA1,
          oaepParams != null ? new PSource.PSpecified(oaepParams) : PSource.PSpecified.DEFAULT);
    }
    super.engineInit(opmode, key, params, random);
  }

  /**
   * Unwraps a key. The algorithm of the wrapped key may be given as an XML
   * Encryption URI; the key gets the JCE name of that algorithm.
   *
   * @see ProxyCipher#engineUnwrap(byte[], java.lang.String, int)
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    return super.engineUnwrap(wrappedKey, Util.getKeyAlgorithm(wrappedKeyAlgorithm), wrappedKeyType);
  }

  /**
   * @see ProxyCipher#getCipherName()
   */
  protected String getCipherName() {
    return "RSA/ECB/OAEPPadding";
  }

}
