package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A ds:Reference: the dereferenced and transformed data is digested with its DigestMethod into
 * its DigestValue when signing, and digested again and compared when validating.
 */
public class ReferenceImpl extends ReferenceType implements Reference
{

  protected DigestMethodImpl digestMethod_;

  protected DigestValueImpl digestValue_;

  protected byte[] calculatedDigestValue_;

  // If true the reference has already been validated and the
  // validation result can be found in the 'valid_' flag.
  protected boolean validated_ = false;

  protected boolean valid_;

  public ReferenceImpl(DOMMarshalContext context, Node node) throws MarshalException
  {
    super(node);

    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null.");

    unmarshal(context);
    // DigestMethod and DigestValue are required children.
    if (digestMethod_ == null || digestValue_ == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public ReferenceImpl(String uri, DigestMethodImpl dm, List transforms, String type, String id)
  {
    this(uri, dm, transforms, type, id, null);
  }

  /**
   * Creates a Reference whose digest value is given; it is used as given and not calculated.
   */
  public ReferenceImpl(String uri, DigestMethodImpl dm, List transforms, String type, String id, byte[] digestValue)
  {
    super(uri, transforms, type, id);
    setDigestMethod(dm);
    digestValue_ = new DigestValueImpl((digestValue != null) ? digestValue.clone() : null);
  }

  /**
   * Creates a Reference to the result of already applied transforms, to which the given
   * transforms are applied.
   */
  public ReferenceImpl(String uri, DigestMethodImpl dm, List appliedTransforms, Data result, List transforms,
      String type, String id)
  {
    super(uri, transforms, result, appliedTransforms, type, id);
    if (result == null)
      throw new NullPointerException("Argument 'result' must not be null.");
    setDigestMethod(dm);
    digestValue_ = new DigestValueImpl(null);
  }

  private void setDigestMethod(DigestMethodImpl dm)
  {
    if (dm == null)
      throw new NullPointerException("Argument 'dm' must not be null.");
    digestMethod_ = dm;
  }

  /**
   * Dereferences, transforms and canonicalizes the referenced data and digests it. For a
   * same-document URI, the namespace declarations of the document are distributed meanwhile, so
   * that the canonicalizer sees the namespaces in scope.
   */
  protected byte[] calculateDigestValue(XMLCryptoContext context) throws XMLSignatureException
  {
    List namespaces = null;
    Element rootElement = null;
    if (uri_ != null && (uri_.isEmpty() || uri_.isReference()) && node_ != null)
    {
      rootElement = node_.getOwnerDocument().getDocumentElement();
      namespaces = DOMUtils.distributeNSDeclarations(rootElement);
    }
    try
    {
      return digestMethod_.digest(dereferenceAndCanonicalize(context));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new XMLSignatureException(e);
    }
    catch (URIReferenceException e)
    {
      throw new XMLSignatureException(e);
    }
    catch (TransformException e)
    {
      throw new XMLSignatureException(e);
    }
    catch (IOException e)
    {
      throw new XMLSignatureException(e);
    }
    finally
    {
      if (namespaces != null)
        DOMUtils.withdrawDistributedNSDeclarations(rootElement, namespaces);
    }
  }

  /**
   * Calculates the digest value and appends it to the marshalled DigestValue element, unless a
   * digest value was given.
   */
  public void generateReference(DOMMarshalContext context) throws XMLSignatureException, MarshalException
  {
    if (digestValue_.value_ == null)
      digestValue_.appendValue(context, calculateDigestValue(context.getDOMCryptoContext()));
  }

  public byte[] getCalculatedDigestValue()
  {
    return (calculatedDigestValue_ != null) ? calculatedDigestValue_.clone() : null;
  }

  protected List getChildStructures()
  {
    // Schema order: Transforms, DigestMethod, DigestValue.
    List allChildren = super.getChildStructures();
    allChildren.add(digestMethod_);
    allChildren.add(digestValue_);
    return allChildren;
  }

  public InputStream getDigestInputStream()
  {
    return (cachedDigestInput_ == null) ? null : new ByteArrayInputStream(cachedDigestInput_.getCachedBytes());
  }

  public DigestMethod getDigestMethod()
  {
    return digestMethod_;
  }

  public byte[] getDigestValue()
  {
    return (digestValue_.value_ != null) ? digestValue_.value_.clone() : null;
  }

  public String getNamespace()
  {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  protected void putChildStructure(DOMStructure dstruct)
  {
    if (dstruct instanceof DigestMethodImpl)
      digestMethod_ = (DigestMethodImpl) dstruct;
    else
      super.putChildStructure(dstruct);
  }

  protected void unmarshalStructures(NodeList children, DOMMarshalContext context) throws MarshalException
  {
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      // DigestValue is matched by local name and built directly as this reference's inner class.
      if (child.getNodeType() == Node.ELEMENT_NODE && "DigestValue".equals(child.getLocalName()))
        digestValue_ = new DigestValueImpl(context, child);
      else
      {
        DOMStructure childStructure = DOMStructure.getInstance(child, context);
        if (childStructure != null)
          putChildStructure(childStructure);
      }
    }
  }

  public boolean validate(XMLValidateContext context) throws XMLSignatureException
  {
    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null.");
    return validateReference(context);
  }

  /**
   * Calculates the digest value and compares it with the DigestValue. The result is cached.
   */
  public boolean validateReference(XMLValidateContext context) throws XMLSignatureException
  {
    if (!validated_)
    {
      calculatedDigestValue_ = calculateDigestValue(context);
      valid_ = MessageDigest.isEqual(calculatedDigestValue_, digestValue_.value_);
      validated_ = true;
    }
    return valid_;
  }

  /**
   * Non-static, like the SignatureValue of XMLSignatureImpl.
   */
  protected class DigestValueImpl extends XmldsigDOMStructure
  {

    protected byte[] value_;

    public DigestValueImpl(DOMMarshalContext context, Node node) throws MarshalException
    {
      super(node);
      unmarshal(context);
    }

    public DigestValueImpl(byte[] value)
    {
      value_ = value;
    }

    public void appendValue(DOMMarshalContext context, byte[] val) throws MarshalException
    {
      if (state_ < STATE_MARSHALLED)
        throw new MarshalException("Element hasn't been marshaled yet");
      if (value_ != null)
        throw new MarshalException("Digest value has already been appended");
      value_ = val;
      DOMStructure.addBytesToElement((Element) node_, val);
    }

    public String getLocalName()
    {
      return "DigestValue";
    }

    protected Element marshalElement(DOMMarshalContext context) throws MarshalException
    {
      Element result = super.marshalElement(context);
      // A given value is written at once. Otherwise appendValue adds it when signing.
      if (value_ != null)
        DOMStructure.addBytesToElement(result, value_);
      return result;
    }

    protected void unmarshalElement(DOMMarshalContext context, Element element) throws MarshalException
    {
      value_ = DOMStructure.getBytesFromElement(element);
    }

  }

}
