/*
 * Represents an XML Signature element that is either read from an existing DOM node or built from
 * parts and then signed into a document. Signing marshals the element under the sign context's
 * parent if needed. It then digests the references of any Manifests inside Objects, then those of
 * SignedInfo, selects a key and writes the computed bytes into the SignatureValue element.
 * Validation checks the SignedInfo references and then the signature value with a selected key,
 * caching the result in validated_ and valid_. The inner SignatureValueImpl holds the signature
 * bytes and can validate them through the enclosing signature. Both sign and validate spread
 * namespace declarations onto the element for the duration of the work and withdraw them
 * afterwards.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLSignatureImpl extends XmldsigDOMStructure implements XMLSignature {

  /**
   * sign sets state_ to this after generation succeeds; sign compares state_ with STATE_MARSHALLED
   * to decide whether the element must still be marshalled.
   */
  public final static int STATE_SIGNED = 4;

  protected String id_;

  protected SignedInfoImpl signedInfo_;

  protected SignatureValueImpl signatureValue_;

  protected KeyInfo keyInfo_;

  protected List objects_;

  /**
   * Set by selectKey during signing or validation, so getKeySelectorResult stays null until one of
   * them has run.
   */
  protected KeySelectorResult keySelectorResult_;

  protected byte[] calculatedSignatureValue_;

  // By default a signature is valid
  protected boolean valid_ = true;

  // If true the signature has already been validated and the
  // validation result can be found in the 'valid_' flag. 
  protected boolean validated_ = false;

  /**
   * objects_ must exist before unmarshal because putChildStructure appends Object children to it.
   * After reading, SignedInfo and SignatureValue must both be present, while KeyInfo and Objects
   * are optional.
   */
  public XMLSignatureImpl(DOMMarshalContext context, Node node) throws MarshalException {
    super(node);
    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null.");
    objects_ = new ArrayList();
    unmarshal(context);
    if (signedInfo_ == null || signatureValue_ == null)
      throw new MarshalException(new StringBuffer("The content of element '").append(node).append("' is not complete.").toString());
  }

  /**
   * The SignatureValue starts without bytes and only records its Id; appendValue fills it during
   * signing, after marshalling.
   */
  public XMLSignatureImpl(SignedInfoImpl signedInfo, KeyInfo keyInfo, List objects, String id, String signatureValueId) {
    if (signedInfo == null)
      throw new NullPointerException("Argument 'signedInfo' must not be null.");
    signedInfo_ = signedInfo;
    keyInfo_ = keyInfo;
    objects_ = Utils.copyList(objects, XMLObjectImpl.class,
        "objects", true, true);
    id_ = id;
    signatureValue_ = new SignatureValueImpl(signatureValueId);
  }

  /**
   * Only hands the node to the superclass and sets no fields, leaving field setup and
   * unmarshalling to the subclass.
   */
  protected XMLSignatureImpl(Node node) throws MarshalException {
    super(node);
  }

  protected void calculateAndMarshalSignatureValue(DOMMarshalContext context, java.security.Key key) throws XMLSignatureException, MarshalException {
    // SignedInfo computes the signature over its own canonical form with the key. appendValue then
    // requires the SignatureValue to be marshalled and still empty, so this can succeed only once
    // per signature.
    byte[] signatureValue = signedInfo_.calculateSignatureValue(context.getDOMCryptoContext(), key);
    signatureValue_.appendValue(context, signatureValue);
  }

  /**
   * Manifest references inside Objects are digested first, so that a SignedInfo Reference that
   * covers a Manifest digests its filled-in DigestValues. The signature is computed last, once
   * SignedInfo is final.
   */
  protected void generateCore(DOMMarshalContext context) throws XMLSignatureException, MarshalException {
    for (Iterator iter = objects_.iterator(); iter.hasNext();) {
      XMLObject xmlObject = (XMLObject) iter.next();
      for (Iterator contentIter = xmlObject.getContent().iterator(); contentIter.hasNext();) {
        Object obj = contentIter.next();
        if (obj instanceof ManifestImpl)
          ((ManifestImpl) obj).generateReferences(context);
      }
    }
    signedInfo_.generateReferences(context);
    selectKeyAndGenerateSignature(context);
  }

  protected List getChildStructures() {
    // Children are added in the schema order of a Signature: SignedInfo, SignatureValue, KeyInfo,
    // then every Object. Null members are left out.
    List childStructures = super.getChildStructures();
    if (signedInfo_ != null)
      childStructures.add(signedInfo_);
    if (signatureValue_ != null)
      childStructures.add(signatureValue_);
    if (keyInfo_ != null)
      childStructures.add(keyInfo_);
    if (!objects_.isEmpty())
      childStructures.addAll(objects_);
    return childStructures;
  }

  public String getId() {
    return id_;
  }

  public KeyInfo getKeyInfo() {
    return keyInfo_;
  }

  public javax.xml.crypto.KeySelectorResult getKeySelectorResult() {
    return keySelectorResult_;
  }

  public String getLocalName() {
    return "Signature";
  }

  public List getObjects() {
    // A read-only view; the list can change only through unmarshalling.
    return Collections.unmodifiableList(objects_);
  }

  public SignatureValue getSignatureValue() {
    return signatureValue_;
  }

  public SignedInfo getSignedInfo() {
    return signedInfo_;
  }

  public Node marshal(DOMMarshalContext context) throws MarshalException {
    DOMStructure oldOwner = context.getOwner();
    // This signature is the context owner while children are marshalled. Afterwards, the outer
    // owner is put back, and becomes this structure's owner_ when there is one.
    context.setOwner(this);
    Node retVal = super.marshal(context);
    if (oldOwner != null)
      owner_ = oldOwner;
    context.setOwner(oldOwner);
    return retVal;
  }

  protected List marshalAttributes(DOMMarshalContext context) throws MarshalException {
    java.util.List result = super.marshalAttributes(context);
    // The xmldsig namespace is always declared on the Signature element itself.
    result.add(DOMUtils.createNSDeclAttribute(context, javax.xml.crypto.dsig.XMLSignature.XMLNS));

    String schemaLocation = null;
    String xadesLocation = null;

    // A property that is not a String is ignored through the swallowed ClassCastException. Note
    // that a failure on the first lookup also skips the second lookup.
    try {
      schemaLocation = (String) context.getDOMCryptoContext().getProperty("iaik.xml.crypto.dsig.schema-instance");
      xadesLocation = (String) context.getDOMCryptoContext().getProperty("iaik.xml.crypto.xades.schema-instance");
    } catch (ClassCastException ex) {
    }

    // The xsi attributes are added only when at least one location property is non-empty. For
    // example, with dsig location a.xsd and XAdES location b.xsd, the value reads as the dsig
    // namespace, a.xsd, the XAdES namespace, b.xsd, with single spaces between them.
    if ((schemaLocation != null && schemaLocation.length() > 0) || (xadesLocation != null && xadesLocation.length() > 0)) {
      String xsiNS = "http://www.w3.org/2001/XMLSchema-instance";
      // A prefix already bound to the XML Schema instance namespace in the context is reused;
      // otherwise "xsi" is used.
      String prefix = context.getNamespacePrefix(xsiNS);
      if (prefix == null || prefix.length() < 1) {
        prefix = "xsi";
      }
      Document doc = context.getDocument();
      Attr attr = doc.createAttributeNS("http://www.w3.org/2000/xmlns/", new StringBuffer("xmlns:").append(prefix).toString());
      attr.setValue(xsiNS);
      result.add(attr);

      attr = doc.createAttributeNS(xsiNS, new StringBuffer(prefix).append(":schemaLocation").toString());
      String value = "";
      if (schemaLocation != null && schemaLocation.length() > 0) {
        value = "http://www.w3.org/2000/09/xmldsig# " + schemaLocation;
      }
      if (xadesLocation != null && xadesLocation.length() > 0) {
        // The separating space is added only when the dsig pair came first, so a lone XAdES pair
        // has no leading space.
        value += (value.length() > 0 ? " " : "") + "http://uri.etsi.org/01903/v1.2.2# " + xadesLocation;
      }
      attr.setValue(value);
      result.add(attr);
    }
    return result;
  }

  protected Attr marshalIDAttribute(DOMMarshalContext context) {
    if (id_ != null) {
      // Id is an unqualified attribute, hence the empty namespace. A null id_ yields no attribute.
      Attr idAttr = context.getDocument().createAttributeNS("", "Id");
      idAttr.setValue(id_);
      return idAttr;
    } else
      return null;
  }

  protected void putChildStructure(DOMStructure xmlStructure) {
    // Unrecognised structures are dropped. A repeated SignedInfo, SignatureValue or KeyInfo
    // replaces the earlier one, while Objects accumulate in document order.
    if (xmlStructure instanceof SignedInfo)
      signedInfo_ = (SignedInfoImpl) xmlStructure;
    else if (xmlStructure instanceof SignatureValue)
      signatureValue_ = (SignatureValueImpl) xmlStructure;
    else if (xmlStructure instanceof KeyInfo)
      keyInfo_ = (KeyInfo) xmlStructure;
    else if (xmlStructure instanceof javax.xml.crypto.dsig.XMLObject)
      objects_.add(xmlStructure);
    //else we ignore the structure
  }

  /**
   * Both signing and validation use this, passing the SignedInfo's SignatureMethod so that the
   * selector can match the key to the algorithm.
   */
  protected void selectKey(XMLCryptoContext vc, KeySelector.Purpose purpose) throws XMLSignatureException, KeySelectorException {
    KeySelector ks = vc.getKeySelector();
    if (ks == null)
      throw new XMLSignatureException("Failed to select key. No KeySelector provided in XMLCryptoContext.");
    keySelectorResult_ = ks.select(keyInfo_, purpose, signedInfo_.getSignatureMethod(), vc);
    if (keySelectorResult_ == null)
      throw new XMLSignatureException("Failed to select key. KeySelector returned 'null'.");
  }

  protected void selectKeyAndGenerateSignature(DOMMarshalContext context) throws XMLSignatureException, MarshalException {
    try {
      selectKey(context.getDOMCryptoContext(), KeySelector.Purpose.SIGN);
    } catch (KeySelectorException e) {
      throw new XMLSignatureException(new StringBuffer("Signature Generation failed. ").append(e.getMessage()).toString(), e);
    }
    java.security.Key key = keySelectorResult_.getKey();
    // A selector may return a result without a key, which is rejected here before any signature
    // computation.
    if (key == null)
      throw new XMLSignatureException("Signature Generation failed. The given KeySelector returned no valid key.");
    calculateAndMarshalSignatureValue(context, key);
  }

  protected boolean selectKeyAndValidateSignature(XMLValidateContext vc) throws XMLSignatureException {
    // The key is selected and checked only while the SignatureValue is not marked validated. The
    // result is AND-ed into valid_, so once false it stays false.
    if (!signatureValue_.validated_) {
      try {
        selectKey(vc, KeySelector.Purpose.VERIFY);
      } catch (KeySelectorException e) {
        throw new XMLSignatureException("Signature Validation failed, ", e);
      }
      if (keySelectorResult_ != null) {
        java.security.Key key = keySelectorResult_.getKey();
        signatureValue_.valid_ &= validateSignatureValue(vc, key);
      } else
        throw new XMLSignatureException("Signature Validation failed, the given KeySelector returned no valid key");
    }
    return signatureValue_.valid_;
  }

  public void sign(XMLSignContext context) throws MarshalException, XMLSignatureException {
    // Only DOM sign contexts work; any other XMLSignContext fails on this cast.
    DOMSignContext dsc = (DOMSignContext) context;
    DOMMarshalContext dmc = new DOMMarshalContext(dsc);
    Node parent = dsc.getParent();
    // Marshal the signature into the document if this has not been done yet
    if (state_ < STATE_MARSHALLED) {
      // A null next sibling makes insertBefore append the signature as the parent's last child. An
      // already marshalled signature is not inserted again.
      parent.insertBefore(marshal(dmc), dsc.getNextSibling());
    }
    // Declarations are distributed before generation and withdrawn with the returned list
    // afterwards, so the two calls must stay paired around generateCore, also when it throws.
    java.util.List namespaces = DOMUtils.distributeNSDeclarations((Element) node_);
    try {
      generateCore(dmc);
    } finally {
      DOMUtils.withdrawDistributedNSDeclarations((Element) node_, namespaces);
    }
    // Reached only if generation succeeds; on an exception state_ stays below STATE_SIGNED.
    state_ = STATE_SIGNED;
  }

  public void unmarshal(DOMMarshalContext context) throws MarshalException {
    // Same owner swap as in marshal, so children read with this signature as their owner.
    DOMStructure oldOwner = context.getOwner();
    context.setOwner(this);
    super.unmarshal(context);
    if (oldOwner != null)
      owner_ = oldOwner;
    context.setOwner(oldOwner);
  }

  protected void unmarshalAttributes(NamedNodeMap attrs, DOMMarshalContext context) throws MarshalException {
    id_ = unmarshalIDAttribute(attrs, context, "Id");
  }

  protected void unmarshalStructures(NodeList children, DOMMarshalContext context) throws MarshalException {
    // Text, comment and other non-element nodes are skipped. Only elements go on to become child
    // structures.
    if (children == null)
      return;
    // Needs to be unmarshalled in the correct order:
    for (int i = 0; i < children.getLength(); i++) {
      Node curChild = children.item(i);
      if (curChild.getNodeType() == Node.ELEMENT_NODE) {
        // SignatureValue is built here as this class's inner type. Every other element goes
        // through DOMStructure.getInstance, and a null result is ignored.
        if (curChild.getLocalName().equals("SignatureValue"))
          signatureValue_ = new SignatureValueImpl(context, curChild);
        else {
          DOMStructure childStructure = DOMStructure.getInstance(curChild, context);
          if (childStructure != null)
            putChildStructure(childStructure);
        }
      }
    }
  }

  public boolean validate(XMLValidateContext vc) throws XMLSignatureException {
    // The result is cached after the first complete run. If validateCore throws, validated_ stays
    // false and the next call runs the whole check again.
    if (!validated_) {
      java.util.List namespaces = DOMUtils.distributeNSDeclarations((Element) node_);

      try {
        valid_ = validateCore(vc);
      } finally {
        DOMUtils.withdrawDistributedNSDeclarations((Element) node_, namespaces);
      }

    }
    return valid_;
  }

  protected boolean validateCore(XMLValidateContext vc) throws XMLSignatureException {
    // The core validation has not been run or a validation operation was interrupted last time
    if (!validated_) {
      // The &= form evaluates its right side every time, so the signature value is still checked
      // after a reference has failed.
      boolean signatureValid = true;

      //Validate Signature Info
      if (signedInfo_ != null) {
        // A missing SignedInfo or SignatureValue throws instead of returning false, as only a
        // signature read from DOM could lack them.
        signatureValid &= signedInfo_.validateReferences(vc);
      } else
        throw new XMLSignatureException("Reference Validation failed, SignedInfo element is missing");

      if (signatureValue_ != null) {
        signatureValid &= selectKeyAndValidateSignature(vc);
      } else
        throw new XMLSignatureException("Signature Validation failed, SignatureValue element is missing");

      valid_ = signatureValid;
      validated_ = true;
    }
    return valid_;
  }

  protected boolean validateSignatureValue(XMLValidateContext vc, java.security.Key key) throws XMLSignatureException {
    // A SignatureValue without bytes, for example one that was never signed, counts as invalid
    // rather than throwing.
    if (signatureValue_.getValue() != null)
      return signedInfo_.validateSignatureValue(vc, signatureValue_.getValue(), key);
    else
      return false;
  }

  /**
   * A non-static inner class, so that validate can reach the enclosing signature's key selection
   * and SignedInfo.
   */
  protected class SignatureValueImpl extends XmldsigDOMStructure implements SignatureValue {

    protected String id_;

    protected byte[] value_;

    protected boolean validated_ = false;

    // By default the signature value is considered valid
    protected boolean valid_ = true;

    public SignatureValueImpl(DOMMarshalContext context, Node node) throws MarshalException {
      super(node);
      if (context == null)
        throw new NullPointerException("Argument 'context' must not be null.");
      // Reads the Id attribute and the element's bytes through this class's own
      // unmarshalAttributes and unmarshalElement.
      super.unmarshal(context);
    }

    public SignatureValueImpl(String id) {
      id_ = id;
    }

    public SignatureValueImpl(byte[] value, String id) {
      value_ = value;
      id_ = id;
    }

    public void appendValue(DOMMarshalContext context, byte[] val) throws MarshalException {
      // The bytes are written into the existing DOM node, so the element must have been
      // marshalled, and they can be set only once.
      if (state_ < STATE_MARSHALLED)
        throw new MarshalException("Element hasn't been marshaled yet");
      if (value_ != null)
        throw new MarshalException("Digest value has already been appended");
      value_ = val;
      DOMStructure.addBytesToElement((Element) node_, val);
    }

    public String getId() {
      return id_;
    }

    public String getLocalName() {
      return "SignatureValue";
    }

    public byte[] getValue() {
      // Returns a copy so that callers cannot change the stored signature bytes.
      return value_ != null ? value_.clone() : null;
    }

    protected Element marshalElement(DOMMarshalContext context) throws MarshalException {
      Element result = super.marshalElement(context);
      // A value known before marshalling is written immediately; otherwise the element stays empty
      // until appendValue.
      if (value_ != null)
        DOMStructure.addBytesToElement(result, value_);
      return result;
    }

    protected Attr marshalIDAttribute(DOMMarshalContext context) {
      if (id_ != null) {
        Attr idAttr = context.getDocument().createAttributeNS("", "Id");
        idAttr.setValue(id_);
        return idAttr;
      } else
        return null;
    }

    protected void unmarshalAttributes(NamedNodeMap attrs, DOMMarshalContext context) throws MarshalException {
      id_ = unmarshalIDAttribute(attrs, context, "Id");
    }

    protected void unmarshalElement(DOMMarshalContext context, Element element) throws MarshalException {
      value_ = DOMStructure.getBytesFromElement(element);
    }

    public boolean validate(XMLValidateContext vc) throws XMLSignatureException {
      // Delegates to the enclosing signature's key selection and check, and AND-s the outcome into
      // this value's own valid_ flag.
      if (!validated_) {
        java.util.List namespaces = DOMUtils.distributeNSDeclarations((Element) node_);
        valid_ &= selectKeyAndValidateSignature(vc);
        DOMUtils.withdrawDistributedNSDeclarations((Element) node_, namespaces);
      }
      return valid_;
    }

  }

}
