/*
 * Exercises XML signature creation and validation through the DOM XMLSignatureFactory: enveloped
 * signatures for each listed RSA, DSA, ECDSA and HMAC method, HMAC output truncation, XSLT and
 * XPath filter 2 transforms, enveloping objects, detached file references, key selection from
 * KeyInfo and a delegation provider setting. Most tests sign through the signEnveloped overloads,
 * which chain down to one that adds the enveloped transform plus one more transform and a SHA-1
 * reference to the whole document. They then validate a reparsed copy with a fixed key or a
 * KeySelectorImpl. Each validation context here is rooted at the element returned by
 * signature(doc).
 */
package iaik.xml.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.XmldsigMore;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchProviderException;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureTest {

  static {
    // Runs once when the class is loaded, so it precedes the instance field initializers that look
    // up the DOM factories for every test instance.
    TestSupport.install();
  }

  /**
   * Sample document for the enveloped tests: a comment plus an element and attribute in the urn:a
   * namespace under prefix a. Tests find the item by that namespace and overwrite its text to
   * break a signature, and the XSLT stylesheet reads its a:n attribute.
   */
  private static final String XML = "<doc xmlns:a='urn:a'><!-- c --><a:item a:n='1'>value</a:item></doc>";

  /**
   * XSLT namespace URI, spliced into the stylesheets built by xslt() and
   * xsltStylesheetWritingAnElementValidates.
   */
  private static final String XSL = "http://www.w3.org/1999/XSL/Transform";

  private final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

  private final KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");

  /** The signature element of a document. */
  private static Element signature(Document doc) {
    // Takes the first element named Signature in the XML signature namespace; item(0) yields null
    // when the document holds none.
    return (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
  }

  /**
   * Builds a SignedInfo with inclusive canonicalization and no canonicalization parameters. The
   * null cast to DOMStructure only picks the newCanonicalizationMethod overload that takes an
   * XMLStructure. The spec goes to the signature method and is null in most tests, with an
   * HMACParameterSpec in hmacOutputLength.
   */
  private SignedInfo signedInfo(String method, SignatureMethodParameterSpec spec, List references) throws Exception {
    return fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (DOMStructure) null),
        fac.newSignatureMethod(method, spec), references);
  }

  /** Signs the document enveloped and returns it serialized and parsed again. */
  private Document signEnveloped(String method, SignatureMethodParameterSpec spec, Key key, KeyInfo keyInfo)
      throws Exception {
    // Parses a fresh copy of XML on each call, so a test that alters one signed document never
    // affects the next signing.
    return signEnveloped(TestSupport.parse(XML), method, spec, key, keyInfo);
  }

  private Document signEnveloped(Document doc, String method, SignatureMethodParameterSpec spec, Key key,
      KeyInfo keyInfo) throws Exception {
    // Uses inclusive canonicalization as the second transform, after the enveloped one.
    return signEnveloped(doc, fac.newTransform(CanonicalizationMethod.INCLUSIVE, (DOMStructure) null), method,
        spec, key, keyInfo);
  }

  /** Signs the document enveloped, with the enveloped transform followed by the given one. */
  private Document signEnveloped(Document doc, Transform transform, String method, SignatureMethodParameterSpec spec,
      Key key, KeyInfo keyInfo) throws Exception {
    // The enveloped transform comes first so that the Signature element, which sign inserts under
    // the document element, is removed before the second transform and the digest see the data.
    List transforms = Arrays.asList(new Transform[] {
        fac.newTransform(Transform.ENVELOPED, (DOMStructure) null), transform });
    // URI "" references the whole document containing the signature; the digest is SHA-1 whatever
    // signature method is chosen.
    List references = Collections.singletonList(fac.newReference("", fac.newDigestMethod(DigestMethod.SHA1, null),
        transforms, null, null));
    // The Signature goes under the document element. keyInfo is null in most callers, so those
    // signatures carry no key and validation must be given one directly.
    fac.newXMLSignature(signedInfo(method, spec, references), keyInfo).sign(new DOMSignContext(key, doc.getDocumentElement()));
    return TestSupport.reparse(doc);
  }

  private boolean validate(Document doc, Key key) throws Exception {
    // Unmarshalling and validation share this one context, so anything set on it applies to both
    // steps.
    DOMValidateContext vc = new DOMValidateContext(key, signature(doc));
    return fac.unmarshalXMLSignature(vc).validate(vc);
  }

  private boolean validateWithKeySelector(Document doc) throws Exception {
    // KeySelectorImpl has to find the key in the signature's own KeyInfo. When it finds none,
    // validate throws instead of returning false, as keySelectorTakesTheKeyFromKeyInfo checks.
    DOMValidateContext vc = new DOMValidateContext(new KeySelectorImpl(), signature(doc));
    return fac.unmarshalXMLSignature(vc).validate(vc);
  }

  @Test
  public void envelopedSignatureWithEveryMethod() throws Exception {
    KeyPair rsa = TestSupport.keyPair("RSA", 1024);
    KeyPair dsa = TestSupport.keyPair("DSA", 1024);
    KeyPair ec = TestSupport.p192KeyPair();
    // ec is the helper's P-192 pair, while ec256 is generated on secp256r1 by the provider
    // registered as BC, so that provider must be available for this test.
    KeyPairGenerator ecGenerator = KeyPairGenerator.getInstance("EC", "BC");
    ecGenerator.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair ec256 = ecGenerator.generateKeyPair();
    // The same secret is both the signing and the validation key in every HMAC row.
    SecretKeySpec hmac = new SecretKeySpec("hmac key".getBytes(), "HMAC");
    // Each row holds the method URI, the signing key and the validation key. ECDSA-SHA1 appears
    // twice to cover both curves.
    Object[][] methods = {
      { SignatureMethod.RSA_SHA1, rsa.getPrivate(), rsa.getPublic() },
      { XmldsigMore.SIGNATURE_RSA_SHA256, rsa.getPrivate(), rsa.getPublic() },
      { XmldsigMore.SIGNATURE_RSA_SHA384, rsa.getPrivate(), rsa.getPublic() },
      { XmldsigMore.SIGNATURE_RSA_SHA512, rsa.getPrivate(), rsa.getPublic() },
      { XmldsigMore.SIGNATURE_RSA_MD5, rsa.getPrivate(), rsa.getPublic() },
      { SignatureMethod.DSA_SHA1, dsa.getPrivate(), dsa.getPublic() },
      { XmldsigMore.SIGNATURE_ECDSA_SHA1, ec.getPrivate(), ec.getPublic() },
      { XmldsigMore.SIGNATURE_ECDSA_SHA1, ec256.getPrivate(), ec256.getPublic() },
      { SignatureMethod.HMAC_SHA1, hmac, hmac },
      { XmldsigMore.SIGNATURE_HMAC_SHA256, hmac, hmac },
      { XmldsigMore.SIGNATURE_HMAC_SHA384, hmac, hmac },
      { XmldsigMore.SIGNATURE_HMAC_SHA512, hmac, hmac },
      { XmldsigMore.SIGNATURE_HMAC_RIPEMD160, hmac, hmac },
      { XmldsigMore.SIGNATURE_HMAC_MD5, hmac, hmac } };
    for (int i = 0; i < methods.length; i++) {
      // Each row signs a fresh parse of XML, so the change made below to the previous document
      // does not carry over.
      Document doc = signEnveloped((String) methods[i][0], null, (Key) methods[i][1], null);
      assertTrue(validate(doc, (Key) methods[i][2]), (String) methods[i][0]);
      // Changing the item text alters the referenced data, so the reference digest no longer
      // matches and validate must return false rather than throw. The method URI is the assertion
      // message, naming the failing row.
      doc.getElementsByTagNameNS("urn:a", "item").item(0).setTextContent("changed");
      assertFalse(validate(doc, (Key) methods[i][2]), (String) methods[i][0]);
    }
    // r and s take 32 bytes each on a 256-bit curve
    assertEquals(64, Base64.getMimeDecoder().decode(signEnveloped(XmldsigMore.SIGNATURE_ECDSA_SHA1, null,
        ec256.getPrivate(), null).getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0).getTextContent()).length);
  }

  @Test
  public void hmacOutputLength() throws Exception {
    SecretKeySpec hmac = new SecretKeySpec("hmac key".getBytes(), "HMAC");
    // HMACParameterSpec(128) truncates the HMAC-SHA256 value to 128 bits, that is 16 bytes, and is
    // marshalled as an HMACOutputLength element; both facts are checked below.
    Document doc = signEnveloped(XmldsigMore.SIGNATURE_HMAC_SHA256, new HMACParameterSpec(128), hmac, null);
    assertEquals(1, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "HMACOutputLength").getLength());
    assertEquals(16, Base64.getMimeDecoder().decode(doc.getElementsByTagNameNS(XMLSignature.XMLNS,
        "SignatureValue").item(0).getTextContent()).length);
    assertTrue(validate(doc, hmac));

    // A length of 120 bits, below the 128 accepted above, is refused at signing time, with an
    // InvalidAlgorithmParameterException as the direct cause.
    XMLSignatureException e = assertThrows(XMLSignatureException.class,
        () -> signEnveloped(XmldsigMore.SIGNATURE_HMAC_SHA256, new HMACParameterSpec(120), hmac, null));
    assertTrue(e.getCause() instanceof InvalidAlgorithmParameterException);

    // the Mac and the parameters of the provider, used directly
    AlgorithmParameters params = AlgorithmParameters.getInstance(SignatureMethod.HMAC_SHA1);
    // Round trip of the output length through the provider's AlgorithmParameters, looked up by the
    // HMAC-SHA1 signature URI.
    params.init(new HMACParameterSpec(128));
    assertEquals(128, params.getParameterSpec(HMACParameterSpec.class).getOutputLength());
    // Mac looked up by the same URI. Once it is initialised with the 128-bit spec, getMacLength
    // sizes out, and the final assertion needs that to be 16 bytes.
    Mac mac = Mac.getInstance(SignatureMethod.HMAC_SHA1);
    mac.init(hmac, params.getParameterSpec(HMACParameterSpec.class));
    byte[] out = new byte[mac.getMacLength()];
    // With no input fed, this writes the truncated MAC of the empty message into out.
    mac.doFinal(out, 0);
    // Re-initialising with the key alone drops the output length, so the next doFinal must equal
    // the full value of the standard HmacSHA1 Mac.
    mac.init(hmac);
    Mac full = Mac.getInstance("HmacSHA1");
    full.init(hmac);
    // doFinal resets a Mac, so full.doFinal() called again returns the same empty-message HMAC.
    // Its first 16 bytes must equal the truncated output.
    assertArrayEquals(full.doFinal(), mac.doFinal());
    assertArrayEquals(Arrays.copyOf(full.doFinal(), 16), out);
  }

  /**
   * An XSLT transform whose stylesheet uses the prefix a, which the signed document declares too; it
   * stops when the item reads "stop".
   */
  private Transform xslt() throws Exception {
    // The stylesheet emits text, not XML: the a:n value in square brackets, which is [1] for the
    // sample document. xsl:message with terminate='yes' aborts the whole transformation, which the
    // failure test turns into an exception.
    Document xsl = TestSupport.parse("<xsl:stylesheet version='1.0' xmlns:xsl='" + XSL + "'"
        + " xmlns:a='urn:a'><xsl:output method='text'/><xsl:template match='/'><xsl:if test=\"//a:item='stop'\">"
        + "<xsl:message terminate='yes'>stop</xsl:message></xsl:if>[<xsl:value-of select='//a:item/@a:n'/>]"
        + "</xsl:template></xsl:stylesheet>");
    // The stylesheet element itself is the DOM parameter of the XSLT transform.
    return fac.newTransform(Transform.XSLT, new XSLTTransformParameterSpec(new DOMStructure(xsl.getDocumentElement())));
  }

  @Test
  public void xsltStylesheetWritingAnElementValidates() throws Exception {
    SecretKeySpec hmac = new SecretKeySpec("hmac key".getBytes(), "HMAC");
    Document doc = TestSupport.parse("<root xmlns:x='urn:x'><item Id='i1'>hello</item></root>");
    Element item = (Element) doc.getElementsByTagName("item").item(0);
    // This stylesheet has no xsl:output element and writes an element. Applied to the referenced
    // item it yields <out>hello</out>.
    Document xsl = TestSupport.parse("<xsl:stylesheet version='1.0' xmlns:xsl='" + XSL + "'><xsl:template match='/'>"
        + "<out><xsl:value-of select='.'/></out></xsl:template></xsl:stylesheet>");
    // The reference points at item by its Id and has the XSLT transform as its only transform.
    List references = Collections.singletonList(fac.newReference("#i1", fac.newDigestMethod(DigestMethod.SHA1, null),
        Collections.singletonList(fac.newTransform(Transform.XSLT,
            new XSLTTransformParameterSpec(new DOMStructure(xsl.getDocumentElement())))), null, null));
    DOMSignContext sc = new DOMSignContext(hmac, doc.getDocumentElement());
    // Id is not a declared ID attribute in the parsed document, so it is registered on the context
    // for #i1 to resolve. The validate context needs the same registration.
    sc.setIdAttributeNS(item, null, "Id");
    fac.newXMLSignature(signedInfo(SignatureMethod.HMAC_SHA1, null, references), null).sign(sc);

    DOMValidateContext vc = new DOMValidateContext(hmac, signature(doc));
    vc.setIdAttributeNS(item, null, "Id");
    // cacheReference keeps each reference's digest input after validation, which
    // getDigestInputStream reads below.
    vc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
    XMLSignature signature = fac.unmarshalXMLSignature(vc);
    assertTrue(signature.validate(vc));
    Reference ref = (Reference) signature.getSignedInfo().getReferences().get(0);
    String input = new String(TestSupport.readAll(ref.getDigestInputStream()), "UTF-8");
    // The digest input is compared from just after the first ?>, which skips a leading XML
    // declaration before the element written by the stylesheet.
    assertEquals("<out>hello</out>", input.substring(input.indexOf("?>") + 2).trim());
  }

  @Test
  public void failedXsltTransformationIsReported() throws Exception {
    SecretKeySpec hmac = new SecretKeySpec("hmac key".getBytes(), "HMAC");
    // Signing a document whose item reads stop makes the stylesheet terminate. The failure
    // surfaces as an XMLSignatureException whose direct cause is a TransformException.
    XMLSignatureException e = assertThrows(XMLSignatureException.class, () -> signEnveloped(
        TestSupport.parse(XML.replace("value", "stop")), xslt(), SignatureMethod.HMAC_SHA1, null, hmac, null));
    assertTrue(e.getCause() instanceof TransformException);

    // Signed with the normal text and changed to stop afterwards, so the same abort happens during
    // validation. There it is thrown, not reported as a false result.
    Document doc = signEnveloped(TestSupport.parse(XML), xslt(), SignatureMethod.HMAC_SHA1, null, hmac, null);
    doc.getElementsByTagNameNS("urn:a", "item").item(0).setTextContent("stop");
    e = assertThrows(XMLSignatureException.class, () -> validate(doc, hmac));
    assertTrue(e.getCause() instanceof TransformException);
  }

  @Test
  public void envelopingSignatureWithSignatureProperties() throws Exception {
    KeyPair rsa = TestSupport.keyPair("RSA", 1024);
    Document doc = TestSupport.parse("<container/>");
    // The property content is an element in a foreign namespace, created in the same document.
    Element prop = doc.createElementNS("urn:a", "a:time");
    prop.setTextContent("now");
    // Object obj holds SignatureProperties props with one SignatureProperty p1, whose target #sig
    // names the Id given to the signature below.
    XMLObject object = fac.newXMLObject(Collections.singletonList(fac.newSignatureProperties(Collections.singletonList(
        fac.newSignatureProperty(Collections.singletonList(new DOMStructure(prop)), "#sig", "p1")), "props")),
        "obj", null, null);
    // The reference to #obj has Type XMLObject.TYPE and a SHA-256 digest. It resolves because the
    // object is marshalled inside the signature itself.
    List references = Collections.singletonList(fac.newReference("#obj", fac.newDigestMethod(DigestMethod.SHA256, null),
        null, XMLObject.TYPE, null));
    fac.newXMLSignature(signedInfo(SignatureMethod.RSA_SHA1, null, references), null,
        Collections.singletonList(object), "sig", null).sign(new DOMSignContext(rsa.getPrivate(), doc.getDocumentElement()));
    // Validation runs on a reparsed copy, not on the DOM built while signing.
    assertTrue(validate(TestSupport.reparse(doc), rsa.getPublic()));
  }

  @Test
  public void objectTextIsKept() throws Exception {
    SecretKeySpec hmac = new SecretKeySpec("hmac key".getBytes(), "HMAC");
    Document doc = TestSupport.parse("<container/>");
    // The object's only content is a text node, not an element.
    XMLObject object = fac.newXMLObject(Collections.singletonList(new DOMStructure(doc.createTextNode("some text"))),
        "obj", null, null);
    // This newReference overload takes no transforms, type or id.
    List references = Collections.singletonList(fac.newReference("#obj", fac.newDigestMethod(DigestMethod.SHA1, null)));
    fac.newXMLSignature(signedInfo(SignatureMethod.HMAC_SHA1, null, references), null,
        Collections.singletonList(object), null, null).sign(new DOMSignContext(hmac, doc.getDocumentElement()));

    DOMValidateContext vc = new DOMValidateContext(hmac, signature(TestSupport.reparse(doc)));
    XMLSignature signature = fac.unmarshalXMLSignature(vc);
    assertTrue(signature.validate(vc));
    // After unmarshalling, the text node must come back as exactly one DOMStructure with the same
    // value.
    List content = ((XMLObject) signature.getObjects().get(0)).getContent();
    assertEquals(1, content.size());
    assertEquals("some text", ((DOMStructure) content.get(0)).getNode().getNodeValue());
  }

  @Test
  public void transformParametersOfTheSignedDocumentAreAllMarshalled() throws Exception {
    SecretKeySpec hmac = new SecretKeySpec("hmac key".getBytes(), "HMAC");
    String filter2 = "http://www.w3.org/2002/06/xmldsig-filter2";
    Document doc = TestSupport.parse(XML);
    // params is a detached holder whose children are the two filter XPath elements, created in the
    // document being signed.
    Element params = doc.createElement("params");
    // The filter first intersects with every a:item, then subtracts its text nodes.
    String[][] xpaths = { { "intersect", "//a:item" }, { "subtract", "//a:item/text()" } };
    for (int i = 0; i < xpaths.length; i++) {
      Element xpath = doc.createElementNS(filter2, "f:XPath");
      // Each XPath element carries its own xmlns:f attribute, because createElementNS sets the
      // namespace of the node but adds no declaration attribute.
      xpath.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:f", filter2);
      xpath.setAttributeNS(null, "Filter", xpaths[i][0]);
      xpath.setTextContent(xpaths[i][1]);
      params.appendChild(xpath);
    }
    // Only the first XPath element is passed as the transform parameter. The test expects its
    // following sibling to be marshalled too, giving two XPath elements in the signed document.
    Document signed = signEnveloped(doc, fac.newTransform(Transform.XPATH2, new DOMStructure(params.getFirstChild())),
        SignatureMethod.HMAC_SHA1, null, hmac, null);
    assertEquals(2, signed.getElementsByTagNameNS(filter2, "XPath").getLength());
    assertTrue(validate(signed, hmac));
  }

  @Test
  public void detachedSignatureOverAFile(@TempDir File dir) throws Exception {
    KeyPair rsa = TestSupport.keyPair("RSA", 1024);
    File file = new File(dir, "data.txt");
    // The file is written and closed before signing, so the digest reads its complete content.
    FileOutputStream out = new FileOutputStream(file);
    out.write("detached content".getBytes());
    out.close();
    // Both references name the same file: one by absolute file URI, the other by the relative name
    // data.txt, which resolves against the base URI set on the context.
    List references = Arrays.asList(new Object[] {
      fac.newReference(file.toURI().toString(), fac.newDigestMethod(DigestMethod.SHA1, null)),
      fac.newReference("data.txt", fac.newDigestMethod(DigestMethod.SHA1, null)) });
    Document doc = TestSupport.parse("<container/>");
    DOMSignContext sc = new DOMSignContext(rsa.getPrivate(), doc.getDocumentElement());
    sc.setBaseURI(dir.toURI().toString());
    fac.newXMLSignature(signedInfo(SignatureMethod.RSA_SHA1, null, references), null).sign(sc);

    Document signed = TestSupport.reparse(doc);
    DOMValidateContext vc = new DOMValidateContext(rsa.getPublic(), signature(signed));
    // The base URI must be set on the validate context as well, or the relative reference could
    // not be dereferenced.
    vc.setBaseURI(dir.toURI().toString());
    assertTrue(fac.unmarshalXMLSignature(vc).validate(vc));
  }

  @Test
  public void keySelectorTakesTheKeyFromKeyInfo() throws Exception {
    KeyPair rsa = TestSupport.keyPair("RSA", 1024);
    KeyPair dsa = TestSupport.keyPair("DSA", 1024);
    KeyPair ec = TestSupport.p192KeyPair();
    // Each of the next four signatures carries only a KeyValue or an X509 certificate, so
    // validation succeeds only with the key that KeySelectorImpl extracts from it.
    assertTrue(validateWithKeySelector(signEnveloped(SignatureMethod.RSA_SHA1, null, rsa.getPrivate(),
        kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(rsa.getPublic()))))));
    assertTrue(validateWithKeySelector(signEnveloped(SignatureMethod.DSA_SHA1, null, dsa.getPrivate(),
        kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(dsa.getPublic()))))));
    assertTrue(validateWithKeySelector(signEnveloped(XmldsigMore.SIGNATURE_ECDSA_SHA1, null, ec.getPrivate(),
        kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(ec.getPublic()))))));
    // Signed with TestSupport.certificateKey and validated with the key taken from
    // TestSupport.certificate in X509Data.
    assertTrue(validateWithKeySelector(signEnveloped(SignatureMethod.RSA_SHA1, null, TestSupport.certificateKey(),
        kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(TestSupport.certificate())))))));

    // a RetrievalMethod to a KeyValue elsewhere in the document
    Document doc = TestSupport.parse(XML);
    // A KeyValue is marshalled under the document element, outside the signature, and given the Id
    // kv. That makes it part of the data the enveloped reference covers.
    kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(rsa.getPublic()))).marshal(
        new DOMStructure(doc.getDocumentElement()), null);
    ((Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyValue").item(0)).setAttributeNS(null, "Id", "kv");
    // The signature's KeyInfo holds only a RetrievalMethod pointing at #kv.
    Document signed = signEnveloped(doc, SignatureMethod.RSA_SHA1, null, rsa.getPrivate(),
        kif.newKeyInfo(Collections.singletonList(kif.newRetrievalMethod("#kv"))));
    DOMValidateContext vc = new DOMValidateContext(new KeySelectorImpl(), signature(signed));
    // The kv Id is registered again on the reparsed document so the RetrievalMethod URI can
    // resolve during key selection.
    vc.setIdAttributeNS((Element) signed.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyValue").item(0), null, "Id");
    assertTrue(fac.unmarshalXMLSignature(vc).validate(vc));

    // no usable key
    Document noKey = signEnveloped(SignatureMethod.RSA_SHA1, null, rsa.getPrivate(),
        kif.newKeyInfo(Collections.singletonList(kif.newKeyName("unknown"))));
    // A KeyName the selector cannot resolve makes it return null, and validate turns that into an
    // exception with this exact message.
    XMLSignatureException e = assertThrows(XMLSignatureException.class, () -> validateWithKeySelector(noKey));
    assertEquals("Failed to select key. KeySelector returned 'null'.", e.getMessage());

    // a RetrievalMethod that points to itself
    Document loop = signEnveloped(SignatureMethod.RSA_SHA1, null, rsa.getPrivate(),
        kif.newKeyInfo(Collections.singletonList(kif.newRetrievalMethod("#rm"))));
    // The Id is added after signing. KeyInfo lies inside the Signature element, which the
    // enveloped transform removes, so the digest is unaffected, but #rm now names the
    // RetrievalMethod itself.
    Element rm = (Element) loop.getElementsByTagNameNS(XMLSignature.XMLNS, "RetrievalMethod").item(0);
    rm.setAttributeNS(null, "Id", "rm");
    DOMValidateContext loopContext = new DOMValidateContext(new KeySelectorImpl(), signature(loop));
    loopContext.setIdAttributeNS(rm, null, "Id");
    // Following #rm lands on the same RetrievalMethod. The selector detects this and throws a
    // KeySelectorException, which validate wraps.
    e = assertThrows(XMLSignatureException.class, () -> fac.unmarshalXMLSignature(loopContext).validate(loopContext));
    assertTrue(e.getCause() instanceof KeySelectorException);
    assertEquals("RetrievalMethod '#rm' leads back to itself.", e.getCause().getMessage());
  }

  /**
   * Follows getCause to the innermost throwable and returns e itself when it has no cause.
   */
  private static Throwable rootCause(Throwable e) {
    while (e.getCause() != null)
      e = e.getCause();
    return e;
  }

  @Test
  public void delegationProvider() throws Exception {
    KeyPair rsa = TestSupport.keyPair("RSA", 1024);
    try {
      // Routes the SHA1withRSA Signature behind RSA_SHA1 to SunRsaSign. The setting goes through a
      // static method, so the finally block sets the entry back to null even when an assertion
      // fails.
      XSecProvider.setDelegationProvider("Signature.SHA1withRSA", "SunRsaSign");
      assertTrue(validate(signEnveloped(SignatureMethod.RSA_SHA1, null, rsa.getPrivate(), null), rsa.getPublic()));
      // a provider without SHA1withRSA, and an unknown one
      XSecProvider.setDelegationProvider("Signature.SHA1withRSA", "SunEC");
      // SunEC has no SHA1withRSA, so signing fails, and the innermost cause carries this exact
      // no-such-algorithm message.
      XMLSignatureException e = assertThrows(XMLSignatureException.class,
          () -> signEnveloped(SignatureMethod.RSA_SHA1, null, rsa.getPrivate(), null));
      assertEquals("no such algorithm: SHA1withRSA for provider SunEC", rootCause(e).getMessage());
      // A provider name that is not registered ends in a NoSuchProviderException at the root of
      // the cause chain.
      XSecProvider.setDelegationProvider("Signature.SHA1withRSA", "NoSuchProvider");
      e = assertThrows(XMLSignatureException.class,
          () -> signEnveloped(SignatureMethod.RSA_SHA1, null, rsa.getPrivate(), null));
      assertTrue(rootCause(e) instanceof NoSuchProviderException);
    } finally {
      XSecProvider.setDelegationProvider("Signature.SHA1withRSA", null);
    }
  }
}
