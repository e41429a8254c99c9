package iaik.xml.crypto.alg.signature;

import iaik.xml.crypto.XSecProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Provides an abstract proxy helper class.
 * 
 * This class is a proxy for <code>Signature</code> implementations.
 */
public abstract class ProxySignature extends SignatureSpi
{
  /**
   * The resulting <code>signature</code> instance.
   */
  protected Signature signature_;

  /**
   * Creates a new <code>ProxySignature</code> instance.
   * 
   * The underlying JCA <code>Signature</code> implementation is retrieved. 
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a Signature implementation for the signature algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  public ProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
    // This runs during superclass construction, before subclass fields are initialised, so the
    // name must not depend on them.
    String sigName = getSignatureName();
    // The lookup key carries the service type, for example "Signature.DSA", while getInstance
    // takes the bare name.
    String providerName = XSecProvider.getDelegationProvider("Signature." + sigName);
    if (providerName != null) {
      signature_ = Signature.getInstance(sigName, providerName);
    }
    else {
      // Without a provider name, the first provider in preference order that supports the
      // algorithm is used.
      signature_ = Signature.getInstance(sigName);
    }
  }

  /**
   * Returns the name of the signature implementation which this
   * <code>ProxySignature</code> uses.
   * 
   * @return The name of the underlying signature implementation
   */
  protected abstract String getSignatureName();

  /**
   * @see SignatureSpi#engineGetParameter(String)
   */
  protected Object engineGetParameter(String param)
      throws InvalidParameterException {
    // Parameter and init calls pass straight through, so the delegate holds all signing state.
    return signature_.getParameter(param);
  }

  /**
   * @see SignatureSpi#engineInitSign(PrivateKey)
   */
  protected void engineInitSign(PrivateKey privateKey)
      throws InvalidKeyException {
    signature_.initSign(privateKey);
  }

  /**
   * @see SignatureSpi#engineInitSign(PrivateKey, SecureRandom)
   */
  protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
      throws InvalidKeyException {
    signature_.initSign(privateKey, random);
  }

  /**
   * @see SignatureSpi#engineInitVerify(PublicKey)
   */
  protected void engineInitVerify(PublicKey publicKey)
      throws InvalidKeyException {
    signature_.initVerify(publicKey);
  }

  /**
   * @see SignatureSpi#engineSetParameter(String, Object)
   */
  protected void engineSetParameter(String param, Object value)
      throws InvalidParameterException {
    signature_.setParameter(param, value);
  }


  /**
   * @see SignatureSpi#engineSetParameter(AlgorithmParameterSpec)
   */
  protected void engineSetParameter(AlgorithmParameterSpec param)
      throws InvalidAlgorithmParameterException {
    signature_.setParameter(param);
  }

  /**
   * @see SignatureSpi#engineSign()
   */
  protected byte[] engineSign() throws SignatureException {
    // The DSA and ECDSA subclasses override this method and engineVerify to convert between the
    // delegate's DER form and fixed-length r||s.
    return signature_.sign();
  }

  /**
   * @see SignatureSpi#engineSign(byte[], int, int)
   */
  protected int engineSign(byte[] outbuf, int offset, int len)
      throws SignatureException {
    // Those subclasses do not override this form. SignatureSpi's own form writes what engineSign()
    // returns, so their fixed-length values are written here too.
    return super.engineSign(outbuf, offset, len);
  }

  /**
   * @see SignatureSpi#engineUpdate(byte)
   */
  protected void engineUpdate(byte b) throws SignatureException {
    signature_.update(b);
  }

  /**
   * @see SignatureSpi#engineUpdate(byte[], int, int)
   */
  protected void engineUpdate(byte[] data, int offset, int len)
      throws SignatureException {
    signature_.update(data, offset, len);
  }

  /**
   * @see SignatureSpi#engineVerify(byte[])
   */
  protected boolean engineVerify(byte[] sig) throws SignatureException {
    // sig must be in the delegate's own encoding. Subclasses convert their fixed-length values
    // before calling this.
    return signature_.verify(sig);
  }

}
