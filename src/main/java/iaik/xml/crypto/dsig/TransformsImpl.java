package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * Implementation for the Transforms element in XMLDSIG
 */
public class TransformsImpl extends TransformsType {

    /**
     * Unmarshals a new instance from the element provided by <code>node</code>.
     *
     * @param context The context
     * @param node The DOM node containing the &lt;Transforms&gt; element.
     * @exception MarshalException Unmarshalling failed.
     */
    public TransformsImpl(DOMMarshalContext context , Node node)
	throws MarshalException {

	// The superclass call must come first; the context check follows it.
	super(node);

	if (context == null)
	    throw new NullPointerException(
		"Argument 'context' must not be null");

	// The list must exist before unmarshal, because putChildStructure adds each Transform to it.
	transforms_ = new java.util.ArrayList();
	unmarshal(context);

	// A Transforms element needs at least one Transform; an empty one is rejected.
	if (transforms_.isEmpty())
	    throw new MarshalException("The content of element '"
		    +node+"' is not complete.");
    }

    /**
     * Constructs a <code>TransformsImpl</code> from scratch.
     *
     * @param transforms The transforms.
     */
    public TransformsImpl(java.util.List transforms) {

	super(transforms);
    }

    /**
     * Constructs a <code>TransformsImpl</code> from scratch.
     *
     * @param transforms The transforms.
     * @param appliedTransforms The already applied transforms.
     */
    public TransformsImpl(java.util.List transforms,
			  java.util.List appliedTransforms) {

	// The applied transforms are kept separately and listed ahead of the others.
	super(transforms, appliedTransforms);
    }

    // javadoc comment is inherited
    public String getNamespace() {
	return "http://www.w3.org/2000/09/xmldsig#";
    }

}
