package iaik.xml.crypto.alg.signature;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.Arrays;

/** 
 *  This class is a proxy for <code>Signature</code> implementations using the
 *  ECDSA signature algorithm family.
 */
public class ECDSAProxySignature extends ProxySignature
{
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
    // The fixed 48-byte layout below assumes r and s each fit in 24 bytes.
    return "ECDSA";
  }
  
  /**
   * @see iaik.xml.crypto.alg.signature.ProxySignature#engineSign()
   */
  protected byte[] engineSign() throws SignatureException {
    // The delegate's DER SEQUENCE of r and s becomes a fixed 48-byte r||s value, with 24 bytes
    // (192 bits) each.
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
    R = removeSignumAndAlign24(R);
    S = removeSignumAndAlign24(S);
    // r occupies bytes 0–23 and s occupies bytes 24–47.
    byte[] result = new byte[48];
    System.arraycopy(R, 0, result, 0, 24);
    System.arraycopy(S, 0, result, 24, 24);
    return result;
  }

  /**
   * @see iaik.xml.crypto.alg.signature.ProxySignature#engineVerify(byte[])
   */
  protected boolean engineVerify(byte[] signature) throws SignatureException {
    // Any other length is rejected before any decoding.
    if (signature.length != 48) {
      throw new SignatureException("Specified signature does not consist of exactly 48 bytes.");
    }
    //as the BigInteger used subsequently represents a signed integer
    //we prepend a leading zero to be sure that the value is not interpreted as an a negative one
    byte[] rBytes = new byte[25];
    byte[] sBytes = new byte[25];
    System.arraycopy(signature, 0, rBytes, 1, 24);
    System.arraycopy(signature, 24, sBytes, 1, 24);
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
   * Removes preleading 0 byte and aligns bytes to 24 byte array.
   */
  protected byte[] removeSignumAndAlign24(byte[] value) {
    // A 25-byte input drops its sign byte. Shorter ones are right-aligned, so 23 bytes start at
    // offset 1.
    byte[] res = new byte[24];
    //aligns result to 24 byte array
    Arrays.fill(res, (byte)0);
    //remove signum as java uses signed integers
    //  and the signature value uses unsigned ones
    if (value.length == 25) {
      System.arraycopy(value, 1, res, 0, 24);
    }
    else {
      System.arraycopy(value, 0, res, 24 - value.length, value.length);
    }
    return res;
  }

}
