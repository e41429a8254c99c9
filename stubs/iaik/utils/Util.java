/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * General helpers.
 */
public class Util
{
  /**
   * Maps XML Encryption algorithm URIs to the JCE names of their keys.
   */
  private static final Map KEY_ALGORITHMS_ = new HashMap();

  static {
    String xmlenc = "http://www.w3.org/2001/04/xmlenc#";
    KEY_ALGORITHMS_.put(xmlenc + "aes128-cbc", "AES");
    KEY_ALGORITHMS_.put(xmlenc + "aes192-cbc", "AES");
    KEY_ALGORITHMS_.put(xmlenc + "aes256-cbc", "AES");
    KEY_ALGORITHMS_.put(xmlenc + "kw-aes128", "AES");
    KEY_ALGORITHMS_.put(xmlenc + "kw-aes192", "AES");
    KEY_ALGORITHMS_.put(xmlenc + "kw-aes256", "AES");
    KEY_ALGORITHMS_.put(xmlenc + "tripledes-cbc", "DESede");
    KEY_ALGORITHMS_.put(xmlenc + "kw-tripledes", "DESede");
    KEY_ALGORITHMS_.put("http://www.w3.org/2001/04/xmldsig-more#arcfour", "ARCFOUR");
  }

  /**
   * Returns the JCE key algorithm name for an algorithm given as an XML Encryption URI.
   *
   * @param algorithm an algorithm URI or a JCE name
   * @return the JCE name of the keys of the algorithm; <code>algorithm</code> itself if it is not
   *   a known URI
   */
  public static String getKeyAlgorithm(String algorithm) {
    String name = (String) KEY_ALGORITHMS_.get(algorithm);
    return name != null ? name : algorithm;
  }

  /**
   * Builds a key from its encoding, as an unwrapping cipher does.
   *
   * @param keyType <code>Cipher.SECRET_KEY</code> (raw bytes), <code>Cipher.PUBLIC_KEY</code>
   *   (X.509 encoding) or <code>Cipher.PRIVATE_KEY</code> (PKCS#8 encoding)
   * @param algorithm the key algorithm, a JCE name or an XML Encryption URI
   * @param encoded the encoding
   * @return the key
   * @throws InvalidKeyException if the key cannot be built
   * @throws NoSuchAlgorithmException if no key factory exists for the algorithm
   */
  public static Key decodeKey(int keyType, String algorithm, byte[] encoded)
      throws InvalidKeyException, NoSuchAlgorithmException {
    String name = getKeyAlgorithm(algorithm);
    try {
      switch (keyType) {
        case Cipher.SECRET_KEY:
          return new SecretKeySpec(encoded, name);
        case Cipher.PUBLIC_KEY:
          return KeyFactory.getInstance(name).generatePublic(new X509EncodedKeySpec(encoded));
        case Cipher.PRIVATE_KEY:
          return KeyFactory.getInstance(name).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        default:
          throw new InvalidKeyException("Unknown key type " + keyType + ".");
      }
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  /**
   * Returns the ASCII bytes of a string; other characters become '?'.
   *
   * @param s the string
   * @return the bytes
   */
  public static byte[] toASCIIBytes(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }
}
