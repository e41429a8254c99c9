/*
 * Holds algorithm URI string constants from the xmldsig-more namespace, used as keys and alias
 * targets in the provider's registration table. The class is a final holder with a private
 * constructor and has no state or behavior.
 */
package iaik.xml.crypto;

/**
 * This class defines additional URI constants for XML Digital Signatures and
 * XML Encryption in the "xmldsig-more" namespace.
 */
public final class XmldsigMore {

	/**
	 * Registered as a MessageDigest key by the provider next to the SHA-1, SHA-256 and SHA-512
	 * URIs.
	 */
	public static final String DIGEST_SHA384 =
			"http://www.w3.org/2001/04/xmldsig-more#sha384";

	public static final String DIGEST_MD5 =
			"http://www.w3.org/2001/04/xmldsig-more#md5";

	public static final String SIGNATURE_RSA_SHA256 =
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

	public static final String SIGNATURE_RSA_SHA384 =
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";

	public static final String SIGNATURE_RSA_SHA512 =
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";

	public static final String SIGNATURE_RSA_MD5 =
			"http://www.w3.org/2001/04/xmldsig-more#rsa-md5";

	/**
	 * In the provider this URI appears only as a KeyFactory alias for RSAProxy.
	 */
	public static final String SIGNATURE_RSA_RIPEMD160 =
			"http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160";

	public static final String SIGNATURE_HMAC_SHA256 =
			"http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";

	public static final String SIGNATURE_HMAC_SHA384 =
			"http://www.w3.org/2001/04/xmldsig-more#hmac-sha384";

	public static final String SIGNATURE_HMAC_SHA512 =
			"http://www.w3.org/2001/04/xmldsig-more#hmac-sha512";

	public static final String SIGNATURE_HMAC_RIPEMD160 =
			"http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160";

	public static final String SIGNATURE_HMAC_MD5 =
			"http://www.w3.org/2001/04/xmldsig-more#hmac-md5";

	/**
	 * Also serves as the target of a Signature alias, so other names resolve to the entry stored
	 * under this URI.
	 */
	public static final String SIGNATURE_ECDSA_SHA1 =
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1";

	/**
	 * The provider URL-encodes this value before using it as a Cipher alias.
	 */
	public static final String ENCRYPTION_ARCFOUR =
			"http://www.w3.org/2001/04/xmldsig-more#arcfour";

  /**
   * Private so that the class cannot be instantiated; callers use only the static constants.
   */
  private XmldsigMore() {
  }

}
