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
 *  DSA with SHA1 algorithm.
 */
public  class  DSASHA1ProxySignature  extends ProxySignature
{

  /**
   * Creates a new <code>DSASHA1ProxySignature</code>.
   */
  public DSASHA1ProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see ProxySignature#getSignatureName()
   */
  protected String getSignatureName() {
    return "DSA";
  }

  /**
   * @throws SignatureException
   *    On a JCE implementation threw a SignatureException or
   *    if encoding errors occurred
   * @see iaik.xml.crypto.alg.signature.ProxySignature#engineSign()
   */
  protected byte[] engineSign() throws SignatureException {
    // The delegate's output is decoded as a DER SEQUENCE of two INTEGERs, r and s. It is then
    // rebuilt as the fixed 40-byte r||s value.
    byte[] sig = super.engineSign();
    byte[] R;
    byte[] S;
    INTEGER derR;
    INTEGER derS;
    //decode to ASN.1 
    try {
      ASN1 derSignature = new ASN1(sig);
      derR = ((INTEGER) derSignature.getComponentAt(0));
      derS = (INTEGER) derSignature.getComponentAt(1);
    } catch (CodingException e) {
      // just re-use the message from the CodingException
      throw new SignatureException(e.getMessage());
    }
    //retrieve bytes of both values
    R = ((BigInteger) derR.getValue()).toByteArray();
    S = ((BigInteger) derS.getValue()).toByteArray();

    //an ASN1 integer value may have a leading zero to signal the sign.
    //normally the value would be converted to a negative value
    //but in this case we leave the leading zero removed and handle the values as unsigned ones
    R = removeSignumAndAlign20(R);
    S = removeSignumAndAlign20(S);

    // r fills bytes 0–19 and s fills bytes 20–39.
    byte[] result = new byte[40];
    System.arraycopy(R, 0, result, 0, 20);
    System.arraycopy(S, 0, result, 20, 20);
    return result;
  }

  /**
   * @throws SignatureException
   *    If encoding errors occurred or
   *    the underlying JCE implementation threw a SignatureException
   * @see ProxySignature#engineVerify(byte[])
   */
  protected boolean engineVerify(byte[] signature) throws SignatureException {
    //the signature value must consist of exactly 40 bytes
    if (signature.length != 40) {
      throw new SignatureException(
          "Specified signature does not consist of exactly 40 bytes.");
    }
    //as the BigInteger used subsequently represents a signed integer
    //we prepend a leading zero to be sure that the value is not interpreted as a negative one
    byte[] rBytes = new byte[21];
    byte[] sBytes = new byte[21];
    System.arraycopy(signature, 0, rBytes, 1, 20);
    System.arraycopy(signature, 20, sBytes, 1, 20);

    //convert byte array to signed integers
    BigInteger r = new BigInteger(rBytes);
    BigInteger s = new BigInteger(sBytes);
    // Rebuilds the DER SEQUENCE form that the delegate verifies, from the two raw halves.
    ConstructedType derSignature = new SEQUENCE();
    INTEGER derR = new INTEGER(r);
    INTEGER derS = new INTEGER(s);
    derSignature.addComponent(derR);
    derSignature.addComponent(derS);
    //get DER encoded signature bytes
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
   * Removes preleading 0 byte and aligns bytes to 20 byte array.
   */
  protected byte[] removeSignumAndAlign20(byte[] value) {
    // toByteArray gives the minimal two's-complement form: 21 bytes when the top bit of a 20-byte
    // value is set, fewer when leading bytes are zero. A 21-byte input drops its sign byte;
    // shorter ones are right-aligned, so 19 bytes land at offsets 1–19.
    byte[] res = new byte[20];
    //aligns result to 20 byte array
    Arrays.fill(res, (byte) 0);
    //remove signum as java uses signed integers
    //  and the signature value uses unsigned ones
    if (value.length == 21) {
      System.arraycopy(value, 1, res, 0, 20);
    } else {
      System.arraycopy(value, 0, res, 20 - value.length, value.length);
    }
    return res;
  }

}
