/*
 * Runs a sign-then-verify and an encrypt-then-decrypt round trip on one XML file, with every
 * result going through a file on disk. One RSA key pair links all steps: its private key signs,
 * its public key goes into the KeyValue and wraps the AES key, and its private key unwraps that
 * AES key again. The helpers parse, write and canonical do the file input and output and the final
 * comparison. The provider registration has to come before any factory lookup.
 */
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.enc.EncryptedDataImpl;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLEncryptionFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Signs an XML file enveloped with a new RSA key, writes the signed document next to it, reads
 * that file back and validates the signature with the key in its KeyInfo. Then encrypts the first
 * child element of the input, writes that document, reads it back, decrypts it and compares it
 * with the input.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // Inserting at position 1 makes this provider the first choice for the DOM signature and
    // encryption factories; the IAIK provider is appended last and serves only the algorithms no
    // earlier provider offers.
    Security.insertProviderAt(new XSecProvider(), 1);
    Security.addProvider(new iaik.security.provider.IAIK());
    // The first argument is required; running without arguments throws
    // ArrayIndexOutOfBoundsException here.
    File input = new File(args[0]);

    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair rsa = kpg.generateKeyPair();

    // sign
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");
    Document doc = parse(input);
    // The empty reference URI selects the whole document, and the enveloped transform removes the
    // Signature element before digesting, so adding the signature does not change the digest.
    SignedInfo signedInfo = fac.newSignedInfo(
        fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
        Collections.singletonList(fac.newReference("", fac.newDigestMethod(DigestMethod.SHA1, null),
            Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null)));
    KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(rsa.getPublic())));
    // With the document element as parent, the Signature element is appended as its last child.
    fac.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(rsa.getPrivate(), doc.getDocumentElement()));
    // For example, /data/a.xml gives /data/signed-a.xml; for a bare name like a.xml the parent is
    // null and the file lands in the working directory.
    File signedFile = new File(input.getParentFile(), "signed-" + input.getName());
    write(doc, signedFile);

    // validate what was written
    Document signed = parse(signedFile);
    DOMValidateContext vc = new DOMValidateContext(new KeySelectorImpl(),
        signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
    // A digest or signature mismatch prints false here rather than throwing.
    System.out.println("Signature in " + signedFile + " valid: " + fac.unmarshalXMLSignature(vc).validate(vc));

    // encrypt the first child element with a new AES key, carried in an EncryptedKey under RSA-OAEP
    XMLEncryptionFactory efac = XMLEncryptionFactory.getInstance("DOM");
    KeyGenerator kg = KeyGenerator.getInstance("AES");
    kg.init(128);
    SecretKey aes = kg.generateKey();
    // The EncryptedKey must be encrypted with the RSA public key before it is placed in the
    // EncryptedData's KeyInfo below.
    EncryptedKey encryptedKey = efac.newEncryptedKey(new ToBeEncryptedKey(aes),
        efac.newEncryptionMethod("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", null, null), null, null, null,
        null, null, null);
    encryptedKey.encrypt(new DOMEncryptContext(KeySelector.singletonKeySelector(rsa.getPublic()), null));
    // The input is parsed again because doc now holds the Signature element, which must not go
    // into the ciphertext.
    doc = parse(input);
    // The document element needs at least one child element; the loop skips leading text and
    // comment nodes such as indentation.
    Node element = doc.getDocumentElement().getFirstChild();
    while (!(element instanceof Element))
      element = element.getNextSibling();
    efac.newEncryptedData(new DOMToBeEncryptedXML((Element) element,
        efac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, null), EncryptedType.ELEMENT, null, null),
        efac.newEncryptionMethod("http://www.w3.org/2001/04/xmlenc#aes128-cbc", null, null),
        kif.newKeyInfo(Collections.singletonList(encryptedKey)), null, null)
        .encrypt(new DOMEncryptContext(KeySelector.singletonKeySelector(aes), element.getParentNode(), element));
    File encryptedFile = new File(input.getParentFile(), "encrypted-" + input.getName());
    write(doc, encryptedFile);

    // decrypt what was written; the key selector hands out the RSA key for the EncryptedKey
    Document encrypted = parse(encryptedFile);
    // Every request gets the RSA private key, whatever the hints say; the AES key is then
    // recovered by unwrapping the EncryptedKey with it.
    KeySelector keySelector = new KeySelectorImpl() {
      protected KeySelectorResult select(KeyInfoHints hints, Purpose purpose, AlgorithmMethod method,
          XMLCryptoContext context) {
        return new KeySelectorResultImpl(rsa.getPrivate());
      }
    };
    DOMDecryptContext dc = new DOMDecryptContext(keySelector,
        (Element) encrypted.getElementsByTagNameNS(EncryptedType.XMLNS, "EncryptedData").item(0));
    ((EncryptedDataImpl) efac.unmarshalEncryptedType(dc)).decryptAndReplace(dc);
    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    // Both sides are canonicalized before comparing, so differences in serialization such as
    // attribute order or empty-element form do not count as a mismatch.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(encrypted), new StreamResult(decrypted));
    System.out.println("Decrypted " + encryptedFile + " equals the input: " + canonical(fac,
        new ByteArrayInputStream(decrypted.toByteArray())).equals(canonical(fac, new FileInputStream(input))));
  }

  /**
   * Applies inclusive canonicalization to a raw byte stream and decodes the result as UTF-8, the
   * encoding canonical XML is defined to use.
   */
  static String canonical(XMLSignatureFactory fac, InputStream in) throws Exception {
    OctetStreamData data = (OctetStreamData) fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
        (C14NMethodParameterSpec) null).transform(new OctetStreamData(in), null);
    return new String(data.getOctetStream().readAllBytes(), "UTF-8");
  }

  static Document parse(File file) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for the getElementsByTagNameNS lookups of Signature and
    // EncryptedData to find anything.
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(file);
  }

  static void write(Node node, File file) throws Exception {
    OutputStream out = new FileOutputStream(file);
    // The default transformer is an identity transform, so the node is written out as XML without
    // changes.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
    out.close();
  }
}
