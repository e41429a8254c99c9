package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.FilterChain;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.filter.impl.CachedInputStream;

import java.util.Collections;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.SignedInfo;

/**
 * A representation of the XMLDSIG &lt;SignedInfo&gt; element
 * 
 * <pre>
 * [[
 * &lt;element name="SignedInfo" type="ds:SignedInfoType"/&gt;
 * &lt;complexType name="SignedInfoType"&gt;
 * 		&lt;sequence&gt;
 * 	  		&lt;element ref="ds:CanonicalizationMethod"/&gt;
 * 	  		&lt;element ref="ds:SignatureMethod"/&gt;
 * 	  		&lt;element ref="ds:Reference" maxOccurs="unbounded"/&gt;
 * 		&lt;/sequence&gt;
 * 		&lt;attribute name="Id" type="ID" use="optional"/&gt;
 * &lt;/complexType&gt;
 * ]]</pre>
 */
public class SignedInfoImpl extends XmldsigDOMStructure implements SignedInfo {

    /**
	 * @see #getId()
	 */
    protected String id_;

    /**
	 * @see #getCanonicalizationMethod()
	 */
    protected CanonicalizationMethodImpl canonicalizationMethod_;

    /**
	 * @see #getSignatureMethod()
	 */
    protected SignatureMethodImpl signatureMethod_;

    /**
	 * @see #getReferences()
	 */
    protected java.util.List references_;

    /**
	 * Holds the canonicalized data.
	 */
    protected CachedInputStream
	    cachedCanonicalizedData_;

    /**
	 * Constructs a SignedInfoImpl by unmarshalling a DOM node.
	 * 
	 * @param context
	 *            The context
	 * @param node
	 *            The DOM node containing the <code>SignedInfo</code>
	 *            element.
	 * @exception MarshalException
	 *                Unmarshalling failed.
	 */
    public SignedInfoImpl(DOMMarshalContext context, org.w3c.dom.Node node)
	    throws javax.xml.crypto.MarshalException {
	// The superclass call has to be the first statement of a constructor, so the context is
	// checked only after the node has been handed on.
	super(node);

	if (context == null)
	    throw new NullPointerException("Argument 'context' must not be null.");

	// The list must exist before unmarshal runs, because putChildStructure adds every Reference
	// child to it while the children are read.
	references_ = new java.util.ArrayList();

	unmarshal(context);

	// The schema requires a CanonicalizationMethod, a SignatureMethod and at least one Reference.
	// A SignedInfo element lacking any of them, including one with zero Reference children, is
	// rejected here.
	if (canonicalizationMethod_ == null || signatureMethod_ == null
		|| references_.isEmpty())
	    throw new MarshalException("The content of element '" + node
		    + "' is not complete.");
    }

    /**
	 * Constructs a SignedInfoImpl from scratch.
	 * 
	 * @param canonicalizationMethod
	 *            The canonicalization method.
	 * @param signatureMethod
	 *            The signature method.
	 * @param references
	 *            The List of <code>Reference</code>s.
	 * @param id
	 *            The ID attribute.
	 */
    public SignedInfoImpl(
	    CanonicalizationMethodImpl canonicalizationMethod,
	    SignatureMethodImpl signatureMethod, java.util.List references,
	    String id) {
	if (canonicalizationMethod == null)
	    throw new NullPointerException(
		    "Argument 'canonicalizationMethod' must not be null.");
	canonicalizationMethod_ = canonicalizationMethod;

	if (signatureMethod == null)
	    throw new NullPointerException(
		    "Argument 'signatureMethod' must not be null.");
	signatureMethod_ = signatureMethod;

	references_ = Utils.copyList(references,
		ReferenceImpl.class,
		"references", false, false);

	// A null id is allowed; marshalIDAttribute then writes no Id attribute.
	id_ = id;
    }

