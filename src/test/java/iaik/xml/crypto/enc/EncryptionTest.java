/*
 * Exercises XML encryption through the DOM XMLEncryptionFactory. It covers element and content
 * encryption of part of a document with several ciphers, and octet-stream encryption including
 * empty input and a prefixed KeySize. It also covers key transport and key wrap through
 * EncryptedKey, a CipherReference to a file, EncryptionProperties, a DH AgreementMethod and
 * malformed input. Octet tests mostly go through encryptOctets, which appends an EncryptedData
 * under a fresh <doc/> and reparses; unmarshal then finds the first EncryptedData or EncryptedKey,
 * and decrypt reads the whole plaintext stream. Some tests call the provider's Cipher objects
 * directly, looked up by algorithm URI.
 */
package iaik.xml.crypto.enc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPublicKeySpec;
import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.XmldsigMore;
import iaik.xml.crypto.alg.cipher.RSAOAEPParameterSpec;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.EncryptionProperty;
import javax.xml.crypto.enc.ReferenceType;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.XMLEncryptionFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EncryptionTest {

  static {
    // Runs at class load, before the instance fields look up the DOM encryption and KeyInfo
    // factories.
    TestSupport.install();
  }

  private static final String XENC = EncryptedType.XMLNS;

  /**
   * Default namespace urn:d plus prefixed urn:p. secret carries a prefixed attribute, text and a
   * child element, so both element and content encryption have mixed content to restore.
   */
  private static final String XML = "<doc xmlns='urn:d' xmlns:p='urn:p'><p:secret p:a='1'>text<b>more</b></p:secret><other/></doc>";

  private static final byte[] PLAIN = "some octets".getBytes();

  private final XMLEncryptionFactory fac = XMLEncryptionFactory.getInstance("DOM");

  private final KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");

  /**
   * Builds a deterministic key in which byte i is i*7+1 cast to a byte, for example 1, 8, 15 for i
   * = 0, 1, 2. Two calls with the same length give equal keys, which lets tests build the wrapping
   * and unwrapping keys with separate calls.
   */
  private static SecretKeySpec key(String algorithm, int length) {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++)
      bytes[i] = (byte) (i * 7 + 1);
    return new SecretKeySpec(bytes, algorithm);
  }

  /**
   * Serializes the document and passes the bytes through inclusive canonicalization, so documents
   * are compared as canonical strings. transform needs an XMLCryptoContext, supplied here as a
   * DOMValidateContext on the document.
   */
  private static String canonical(Document doc) throws Exception {
    return new String(TestSupport.readAll(((OctetStreamData) XMLSignatureFactory.getInstance("DOM")
        .newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null)
        .transform(new OctetStreamData(new ByteArrayInputStream(TestSupport.serialize(doc).getBytes("UTF-8"))),
            new DOMValidateContext(key("AES", 16), doc))).getOctetStream()), "UTF-8");
  }

  private static Element element(Document doc, String namespace, String localName) {
    return (Element) doc.getElementsByTagNameNS(namespace, localName).item(0);
  }

  private EncryptionMethod method(String algorithm) throws Exception {
    return fac.newEncryptionMethod(algorithm, null, null);
  }

  /** The unmarshalled EncryptedData or EncryptedKey of the document. */
  private EncryptedType unmarshal(Document doc, String localName, KeySelector ks) throws Exception {
    // Unmarshals from the first element with that local name in the xenc namespace. The selector
    // is null where a test gives the key only at decryption.
    return fac.unmarshalEncryptedType(new DOMDecryptContext(ks, element(doc, XENC, localName)));
  }

  /** Encrypts an octet stream into an EncryptedData appended to a document, serialized and parsed. */
  private Document encryptOctets(EncryptionMethod method, KeyInfo keyInfo, Key key) throws Exception {
    return encryptOctets(PLAIN, method, keyInfo, key);
  }

  private Document encryptOctets(byte[] plain, EncryptionMethod method, KeyInfo keyInfo, Key key) throws Exception {
    Document doc = TestSupport.parse("<doc/>");
    // The octet input has MIME type text/plain, and the key comes from a singleton selector.
    fac.newEncryptedData(new ToBeEncryptedOctetStream(new ByteArrayInputStream(plain), null, "text/plain", null),
        method, keyInfo, null, null).encrypt(new DOMEncryptContext(KeySelector.singletonKeySelector(key),
        doc.getDocumentElement()));
    return TestSupport.reparse(doc);
  }

  /**
   * Decrypts with a fresh context on the given element and reads the whole output stream.
   */
  private static byte[] decrypt(EncryptedType encryptedType, Element element, KeySelector ks) throws Exception {
    return TestSupport.readAll(encryptedType.decrypt(new DOMDecryptContext(ks, element)));
  }

  @Test
  public void elementAndContentEncryption() throws Exception {
    // Each row pairs an algorithm with a key of matching length: 16, 24 and 32 bytes for AES-128,
    // 192 and 256, 24 bytes for triple DES and 16 bytes for ARCFOUR.
    Object[][] algorithms = { { "http://www.w3.org/2001/04/xmlenc#aes128-cbc", key("AES", 16) },
      { "http://www.w3.org/2001/04/xmlenc#aes192-cbc", key("AES", 24) },
      { "http://www.w3.org/2001/04/xmlenc#aes256-cbc", key("AES", 32) },
      { "http://www.w3.org/2001/04/xmlenc#tripledes-cbc", key("DESede", 24) },
      { XmldsigMore.ENCRYPTION_ARCFOUR, key("ARCFOUR", 16) } };
    // Canonical form of the untouched document, which each decrypted document must match.
    String original = canonical(TestSupport.parse(XML));
    String[] types = { EncryptedType.ELEMENT, EncryptedType.CONTENT };
    for (int i = 0; i < algorithms.length; i++) {
      for (int t = 0; t < types.length; t++) {
        Document doc = TestSupport.parse(XML);
        Element secret = element(doc, "urn:p", "secret");
        KeySelector ks = KeySelector.singletonKeySelector((Key) algorithms[i][1]);
        // secret is canonicalized inclusively before encryption, and types[t] chooses whether the
        // element itself or only its content is encrypted.
        DOMToBeEncryptedXML tbe = new DOMToBeEncryptedXML(secret, fac.newCanonicalizationMethod(
            CanonicalizationMethod.INCLUSIVE, null), types[t], null, null);
        fac.newEncryptedData(tbe, method((String) algorithms[i][0]), null, null, null).encrypt(
            types[t] == EncryptedType.ELEMENT ? new DOMEncryptContext(ks, secret.getParentNode(), secret)
                : new DOMEncryptContext(ks, secret));

        Document encrypted = TestSupport.reparse(doc);
        // No plaintext text may remain in the serialized encrypted document.
        assertFalse(TestSupport.serialize(encrypted).contains("text"));
        Element ed = element(encrypted, XENC, "EncryptedData");
        assertEquals(types[t] == EncryptedType.ELEMENT ? "doc" : "secret", ed.getParentNode().getLocalName());
        ((EncryptedDataImpl) unmarshal(encrypted, "EncryptedData", ks)).decryptAndReplace(new DOMDecryptContext(ks, ed));
        // The message names the algorithm and type of a failing combination.
        assertEquals(original, canonical(encrypted), algorithms[i][0] + " " + types[t]);
      }
    }
  }

  @Test
  public void octetStreamEncryption() throws Exception {
    SecretKeySpec key = key("AES", 16);
    Document doc = encryptOctets(method("http://www.w3.org/2001/04/xmlenc#aes128-cbc"), null, key);
    EncryptedType ed = unmarshal(doc, "EncryptedData", KeySelector.singletonKeySelector(key));
    // The MIME type set on the ToBeEncryptedOctetStream comes back from the unmarshalled
    // EncryptedData.
    assertEquals("text/plain", ed.getMimeType());
    assertArrayEquals(PLAIN, decrypt(ed, element(doc, XENC, "EncryptedData"), KeySelector.singletonKeySelector(key)));
  }

  @Test
  public void prefixedKeySize() throws Exception {
    SecretKeySpec key = key("AES", 16);
    Document doc = TestSupport.parse("<doc/>");
    DOMEncryptContext ctx = new DOMEncryptContext(KeySelector.singletonKeySelector(key), doc.getDocumentElement());
    // With the xenc prefix registered, KeySize must be written as xenc:KeySize, which is checked
    // on the reparsed node name.
    ctx.putNamespacePrefix(XENC, "xenc");
    fac.newEncryptedData(new ToBeEncryptedOctetStream(new ByteArrayInputStream(PLAIN)), fac.newEncryptionMethod(
        "http://www.w3.org/2001/04/xmlenc#aes128-cbc", 128, null), null, null, null).encrypt(ctx);
    Document reparsed = TestSupport.reparse(doc);
    assertEquals("xenc:KeySize", element(reparsed, XENC, "KeySize").getNodeName());
    // Unmarshalled with no selector; the key is supplied only for decryption.
    EncryptedType ed = unmarshal(reparsed, "EncryptedData", null);
    assertEquals(Integer.valueOf(128), ed.getEncryptionMethod().getKeySize());
    assertArrayEquals(PLAIN, decrypt(ed, element(reparsed, XENC, "EncryptedData"), KeySelector.singletonKeySelector(key)));
  }

  @Test
  public void emptyOctetStreamEncryption() throws Exception {
    SecretKeySpec key = key("AES", 16);
    // Zero-length input still produces output: AES-CBC pads it to one 16-byte block, and with the
    // 16-byte IV the decoded CipherValue is 32 bytes.
    Document doc = encryptOctets(new byte[0], method("http://www.w3.org/2001/04/xmlenc#aes128-cbc"), null, key);
    // the IV and one block of padding
    assertEquals(32, Base64.getMimeDecoder().decode(element(doc, XENC, "CipherValue").getTextContent()).length);
    EncryptedType ed = unmarshal(doc, "EncryptedData", KeySelector.singletonKeySelector(key));
    assertArrayEquals(new byte[0], decrypt(ed, element(doc, XENC, "EncryptedData"), KeySelector.singletonKeySelector(key)));
  }

  /** The cipher of the provider for an algorithm URI, used directly. */
  private static Cipher cipher(String algorithm) throws Exception {
    // The transformation name is the URL-encoded URI, because a raw URI would be split at its
    // slashes as algorithm/mode/padding.
    return Cipher.getInstance(URLEncoder.encode(algorithm, "UTF-8"));
  }

  @Test
  public void blockCipherEncryptsMessageAfterMessage() throws Exception {
    SecretKeySpec key = key("AES", 16);
    Cipher encrypt = cipher("http://www.w3.org/2001/04/xmlenc#aes128-cbc");
    encrypt.init(Cipher.ENCRYPT_MODE, key);
    Cipher decrypt = cipher("http://www.w3.org/2001/04/xmlenc#aes128-cbc");
    decrypt.init(Cipher.DECRYPT_MODE, key);
    // Two rounds check that, after doFinal, both Cipher objects are ready for another message
    // without re-init. A fresh decryptor must also handle each cipher text, since the IV travels
    // inside it.
    for (int i = 0; i < 2; i++) {
      // each cipher text starts with its IV
      byte[] cipherText = encrypt.doFinal(PLAIN);
      Cipher fresh = cipher("http://www.w3.org/2001/04/xmlenc#aes128-cbc");
      fresh.init(Cipher.DECRYPT_MODE, key);
      assertArrayEquals(PLAIN, fresh.doFinal(cipherText));
      assertArrayEquals(PLAIN, decrypt.doFinal(cipherText));
    }
  }

  @Test
  public void keyWrapCiphersTakeTheirInputInParts() throws Exception {
    SecretKeySpec kek = key("DESede", 24);
    byte[] key = key("DESede", 24).getEncoded();
    Cipher wrap = cipher("http://www.w3.org/2001/04/xmlenc#kw-tripledes");
    wrap.init(Cipher.ENCRYPT_MODE, kek);
    // input is a copy, so the assertion below detects any change doFinal makes to the caller's
    // array.
    byte[] input = key.clone();
    byte[] wrapped = wrap.doFinal(input);
    assertArrayEquals(key, input);
    // Re-initialised, then fed through update followed by a doFinal with no argument, giving a
    // second wrapping of the same key.
    wrap.init(Cipher.ENCRYPT_MODE, kek);
    wrap.update(key);
    byte[] wrappedInParts = wrap.doFinal();

    Cipher unwrap = cipher("http://www.w3.org/2001/04/xmlenc#kw-tripledes");
    unwrap.init(Cipher.DECRYPT_MODE, kek);
    // Wrapped bytes are copied at offset 8 of a larger buffer to check that the offset and length
    // arguments of doFinal are honoured.
    byte[] buffer = new byte[wrapped.length + 8];
    System.arraycopy(wrapped, 0, buffer, 8, wrapped.length);
    assertArrayEquals(key, unwrap.doFinal(buffer, 8, wrapped.length));
    // The second unwrap feeds 16 bytes through update and the rest through doFinal. Both wrappings
    // must unwrap to key whether or not they are equal.
    unwrap.update(wrappedInParts, 0, 16);
    assertArrayEquals(key, unwrap.doFinal(wrappedInParts, 16, wrappedInParts.length - 16));

    Cipher aesWrap = cipher("http://www.w3.org/2001/04/xmlenc#kw-aes128");
    aesWrap.init(Cipher.ENCRYPT_MODE, key("AES", 16));
    // The 24-byte key is wrapped with AES through update, then doFinal with no input.
    aesWrap.update(key);
    Cipher aesUnwrap = cipher("http://www.w3.org/2001/04/xmlenc#kw-aes128");
    aesUnwrap.init(Cipher.DECRYPT_MODE, key("AES", 16));
    assertArrayEquals(key, aesUnwrap.doFinal(aesWrap.doFinal()));
  }

  @Test
  public void keyTransportAndKeyWrap() throws Exception {
    KeyPair rsa = TestSupport.keyPair("RSA", 1024);
    SecretKeySpec aes = key("AES", 16);
    // Rows hold the key-encryption method, the key that wraps aes and the key that unwraps it: an
    // RSA public and private pair for transport, and equal symmetric keys for wrap. OAEP carries
    // SHA-1 and a three-byte OAEP parameter.
    Object[][] keyMethods = {
      { fac.newEncryptionMethod("http://www.w3.org/2001/04/xmlenc#rsa-1_5", null, null), rsa.getPublic(), rsa.getPrivate() },
      { fac.newEncryptionMethod("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", null,
          new RSAOAEPParameterSpec(DigestMethod.SHA1, new byte[] { 1, 2, 3 })), rsa.getPublic(), rsa.getPrivate() },
      { method("http://www.w3.org/2001/04/xmlenc#kw-aes128"), key("AES", 16), key("AES", 16) },
      { method("http://www.w3.org/2001/04/xmlenc#kw-aes192"), key("AES", 24), key("AES", 24) },
      { method("http://www.w3.org/2001/04/xmlenc#kw-aes256"), key("AES", 32), key("AES", 32) },
      { method("http://www.w3.org/2001/04/xmlenc#kw-tripledes"), key("DESede", 24), key("DESede", 24) } };
    for (int i = 0; i < keyMethods.length; i++) {
      EncryptedKey ek = fac.newEncryptedKey(new ToBeEncryptedKey(aes), (EncryptionMethod) keyMethods[i][0], null,
          null, null, null, null, null);
      // Encrypted with no parent node, so the EncryptedKey is not placed in a document here. It is
      // then marshalled inside the KeyInfo of the EncryptedData.
      ek.encrypt(new DOMEncryptContext(KeySelector.singletonKeySelector((Key) keyMethods[i][1]), null));
      Document doc = encryptOctets(method("http://www.w3.org/2001/04/xmlenc#aes128-cbc"),
          kif.newKeyInfo(Collections.singletonList(ek)), aes);

      final Key kek = (Key) keyMethods[i][2];
      // This selector ignores hints, purpose and method and returns the key-encryption key on
      // every call. Decrypting the EncryptedData needs it to unwrap aes from the embedded
      // EncryptedKey.
      KeySelector ks = new KeySelectorImpl() {
        protected KeySelectorResult select(KeyInfoHints hints, Purpose purpose, AlgorithmMethod method,
            XMLCryptoContext context) {
          return new KeySelectorResultImpl(kek);
        }
      };
      assertArrayEquals(PLAIN, decrypt(unmarshal(doc, "EncryptedData", ks), element(doc, XENC, "EncryptedData"), ks));
    }

    // a detached EncryptedKey
    Document doc = TestSupport.parse("<doc/>");
    // A detached EncryptedKey with a DataReference to #ed, a carried key name, a recipient and Id
    // ek, each read back after the reparse.
    fac.newEncryptedKey(new ToBeEncryptedKey(aes), method("http://www.w3.org/2001/04/xmlenc#kw-aes128"), null, null,
        Collections.singletonList(fac.newDataReference("#ed", null)), "carried", "recipient", "ek").encrypt(
        new DOMEncryptContext(KeySelector.singletonKeySelector(key("AES", 16)), doc.getDocumentElement()));
    EncryptedKey ek = (EncryptedKey) unmarshal(TestSupport.reparse(doc), "EncryptedKey", null);
    assertEquals("ek", ek.getId());
    assertEquals("carried", ek.getCarriedKeyName());
    assertEquals("recipient", ek.getRecipient());
    assertEquals("#ed", ((ReferenceType) ek.getReferenceList().get(0)).getURI());
  }

  @Test
  public void cipherReference(@TempDir File dir) throws Exception {
    SecretKeySpec key = key("AES", 16);
    File file = new File(dir, "cipher.b64");
    // The cipher text is stored in the file as base64, so the CipherReference decodes it with a
    // Base64 transform when it is read.
    List transforms = Collections.singletonList(XMLSignatureFactory.getInstance("DOM").newTransform(Transform.BASE64,
        (TransformParameterSpec) null));
    EncryptedData ed = fac.newEncryptedData(new ToBeEncryptedOctetStream(new ByteArrayInputStream(PLAIN)),
        method("http://www.w3.org/2001/04/xmlenc#aes128-cbc"), null, null, null,
        fac.newCipherReference(file.toURI().toString(), transforms));
    Document doc = TestSupport.parse("<doc/>");
    ed.encrypt(new DOMEncryptContext(KeySelector.singletonKeySelector(key), doc.getDocumentElement()));
    // The file is written from getCipherText only after encryption. It must exist before
    // decryption dereferences the URI.
    FileOutputStream out = new FileOutputStream(file);
    out.write(Base64.getMimeEncoder().encode(TestSupport.readAll(ed.getCipherText())));
    out.close();

    Document encrypted = TestSupport.reparse(doc);
    assertArrayEquals(PLAIN, decrypt(unmarshal(encrypted, "EncryptedData", null), element(encrypted, XENC, "EncryptedData"),
        KeySelector.singletonKeySelector(key)));
  }

  @Test
  public void encryptionProperties() throws Exception {
    Document doc = TestSupport.parse("<doc/>");
    Element content = doc.createElementNS("urn:p", "p:info");
    content.setTextContent("value");
    // The xml:lang attribute is passed in the attributes map under the key lang and read back
    // under the same key.
    org.w3c.dom.Attr lang = doc.createAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang");
    lang.setValue("en");
    EncryptionProperties props = fac.newEncryptionProperties(Collections.singletonList(fac.newEncryptionProperty(
        Collections.singletonList(new DOMStructure(content)), "#ed", "prop", Collections.singletonMap("lang", lang))),
        "props");
    SecretKeySpec key = key("AES", 16);
    // The Id ed on the EncryptedData is what the property's target #ed refers to.
    fac.newEncryptedData(new ToBeEncryptedOctetStream(new ByteArrayInputStream(PLAIN)),
        method("http://www.w3.org/2001/04/xmlenc#aes128-cbc"), null, props, "ed").encrypt(
        new DOMEncryptContext(KeySelector.singletonKeySelector(key), doc.getDocumentElement()));

    EncryptionProperties unmarshalled = unmarshal(TestSupport.reparse(doc), "EncryptedData", null).getEncryptionProperties();
    assertEquals("props", unmarshalled.getId());
    EncryptionProperty prop = (EncryptionProperty) unmarshalled.getProperties().get(0);
    assertEquals("prop", prop.getId());
    assertEquals("#ed", prop.getTarget());
    assertEquals("en", ((org.w3c.dom.Attr) prop.getAttributes().get("lang")).getValue());
    assertEquals("value", ((DOMStructure) prop.getContent().get(0)).getNode().getTextContent());
  }

  @Test
  public void agreementMethod() throws Exception {
    // These values only need to survive marshalling; no agreement is computed from them. The ESDH
    // spec adds a seed of {5} and a pgen counter of 7, and the counter is checked after
    // unmarshalling.
    BigInteger p = new BigInteger("23"), q = new BigInteger("11"), g = new BigInteger("4"), y = new BigInteger("9");
    Key dhKey = KeyFactory.getInstance("ESDH", "IAIK").generatePublic(new ESDHPublicKeySpec(y, p, q, g, new byte[] { 5 }, 7));
    // KA-Nonce {1, 2}, an originator KeyInfo holding the DH key value, and a recipient KeyInfo
    // holding a key name.
    AgreementMethod am = fac.newAgreementMethod("http://www.w3.org/2001/04/xmlenc#dh", new byte[] { 1, 2 },
        kif.newKeyInfo(Collections.singletonList(kif.newKeyValue((DHPublicKey) dhKey))),
        kif.newKeyInfo(Collections.singletonList(kif.newKeyName("recipient"))), null);
    Document doc = TestSupport.parse("<doc/>");
    kif.newKeyInfo(Collections.singletonList(am)).marshal(new DOMStructure(doc.getDocumentElement()), null);

    Document reparsed = TestSupport.reparse(doc);
    // the DHKeyValue of the originator, in the xenc namespace like its children
    assertEquals("OriginatorKeyInfo", element(reparsed, XENC, "DHKeyValue").getParentNode().getParentNode().getLocalName());
    AgreementMethod unmarshalled = (AgreementMethod) kif.unmarshalKeyInfo(new DOMStructure(reparsed
        .getDocumentElement().getFirstChild())).getContent().get(0);
    assertEquals("http://www.w3.org/2001/04/xmlenc#dh", unmarshalled.getAlgorithm());
    assertArrayEquals(new byte[] { 1, 2 }, unmarshalled.getKANonce());
    DHPublicKey originator = (DHPublicKey) ((KeyValue) ((KeyInfo) unmarshalled.getOriginatorKeyInfo()).getContent()
        .get(0)).getPublicKey();
    assertEquals(y, originator.getY());
    assertEquals(p, originator.getParams().getP());
    assertEquals(g, originator.getParams().getG());
    assertEquals(7, ((ESDHParameterSpec) originator.getParams()).getPGenCounter());
    // The recipient KeyInfo comes back as the provider's DOMStructure, and only its local name is
    // checked.
    assertEquals("RecipientKeyInfo", ((iaik.xml.crypto.dom.DOMStructure) unmarshalled.getRecipientKeyInfo()).getLocalName());
  }

  @Test
  public void errors() throws Exception {
    // CipherData is missing, which makes unmarshalling both an EncryptedData and, after the
    // renaming, an EncryptedKey fail.
    String noCipherData = "<EncryptedData xmlns='" + XENC + "'><EncryptionMethod Algorithm='" + XENC + "aes128-cbc'/></EncryptedData>";
    assertThrows(MarshalException.class, () -> unmarshal(TestSupport.parse(noCipherData), "EncryptedData", null));
    assertThrows(MarshalException.class, () -> unmarshal(TestSupport.parse(noCipherData.replaceAll("EncryptedData",
        "EncryptedKey")), "EncryptedKey", null));

    Document doc = encryptOctets(method("http://www.w3.org/2001/04/xmlenc#aes128-cbc"), null, key("AES", 16));
    // The document was encrypted with no KeyInfo, so KeySelectorImpl finds no key and decrypt
    // throws XMLEncryptionException.
    KeySelector noKey = new KeySelectorImpl();
    assertThrows(XMLEncryptionException.class, () -> unmarshal(doc, "EncryptedData", noKey).decrypt(
        new DOMDecryptContext(noKey, element(doc, XENC, "EncryptedData"))));
  }
}
