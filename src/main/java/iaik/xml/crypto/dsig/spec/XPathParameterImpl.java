package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.utils.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each <code>XPathParameterImpl</code> holds the ds:XPath element of the XPath transform. 
 *
 * <pre>
 * =======================================================================================
 *  Schema Document &quot;xmldsig-core-schema.xsd&quot;:
 * =======================================================================================
 * </pre>
 * 
 * &lt;xs:complexType name="TransformType" mixed="true"&gt;<br />
 * 	&lt;xs:sequence&gt;<br />
 * 	  &lt;xs:any namespace="##other" minOccurs="0" maxOccurs="unbounded"/&gt;<br />
 * 	  	&lt;!-- (0,unbounded) elements from (1,1) external namespace --&gt;<br />
 * 	  &lt;xs:element name="XPath" type="xs:string" minOccurs="0" maxOccurs="unbounded"/&gt;<br />
 * 	&lt;/xs:sequence&gt;<br />
 * 	&lt;xs:attribute name="Algorithm" type="xs:anyURI" use="required"/&gt;<br />
 * &lt;/xs:complexType&gt;
 * 
 *
 * <br />
 * <p>
 * <table BORDER COLS=1 WIDTH="100%" NOSAVE >
 * 	<tr><td><b>Usage:</b></td></tr>
 * 	<tr><td NOSAVE>Note that the enclosing element:
 * 	&lt;ds:Transform ...&gt; is instantiated by
 * 	&lt;iaik.xml.crypto.dsig.spec.TransformImpl ...&gt;.</td></tr>
 * 
 * 	<tr><td><br/><b>Unmarshalling:</b></td></tr>
 * 	<tr><td>
 * 		Use the constructor <code>XPathParameterImpl(DOMMarshalContext, Node)</code>
 * 		for unmarshalling	a transform with XPath parameter spec.
 * 	</td></tr>
 * 
 * 	<tr><td><br/><b>Creating (marshalling):</b></td></tr>
 * 	<tr><td>
 * 		Call <code>XPathParameterFactoryImpl().createAlgorithmParameterSpec(List, Map)</code>
 * 		to create an <code>AlgorithmParameterSpec</code>. This works for an empty, initially filled out 
 * 		or <code>null</code> list. If required, call <code>createAlgorithmParameterSpec(List, Map)</code>
 * 		with this list to create the associated spec.
 * </table>
 * 
 * @see DOMMarshalContext
 * @see XPathParameterFactoryImpl
 */
public class XPathParameterImpl extends AlgorithmParameterImpl
{
	
	/**
	 * Creates an <code>XPathParameterImpl</code> from the
	 * <code>domNode</code>.
	 * <p>
	 * Use this constructor for unmarshalling.
	 * 
	 * @param dmc The DOM marshal context to be used for unmarshalling.
	 * @param domNode Node associated with an element of 
	 *  type <code>XPath</code>.
	 * @throws MarshalException in the case that the DOM-Element is badly
	 * 	formed or can't be unmarshalled in any other case.
	 * @throws NullPointerException	if the <code>dmc</code> passed 
	 * 	to this constructor is null. 
	 */
	public XPathParameterImpl(DOMMarshalContext dmc, Node domNode) throws MarshalException {
		super(domNode);
		if (dmc==null) throw
			new NullPointerException("Argument 'context' must not be null");
		// Starts empty, and nothing on the unmarshal path here fills it, so parsed elements get no
		// extra xmlns declarations.
		namespaceMap_ = new HashMap();
		unmarshal(dmc);
		// An element from which no expression text was read is rejected as incomplete.
		if (xpath_ == null) {
			throw new MarshalException(
					"The content of element '"+domNode+"' is not complete.");
		}
	}
	
