package iaik.xml.crypto.alg.signature;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.security.ecc.interfaces.ECDSAKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.ECKey;
import java.util.Arrays;

/** 
 *  This class is a proxy for <code>Signature</code> implementations using the
 *  ECDSA signature algorithm family.
 */
public class ECDSAProxySignature extends ProxySignature
{
  /**
   * The length in bytes of each of r and s in the signature value: that of the order of the key's
   * curve, e.g. 24 for P-192 and 32 for P-256. It stays 24 for a key that does not tell its curve.
   */
  protected int valueLength_ = 24;

  /**
   * Creates an new <code>ECDSAProxySignature</code>.
   */
  public ECDSAProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }
  
  /**
   * @see iaik.xml.crypto.alg.signature.ProxySignature#getSignatureName()
   */
  protected String getSignatureName() {
    return "ECDSA";
  }

  /**
   * @see iaik.xml.crypto.alg.signature.ProxySignature#engineInitSign(PrivateKey)
   */
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    super.engineInitSign(privateKey);
    valueLength_ = getValueLength(privateKey);
  }

  /**
   * @see iaik.xml.crypto.alg.signature.ProxySignature#engineInitSign(PrivateKey, SecureRandom)
   */
  protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
      throws InvalidKeyException {
    super.engineInitSign(privateKey, random);
    valueLength_ = getValueLength(privateKey);
  }

  /**
   * @see iaik.xml.crypto.alg.signature.ProxySignature#engineInitVerify(PublicKey)
   */
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    super.engineInitVerify(publicKey);
    valueLength_ = getValueLength(publicKey);
  }

  /**
   * Returns the length in bytes of the order of the key's curve, or 24 if the key does not tell.
   */
  private static int getValueLength(Key key) {
    BigInteger order = null;
    if (key instanceof ECKey) {
      order = ((ECKey) key).getParams().getOrder();
    } else if (key instanceof ECDSAKey) {
      order = ((ECDSAKey) key).getParameter().getR();
    }
    return order != null ? (order.bitLength() + 7) / 8 : 24;
  }
  
  /**
   * @see iaik.xml.crypto.alg.signature.ProxySignature#engineSign()
   */
  protected byte[] engineSign() throws SignatureException {
    // The delegate's DER SEQUENCE of r and s becomes a fixed-length r||s value, with valueLength_
    // bytes each, e.g. 24 + 24 = 48 bytes for P-192.
    byte[] sig = super.engineSign();
    //decode to ASN.1 
    byte[] R;
    byte[] S;
    INTEGER derR;
    INTEGER derS;
    try {
      ASN1 derSignature = new ASN1(sig);
      derR = ((INTEGER)derSignature.getComponentAt(0));
      derS = (INTEGER)derSignature.getComponentAt(1);
    } catch (CodingException e) {
      // just re-use the message from the CodingException
      throw new SignatureException(e.getMessage());
    }
    //retrieve bytes of both values
    R = ((BigInteger) derR.getValue()).toByteArray();
    S = ((BigInteger) derS.getValue()).toByteArray();
    //an ASN1 integer value may have a leading zero to signal the sign.
    //normally this the value would be converted to a negative BigInteger value
    //but in this case we leave the leading zero removed and handle the values as unsigned ones
    R = removeSignumAndAlign(R);
    S = removeSignumAndAlign(S);
    // For P-192, r occupies bytes 0–23 and s occupies bytes 24–47.
    byte[] result = new byte[2 * valueLength_];
    System.arraycopy(R, 0, result, 0, valueLength_);
    System.arraycopy(S, 0, result, valueLength_, valueLength_);
    return result;
  }

  /**
   * @see iaik.xml.crypto.alg.signature.ProxySignature#engineVerify(byte[])
   */
  protected boolean engineVerify(byte[] signature) throws SignatureException {
    // Any other length is rejected before any decoding.
    if (signature.length != 2 * valueLength_) {
      throw new SignatureException("Specified signature does not consist of exactly "
          + 2 * valueLength_ + " bytes.");
    }
    //as the BigInteger used subsequently represents a signed integer
    //we prepend a leading zero to be sure that the value is not interpreted as an a negative one
    byte[] rBytes = new byte[valueLength_ + 1];
    byte[] sBytes = new byte[valueLength_ + 1];
    System.arraycopy(signature, 0, rBytes, 1, valueLength_);
    System.arraycopy(signature, valueLength_, sBytes, 1, valueLength_);
    //convert byte array to signed integers
    BigInteger r = new BigInteger(rBytes);
    BigInteger s = new BigInteger(sBytes);
    //encode to ASN.1
    ConstructedType derSignature = new SEQUENCE();
    INTEGER derR = new INTEGER(r);
    INTEGER derS = new INTEGER(s);
    derSignature.addComponent(derR);
    derSignature.addComponent(derS);
    //get bytes of ASN.1 object
    byte[] resSignature;
    try {
      resSignature = (new ASN1(derSignature)).toByteArray();
    } catch (CodingException e) {
      // just re-use the message from the CodingException
      throw new SignatureException(e.getMessage());
    }
    return super.engineVerify(resSignature);
  }
  
  /**
   * Helper for engineSign( ).
   * Removes preleading 0 byte and aligns bytes to a valueLength_ byte array.
   */
  protected byte[] removeSignumAndAlign(byte[] value) {
    // For P-192, a 25-byte input drops its sign byte. Shorter ones are right-aligned, so 23 bytes
    // start at offset 1.
    byte[] res = new byte[valueLength_];
    //aligns result to valueLength_ byte array
    Arrays.fill(res, (byte)0);
    //remove signum as java uses signed integers
    //  and the signature value uses unsigned ones
    if (value.length == valueLength_ + 1) {
      System.arraycopy(value, 1, res, 0, valueLength_);
    }
    else {
      System.arraycopy(value, 0, res, valueLength_ - value.length, value.length);
    }
    return res;
  }

}
