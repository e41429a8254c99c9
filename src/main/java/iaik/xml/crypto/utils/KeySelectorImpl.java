/*
 * Picks the key for an XML signature or encryption operation from a KeyInfo. The public
 * select(KeyInfo, ...) first sorts the KeyInfo children into a KeyInfoHints object, which also
 * follows RetrievalMethods by dereferencing and unmarshalling their targets. It then tries the
 * hints in a fixed order through the protected select overloads, each of which returns null when
 * it yields no key so that the next source is tried. When the method's algorithm has a KeyFactory,
 * public keys come from KeyValue, then X509Data, then a raw certificate, for VERIFY or ENCRYPT
 * only; otherwise an EncryptedKey is decrypted or an AgreementMethod consulted. Keys are returned
 * in KeySelectorResultImpl or X509KeySelectorResultImpl.
 */
package iaik.xml.crypto.utils;

import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.keyinfo.RetrievalMethodImpl;
import iaik.xml.crypto.dsig.keyinfo.X509IssuerSerialImpl;
import iaik.xml.crypto.dsig.keyinfo.X509IssuerSerialType;
import iaik.xml.crypto.enc.EncryptedKeyImpl;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Each protected select overload handles one kind of KeyInfo content and can be overridden; the
 * KeyInfoHints overload is the last resort, tried when none of the others yields a result.
 */
public class KeySelectorImpl extends KeySelector {

  /**
   * Fallback called with the collected hints when no specific source matched, and with null when
   * the KeyInfo itself is null; it returns null, so selection then yields no key unless a subclass
   * overrides it.
   */
  protected KeySelectorResult select(KeyInfoHints keyInfoHints, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
    return null;
  }

  /**
   * Returns the certificate's public key translated by the KeyFactory of the method's algorithm,
   * so an unknown algorithm name or a key whose type the factory rejects yields null rather than
   * an exception.
   */
  protected KeySelectorResult select(X509Certificate cert, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
    if (cert != null) {
      PublicKey pub;
      try {
        pub = (PublicKey) KeyFactory.getInstance(method.getAlgorithm()).translateKey(cert.getPublicKey());
      }
      catch (InvalidKeyException ex) {
        return null;
      }
      catch (NoSuchAlgorithmException ne) {
        return null;
      }
      // Only verification and encryption use a public key; for SIGN or DECRYPT null is returned
      // even when the key translated.
      if (purpose == Purpose.VERIFY || purpose == Purpose.ENCRYPT) {
        // The result carries a one-element certificate list and no CRLs, which getCRLs reports as
        // an empty list.
        return new X509KeySelectorResultImpl(pub, Collections.nCopies(1, cert), null);
      }
    }
    return null;
  }

  public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {

    // A missing KeyInfo skips hint collection and goes straight to the fallback with null hints.
    if (keyInfo == null) {
      return select((KeyInfoHints) null, purpose, method, context);
    }
    // Building the hints may dereference RetrievalMethods, so it can throw KeySelectorException
    // before any key is tried.
    KeyInfoHints keyInfoHints = new KeyInfoHints(keyInfo, context);
    KeyFactory kf = null;
    KeySelectorResult result = null;
    String alg = method.getAlgorithm();
    // Whether a KeyFactory exists for the algorithm chooses the branch below: with one, public-key
    // sources are tried; without one (no provider, or a null name) only EncryptedKey and
    // AgreementMethod are tried.
    if (alg != null) {
      try {
        kf = KeyFactory.getInstance(alg);
      }
      catch (NoSuchAlgorithmException ne) {
      }
    }
    if (kf == null) {
      // An EncryptedKey is tried first; the AgreementMethod is consulted only when no EncryptedKey
      // result exists.
      if (keyInfoHints.encryptedKey_ != null) {
        result = select(keyInfoHints.encryptedKey_, purpose, method, context);
      }
      if (result == null && keyInfoHints.agreementMethod_ != null) {
        // This returns directly, so a null from the AgreementMethod overload skips the
        // KeyInfoHints fallback below.
        return select(keyInfoHints.agreementMethod_, purpose, method, context);
      }
    }
    else {
      // Precedence: KeyValue, then each X509Data in document order until one matches, then a
      // certificate fetched through a rawX509Certificate RetrievalMethod.
      if (purpose == Purpose.VERIFY || purpose == Purpose.ENCRYPT) {
        if (keyInfoHints.keyValue_ != null) {
          result = select(keyInfoHints.keyValue_, purpose, method, context);
        }
        if (result == null && !keyInfoHints.x509Data_.isEmpty()) {
          Iterator it = keyInfoHints.x509Data_.iterator();
          while (it.hasNext() && result == null) {
            result = select((X509Data) it.next(), purpose, method, context);
          }
        }
        if (result == null && keyInfoHints.rawCert_ != null) {
          result = select(keyInfoHints.rawCert_, purpose, method, context);
        }
      }
    }
    if (result == null) {
      result = select(keyInfoHints, purpose, method, context);
    }
    return result;
  }

