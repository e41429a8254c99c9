/*
 * Builds a JCA security provider that maps XML signature and encryption mechanism names and
 * algorithm URIs to the names of their implementation classes. The constructor loads two DOM
 * structure classes and probes for an optional XAdES class to pick which signature factory to
 * register. It then gathers every entry into a local map and installs the whole map with one
 * privileged putAll. Class-wide static state holds a delegation table from engine type to provider
 * name, read and written through two static accessors, while each instance keeps its own default
 * URI dereferencer.
 */
package iaik.xml.crypto;

import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.URIDereferencer;

/**
 * The XSecProvider class is the IAIK XML Security Provider.
 */

public class XSecProvider extends Provider {
  /**
   * Passed to the superclass as the provider version and also placed in the info string, so both
   * always agree.
   */
  private static final double VERSION = 1.02;
  /**
   * Shared by every instance and every thread; it is a plain unsynchronized HashMap and starts
   * empty, so lookups return null until setDelegationProvider stores a value.
   */
  private static final Map delegationMap_;
  /**
   * Created once per provider instance in the constructor and handed out unchanged by
   * getURIDereferencer.
   */
  private URIDereferencer defaultURIDereferencer_;

  static {
		// Runs once, when the class is initialized and before any constructor body, so the banner
		// appears even if no provider instance is ever created.
		System.err
				.println("***                                                                       ***\n***          Welcome to the IAIK XML Security Toolkit (XSECT)             ***\n***                                                                       ***\n*** This version of  XSECT  is licensed for educational and research use  ***\n*** and evaluation only.  Commercial use of this software is prohibited.  ***\n*** For more details please see http://jce.iaik.at/products/.             ***\n*** This message  does not appear in the registered  commercial version.  ***\n***                                                                       ***\n");
    delegationMap_ = new HashMap();
  }