	/**
	 * Creates an <code>XPathParameterImpl</code> for marshalling.
	 * 
	 * @param xpath the XPath expression
	 * @param nsMap the namespace prefix to URI map; may be null
	 * @param nodeMap the map that receives the marshalled element for the expression
	 */
	public XPathParameterImpl(String xpath, Map nsMap, Map nodeMap) {
		super();
		
		// nodeMap is checked first, then xpath. A null nsMap is replaced by an empty map so that
		// marshalAttributes can call isEmpty on it.
		if (nodeMap == null)
			throw new NullPointerException("Argument 'nodeMap' must not be null.");
		nodeMap_ = nodeMap;
		
		if(xpath==null)
			throw new NullPointerException("Argument 'xpath' must not be null.");
		xpath_ = xpath;
		
		if (nsMap != null)
			namespaceMap_ = nsMap;
		else
			namespaceMap_ = new HashMap();
	}
	
	/**
	* Returns the local name of this element.
	* @return the String "XPath".
	* @x_override
	*/
	public String getLocalName() {
		return "XPath";
	}

	/**
	 * Returns the namespace URI of this element, since this class
	 * represents an element that has the XMLdsig namespace.
	 * @return the string "http://www.w3.org/2000/09/xmldsig#".
	 * @x_override
	 */
	public String getNamespace() {
		// This XPath element lives in the XMLDSig namespace, unlike the filter2 XPath element of
		// XPath2ParameterImpl.
		return "http://www.w3.org/2000/09/xmldsig#";
	}

	/**
	* Returns the XPath expression that will be executed.
	* @return the XPath expression that will be executed.
	*/
	public String getXpath() {
		return xpath_;
	}

	protected List marshalAttributes(DOMMarshalContext context)	throws MarshalException {
		
		// Only the entries of namespaceMap_ are added; there is no namespace declaration for the
		// element itself, unlike XPath2ParameterImpl.
		List attributes = super.marshalAttributes(context);
		
		if (!namespaceMap_.isEmpty()) {
			Document ownerDoc = context.getDocument();
			Set entries = namespaceMap_.entrySet();
			
			Attr nsDecl;
            for (Iterator it = entries.iterator(); it.hasNext(); ) {
            	Map.Entry mapEntry = (Map.Entry)it.next();
            	// Each entry becomes xmlns: plus the key, with the URI as the value. Keys and
            	// values must be Strings or the casts fail.
            	nsDecl = ownerDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", 
    						new StringBuffer("xmlns:").append((String)mapEntry.getKey()).toString());
            	nsDecl.setValue((String)mapEntry.getValue());
            	attributes.add(nsDecl);
            }
		}
		
		return attributes;
	}

	/**
	 * Marshals this parameters XPath value node under the given
	 * node.
	 * @param dmc The DOM marshal context.
	 * @return The marshalled <code>Element</code>.
	 * @throws MarshalException if any error occurs during marshalling.
	 * @x_override
	 */
	protected Element marshalElement(DOMMarshalContext dmc) throws MarshalException {
		Element element = super.marshalElement(dmc);
		// Keyed by expression text, the same key that XPathParameterFactoryImpl uses when it fills
		// the map.
		nodeMap_.put(xpath_, element);
		
		// For instances built by the marshalling constructor xpath_ is never null, because that
		// constructor rejects a null expression.
		if (xpath_!=null) DOMUtils.addTextToElement(element, xpath_);
		return element;
	}

	/**
	 * Unmarshal this parameter"s XPath expression value
	 * node under the given element. 
	 * @param dmc The DOM marshal context. 
	 * @param element The element holding the XPath expression.
	 * @throws MarshalException If any error occurs during unmarshalling.
	 * @x_override
	 */
	protected void unmarshalElement(DOMMarshalContext dmc, Element element) 
	throws MarshalException {
		super.unmarshalElement(dmc, element);
		xpath_ = DOMUtils.getAllTextFromChildren(element);			
	}

	protected String xpath_;
    protected Map namespaceMap_;
	protected Map nodeMap_;
}
