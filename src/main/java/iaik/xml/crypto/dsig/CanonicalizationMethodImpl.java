package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

/**
 * Represents a &lt;ds:CanonicalizationMethod&gt; element: a transform whose result is the
 * canonical octets of its input.
 */
public class CanonicalizationMethodImpl extends TransformImpl
	implements CanonicalizationMethod {

    /**
	 * Constructs a CanonicalizationMethodImpl by parsing a DOM node.
	 * 
	 * @param context
	 *            The marshal context.
	 * @param node
	 *            The DOM node containing the &lt;CanonicalizationMethod&gt; element.
	 * @exception MarshalException
	 *                Unmarshalling failed.
	 */
    public CanonicalizationMethodImpl(DOMMarshalContext context, org.w3c.dom.Node node)
	    throws MarshalException {
	super(context, node);
    }

    /**
	 * Constructs a new <code>CanonicalizationMethodImpl</code> from scratch.
	 * 
	 * @param algorithm
	 *            The URI identifying the canonicalization algorithm.
	 * @param params
	 *            The parameters or <code>null</code> if there are none.
	 * @exception java.security.NoSuchAlgorithmException
	 *                The algorithm is not available.
	 * @exception java.security.InvalidAlgorithmParameterException
	 *                The parameters are not appropriate for the algorithm.
	 */
    public CanonicalizationMethodImpl(String algorithm,
	    javax.xml.crypto.dom.DOMStructure params)
	    throws java.security.NoSuchAlgorithmException,
	    java.security.InvalidAlgorithmParameterException {
	super(algorithm, params);
    }

    /**
	 * Constructs a new <code>CanonicalizationMethodImpl</code> from scratch.
	 * 
	 * @param algorithm
	 *            The URI identifying the canonicalization algorithm.
	 * @param params
	 *            The parameters or <code>null</code> if there are none.
	 * @exception java.security.NoSuchAlgorithmException
	 *                The algorithm is not available.
	 * @exception java.security.InvalidAlgorithmParameterException
	 *                The parameters are not appropriate for the algorithm.
	 */
    public CanonicalizationMethodImpl(String algorithm, C14NMethodParameterSpec params)
	    throws java.security.NoSuchAlgorithmException,
	    java.security.InvalidAlgorithmParameterException {
	super(algorithm, params);
    }

    // javadoc comment is inherited
    public String getLocalName() {
	return "CanonicalizationMethod";
    }

}