  /**
   * A KeyValue whose public key cannot be extracted is an error, but one whose key the method's
   * KeyFactory rejects just yields null, so the X509 sources can still be tried; for example an
   * RSA KeyValue under a DSA signature method makes translateKey throw and returns null.
   */
  protected KeySelectorResult select(KeyValue keyValue, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
    KeySelectorResult result = null;
    if (keyValue != null && (purpose == Purpose.VERIFY || purpose == Purpose.ENCRYPT)) {
      PublicKey pubKey;
      try {
        pubKey = keyValue.getPublicKey();
      }
      catch (KeyException e) {
        throw new KeySelectorException("Failed to get public key from KeyValue. " + e.getMessage(), e);
      }

      try {
        KeyFactory factory = KeyFactory.getInstance(method.getAlgorithm());
        Key newKey = factory.translateKey(pubKey);

        result = new KeySelectorResultImpl(newKey);
      }
      catch (InvalidKeyException e){}
      catch (NoSuchAlgorithmException e){}
    }
    return result;
  }

  /**
   * Sorts X509Data content by Java type: certificates and CRLs are collected in lists, a String is
   * taken as the subject name and an issuer/serial entry is kept, with a later item of the same
   * single-valued kind replacing an earlier one.
   */
  protected KeySelectorResult select(X509Data x509Data, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
    KeySelectorResult result = null;
    if (x509Data != null) {
      List certificates = new ArrayList();
      List crls = new ArrayList();
      String subjectName = null;
      byte[] ski = null;
      X509IssuerSerialType issuerSerial = null;
      Iterator x509s = x509Data.getContent().iterator();
      while (x509s.hasNext()) {
        Object o = x509s.next();
        if (o instanceof X509Certificate) {
          certificates.add(o);
        }
        else if (o instanceof X509CRL) {
          crls.add(o);
        }
        else if (o instanceof String) {
          subjectName = (String) o;
        }
        else if (o instanceof byte[]) {
          ski = (byte[]) o;
        }
        else if (o instanceof X509IssuerSerialImpl) {
          issuerSerial = (X509IssuerSerialImpl) o;
        }
      }
      // TODO: other types.

      iaik.x509.X509Certificate x509cert;
      // Certificates are tried in order until one matches: its public key must be accepted by the
      // method's KeyFactory and, where given, the subject name and the issuer/serial must equal
      // the certificate's values.
      if (!certificates.isEmpty()) {
        Iterator it = certificates.iterator();
        while (it.hasNext() && result == null) {
          try {
            Object o = it.next();
            if (o instanceof iaik.x509.X509Certificate) {
              x509cert = (iaik.x509.X509Certificate) o;
            }
            else {
              // A certificate of another class is re-parsed from its encoding into the IAIK class
              // used for the name and serial checks below.
              x509cert = new iaik.x509.X509Certificate((((X509Certificate) o).getEncoded()));
            }
            boolean isMatching = false;
            try {
              KeyFactory factory = KeyFactory.getInstance(method.getAlgorithm());
              factory.translateKey(x509cert.getPublicKey());
              // Matching starts true only when the key type fits the algorithm; the &= checks
              // below can only clear it, never set it.
              isMatching = true;
            }
            catch (NoSuchAlgorithmException e){
            }
            catch (InvalidKeyException e) {
            }
            if (subjectName != null) {
              try {
                // A subject name that fails to parse leaves isMatching unchanged, so the name
                // check is skipped rather than rejecting the certificate.
                isMatching &= new RFC2253NameParser(subjectName).parse().equals(x509cert.getSubjectDN());

              }
              catch (RFC2253NameParserException px) {
                // TODO: log.
              }
            }
            if (issuerSerial  != null) {
              try {
                isMatching &= new RFC2253NameParser(issuerSerial.getIssuerName()).parse().equals(x509cert.getIssuerDN());
                isMatching &= issuerSerial.getSerialNumber().equals(x509cert.getSerialNumber());
              }
              catch (RFC2253NameParserException px) {
              }
            }

            // The result lists every certificate and CRL of this X509Data, not only the one that
            // matched.
            if (isMatching && (purpose == Purpose.ENCRYPT || purpose == Purpose.VERIFY)) {
              result = new X509KeySelectorResultImpl(x509cert.getPublicKey(), certificates, crls);
            }
          }
          catch (CertificateEncodingException ex) {
            // TODO: log
            break;
          }
          catch (CertificateException ex) {
            // TODO: log
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * No key is derived from an AgreementMethod here; null is returned unless a subclass overrides
   * this.
   */
  protected KeySelectorResult select(AgreementMethod agreementMethod, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
    return null;
  }

  /**
   * Decrypts the EncryptedKey with the context's own KeySelector as key-encryption-key selector,
   * so KeyInfo nested inside the EncryptedKey goes through the same selection; the EncryptedKey
   * must be an EncryptedKeyImpl, whose DOM node anchors the decrypt context.
   */
  protected KeySelectorResult select(EncryptedKey encKey, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
    KeySelector kek = context.getKeySelector();
    Element e = (Element) ((EncryptedKeyImpl) encKey).getNode();

    DOMDecryptContext decryptContext = new DOMDecryptContext(kek, e);
    Key key;
    try {
      // A decryption failure is reported as KeySelectorException rather than null, so in that case
      // the AgreementMethod is never tried.
      key = encKey.decryptKey(decryptContext, method);
    }
    catch (XMLEncryptionException e1) {
      throw new KeySelectorException("Failed to decrypt EncryptedKey. " + e1.getMessage(), e1);
    }
    return new KeySelectorResultImpl(key);
  }

  /**
   * Plain holder for a key with no certificate data; the no-arg constructor leaves the key null
   * until setKey is called.
   */
  public static class KeySelectorResultImpl implements KeySelectorResult {

    protected Key key_;

    public KeySelectorResultImpl() {
    }

    public KeySelectorResultImpl(Key key) {
      key_ = key;
    }

    public Key getKey() {
      return key_;
    }

    public void setKey(Key key) {
      key_ = key;
    }
  }

  /**
   * Result carrying the key together with the certificate and CRL lists it was found with; the
   * lists are stored as passed, and a null list reads back as empty.
   */
  public static class X509KeySelectorResultImpl implements KeySelectorResult {

    protected Key key_;
    protected List certificates_;
    protected List crls_;

    public X509KeySelectorResultImpl(Key key, List certificates, List crls) {
      key_ = key;
      certificates_ = certificates;
      crls_ = crls;
    }

    // Returns the CRLs as an unmodifiable list.

    public List getCRLs() {
      return (crls_ == null) ? Collections.EMPTY_LIST : Collections.unmodifiableList(crls_);
    }

    // Returns the certificates as an unmodifiable list.

    public List getCertificates() {
      return (certificates_ == null) ? Collections.EMPTY_LIST : Collections.unmodifiableList(certificates_);
    }

    // Returns the Key selected by the KeySelector.

    public Key getKey() {
      return key_;
    }
  }

  /**
   * Collects KeyInfo children by kind: for EncryptedKey, AgreementMethod, KeyValue and KeyName the
   * last occurrence wins, while X509Data items accumulate in order. retrievalURIs_ holds the URIs
   * of the RetrievalMethods currently being followed.
   */
  public static class KeyInfoHints {

    protected EncryptedKey encryptedKey_ = null;
    protected AgreementMethod agreementMethod_ = null;
    protected KeyValue keyValue_ = null;
    protected KeyName keyName_ = null;
    protected List x509Data_ = new ArrayList();
    protected X509Certificate rawCert_ = null;
    protected List retrievalURIs_ = new ArrayList();

    /**
     * Children are handled in document order, so a later sibling overrides an earlier one of the
     * same single-valued kind.
     */
    public KeyInfoHints(KeyInfo keyInfo, XMLCryptoContext context) throws KeySelectorException {
      List content = keyInfo.getContent();
      Iterator it = content.iterator();
      while (it.hasNext()) {
        XMLStructure xs = (XMLStructure) it.next();
        collectKeyInfo(xs, context);
      }
    }

    protected void collectKeyInfo(XMLStructure keyInfo, XMLCryptoContext context) throws KeySelectorException {
      if (keyInfo instanceof EncryptedKey) {
        encryptedKey_  = (EncryptedKey) keyInfo;
      }
      else if (keyInfo instanceof AgreementMethod) {
        agreementMethod_ = (AgreementMethod) keyInfo;
      }
      else if (keyInfo instanceof KeyValue) {
        keyValue_ = (KeyValue) keyInfo;
      }
      else if (keyInfo instanceof KeyName) {
        keyName_ = (KeyName) keyInfo;
      }
      else if (keyInfo instanceof X509Data) {
        x509Data_.add(keyInfo);
      }
      else if (keyInfo instanceof RetrievalMethodImpl) {
        dereferenceRetrievalMethod((RetrievalMethod) keyInfo, context);
      }
    }

    protected void dereferenceRetrievalMethod(RetrievalMethod retrievalMethod, XMLCryptoContext context) throws KeySelectorException {
      // A RetrievalMethod of this type points at raw certificate bytes, which are parsed straight
      // into rawCert_ instead of being unmarshalled as XML.
      if ("http://www.w3.org/2000/09/xmldsig#rawX509Certificate".equals(retrievalMethod.getType())) {
        Data d;
        try {
          d = retrievalMethod.dereference(context);
        }
        catch (URIReferenceException e) {
          throw new KeySelectorException("Failed to get certificate from RetrievalMethod, " + e.getMessage(), e);
        }
        // Node-set data cannot carry raw certificate bytes, so anything but an octet stream is
        // rejected.
        if (d instanceof OctetStreamData) {
          InputStream is = ((OctetStreamData) d).getOctetStream();
          try {
            rawCert_ = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
          }
          catch (CertificateException e) {
            throw new KeySelectorException("The RetrievalMethod is of Type='http://www.w3.org/2000/09/xmldsig#rawX509Certificate'. Therefore, the dereferenced data " +
                "must be a valid certificate. " + e.getMessage(), e);
          }
          finally {
            // The stream is closed whether or not parsing succeeded; a close failure is ignored
            // because the certificate or the error is already settled.
            try {
              is.close();
            }
            catch (IOException e) {
            }
          }
        }
        else {
          throw new KeySelectorException("The RetrievalMethod is of Type='http://www.w3.org/2000/09/xmldsig#rawX509Certificate'. Therefore, the dereferenced data " +
              "must be a valid certificate.");
        }
      }
      else {
        // The dereferenced content is wrapped into a KeyInfo element so that it can be unmarshalled.

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the signature elements in their namespace so the DOM
        // KeyInfoFactory can recognise them when unmarshalling.
        dbf.setNamespaceAware(true);
        // keep external entities out of dereferenced documents
        try {
          dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (ParserConfigurationException e) {
          // parser does not support these features
        }

        Document doc = null;
        try {
          DocumentBuilder db = dbf.newDocumentBuilder();
          Data d = retrievalMethod.dereference(context);
          // For a node set, the first element node is deep-copied into a new document under a
          // freshly created KeyInfo root, making the referenced element that KeyInfo's child.
          if (d instanceof DOMNodeSetData) {
            Iterator it = ((DOMNodeSetData) d).iterator();
            Element e = null;
            while (it.hasNext() && e == null) {
              Node n = (Node) it.next();
              if (n.getNodeType() == Node.ELEMENT_NODE) {
                e = (Element) n;
              }
            }
            if (e == null) {
              throw new KeySelectorException("Dereferencing RetrievalMethod did not return an XML element.");
            }
            doc = db.newDocument();
            Element keyInfoElm = doc.createElementNS(XMLSignature.XMLNS, "KeyInfo");
            doc.appendChild(keyInfoElm);
            keyInfoElm.appendChild(doc.importNode(e, true));
          }
          else {
            // Otherwise the data is read as an octet stream holding an XML document, whose root
            // element is then moved under a new KeyInfo root.
            InputStream is = ((OctetStreamData) d).getOctetStream();
            try {
              doc = db.parse(is);
            }
            catch (SAXException e) {
              throw new KeySelectorException("Failed to parse Document dereferenced from RetrievalMethod." + e.getMessage(), e);
            }
            catch (IOException e) {
              throw new KeySelectorException("Failed to parse Document dereferenced from RetrievalMethod." + e.getMessage(), e);
            }

            Element keyInfoElm = doc.createElementNS(XMLSignature.XMLNS, "KeyInfo");
            Element keyInfoOld = doc.getDocumentElement();
            // replaceChild detaches the old root first, which is what allows it to be appended as
            // the new root's child on the next line.
            doc.replaceChild(keyInfoElm, keyInfoOld);
            keyInfoElm.appendChild(keyInfoOld);
          }
        }
        catch (ParserConfigurationException e) {
          throw new KeySelectorException("Failed to dereference RetrievalMethod." + e.getMessage(), e);
        }
        catch (URIReferenceException e) {
          throw new KeySelectorException("Failed to dereference RetrievalMethod." + e.getMessage(), e);
        }

        KeyInfoFactory keyInfoFactory = KeyInfoFactory.getInstance("DOM");
        KeyInfo keyInfo;
        try {
          keyInfo = keyInfoFactory.unmarshalKeyInfo(new DOMStructure(doc.getDocumentElement()));
        }
        catch (MarshalException e) {
          throw new KeySelectorException("Failed to unmarshal KeyInfo type from dereferenced RetrievalMethod." + e.getMessage(), e);
        }
        List xs = keyInfo.getContent();
        if (!xs.isEmpty()) {
          // the URIs of the RetrievalMethods being followed; meeting one again would recurse without end
          if (retrievalURIs_.contains(retrievalMethod.getURI())) {
            throw new KeySelectorException("RetrievalMethod '" + retrievalMethod.getURI() + "' leads back to itself.");
          }
          // The URI is pushed before recursing and popped afterwards, so a chain A to B to A is
          // rejected, while two sibling RetrievalMethods naming the same URI are both followed.
          retrievalURIs_.add(retrievalMethod.getURI());
          // Only the first child of the unmarshalled KeyInfo is collected; further children of the
          // retrieved content are ignored.
          collectKeyInfo((XMLStructure) xs.get(0), context);
          retrievalURIs_.remove(retrievalMethod.getURI());
        }
        else {
          throw new KeySelectorException("Dereferencing RetrievalMethod did not return an KeyInfo element.");
        }
      }
    }
  }
}