    // javadoc comment is inherited
    public byte[] calculateSignatureValue(
	    javax.xml.crypto.XMLCryptoContext context, java.security.Key key)
	    throws javax.xml.crypto.dsig.XMLSignatureException {
	// Canonicalizing also stores the result in cachedCanonicalizedData_, which is why
	// getCanonicalizedData returns data only after this method or validateSignatureValue has run.
	java.io.InputStream canonicalizedData = canonicalize(context);

	try {
	    return signatureMethod_.calculateSignatureValue(key,
		    canonicalizedData);
	} catch (java.io.IOException e) {
	    // A read failure on the canonicalized stream surfaces as XMLSignatureException, the only
	    // checked exception this method declares.
	    throw new javax.xml.crypto.dsig.XMLSignatureException(e);
	}
    }

    /**
	 * Canonicalizes this SignedInfo by applying the canonicalization algorithm
	 * stored in this SignedInfo to it. The result is returned as an
	 * <code>InputStream</code>.
	 * 
	 * @param context
	 *            The <code>XMLCryptoContext</code> the digested data
	 *            shall be canonicalized in. It may contain additional
	 *            parameters for certain canonicalization algorithms. The
	 *            context may be <code>null</code> for Canonicalization
	 *            algorithms not needing such additional parameters.
	 * @return An <code>InputStream</code> containing the canonicalized
	 *         SignedInfo.
	 * @exception XMLSignatureException
	 *                Canonicalization failed.
	 */
    protected java.io.InputStream canonicalize(
	    javax.xml.crypto.XMLCryptoContext context)
	    throws javax.xml.crypto.dsig.XMLSignatureException {
	// The chain's input is a node set holding just this element's node. What gets canonicalized is
	// the chain's output, not the bare node.
	DOMNodeSetData dummyData = new DOMNodeSetData(java.util.Collections
		.nCopies(1, node_).iterator());
	javax.xml.crypto.Data canonicalizedData;
	FilterChain filterChain;

	try {
	    filterChain = new FilterChain(dummyData);

	    filterChain
		    .appendFilter(
			    "http://uri.sic.st/ixsil/filter#expand-tree",
			    null, null, false);
	} catch (iaik.xml.filter.FilterException fe) {
	    // FilterException is wrapped so that callers see only XMLSignatureException.
	    throw new javax.xml.crypto.dsig.XMLSignatureException(
		    "Building filter chain failed, " + fe.getMessage(), fe);
	}

	try {
	    canonicalizedData = canonicalizationMethod_.transform(
		    filterChain.getOutput(), context);

	} catch (javax.xml.crypto.dsig.TransformException te) {
	    throw new javax.xml.crypto.dsig.XMLSignatureException(
		    "Canonicalizing SignedInfo failed. " + te.getMessage(), te);
	}

	// The canonicalization result is cast to OctetStreamData, so any other Data type from the
	// method ends in a ClassCastException. Every call replaces the previous cache.
	cachedCanonicalizedData_ = new CachedInputStream(
		((javax.xml.crypto.OctetStreamData) canonicalizedData)
			.getOctetStream());

	return cachedCanonicalizedData_;
    }

    // javadoc comment is inherited
    public void generateReferences(DOMMarshalContext context)
	    throws javax.xml.crypto.dsig.XMLSignatureException,
	    MarshalException {

	// References are generated in list order, which is document order after unmarshalling.
	for (java.util.Iterator i = references_.iterator(); i.hasNext();) {
	    ((ReferenceImpl) i.next()).generateReference(context);
	}

    }

    // javadoc comment is inherited
    public javax.xml.crypto.dsig.CanonicalizationMethod getCanonicalizationMethod() {
	return canonicalizationMethod_;
    }

    /**
	 * This method returns the canonicalized data. That is the result of
	 * applying the canonicalization algorithm to this SignedInfo. It is only
	 * available after calling <code>calculateSignatureValue</code> or
	 * <code>validateSignatureValue</code>. Otherwise it returns
	 * <code>null</code>.
	 * 
	 * 
	 * @return An <code>InputStream</code> containing the canonicalized
	 *         data or <code>null</code> of neither
	 *         <code>calculateSignatureValue</code> nor
	 *         <code>validateSignatureValue</code> have been called so far.
	 */
    public java.io.InputStream getCanonicalizedData() {
	// Each call wraps the cached bytes in a new stream, so every caller reads from the start,
	// independently of the other callers.
	return (cachedCanonicalizedData_ == null) ? null
		: new java.io.ByteArrayInputStream(cachedCanonicalizedData_
			.getCachedBytes());
    }

