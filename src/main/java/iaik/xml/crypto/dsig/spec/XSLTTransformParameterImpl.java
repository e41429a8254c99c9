package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMMarshalContext;

import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The XSLTTransformParameterImpl represents the &lt;xsl:stylesheet ... &gt; 
 * of the transform "http://www.w3.org/TR/1999/REC-xslt-19991116".
 * 
 * <pre>
 * =======================================================================================
 *  Schema Document &quot;xsl-20000229.xsd&quot;:
 * =======================================================================================
 * </pre>
 * 
 * &lt;xsl:stylesheet id="id" exclude-result-prefixes="tokens" extension-element-prefixes="tokens" version="number" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"&gt;<br />
 *  &lt;!-- 0 or more: import, strip, preserve space etc. --&gt;<br />
 *  &lt;!-- Plus 0 or more elements --&gt;<br />
 * &lt;/xsl:stylesheet&gt;
 * 
 * <table BORDER COLS=1 WIDTH="100%" NOSAVE >
 * 	<tr><td><b>Usage:</b></td></tr>
 * 	<tr><td NOSAVE>Note that the enclosing element:
 * 	&lt;ds:Transform ...&gt; is instantiated by
 * 	&lt;iaik.xml.crypto.dsig.spec.TransformImpl ...&gt;.</td></tr>
 * 
 * 	<tr><td><br/><b>Unmarshalling:</b></td></tr>
 * 	<tr><td>
 * 		Use the constructor <code>XSLTTransformParameterImpl(DOMMarshalContext, Node)</code>
 * 		for unmarshalling a transform with XSLTTransform parameter spec.
 * 	</td></tr>
 * 
 * 	<tr><td><br/><b>Creating (marshalling):</b></td></tr>
 * 	<tr><td>
 * 		Call <code>XSLTTransformParameterFactoryImpl().createAlgorithmParameterSpec(List, Map)</code>
 * 		to create an <code>AlgorithmParameterSpec</code>. There is no such an option to create a 
 * 		<code>XSLTTransformParameterSpec</code> from an empty so this list must contain 
 * 		at least a single spec. 
 * </table>
 * 
 * @see DOMMarshalContext
 * @see XSLTTransformParameterFactoryImpl
 */
public class XSLTTransformParameterImpl extends AlgorithmParameterImpl {
	
	/**
	 * Unmarshalling constructor; unmarshal copies the stylesheet into a fresh document.
	 */
	public XSLTTransformParameterImpl(DOMMarshalContext dmc, Node domNode) 
	throws MarshalException {
		super(domNode);
		if (dmc==null) 
			throw new NullPointerException("Argument 'context' must not be null");
		unmarshal(dmc);
		// Rejects the element as incomplete if unmarshal produced no copy of the stylesheet.
		if (stylesheetNode_ == null) {
			throw new MarshalException(
					"The content of element '"+domNode+"' is not complete.");
		}
	}

	/**
	 * Marshalling constructor. It keeps the caller's node for marshal and a deep copy for
	 * getStylesheet.
	 */
	public XSLTTransformParameterImpl(Node xslNode, Map nodeMap) throws MarshalException
	{
		super();
		if(xslNode==null) 
			throw new NullPointerException("Argument 'node' must not be null");
		// Each construction builds its own DocumentBuilder; a configuration failure becomes a
		// MarshalException.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		}
		catch(ParserConfigurationException e){
			throw new MarshalException("Failed to initialize DocumentBuilder.", e);
		}
		Document doc = db.newDocument();
		// importNode with deep set to true copies the whole subtree. appendChild then makes the
		// copy the document element, so later changes to xslNode do not reach it.
		stylesheetNode_ = doc.importNode(xslNode, true);
		doc.appendChild(stylesheetNode_);
		// marshal returns this original node, not the copy.
		node_ = xslNode;
		nodeMap_ = nodeMap;
	}	
	
	/**
	* Returns the local name of this element.
	* 
	* @return The String "stylesheet". 
	* @override
	*/
	public String getLocalName() {
		return "stylesheet";
	}

	public String getNamespace() {
		return "http://www.w3.org/1999/XSL/Transform";
	}

	/**
	* Returns the stylesheet document node model as an <code>Node</code>.
	* 
	* @return A new <code>Node</code> containing the stylesheet.
	*/
	public Node getStylesheet() {
		return stylesheetNode_;
	}

	/**
	 * Marshals this transform parameter by returning the original stylesheet node.
	 * @param context The DOM marshal context.
	 * @return The stylesheet <code>Node</code>.
	 * @throws MarshalException thrown in case of invalid parameters.
	 * @x_override
	 */
	public Node marshal(DOMMarshalContext context) throws MarshalException {

		// The context is not used; the node given at construction is returned as it is.
		return node_;
	}
	
	/**
	 * Copies the stylesheet node into a new document.
	 */
	public void unmarshal(DOMMarshalContext dmc) throws MarshalException {
		// A new DocumentBuilder is built on every call; a configuration failure becomes a
		// MarshalException.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		}
		catch(ParserConfigurationException e){
			throw new MarshalException("Failed to initialize DocumentBuilder.", e);
		}
		Document doc = db.newDocument();
		// Copies node_, the node given at construction, into a document of its own.
		stylesheetNode_ = doc.importNode(node_, true);
		doc.appendChild(stylesheetNode_);
	}

	protected Map nodeMap_;
	protected Node stylesheetNode_;
}
