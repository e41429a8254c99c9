/*
 * Loading this class runs its static block, which installs three JCA providers; install() has an
 * empty body and is called only so the tests force that loading before they look up any factory.
 * Documents go through parse (namespace-aware DOM from a string or stream) and serialize (identity
 * transform to UTF-8 text), and reparse chains the two. The key helpers either generate pairs or
 * read PEM resources from the classpath root, and the certificate, its private key and the CRL all
 * go through pem and readAll.
 */
package iaik.xml.crypto;

import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.parameter.ECCParameterFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Installs the providers as a user does, and holds the documents and keys the tests share.
 */
public class TestSupport {

  static {
    // Position 1 puts XSecProvider ahead of every installed provider, so getInstance calls that
    // name no provider resolve to its services first.
    Security.insertProviderAt(new XSecProvider(), 1);
    // addProvider appends at the end of the list, so this provider and the next one are consulted
    // only after the ones already installed.
    Security.addProvider(new iaik.security.provider.IAIK());
    Security.addProvider(new BouncyCastleProvider());
  }

  /** Makes sure the providers are installed. */
  public static void install() {
  }

  public static Document parse(String xml) throws Exception {
    // The text is encoded as UTF-8, which is the parser's default when no XML declaration names
    // another encoding.
    return parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  public static Document parse(InputStream in) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness gives elements their namespace URIs; getElementsByTagNameNS and
    // namespace-aware canonicalization depend on it.
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(in);
  }

  public static String serialize(Node node) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A Transformer with no stylesheet copies the tree unchanged; its default output encoding for
    // XML is UTF-8, which matches the decoding on the next line.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
    return out.toString("UTF-8");
  }

  /** Serializes the document and parses it again. */
  public static Document reparse(Document doc) throws Exception {
    // After the round trip, the document holds only what its serialized form carries, as a
    // receiving party would see it.
    return parse(serialize(doc));
  }

  public static KeyPair keyPair(String algorithm, int size) throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
    // The size is read by the chosen algorithm, for example as the modulus length in bits for RSA.
    kpg.initialize(size);
    return kpg.generateKeyPair();
  }

  /** A P-192 key pair whose public key is the stub EC key that ECDSAKeyValue holds. */
  public static KeyPair p192KeyPair() throws Exception {
    // The BC provider is named so that BC generates the pair from the named curve secp192r1.
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "BC");
    kpg.initialize(new ECGenParameterSpec("secp192r1"));
    KeyPair kp = kpg.generateKeyPair();
    // Only the affine point W of the generated public key is kept; the next lines rebuild it as an
    // IAIK ECPublicKey.
    java.security.spec.ECPoint w = ((java.security.interfaces.ECPublicKey) kp.getPublic()).getW();
    ECDSAParameter params = new ECDSAParameter(ECCParameterFactory.getInstance().getParameterByOID("1.2.840.10045.3.1.1"));
    EllipticCurve curve = params.getG().getCurve();
    // Both coordinates are turned into field elements of the IAIK curve, which is looked up by the
    // OID above.
    PublicKey pub = new ECPublicKey(params, curve.newPoint(new AffineCoordinate(
        curve.getField().newElement(w.getAffineX()), curve.getField().newElement(w.getAffineY()))));
    // The pair holds the IAIK public key with the unchanged BC private key.
    return new KeyPair(pub, kp.getPrivate());
  }

  private static byte[] pem(String resource) throws Exception {
    // The leading slash makes the resource name absolute from the classpath root; a missing
    // resource gives null, and readAll then fails on it.
    InputStream in = TestSupport.class.getResourceAsStream("/" + resource);
    String text = new String(readAll(in), "US-ASCII");
    // The regex strips each dash-framed BEGIN and END line, and the MIME decoder skips the line
    // breaks left in the Base64 body.
    return Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
  }

  public static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int length;
    // read returns -1 only at end of stream; each time, only the count of bytes actually read is
    // copied. The stream is left open.
    while ((length = in.read(buffer)) != -1)
      out.write(buffer, 0, length);
    return out.toByteArray();
  }

  /** The certificate in cert.pem; its private key is {@link #certificateKey()}. */
  public static X509Certificate certificate() throws Exception {
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
        new ByteArrayInputStream(pem("cert.pem")));
  }

  public static PrivateKey certificateKey() throws Exception {
    // key.pem must hold an RSA key in PKCS#8 form, since the decoded bytes go straight into a
    // PKCS8EncodedKeySpec.
    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem("key.pem")));
  }

  public static X509CRL crl() throws Exception {
    return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
        new ByteArrayInputStream(pem("crl.pem")));
  }
}