    /**
	 * Overwritten to return all direct child <code>XMLStructure</code>s of
	 * this structure.
	 */
    protected java.util.List getChildStructures() {
	// The order canonicalization method, signature method, references follows the schema sequence.
	// Fields that are still null, as during unmarshalling, are skipped.
	java.util.List result = super.getChildStructures();

	if (canonicalizationMethod_ != null)
	    result.add(canonicalizationMethod_);

	if (signatureMethod_ != null)
	    result.add(signatureMethod_);

	if (!references_.isEmpty())
	    result.addAll(references_);

	return result;
    }

    // javadoc comment is inherited
    public String getId() {
	return id_;
    }

    // javadoc comment is inherited
    public String getLocalName() {
	return "SignedInfo";
    }

    // javadoc comment is inherited
    public java.util.List getReferences() {
	// This is a read-only view of the live list, not a snapshot.
	return Collections.unmodifiableList(references_);
    }

    // javadoc comment is inherited
    public javax.xml.crypto.dsig.SignatureMethod getSignatureMethod() {
	return signatureMethod_;
    }

    /**
	 * @see DOMStructure#marshalIDAttribute()
	 */
    protected org.w3c.dom.Attr marshalIDAttribute(DOMMarshalContext context) {
	// No Id attribute is written when id_ is null. The empty namespace makes the attribute
	// unqualified.
	if (id_ == null)
	    return null;
	else {
	    org.w3c.dom.Attr idAttr = context.getDocument().createAttributeNS(
		    "", "Id");
	    idAttr.setValue(id_);

	    return idAttr;
	}
    }

    /**
	 * Overwritten to set the corresponding field, according to the type.
	 * 
	 * @see DOMStructure#putChildStructure(DOMStructure)
	 */
    protected void putChildStructure(DOMStructure childStructure) {
	// A later CanonicalizationMethod or SignatureMethod child replaces an earlier one. References
	// accumulate in order, and any other child type is silently ignored.
	if (childStructure instanceof CanonicalizationMethodImpl)
	    canonicalizationMethod_ = (CanonicalizationMethodImpl) childStructure;
	else if (childStructure instanceof SignatureMethodImpl)
	    signatureMethod_ = (SignatureMethodImpl) childStructure;
	else if (childStructure instanceof javax.xml.crypto.dsig.Reference)
	    references_.add(childStructure);
    }

    /**
	 * Overwritten to unmarshal the 'Id' attribute.
	 * 
	 * @param elementAttributes
	 *            The named node map containing this element's attributes.
	 * @param context
	 *            The context
	 */
    protected void unmarshalAttributes(org.w3c.dom.NamedNodeMap elementAttributes,
	    DOMMarshalContext context) throws MarshalException {
	id_ = unmarshalIDAttribute(elementAttributes, context, "Id");
    }

    // javadoc comment is inherited
    public boolean validateReferences(
	    javax.xml.crypto.dsig.XMLValidateContext context)
	    throws javax.xml.crypto.dsig.XMLSignatureException {
	// The non-short-circuit &= validates every reference even after one has failed. The result is
	// true only if all of them pass, and it is true for an empty list.
	boolean result = true;

	for (java.util.Iterator i = references_.iterator(); i.hasNext();) {
	    result &= ((ReferenceImpl) i.next()).validateReference(context);
	}

	return result;
    }

    // javadoc comment is inherited
    public boolean validateSignatureValue(
	    javax.xml.crypto.XMLCryptoContext context, byte[] signatureValue,
	    java.security.Key key) throws javax.xml.crypto.dsig.XMLSignatureException {

	// This follows the same canonicalization path as calculateSignatureValue, so signing and
	// validating see identical bytes.
	java.io.InputStream canonicalizedData = canonicalize(context);

	try {
	    return signatureMethod_.validateSignatureValue(key, signatureValue,
		    canonicalizedData);
	} catch (java.io.IOException e) {
	    throw new javax.xml.crypto.dsig.XMLSignatureException(e);
	}
    }

}
