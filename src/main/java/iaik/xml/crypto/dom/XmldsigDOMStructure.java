/*
 * Registers the XML-Signature element names, plus several from related namespaces (ECDSA key
 * values, XPath filter 2, exclusive canonicalization and XSLT), with their implementation classes,
 * once, when the class is initialized. Unlike XencDOMStructure, each entry carries its own
 * namespace, so the same local name can map to different classes. The constructors only hand an
 * optional node on to DOMStructure.
 */
package iaik.xml.crypto.dom;

import org.w3c.dom.Node;

/**
 * Base class of the structures in the XML-Signature namespace. Loading this class registers the
 * structures of XML-Signature, of its transform parameters and of its key values.
 */
public abstract class XmldsigDOMStructure extends DOMStructure {

  /**
   * The XML-Signature namespace.
   */
  private final static String XMLNS = "http://www.w3.org/2000/09/xmldsig#";

  static {
    // A flat list of 26 triples, each a namespace, a local name and a class name. XPath appears
    // twice, under the XML-Signature and the filter 2 namespaces, each with its own parameter
    // class, and the trailing comma adds no element.
    String[] mappings = {
      XMLNS, "Signature", "iaik.xml.crypto.dsig.XMLSignatureImpl",
      XMLNS, "SignedInfo", "iaik.xml.crypto.dsig.SignedInfoImpl",
      XMLNS, "CanonicalizationMethod", "iaik.xml.crypto.dsig.CanonicalizationMethodImpl",
      XMLNS, "SignatureMethod", "iaik.xml.crypto.dsig.SignatureMethodImpl",
      XMLNS, "Reference", "iaik.xml.crypto.dsig.ReferenceImpl",
      XMLNS, "Transforms", "iaik.xml.crypto.dsig.TransformsImpl",
      XMLNS, "Transform", "iaik.xml.crypto.dsig.TransformImpl",
      XMLNS, "DigestMethod", "iaik.xml.crypto.dsig.DigestMethodImpl",
      XMLNS, "Object", "iaik.xml.crypto.dsig.XMLObjectImpl",
      XMLNS, "Manifest", "iaik.xml.crypto.dsig.ManifestImpl",
      XMLNS, "SignatureProperties", "iaik.xml.crypto.dsig.SignaturePropertiesImpl",
      XMLNS, "SignatureProperty", "iaik.xml.crypto.dsig.SignaturePropertyImpl",
      XMLNS, "KeyInfo", "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl",
      XMLNS, "KeyName", "iaik.xml.crypto.dsig.keyinfo.KeyNameImpl",
      XMLNS, "KeyValue", "iaik.xml.crypto.dsig.keyinfo.KeyValueImpl",
      XMLNS, "DSAKeyValue", "iaik.xml.crypto.dsig.keyinfo.DSAKeyValueImpl",
      XMLNS, "RSAKeyValue", "iaik.xml.crypto.dsig.keyinfo.RSAKeyValueImpl",
      XMLNS, "RetrievalMethod", "iaik.xml.crypto.dsig.keyinfo.RetrievalMethodImpl",
      XMLNS, "X509Data", "iaik.xml.crypto.dsig.keyinfo.X509DataImpl",
      XMLNS, "X509IssuerSerial", "iaik.xml.crypto.dsig.keyinfo.X509IssuerSerialImpl",
      XMLNS, "XPath", "iaik.xml.crypto.dsig.spec.XPathParameterImpl",
      XMLNS, "HMACOutputLength", "iaik.xml.crypto.dsig.spec.HMACParameterImpl",
      "http://www.w3.org/2001/04/xmldsig-more#", "ECDSAKeyValue",
        "iaik.xml.crypto.dsig.keyinfo.ECDSAKeyValueImpl",
      "http://www.w3.org/2002/06/xmldsig-filter2", "XPath",
        "iaik.xml.crypto.dsig.spec.XPath2ParameterImpl",
      "http://www.w3.org/2001/10/xml-exc-c14n#", "InclusiveNamespaces",
        "iaik.xml.crypto.dsig.spec.ExcC14NParameterImpl",
      "http://www.w3.org/1999/XSL/Transform", "stylesheet",
        "iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl",
    };
    // Steps by three, so the array length must stay a multiple of three; otherwise the last index
    // runs past the end and class initialization fails.
    for (int i = 0; i < mappings.length; i += 3)
      registerStructure(mappings[i], mappings[i + 1], mappings[i + 2]);
  }

  protected XmldsigDOMStructure() {
  }

  protected XmldsigDOMStructure(Node node) {
    super(node);
  }

  public String getNamespace() {
    // Gives the XML-Signature namespace for every subclass that does not override this method,
    // whatever namespace that subclass was registered under above.
    return XMLNS;
  }

}
