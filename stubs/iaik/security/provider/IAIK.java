/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The JCA provider named "IAIK". It serves the KeyFactory "ESDH", the Mac "HMAC/SHA"
 * (HMAC-SHA1, computed by the installed providers' "HmacSHA1") and the Signature "ECDSA"
 * (SHA-1 with ECDSA, DER signatures, computed by BouncyCastle on any curve, P-192 included).
 * Install it with <code>Security.addProvider(new IAIK())</code>.
 */
public class IAIK extends Provider
{
  /** The BouncyCastle provider object that does the ECDSA work; made when first needed. */
  private static Provider bouncyCastle_;

  /**
   * Creates the provider.
   */
  public IAIK() {
    super("IAIK", 1.0, "Stand-in for the outside crypto library: KeyFactory ESDH, "
        + "Mac HMAC/SHA, Signature ECDSA");
    put("KeyFactory.ESDH", "iaik.security.dh.ESDHKeyFactory");
    put("Mac.HMAC/SHA", HMACSHA.class.getName());
    put("Signature.ECDSA", ECDSA.class.getName());
  }

  /**
   * Returns a BouncyCastle provider object, which need not be installed.
   *
   * @return the BouncyCastle provider
   */
  public static synchronized Provider getBouncyCastle() {
    if (bouncyCastle_ == null) {
      bouncyCastle_ = new BouncyCastleProvider();
    }
    return bouncyCastle_;
  }

  /**
   * The Mac "HMAC/SHA": HMAC-SHA1 from the installed providers.
   */
  public static class HMACSHA extends MacSpi
  {
    /** The Mac that does the work. */
    private Mac mac_;

    /**
     * Creates the Mac.
     *
     * @throws NoSuchAlgorithmException if no installed provider has HmacSHA1
     */
    public HMACSHA() throws NoSuchAlgorithmException {
      mac_ = Mac.getInstance("HmacSHA1");
    }

    protected int engineGetMacLength() {
      return mac_.getMacLength();
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      mac_.init(key, params);
    }

    protected void engineUpdate(byte input) {
      mac_.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
      mac_.update(input, offset, len);
    }

    protected byte[] engineDoFinal() {
      return mac_.doFinal();
    }

    protected void engineReset() {
      mac_.reset();
    }
  }

  /**
   * The Signature "ECDSA": SHA-1 with ECDSA from BouncyCastle. Signatures are DER SEQUENCEs of r
   * and s.
   */
  public static class ECDSA extends SignatureSpi
  {
    /** The Signature that does the work. */
    private Signature signature_;

    /**
     * Creates the Signature.
     *
     * @throws NoSuchAlgorithmException if BouncyCastle lacks SHA1withECDSA
     */
    public ECDSA() throws NoSuchAlgorithmException {
      signature_ = Signature.getInstance("SHA1withECDSA", getBouncyCastle());
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
      signature_.initVerify(publicKey);
    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
      signature_.initSign(privateKey);
    }

    protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
        throws InvalidKeyException {
      signature_.initSign(privateKey, random);
    }

    protected void engineUpdate(byte b) throws SignatureException {
      signature_.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
      signature_.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
      return signature_.sign();
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
      return signature_.verify(sigBytes);
    }

    protected void engineSetParameter(String param, Object value) {
      signature_.setParameter(param, value);
    }

    protected Object engineGetParameter(String param) {
      return signature_.getParameter(param);
    }
  }
}