  /**
   * Provider name "XSECT" is the name callers pass to getInstance(type, "XSECT") to select these
   * entries.
   */
  public XSecProvider() {
    super("XSECT", VERSION,
        "IAIK XML Security Toolkit " +
        VERSION + ", supported mechanism: DOM");

    // Each instance gets its own dereferencer rather than sharing a static one.
    this.defaultURIDereferencer_ = new URIDereferencerImpl();

    //Register DOMStructure implementations
    (xmldsigDOMStructureClass != null ? xmldsigDOMStructureClass :
        (xmldsigDOMStructureClass = classForName(XMLDSIG_DOMSTRUCTURE_CLASS))).
        getClass();
    (xencDOMStructureClass != null ? xencDOMStructureClass :
        (xencDOMStructureClass = classForName(XENC_DOMSTRUCTURE_CLASS))).
        getClass();

    // Set only if the optional XAdES structure class can be loaded; this flag decides the
    // signature factory and whether the qualifying properties factory is registered.
    boolean xades = false;
    try {
      // Any exception, such as ClassNotFoundException when the class is absent, is swallowed and
      // leaves xades false, so the plain signature factory is used.
      Class.forName(XADES_DOMSTRUCTURE_CLASS);
      xades = true;
    } catch (Exception exc) {
    }

    // Entries are collected here first so that they can be installed with a single putAll inside
    // the privileged block.
    final Map map = new HashMap();
    if (xades) {
      map.put("XMLSignatureFactory.DOM",
              "iaik.xml.crypto.xades.impl.dom.XAdESSignatureFactory");
    } else {
      map.put("XMLSignatureFactory.DOM",
              "iaik.xml.crypto.dsig.XMLSignatureFactory");
    }

    map.put("KeyInfoFactory.DOM",
            "iaik.xml.crypto.dsig.keyinfo.KeyInfoFactory");
    map.put("XMLEncryptionFactory.DOM",
            "iaik.xml.crypto.enc.XMLEncryptionFactory");

    // QualifyingPropertiesFactory.DOM is registered only when XAdES support is present; without it
    // the key is simply absent.
    if (xades) {
      map.put("QualifyingPropertiesFactory.DOM",
              "iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactory");
    }

    //Register implementations of the TransformService service SPI
    map.put("TransformService." + "http://www.w3.org/2000/09/xmldsig#base64",
            "iaik.xml.crypto.alg.transform.Base64TransformService");
    // TransformService keys use the raw URI, unlike the Cipher aliases below, which are
    // URL-encoded.
    map.put("TransformService." + "http://www.w3.org/2000/09/xmldsig#enveloped-signature",
            "iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService");
    map.put("TransformService." + "http://www.w3.org/TR/1999/REC-xpath-19991116",
            "iaik.xml.crypto.alg.transform.XPathTransformService");
    map.put("TransformService." + "http://www.w3.org/2002/06/xmldsig-filter2",
            "iaik.xml.crypto.alg.transform.XPath2FilterTransformService");
    map.put("TransformService." + "http://www.w3.org/TR/1999/REC-xslt-19991116",
            "iaik.xml.crypto.alg.transform.XSLTTransformService");
    map.put("TransformService." + "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
            "iaik.xml.crypto.alg.transform.C14NTransformService");
    // Canonicalization with and without comments maps to the same class, so that class is selected
    // for both URIs.
    map.put("TransformService." + "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
            "iaik.xml.crypto.alg.transform.C14NTransformService");

    map.put("TransformService." + "http://www.w3.org/2001/10/xml-exc-c14n#",
            "iaik.xml.crypto.alg.transform.ExclC14NTransformService");
    map.put("TransformService." + "http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
            "iaik.xml.crypto.alg.transform.ExclC14NTransformService");

    //Register MessageDigest implementations
    map.put("MessageDigest." + "http://www.w3.org/2000/09/xmldsig#sha1",
            "iaik.xml.crypto.alg.digest.SHA1ProxyMessageDigest");
    map.put("MessageDigest." + "http://www.w3.org/2001/04/xmlenc#sha256",
            "iaik.xml.crypto.alg.digest.SHA256ProxyMessageDigest");
    map.put("MessageDigest." + XmldsigMore.DIGEST_SHA384,
            "iaik.xml.crypto.alg.digest.SHA384ProxyMessageDigest");
    map.put("MessageDigest." + "http://www.w3.org/2001/04/xmlenc#sha512",
            "iaik.xml.crypto.alg.digest.SHA512ProxyMessageDigest");
    map.put("MessageDigest." + "http://www.w3.org/2001/04/xmlenc#ripemd160",
            "iaik.xml.crypto.alg.digest.RipeMD160ProxyMessageDigest");
    map.put("MessageDigest." + XmldsigMore.DIGEST_MD5,
            "iaik.xml.crypto.alg.digest.MD5ProxyMessageDigest");

    //Register Signature implementations
    map.put("Signature." + "http://www.w3.org/2000/09/xmldsig#rsa-sha1",
            "iaik.xml.crypto.alg.signature.RSASHA1ProxySignature");
    map.put("Signature." + XmldsigMore.SIGNATURE_RSA_SHA256,
            "iaik.xml.crypto.alg.signature.RSASHA256ProxySignature");
    map.put("Signature." + XmldsigMore.SIGNATURE_RSA_SHA384,
            "iaik.xml.crypto.alg.signature.RSASHA384ProxySignature");
    map.put("Signature." + XmldsigMore.SIGNATURE_RSA_SHA512,
            "iaik.xml.crypto.alg.signature.RSASHA512ProxySignature");
    map.put("Signature." + XmldsigMore.SIGNATURE_RSA_MD5,
            "iaik.xml.crypto.alg.signature.RSAMD5ProxySignature");
    map.put("Signature." + "http://www.w3.org/2000/09/xmldsig#dsa-sha1",
            "iaik.xml.crypto.alg.signature.DSASHA1ProxySignature");

    //Register Mac implementations
    map.put("AlgorithmParameters.HMACOutputLength",
            "iaik.xml.crypto.alg.mac.HMACAlgorithmParameter");
    // Each Mac URI below is paired with an Alg.Alias.AlgorithmParameters entry that points at
    // HMACOutputLength, so AlgorithmParameters lookups by the same URI resolve to
    // HMACAlgorithmParameter.
    map.put("Mac." + "http://www.w3.org/2000/09/xmldsig#hmac-sha1",
            "iaik.xml.crypto.alg.mac.HMACSHA1ProxyMac");
    map.put("Alg.Alias.AlgorithmParameters." + "http://www.w3.org/2000/09/xmldsig#hmac-sha1",
            "HMACOutputLength");
    map.put("Mac." + XmldsigMore.SIGNATURE_HMAC_SHA256,
            "iaik.xml.crypto.alg.mac.HMACSHA256ProxyMac");
    map.put("Alg.Alias.AlgorithmParameters." +
            XmldsigMore.SIGNATURE_HMAC_SHA256,
            "HMACOutputLength");
    map.put("Mac." + XmldsigMore.SIGNATURE_HMAC_SHA384,
            "iaik.xml.crypto.alg.mac.HMACSHA384ProxyMac");
    map.put("Alg.Alias.AlgorithmParameters." +
            XmldsigMore.SIGNATURE_HMAC_SHA384,
            "HMACOutputLength");
    map.put("Mac." + XmldsigMore.SIGNATURE_HMAC_SHA512,
            "iaik.xml.crypto.alg.mac.HMACSHA512ProxyMac");
    map.put("Alg.Alias.AlgorithmParameters." +
            XmldsigMore.SIGNATURE_HMAC_SHA512,
            "HMACOutputLength");
    map.put("Mac." + XmldsigMore.SIGNATURE_HMAC_RIPEMD160,
            "iaik.xml.crypto.alg.mac.HMACRipeMD160ProxyMac");
    map.put("Alg.Alias.AlgorithmParameters." +
            XmldsigMore.SIGNATURE_HMAC_RIPEMD160,
            "HMACOutputLength");
    map.put("Mac." + XmldsigMore.SIGNATURE_HMAC_MD5,
            "iaik.xml.crypto.alg.mac.HMACMD5ProxyMac");
    map.put("Alg.Alias.AlgorithmParameters." +
            XmldsigMore.SIGNATURE_HMAC_MD5,
            "HMACOutputLength");

    //Register ECDSA implementations
    map.put("Signature." + XmldsigMore.SIGNATURE_ECDSA_SHA1,
            "iaik.xml.crypto.alg.signature.ECDSAProxySignature");
    // An alias whose target is itself a URI standard name, so a lookup under this second namespace
    // resolves to the same ECDSAProxySignature entry as the xmldsig-more ECDSA URI.
    map.put("Alg.Alias.Signature." + "http://www.buergerkarte.at/namespaces/ecdsa/200206030" +
             "#ecdsa-sha1",
            XmldsigMore.SIGNATURE_ECDSA_SHA1);

    //Register Cipher implementations
    map.put("Cipher.DESedeProxy",
            "iaik.xml.crypto.alg.cipher.DESedeProxyCipher");
    // Cipher transformation strings are split at '/', so a raw URI would be read as
    // algorithm/mode/padding; URL-encoding turns ':' into %3A, '/' into %2F and '#' into %23,
    // giving one token, and lookups must use that encoded form.
    map.put("Alg.Alias.Cipher." +
            URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#tripledes-cbc"),
            "DESedeProxy");

    // One AESProxy class serves the 128, 192 and 256 bit CBC URIs through three aliases.
    map.put("Cipher.AESProxy",
            "iaik.xml.crypto.alg.cipher.AESProxyCipher");
    map.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes128-cbc"),
            "AESProxy");
    map.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes256-cbc"),
            "AESProxy");
    map.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes192-cbc"),
            "AESProxy");

    map.put("Cipher.ARCFourProxy",
            "iaik.xml.crypto.alg.cipher.ARCFourProxyCipher");
    map.put("Alg.Alias.Cipher." +
            URLEncoder.encode(XmldsigMore.ENCRYPTION_ARCFOUR),
            "ARCFourProxy");

    map.put("Cipher.RSAProxy",
            "iaik.xml.crypto.alg.cipher.RSAv15ProxyCipher");
    map.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#rsa-1_5"),
            "RSAProxy");

    map.put("Cipher.RSAOAEPProxy",
            "iaik.xml.crypto.alg.cipher.RSAOAEPProxyCipher");
    map.put("Alg.Alias.Cipher." +
            URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"),
            "RSAOAEPProxy");
    // The AlgorithmParameters key uses the unencoded URI, while the Cipher alias for the same
    // algorithm just above is encoded.
    map.put("AlgorithmParameters." + "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p",
            "iaik.xml.crypto.alg.cipher.RSAOAEPAlgorithmParameter");

    map.put("Cipher.DESedeKW",
            "iaik.xml.crypto.alg.cipher.DESedeKWProxyCipher");
    map.put("Alg.Alias.Cipher." +
            URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-tripledes"),
            "DESedeKW");

    map.put("Cipher.AESKW",
            "iaik.xml.crypto.alg.cipher.AESKWProxyCipher");
    map.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes128"),
            "AESKW");
    map.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes192"),
            "AESKW");
    map.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes256"),
            "AESKW");

    //Register KeyFactories for DSA and RSA based Signatures and RSA key transport encryption
    map.put("KeyFactory.RSAProxy",
            "iaik.xml.crypto.alg.keyfactory.RSAProxyKeyFactory");
    // These aliases let a key factory be found by the signature or key transport URI itself; every
    // RSA-based URI here leads to RSAProxy.
    map.put("Alg.Alias.KeyFactory." + "http://www.w3.org/2000/09/xmldsig#rsa-sha1",
            "RSAProxy");
    map.put("Alg.Alias.KeyFactory." + XmldsigMore.SIGNATURE_RSA_MD5,
            "RSAProxy");
    map.put("Alg.Alias.KeyFactory." + XmldsigMore.SIGNATURE_RSA_RIPEMD160,
            "RSAProxy");
    map.put("Alg.Alias.KeyFactory." + XmldsigMore.SIGNATURE_RSA_SHA256,
            "RSAProxy");
    map.put("Alg.Alias.KeyFactory." + XmldsigMore.SIGNATURE_RSA_SHA384,
            "RSAProxy");
    map.put("Alg.Alias.KeyFactory." + XmldsigMore.SIGNATURE_RSA_SHA512,
            "RSAProxy");
    map.put("Alg.Alias.KeyFactory." + "http://www.w3.org/2001/04/xmlenc#rsa-1_5",
            "RSAProxy");
    map.put("Alg.Alias.KeyFactory." + "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p",
            "RSAProxy");

    map.put("KeyFactory.DSAProxy",
            "iaik.xml.crypto.alg.keyfactory.DSAProxyKeyFactory");
    map.put("Alg.Alias.KeyFactory." + "http://www.w3.org/2000/09/xmldsig#dsa-sha1",
           "DSAProxy");

		map.put("KeyFactory.ECDSAProxy",
						"iaik.xml.crypto.alg.keyfactory.ECDSAProxyKeyFactory");
		map.put("Alg.Alias.KeyFactory." + XmldsigMore.SIGNATURE_ECDSA_SHA1,
						"ECDSAProxy");
		map.put("Alg.Alias.KeyFactory." + "http://www.buergerkarte.at/namespaces/ecdsa/200206030" +
						"#ecdsa-sha1",
            "ECDSAProxy");

    // Provider.putAll may be subject to a security permission check; doPrivileged lets the check
    // rest on this class's own permissions rather than on those of the code constructing the
    // provider.
    AccessController.doPrivileged(
        new PrivilegedAction() {
            public Object run() {
                putAll(map);

                return null;
            }
        });
  }

  //Returns class instance for given name
  static Class classForName(String name) {
    // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
    // the message, so the constructor does not have to declare it; Class.forName also initializes
    // the loaded class.
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * Returns the name of the security provider of the engine specified by
   * the given mechanism type.
   * @param engineType name of engine
   * @return name of provider
   */
  public static String getDelegationProvider(String engineType) {
    // Returns null both when no entry exists for engineType and when null was stored to mean the
    // default implementation.
    return (String) delegationMap_.get(engineType);
  }

  /**
   * Returns the default implementation of a URIDereferencer
   *
   * @return the default implementation of a URIDereferencer
   */
  public URIDereferencer getURIDereferencer() {
    // Never null for a constructed instance, since the constructor always assigns it.
    return defaultURIDereferencer_;
  }

  /**
   * Allows to pick up a specific engine of a lower level provider to use
   * as implementation of the engine specified by the given mechanism
   * type.
   *
   * @param engineType name of engine
   * @param provider name of provider or <code>null</code> to use default
   * implementation
   */
  public static void setDelegationProvider(String engineType, String provider) {
    // Writes into the static map, so the choice applies to all provider instances; a later call
    // for the same engineType replaces the earlier value.
    delegationMap_.put(engineType, provider);
  }

  /**
   * Cache filled on the first construction, so later instances skip Class.forName for this class.
   */
  private static Class xmldsigDOMStructureClass;

  private static final String XMLDSIG_DOMSTRUCTURE_CLASS =
      "iaik.xml.crypto.dom.XmldsigDOMStructure";

  /**
   * Same caching scheme as xmldsigDOMStructureClass, applied to the encryption structure class.
   */
  private static Class xencDOMStructureClass;

  private static final String XENC_DOMSTRUCTURE_CLASS =
      "iaik.xml.crypto.dom.XencDOMStructure";

  /**
   * Only probed with Class.forName in the constructor; its presence switches XAdES registration
   * on.
   */
  private static final String XADES_DOMSTRUCTURE_CLASS =
      "iaik.xml.crypto.dom.XadesDOMStructure";
}
