package iaik.xml.crypto.alg.mac;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.spec.HMACParameterSpec;

/**
 * This class is a base class for a HMAC <code>Mac</code>
 * implementations.
 */
public abstract class HMACProxyMac extends ProxyMac
{
  
  /**
   * The output length in bits
   */
  protected int outputLength_;
  
  /**
   * Instantiates a new <code>HMACProxyMac</code>.
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a MacSpi implementation for the algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  protected HMACProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
    // This runs after ProxyMac has created the delegate. Without an HMACParameterSpec, the full
    // default length is kept.
    outputLength_ = getDefaultOutputLength();
  }
  
  /**
   * Gets the default HMAC output length for the used algorithm in bit.
   * 
   * @return
   *  The default output length
   */
  protected abstract int getDefaultOutputLength();

  /**
   * @see iaik.xml.crypto.alg.mac.ProxyMac#engineDoFinal()
   */
  protected byte[] engineDoFinal() {
    // truncate the full mac to outputLength_ / 8 bytes
    byte[] fullMac = super.engineDoFinal();
    // Bits are converted to bytes by integer division: 160 gives 20 bytes and 96 gives 12. Lengths
    // are cut to whole bytes, so 84 gives 10.
    byte[] mac = new byte[outputLength_ / 8];
    System.arraycopy(fullMac, 0, mac, 0, outputLength_ / 8);
    return mac;
  }

  /**
   * @see iaik.xml.crypto.alg.mac.ProxyMac#engineInit(java.security.Key, AlgorithmParameterSpec)
   */
  protected void engineInit(Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Other spec types and null give the full default length and go straight to the delegate.
    // Accepted ranges are 80–160 for SHA1 and 80–128 for MD5.
    int outputLength = getDefaultOutputLength();
    if (params instanceof HMACParameterSpec) {
      outputLength = ((HMACParameterSpec) params).getOutputLength();
      int defaultLength = getDefaultOutputLength();
      // the output length must not be below 80 bits or half the full length
      if (outputLength < Math.max(80, defaultLength / 2)
          || outputLength > defaultLength) {
        throw new InvalidAlgorithmParameterException("HMAC output length "
            + outputLength + " is not supported.");
      }
    }
    super.engineInit(key, params instanceof HMACParameterSpec ? null : params);
    // The length is stored only once the range check and the delegate have accepted the call. A
    // rejected call leaves this object untouched.
    outputLength_ = outputLength;
  }

  /**
   * Returns the truncated length, in bytes, that {@link #engineDoFinal()} returns.
   *
   * @see iaik.xml.crypto.alg.mac.ProxyMac#engineGetMacLength()
   */
  protected int engineGetMacLength() {
    return outputLength_ / 8;
  }

}
