package iaik.xml.crypto.alg.mac;

import iaik.xml.crypto.XSecProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

/**
 * This class is a proxy for <code>Mac</code> implementations.
 */
public  abstract  class  ProxyMac  extends MacSpi
{
  
  /**
   * The resulting <code>Mac</code> instance.
   */
  Mac mac_;
  
  /**
   * Creates a new <code>ProxyMac</code> instance.
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a MacSpi implementation for the algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list
   */
  protected ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
    // This runs in the superclass constructor before subclass fields are set, so implementations
    // return a constant.
    String macName = getMacName();
    // The lookup key carries the service type, for example "Mac.HmacMD5", while Mac.getInstance
    // takes the bare name.
    String providerName = XSecProvider.getDelegationProvider("Mac." + macName);
    if (providerName != null) {
      mac_ = Mac.getInstance(macName, providerName);
    }
    else {
      // Without a provider name, the first provider in preference order that supports the MAC is
      // used.
      mac_ = Mac.getInstance(macName);
    }
  }

  /**
   * Gets the name of the MAC.
   * 
   * @return
   *  The name of the MAC
   */
  protected abstract String getMacName();
  
  /**
   * @see javax.crypto.MacSpi#engineDoFinal()
   */
  protected byte[] engineDoFinal() {
    return mac_.doFinal();
  }

  /**
   * @see javax.crypto.MacSpi#engineGetMacLength()
   */
  protected int engineGetMacLength() {
    // This reports the delegate's full length; HMACProxyMac reports its truncated length instead.
    return mac_.getMacLength();
  }

  /**
   * @see javax.crypto.MacSpi#engineInit(java.security.Key, java.security.spec.AlgorithmParameterSpec)
   */
  protected void engineInit(Key key, AlgorithmParameterSpec params) 
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    mac_.init(key, params);
  }

  /**
   * @see javax.crypto.MacSpi#engineReset()
   */
  protected void engineReset() {
    mac_.reset();
  }

  /**
   * @see javax.crypto.MacSpi#engineUpdate(byte)
   */
  protected void engineUpdate(byte input) {
    mac_.update(input);
  }

  /**
   * @see javax.crypto.MacSpi#engineUpdate(byte[], int, int)
   */
  protected void engineUpdate(byte[] input, int offset, int len) {
    mac_.update(input, offset, len);
  }

}
