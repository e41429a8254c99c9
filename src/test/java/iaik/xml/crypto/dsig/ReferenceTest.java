/*
 * One enveloping HMAC-MD5 signature carries a reference to an Object for each digest method, plus
 * a reference typed as Manifest to an Object whose Manifest points at o0 and o1. It is signed into
 * the root element, serialized, reparsed and validated with reference caching on. For each digest
 * method, the test then checks the cached digest input and recomputes its digest with
 * MessageDigest. Finally it changes the last data Object and checks that only its Reference fails
 * while the Manifest Reference still passes.
 */
package iaik.xml.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.XmldsigMore;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReferenceTest {

  static {
    // Installs the providers before the factory below is requested.
    TestSupport.install();
  }

  /**
   * Parallel to JCA_DIGESTS: entry i of each names the same hash, so both arrays must keep the
   * same order and length.
   */
  private static final String[] DIGESTS = { DigestMethod.SHA1, DigestMethod.SHA256, XmldsigMore.DIGEST_SHA384,
      DigestMethod.SHA512, DigestMethod.RIPEMD160, XmldsigMore.DIGEST_MD5 };

  private static final String[] JCA_DIGESTS = { "SHA-1", "SHA-256", "SHA-384", "SHA-512", "RIPEMD160", "MD5" };

  /**
   * An enveloping signature with a reference to an Object per digest method, and one to a Manifest
   * whose references point to the first two Objects.
   */
  @Test
  public void referencesAndManifestThroughASignature() throws Exception {
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    SecretKey key = new SecretKeySpec("secret key".getBytes(), "HmacMD5");
    Document doc = TestSupport.parse("<app:data xmlns:app='urn:app'/>");
    List objects = new ArrayList();
    List references = new ArrayList();
    for (int i = 0; i < DIGESTS.length; i++) {
      Element data = doc.createElementNS("urn:app", "app:data");
      data.appendChild(doc.createTextNode("text " + i));
      // Object i gets Id o plus i, which the reference on the next line names as #o plus i.
      objects.add(fac.newXMLObject(Collections.singletonList(new DOMStructure(data)), "o" + i, null, null));
      references.add(fac.newReference("#o" + i, fac.newDigestMethod(DIGESTS[i], null)));
    }
    List manifestReferences = new ArrayList();
    manifestReferences.add(fac.newReference("#o0", fac.newDigestMethod(DigestMethod.SHA1, null)));
    manifestReferences.add(fac.newReference("#o1", fac.newDigestMethod(DigestMethod.SHA256, null)));
    Manifest manifest = fac.newManifest(manifestReferences, "manifest");
    objects.add(fac.newXMLObject(Collections.singletonList(manifest), null, null, null));
    // The Manifest reference digests the Manifest element only; its own two references are
    // validated separately further down.
    references.add(fac.newReference("#manifest", fac.newDigestMethod(DigestMethod.SHA1, null), null, Manifest.TYPE, null));

    // KeyInfo, signature Id and SignatureValue Id are all null, and the Objects go into the
    // signature.
    XMLSignature signature = fac.newXMLSignature(fac.newSignedInfo(
        fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (DOMStructure) null),
        fac.newSignatureMethod(XmldsigMore.SIGNATURE_HMAC_MD5, null), references), null, objects, null, null);
    // The signature element is appended to the root, so the Objects sit inside the signed
    // document.
    signature.sign(new DOMSignContext(key, doc.getDocumentElement()));

    Document signed = TestSupport.reparse(doc);
    Element sigElement = (Element) signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    DOMValidateContext vc = new DOMValidateContext(key, sigElement);
    // With this property set, validate keeps each reference's pre-digest octets; without it,
    // getDigestInputStream gives no data to read.
    vc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
    XMLSignature unmarshalled = fac.unmarshalXMLSignature(vc);
    assertTrue(unmarshalled.validate(vc));

    List refs = unmarshalled.getSignedInfo().getReferences();
    for (int i = 0; i < DIGESTS.length; i++) {
      Reference ref = (Reference) refs.get(i);
      byte[] digestInput = TestSupport.readAll(ref.getDigestInputStream());
      // the namespace of the signature's parent is in scope
      assertEquals("<Object xmlns=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:app=\"urn:app\" Id=\"o" + i
          + "\"><app:data>text " + i + "</app:data></Object>", new String(digestInput, "UTF-8"));
      // The digest computed independently by MessageDigest over the cached input must equal the
      // stored DigestValue.
      assertArrayEquals(MessageDigest.getInstance(JCA_DIGESTS[i]).digest(digestInput), ref.getDigestValue());
    }
    // The Manifest's Object sits at index DIGESTS.length, because it was added after the six data
    // Objects.
    Manifest unmarshalledManifest = (Manifest) ((XMLObject) unmarshalled.getObjects().get(DIGESTS.length)).getContent().get(0);
    for (int i = 0; i < 2; i++)
      assertTrue(((Reference) unmarshalledManifest.getReferences().get(i)).validate(vc));

    // a changed Object fails its Reference alone
    NodeList data = signed.getElementsByTagNameNS("urn:app", "data");
    // In document order, the last app:data element is the one inside Object o5, after the root and
    // o0 to o4.
    data.item(data.getLength() - 1).setTextContent("changed");
    // A fresh context without caching, so validation runs again on the changed tree.
    vc = new DOMValidateContext(key, sigElement);
    unmarshalled = fac.unmarshalXMLSignature(vc);
    assertFalse(unmarshalled.validate(vc));
    refs = unmarshalled.getSignedInfo().getReferences();
    for (int i = 0; i < refs.size(); i++)
      assertEquals(i != DIGESTS.length - 1, ((Reference) refs.get(i)).validate(vc));
  }
}
