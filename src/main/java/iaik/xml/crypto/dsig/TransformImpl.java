package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.MarshalException;

/**
 * Represents an &lt;ds:Transform&gt; element.
 * 
 * <pre>
 * [[
 * &lt;element name=&quot;Transform&quot; type=&quot;ds:TransformType&quot;/&gt;
 * &lt;complexType name=&quot;TransformType&quot; mixed=&quot;true&quot;&gt;
 * 		&lt;choice minOccurs=&quot;0&quot; maxOccurs=&quot;unbounded&quot;&gt;
 * 	    	&lt;any namespace=&quot;##other&quot; processContents=&quot;lax&quot;/&gt;
 * -- (1,1) elements from (0,unbounded) namespace --
 * 	    	&lt;element name=&quot;XPath&quot; type=&quot;string&quot;/&gt;
 * 		&lt;/choice&gt;
 * 		&lt;attribute name=&quot;Algorithm&quot; type=&quot;anyURI&quot; use=&quot;required&quot;/&gt;
 * &lt;/complexType&gt;
 * ]]</pre>
 */
public class TransformImpl extends DOMStructure
	implements javax.xml.crypto.dsig.Transform {

    /**
	 * The URI identifying the algorithm to be used for this Transform
	 */
    protected URI algorithm_;

    /**
	 * @see #getParameterSpec()
	 */
    protected javax.xml.crypto.dom.DOMStructure params_;

    /**
	 * The transform service implementing this transform.
	 */
    protected javax.xml.crypto.dsig.TransformService service_;

    /**
	 * Only for internal use.
	 */
    protected TransformImpl() {
    }

    /**
	 * Constructs a TransformImpl by parsing an DOM node.
	 * 
	 * @param context
	 *            The marshal context.
	 * @param node
	 *            The DOM node containing the &lt;Transform&gt; element.
	 * @exception MarshalException
	 *                Unmarshalling failed.
	 */
    public TransformImpl(DOMMarshalContext context, org.w3c.dom.Node node)
	    throws javax.xml.crypto.MarshalException {
	// The superclass call must come first; the null check on context follows it.
	super(node);

	if (context == null)
	    throw new NullPointerException(
		    "Argument 'context' must not be null");

	// Unmarshalling reads only the Algorithm attribute. The child elements are left for the
	// transform service, which reads them in init once the parameter type is known.
	unmarshal(context);

	// The Algorithm attribute is required.
	if (algorithm_ == null)
	    throw new MarshalException("The content of element '" + node
		    + "' is not complete.");

	try {
	    // The service is looked up for the DOM mechanism type and initialized from this element.
	    // Both lookup and parameter errors are reported as MarshalException.
	    service_ = javax.xml.crypto.dsig.TransformService.getInstance(
		    algorithm_.toString(), "DOM");

	    service_.init(this, context.getDOMCryptoContext());
	} catch (java.security.NoSuchAlgorithmException nsae) {
	    throw new MarshalException(nsae);
	} catch (java.security.InvalidAlgorithmParameterException iape) {
	    throw new MarshalException(iape);
	}
    }

    /**
	 * Constructs a new <code>TransformImpl</code>
	 * from scratch.
	 * 
	 * @param algorithm
	 *            The URI identifying the algorithm implemented by this
	 *            Transform.
	 * @param params
	 *            The Transform parameters or <code>null</code> if there are
	 *            no parameters.
	 * @exception NoSuchAlgorithmException
	 *                The algorithm identified by <code>algorithm</code>
	 *                is not available.
	 * @exception InvalidAlgorithmParameterException
	 *                The parameters in <code>params</code> are not
	 *                appropriate for the algorithm identified by
	 *                <code>algorithm</code>.
	 * @exception NullPointerException
	 *                If <code>algorithm</code> is <code>null</code>.
	 */
    public TransformImpl(String algorithm, javax.xml.crypto.dom.DOMStructure params)
	    throws java.security.NoSuchAlgorithmException,
	    java.security.InvalidAlgorithmParameterException {
	if (algorithm == null)
	    throw new NullPointerException(
		    "Argument 'algorithm' must not be null.");

	try {
	    // A URI that does not parse is reported as NoSuchAlgorithmException, so callers handle one
	    // exception type for a bad or unknown algorithm.
	    algorithm_ = new URI(algorithm);
	} catch (URIException urie) {
	    throw new java.security.NoSuchAlgorithmException("Algorithm URI '"
		    + algorithm + "' is not RFC 2396 compliant.");
	}

	// The service is not initialized here; when parameters are given, marshal initializes it after
	// they have been appended.
	service_ = javax.xml.crypto.dsig.TransformService.getInstance(
		algorithm_.toString(), "DOM");

	// When params is null, params_ stays null and marshal asks the service to write the parameters
	// instead.
	if (params != null)
	    params_ = params;
    }

    /**
	 * Constructs a new <code>TransformImpl</code>
	 * from scratch.
	 * 
	 * @param algorithm
	 *            The URI identifying the algorithm implemented by this
	 *            Transform.
	 * @param params
	 *            The Transform parameters.
	 * @exception NoSuchAlgorithmException
	 *                The algorithm identified by <code>algorithm</code>
	 *                is not available.
	 * @exception InvalidAlgorithmParameterException
	 *                The parameters in <code>params</code> are not
	 *                appropriate for the algorithm identified by
	 *                <code>algorithm</code>.
	 * @exception NullPointerException
	 *                If <code>algorithm</code> is <code>null</code>.
	 */
    public TransformImpl(String algorithm,
	    javax.xml.crypto.dsig.spec.TransformParameterSpec params)
	    throws java.security.NoSuchAlgorithmException,
	    java.security.InvalidAlgorithmParameterException {
	if (algorithm == null)
	    throw new NullPointerException(
		    "Argument 'algorithm' must not be null.");

	try {
	    algorithm_ = new URI(algorithm);
	} catch (URIException urie) {
	    throw new java.security.NoSuchAlgorithmException("Algorithm URI '"
		    + algorithm + "' is not RFC 2396 compliant.");
	}

	service_ = javax.xml.crypto.dsig.TransformService.getInstance(
		algorithm_.toString(), "DOM");

	// The parameter spec goes straight to the service, and an InvalidAlgorithmParameterException
	// propagates to the caller.
	service_.init(params);
    }

    /**
	 * Only for internal use.
	 */
    protected TransformImpl(org.w3c.dom.Node parentNode) {
	super(parentNode);
    }

    // javadoc comment is inherited
    public String getAlgorithm() {
	return algorithm_.toString();
    }

    // javadoc comment is inherited
    public String getLocalName() {
	return "Transform";
    }

    // javadoc comment is inherited
    public String getNamespace() {
	return "http://www.w3.org/2000/09/xmldsig#";
    }

    // javadoc comment is inherited
    public java.security.spec.AlgorithmParameterSpec getParameterSpec() {
	// The spec always comes from the service, never from params_.
	return service_.getParameterSpec();
    }

    // javadoc comment is inherited
    public javax.xml.crypto.dsig.TransformService getTransformService() {
	return service_;
    }

    // javadoc comment is inherited
    public org.w3c.dom.Node marshal(DOMMarshalContext context)
	    throws javax.xml.crypto.MarshalException {

	// The superclass builds node_ first, because the parameter nodes below are appended to it.
	super.marshal(context);

	if (params_ == null) {
	    // marshal params from service_
	    service_.marshalParams(this, context.getDOMCryptoContext());
	} else {
	    org.w3c.dom.Node paramNode = params_.getNode();

	    // append the parameter node to the Transform element
	    org.w3c.dom.Document ownerDoc = context.getDocument();
	    org.w3c.dom.Node nextNode;
	    do {
		// The next sibling is taken first, because moving the node below detaches it from it.
		nextNode = paramNode.getNextSibling();
		// A node from another document is imported as a deep copy, leaving the original in place.
		// A node already in the target document is moved, since appendChild detaches it from its
		// old parent.
		if (paramNode.getOwnerDocument() != ownerDoc) {
		    node_.appendChild(ownerDoc.importNode(paramNode, true));
		} else {
		    node_.appendChild(paramNode);
		}
	    } while ((paramNode = nextNode) != null);

	    // needed to unmarshal this transform
	    try {
		// Once the parameters sit inside the element, the service is initialized from it, so the
		// service reads back exactly what was marshalled.
		service_.init(this, context.getDOMCryptoContext());
	    } catch (
		    java.security.InvalidAlgorithmParameterException iape) {
		throw new javax.xml.crypto.MarshalException(iape);
	    }
	}

	return node_;
    }

    /**
	 * Overwritten to marshal the Algorithm attribute.
	 * 
	 * @param context
	 *            The corresponding marshal context.
	 */
    protected java.util.List marshalAttributes(
	    DOMMarshalContext context)
	    throws javax.xml.crypto.MarshalException {
	java.util.List result = super.marshalAttributes(context);

	// The Algorithm attribute is unqualified and holds the URI string.
	org.w3c.dom.Attr algAttr = context.getDocument().createAttributeNS("",
		"Algorithm");
	algAttr.setValue(algorithm_.toString());
	result.add(algAttr);

	return result;
    }

    // javadoc comment is inherited
    public String toString() {
	StringBuffer s;

	// The text describes the service, not the marshalled element.
	s = new StringBuffer("TransformService: ")
		.append(service_.getAlgorithm()).append("\n");
	s.append("MechanismType: ").append(service_.getMechanismType());
	s.append(" Provider: ").append(service_.getProvider().getName())
		.append("");
	s.append("\n").append(service_.getClass().getName());

	return s.toString();
    }

    // javadoc comment is inherited
    public javax.xml.crypto.Data transform(javax.xml.crypto.Data data,
	    javax.xml.crypto.XMLCryptoContext context)
	    throws javax.xml.crypto.dsig.TransformException {
	return service_.transform(data, context);
    }

    // javadoc comment is inherited
    public javax.xml.crypto.Data transform(javax.xml.crypto.Data data,
	    javax.xml.crypto.XMLCryptoContext context, java.io.OutputStream output)
	    throws javax.xml.crypto.dsig.TransformException {
	// This overload additionally passes the output stream on to the service.
	return service_.transform(data, context, output);
    }

    /**
	 * Unmarshals the URI from the DOM attribute.
	 * 
	 * @param elementAttributes
	 *            The named node map containing this transform's attributes.
	 * @param context
	 *            The context
	 */
    protected void unmarshalAttributes(org.w3c.dom.NamedNodeMap elementAttributes,
	    DOMMarshalContext context) throws MarshalException {

	// A null namespace selects the unqualified attribute. When it is absent, algorithm_ keeps its
	// previous value.
	org.w3c.dom.Attr attr = (org.w3c.dom.Attr) elementAttributes
		.getNamedItemNS(null, "Algorithm");

	if (attr != null) {
	    String alg = attr.getValue();
	    try {
		algorithm_ = new URI(alg);
	    } catch (URIException urie) {
		throw new MarshalException("The algorithm URI '" + alg
			+ "' is not RFC 2396 compliant.");
	    }
	}

    }

    /**
	 * Does nothing; the parameters are read by the transform service.
	 */
    protected void unmarshalStructures(org.w3c.dom.NodeList childNodes,
	    DOMMarshalContext context) throws MarshalException {
	// the parameter node is read during transform service
	// initialization, when we know what parameter type we can expect.
    }

}
