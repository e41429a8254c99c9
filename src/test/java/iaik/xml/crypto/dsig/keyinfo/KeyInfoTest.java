/*
 * Checks that the DOM KeyInfoFactory is the provider's own class and that KeyInfo content survives
 * marshalling, reparsing and unmarshalling: a key name, RSA, DSA and EC key values, X509Data
 * entries of each kind and a RetrievalMethod. Other tests unmarshal hand-written or edited KeyInfo
 * XML. They check that foreign X509Data children are kept, that whitespace around a serial number
 * is accepted, and that a DSAKeyValue child without namespace is skipped. An empty KeyName or bare
 * text inside KeyInfo is rejected with MarshalException.
 */
package iaik.xml.crypto.dsig.keyinfo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.xml.crypto.TestSupport;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeyInfoTest {

  static {
    // Runs at class load, before any factory lookup in the tests.
    TestSupport.install();
  }

  /**
   * Parses the string and unmarshals its document element as a KeyInfo.
   */
  private static KeyInfo unmarshal(String xml) throws Exception {
    Document doc = TestSupport.parse(xml);
    return KeyInfoFactory.getInstance("DOM").unmarshalKeyInfo(new DOMStructure(doc.getDocumentElement()));
  }

  @Test
  public void factoryComesFromTheProvider() {
    // The JSR 105 type and the provider's class share the simple name KeyInfoFactory, so the
    // expected class is written fully qualified.
    assertEquals(iaik.xml.crypto.dsig.keyinfo.KeyInfoFactory.class, KeyInfoFactory.getInstance("DOM").getClass());
  }

  @Test
  public void keyInfoRoundTrip() throws Exception {
    KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");
    RSAPublicKey rsa = (RSAPublicKey) TestSupport.keyPair("RSA", 1024).getPublic();
    DSAPublicKey dsa = (DSAPublicKey) TestSupport.keyPair("DSA", 1024).getPublic();
    ECPublicKey ec = (ECPublicKey) TestSupport.p192KeyPair().getPublic();
    X509Certificate cert = TestSupport.certificate();
    byte[] ski = { 1, 2, 3, 4 };
    // One X509Data holds an entry of each kind in this order: certificate, subject name string,
    // issuer serial, subject key identifier bytes and CRL. The same order is checked after the
    // round trip.
    X509Data x509Data = kif.newX509Data(Arrays.asList(new Object[] { cert, "CN=Test Signer,O=Example,C=AT",
        kif.newX509IssuerSerial("CN=Test Signer,O=Example,C=AT", BigInteger.valueOf(4711)), ski, TestSupport.crl() }));
    // Six entries in all, with Id ki passed as the second argument.
    KeyInfo keyInfo = kif.newKeyInfo(Arrays.asList(new Object[] { kif.newKeyName("signer"), kif.newKeyValue(rsa),
        kif.newKeyValue(dsa), kif.newKeyValue(ec), x509Data,
        kif.newRetrievalMethod("#kv", "http://www.w3.org/2000/09/xmldsig#RSAKeyValue", null) }), "ki");

    Document doc = TestSupport.parse("<root/>");
    keyInfo.marshal(new DOMStructure(doc.getDocumentElement()), new DOMSignContext(rsa, doc.getDocumentElement()));
    // After the reparse, the KeyInfo must be the first child of root.
    Element element = (Element) TestSupport.reparse(doc).getDocumentElement().getFirstChild();
    assertEquals(XMLSignature.XMLNS, element.getNamespaceURI());
    assertEquals("KeyInfo", element.getLocalName());

    List content = kif.unmarshalKeyInfo(new DOMStructure(element)).getContent();
    assertEquals(6, content.size());
    assertEquals("signer", ((KeyName) content.get(0)).getName());
    // The RSA key compares with equals, the DSA key by Y and P, and the EC key by its encoding.
    assertEquals(rsa, ((KeyValue) content.get(1)).getPublicKey());
    DSAPublicKey dsa2 = (DSAPublicKey) ((KeyValue) content.get(2)).getPublicKey();
    assertEquals(dsa.getY(), dsa2.getY());
    assertEquals(dsa.getParams().getP(), dsa2.getParams().getP());
    PublicKey ec2 = ((KeyValue) content.get(3)).getPublicKey();
    assertArrayEquals(ec.getEncoded(), ec2.getEncoded());
    List x509 = ((X509Data) content.get(4)).getContent();
    assertEquals(cert, x509.get(0));
    assertEquals("CN=Test Signer,O=Example,C=AT", x509.get(1));
    X509IssuerSerial issuerSerial = (X509IssuerSerial) x509.get(2);
    assertEquals("CN=Test Signer,O=Example,C=AT", issuerSerial.getIssuerName());
    assertEquals(BigInteger.valueOf(4711), issuerSerial.getSerialNumber());
    assertArrayEquals(ski, (byte[]) x509.get(3));
    assertEquals(TestSupport.crl(), x509.get(4));
    RetrievalMethod rm = (RetrievalMethod) content.get(5);
    assertEquals("#kv", rm.getURI());
    assertEquals("http://www.w3.org/2000/09/xmldsig#RSAKeyValue", rm.getType());
  }

  @Test
  public void x509DataKeepsExtensionsAndReadsASpacedSerialNumber() throws Exception {
    String ds = " xmlns='" + XMLSignature.XMLNS + "'";
    // The serial number is surrounded by newlines and spaces and must still parse to 4711. e:ext
    // is an element in a foreign namespace.
    List content = unmarshal("<KeyInfo" + ds + "><X509Data><X509IssuerSerial><X509IssuerName>CN=Test</X509IssuerName>"
        + "<X509SerialNumber>\n  4711\n</X509SerialNumber></X509IssuerSerial><e:ext xmlns:e='urn:e'/></X509Data>"
        + "<X509Data><e:ext xmlns:e='urn:e'/></X509Data></KeyInfo>").getContent();
    List x509 = ((X509Data) content.get(0)).getContent();
    // The foreign element is kept as a DOMStructure after the issuer serial, and an X509Data
    // holding only such an element yields one entry.
    assertEquals(2, x509.size());
    assertEquals(BigInteger.valueOf(4711), ((X509IssuerSerial) x509.get(0)).getSerialNumber());
    assertEquals("ext", ((DOMStructure) x509.get(1)).getNode().getLocalName());
    assertEquals(1, ((X509Data) content.get(1)).getContent().size());
  }

  @Test
  public void dsaKeyValueSkipsAChildWithoutNamespace() throws Exception {
    KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");
    DSAPublicKey dsa = (DSAPublicKey) TestSupport.keyPair("DSA", 1024).getPublic();
    Document doc = TestSupport.parse("<root/>");
    kif.newKeyInfo(Arrays.asList(new Object[] { kif.newKeyValue(dsa) })).marshal(
        new DOMStructure(doc.getDocumentElement()), null);
    // A namespace-less note element, appended to the DSAKeyValue after marshalling, must be
    // skipped so that Y still parses.
    doc.getElementsByTagNameNS(XMLSignature.XMLNS, "DSAKeyValue").item(0).appendChild(doc.createElementNS(null, "note"));
    KeyValue keyValue = (KeyValue) kif.unmarshalKeyInfo(new DOMStructure(doc.getDocumentElement().getFirstChild()))
        .getContent().get(0);
    assertEquals(dsa.getY(), ((DSAPublicKey) keyValue.getPublicKey()).getY());
  }

  @Test
  public void incompleteElementsAreRejected() {
    String ds = " xmlns='" + XMLSignature.XMLNS + "'";
    // An empty KeyName and text placed directly inside KeyInfo both fail with MarshalException.
    assertThrows(MarshalException.class, () -> unmarshal("<KeyInfo" + ds + "><KeyName/></KeyInfo>"));
    assertThrows(MarshalException.class, () -> unmarshal("<KeyInfo" + ds + ">text</KeyInfo>"));
  }
}
