package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The HMACParameterImpl represents the HMAC&lt;OutputLength&gt; element 
 * of the transform with Algorithm attribute of type "http://www.w3.org/2000/09/xmldsig#".
 * 
 * <pre>
 * =======================================================================================
 *  Schema Document &quot;xmldsig-core-schema.xsd&quot;:
 * =======================================================================================
 * </pre>
 * 
 * &lt;xs:element name="HMACOutputLength" type="ds:HMACOutputLengthType"/&gt;<br />
 * &lt;xs:simpleType name="HMACOutputLengthType"&gt;<br />
 * 	&lt;xs:restriction base="xs:integer"/&gt;<br />
 * &lt;/xs:simpleType&gt;<br />

 * <p>
 * <table BORDER COLS=1 WIDTH="100%" NOSAVE >
 * 	<tr><td><b>Usage:</b></td></tr>
 * 	<tr><td NOSAVE>Note that the enclosing element:
 * 	&lt;ds:Transform ...&gt; is instantiated by
 * 	&lt;iaik.xml.crypto.dsig.spec.TransformImpl ...&gt;.</td></tr>
 * 
 * 	<tr><td><br/><b>Unmarshalling:</b></td></tr>
 * 	<tr><td>
 * 		Use the constructor <code>HMACParameterImpl(DOMMarshalContext, Node)</code>
 * 		for unmarshalling	a HMACOutputLength parameter.
 * 	</td></tr>
 * 
 * 	<tr><td><br/><b>Creating (marshalling):</b></td></tr>
 * 	<tr><td>
 * 		Call <code>HMACParameterFactoryImpl().createAlgorithmParameterSpec(List, Map)</code>
 * 		to create an <code>AlgorithmParameterSpec</code>. This works for an empty, initially filled out 
 * 		or <code>null</code> list. If required, call <code>createAlgorithmParameterSpec(List, Map)</code>
 * 		with this list to create the associated spec.
 * </table>
 * 
 * @see DOMMarshalContext
 * @see HMACParameterFactoryImpl
 */
public class HMACParameterImpl extends AlgorithmParameterImpl {
  
    /**
     * Creates an <code>HMACParameterImpl</code> from the given length of the 
     * message digest output in bits.
     * 
     * @param outputLength The length of the message digest output in bits.
     */
    public HMACParameterImpl(int outputLength) {
        super();
        outputLength_ = new Integer(outputLength);
    }

    /**
     * Creates an <code>HMACParameterImpl</code> from the given <code>domNode</code>.
     * <p> 
     * Use this constructor for unmarshalling.
     * 
     * @param dmc The DOM marshal context to be used for unmarshalling.
     * @param domNode <code>Node</code> associated with an element of type 
     * <code>HMACOutputLengthType</code>.
     * @throws MarshalException Thrown in case that the DOM-Element is badly
     * formed or can't be unmarshalled in any other case.
     */
    public HMACParameterImpl(DOMMarshalContext dmc, Node domNode) throws MarshalException {
        // super(domNode) must come first; the context is then checked before unmarshal uses it.
        super(domNode);
        if (dmc == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(dmc);
        // If unmarshal leaves outputLength_ unset, the element is rejected as incomplete instead
        // of yielding an object without a length.
        if (outputLength_ == null) {
            throw new MarshalException("The content of element '" + domNode + "' is not complete.");
        }
    }

    /**
     * Returns the local name of this element.
     * 
     * @return The String "HMACOutputLength".
     * @override
     */
    public String getLocalName() {
        return "HMACOutputLength";
    }

    /**
     * Returns the namespace URI of this element.
     * 
     * @return The String "http://www.w3.org/2000/09/xmldsig#".
     * @override
     */
    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    /**
     * Returns the length of the message digest output in bits.
     * 
     * @return The length of the message digest output in bits.
     */
    public int getOutputLength() {
        // Auto-unboxing. Neither constructor leaves outputLength_ null, so this cannot throw for
        // objects built here.
        return outputLength_;
    }

    /**
     * Marshals the element and creates a value node that contains the output length.
     * 
     * @param context The DOM marshal context.
     * @return The new marshalled <code>Element</code>.
     * @throws MarshalException if any error occurs during marshalling.
     * @override
     */
    protected Element marshalElement(DOMMarshalContext context) throws MarshalException {
        Element element = super.marshalElement(context);
        // The length is written as decimal text content, e.g. 160 becomes "160".
        DOMUtils.addTextToElement(element, outputLength_.toString());
        return element;
    }

    /**
     * Unmarshals the element including the output length value node.
     * 
     * @param context The DOM marshal context.
     * @param element The element holding the output length.
     * @throws MarshalException If any error occurs during unmarshalling.
     * @override
     */
    protected void unmarshalElement(DOMMarshalContext context, Element element)
            throws MarshalException {
        super.unmarshalElement(context, element);
        // Integer accepts only an optional sign and decimal digits. Any other text, including
        // whitespace if the helper keeps it, ends in the catch below.
        String str = DOMUtils.getAllTextFromChildren(element);	
        try {
			outputLength_ = new Integer(str);
        } catch (java.lang.NumberFormatException e) {
            // Wraps the parse failure so callers get a MarshalException that shows the offending
            // text.
            throw new MarshalException("Failed to parse HMACOutputLength value '" + str + "'.", e);
        }
	}

    /**
     * Boxed so the unmarshalling constructor can detect, through null, that no length was read.
     */
    protected Integer outputLength_;
}
