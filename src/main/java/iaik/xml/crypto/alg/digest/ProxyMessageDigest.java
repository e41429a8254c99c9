package iaik.xml.crypto.alg.digest;

import iaik.xml.crypto.XSecProvider;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * This class is a proxy for <code>MessageDigest</code> implementations and
 * provides support for digest implementations based on the <code>MessageDigestSpi</code> interface.
 *
 */
public abstract class ProxyMessageDigest extends MessageDigestSpi
{
  /**
   * The message digest instance used.
   */
  protected MessageDigest digest_;
  
  /**
   * Creates a new <code>ProxyMessageDigest</code> instance.
   * 
   * @throws NoSuchAlgorithmException
   *   If no Provider supports a MessageDigestSpi implementation for the
   *   digest algorithm
   * @throws NoSuchProviderException
   *   If the specified provider is not registered in the security provider list 
   */
  protected ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    // getMacName-style hook: this runs inside the superclass constructor, before subclass fields
    // are initialised, so the returned name must not depend on them.
    String digestName = getMessageDigestName();
    // The bare digest name is the lookup key here. On null, the highest-priority registered
    // provider supporting the algorithm is used instead.
    String providerName = XSecProvider.getDelegationProvider(digestName);
    if (providerName != null) {
      digest_ = MessageDigest.getInstance(digestName, providerName);
    }
    else {
      digest_ = MessageDigest.getInstance(digestName);
    }
  }
  
  /**
   * Gets the name of the message digest.
   * 
   * @return
   *  The name of the MessageDigest
   */
  protected abstract String getMessageDigestName();
  
  /**
   * @see java.security.MessageDigestSpi#engineDigest()
   */
  protected byte[] engineDigest() {
    // Every engine call forwards to digest_, so buffered input and reset state live entirely in
    // the delegate.
    return digest_.digest();
  }

  /**
   * @see java.security.MessageDigestSpi#engineDigest(byte[], int, int)
   */
  protected int engineDigest(byte[] buf, int offset, int len)
      throws DigestException {
    return digest_.digest(buf, offset, len);
  }


  /**
   * @see java.security.MessageDigestSpi#engineGetDigestLength()
   */
  protected int engineGetDigestLength() {
    return digest_.getDigestLength();
  }

  /**
   * @see java.security.MessageDigestSpi#engineReset()
   */
  protected void engineReset() {
    digest_.reset();
  }

  /**
   * @see java.security.MessageDigestSpi#engineUpdate(byte)
   */
  protected void engineUpdate(byte input) {
    digest_.update(input);
  }

  /**
   * @see java.security.MessageDigestSpi#engineUpdate(byte[], int, int) 
   */
  protected void engineUpdate(byte[] input, int offset, int len) {
    digest_.update(input, offset, len);
  }

}
