package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The ExcC14NParameterImpl represents the element &lt;ec:InclusiveNamespaces ... &gt; 
 * of the transform "http://www.w3.org/2001/10/xml-exc-c14n#".
 * 
 * <pre>
 * =======================================================================================
 *  Schema Document &quot;jdk1.6/src/javax/xml/crypto/dsig/spec/ExcC14NParameterSpec.java&quot;:
 * =======================================================================================
 * </pre>
 * 
 * &lt;?xml version='1.0' encoding='UTF-8'?&gt;<br />	
 * &lt;xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' elementFormDefault='qualified'&gt;<br />
 * 	  &lt;xs:element name='InclusiveNamespaces'&gt;<br />
 *      &lt;!-- The PrefixList content model is specified by IETF RFC 3275 --&gt;<br />
 *      &lt;xs:complexType&gt;<br />
 *        &lt;xs:attribute name='PrefixList' type='NMTOKEN' use='required'/&gt;<br />
 *      &lt;/xs:complexType&gt;<br />
 *    &lt;/xs:element&gt;<br />
 * &lt;/xs:schema&gt;
 * 
 * <pre>
 * =======================================================================================
 *  Schema 'xmldsig-core-schema.xsd':
 * =======================================================================================
 * </pre>
 * 
 * &lt;xs:complexType name="TransformType" mixed="true"&gt;<br />
 * 	&lt;xs:sequence&gt;<br />
 * 	  &lt;xs:any namespace="##other" minOccurs="0" maxOccurs="unbounded"/&gt;<br />
 * 	  	&lt;!-- (0,unbounded) elements from (1,1) external namespace --&gt;<br />
 * 	  &lt;xs:element name="XPath" type="string" minOccurs="0" maxOccurs="unbounded"/&gt;<br />
 * 	&lt;/xs:sequence&gt;<br />
 * 	&lt;xs:attribute name="Algorithm" type="anyURI" use="required"/&gt;<br />
 * &lt;/xs:complexType&gt;<br />
 * 
 * <p>
 * <table BORDER COLS=1 WIDTH="100%" NOSAVE >
 * 	<tr><td><b>Usage:</b></td></tr>
 * 	<tr><td NOSAVE>Note that the enclosing element:
 * 	&lt;ds:Transform ...&gt; is instantiated by
 * 	&lt;iaik.xml.crypto.dsig.spec.TransformImpl ...&gt;.</td></tr>
 * 
 * 	<tr><td><br/><b>Unmarshalling:</b></td></tr>
 * 	<tr><td>
 * 		Use the constructor <code>ExcC14NParameterImpl(DOMMarshalContext, Node)</code>
 * 		for unmarshalling	a transform with InclusiveNamespaces parameter spec.
 * 	</td></tr>
 * 
 * 	<tr><td><br/><b>Creating (marshalling):</b></td></tr>
 * 	<tr><td>
 * 	  	Create a new 
 * 		<code>ExcC14NParameterFactoryImpl().createAlgorithmParameterSpec(
 * 		List paramsList, Map pMap)</code> to create a spec	from an exiting list of transform 
 * 		parameters or a list that can be filled out. The method createAlgorithmParameterSpec() 
 * 		accepts therefore an empty, initially filled out or 
 * 		<code>null</code> list. If required, 'add' an individual create transform parameter object
 * 		<code>ExcC14NParameterImpl(List prefixList)</code> to the list. Create the associated
 * 		spec with the method <code>createAlgorithmParameterSpec()</code> from this list.
 * 	</td></tr>
 * 
 * 	<tr><td><br/><b>NOTE:</b></td></tr>
 * 	<tr><td NOSAVE>
 * 		To create a signature using an xml-exc-c14n# transform you must instantiate and pass in a 
 * 		ExcC14NParameterSpec that indicates the namespace prefix of prefixes the user wants to 
 * 		inclusively canonicalize. For example, to create the following Reference element:<br>
 * 		<pre>
 * 	&ltReference URI="#xyz"&gt
 *          ...
 *          &lt;Transforms&gt;
 *            &lt;ds:Transform Algorithm="http://www.w3.org/2001/10/xml-exc-c14n#"&gt
 *              &lt;ec:InclusiveNamespaces xmlns:ec=
 *                  "http://www.w3.org/2001/10/xml-exc-c14n#" PrefixList="foo baz"/&gt;
 *            &lt;/ds:Transform&gt;
 *          &lt;/Transforms&gt;
 * 		  ...
 *  &lt;/Reference&gt
 * 	</pre>
 * 	</td></tr>
 * </table>
 * 
 * @see DOMMarshalContext
 * @see ExcC14NParameterFactoryImpl
 */
public class ExcC14NParameterImpl extends AlgorithmParameterImpl {
	
	/**
	 * Creates a ExcC14NParameterImpl element from domNode. 
	 * 
	 * @param domNode Node associated with an element of type ExcC14NParameterType.
	 * @param dmc a DOM marshal context
	 * @throws MarshalException	in the case that the DOM-Element is
	 * 	badly formed or can't be unmarshalled in any other case. */
	public ExcC14NParameterImpl(DOMMarshalContext dmc, Node domNode) throws MarshalException {
		super(domNode);
		// The context is checked before unmarshal, which needs it; super(domNode) must come first
		// in any case.
		if (dmc == null) 
			throw new NullPointerException("Argument 'context' must not be null");
		
		// Gives the list a value before unmarshal runs. unmarshalAttributes replaces it with the
		// tokens it reads.
		prefixList_ = new ArrayList();
		unmarshal(dmc);
	}
	
	
	/**
	 * Creates a ExcC14NParameterImpl element from a prefix List.
	 * 
	 * @param prefixList List of String objects that contain the namespace prefixes 
	 * 	that the InclusiveNamespaces element will inclusively 
	 *  canonicalize.
	 */
	public ExcC14NParameterImpl(List prefixList) {
		super();
		prefixList_ =  Utils.copyList(prefixList, 
			String.class, 
			"prefixList", true, true);
	}
	
	/* (non-Javadoc)
	 * @see iaik.xml.crypto.dsig.spec.AlgorithmParameterImpl#getLocalName()
	 */
	public String getLocalName() {
		return "InclusiveNamespaces";
	}
	
	/* (non-Javadoc)
	 * @see iaik.xml.crypto.dsig.spec.AlgorithmParameterImpl#getNamespace()
	 */
	public String getNamespace() {
		return "http://www.w3.org/2001/10/xml-exc-c14n#";
	}
	

    /**
    * Returns a <code>List</code> of namespace prefixes that will be inclusively canonicalized.
    *
    * @return a <code>List</code> of namespace prefixes
    * 	that will be inclusively canonicalized (<code>String</code>s).
    */
    public List getPrefixList(){
    	return prefixList_;
    }
    
	/**
	 * Additionally marshals the PrefixList attribute (the space separated prefixes, 
	 * omitted if there are none) and the namespace declaration.
	 * 
	 * @param context the DOM marshal context
	 * @return the marshalled attribute nodes
	 * @throws MarshalException if any error occurs during marshalling
	 * @override */
	protected List marshalAttributes(DOMMarshalContext context) throws MarshalException {
		// Prefixes are joined with single spaces and no trailing space, e.g. [foo, baz] becomes
		// "foo baz".
		List attributes = super.marshalAttributes(context);
		StringBuffer prefixListString = new StringBuffer("");
		for (Iterator it=prefixList_.iterator(); it.hasNext(); ) {
			prefixListString.append((String)(it.next()));
			if (it.hasNext())
				prefixListString.append(" ");
		}
		// With an empty prefix list the PrefixList attribute is left out entirely. The namespace
		// declaration below is added either way.
		if (prefixListString.length() > 0) {
			Document tdoc = context.getDocument();
			// An empty namespace URI keeps PrefixList unqualified, which matches the no-namespace
			// lookup in unmarshalAttributes.
			Attr a = tdoc.createAttributeNS("", "PrefixList");
			a.setNodeValue(prefixListString.toString());
			attributes.add(a);	
		}
		// Declares the exc-c14n namespace on this element, whether or not PrefixList was written.
		attributes.add(DOMUtils.createNSDeclAttribute(context, getNamespace()));
		return attributes;
	}
	
	
	/**
	 * Additionally unmarshal the parameter attribute PrefixList. 
	 * 
	 * @param domNodeMap the attributes of the element
	 * @param context the DOM-MarshalContext
	 * @throws MarshalException in any case that the DOM-Element is badly
	 * 	formed or can't be unmarshalled in any other case.
	 * @override */
	protected void unmarshalAttributes(NamedNodeMap domNodeMap, DOMMarshalContext context)
	throws MarshalException {
		// PrefixList is looked up in no namespace, the same way marshalAttributes writes it.
		Attr prefixListAttr = (Attr)domNodeMap.getNamedItemNS(null, "PrefixList");
		String prefixListString = (prefixListAttr != null) ? prefixListAttr.getValue() : "";
		// StringTokenizer splits on any whitespace and drops empty tokens, so " foo   baz " yields
		// [foo, baz].
		StringTokenizer st = new StringTokenizer(prefixListString);
		// A fresh list replaces the one set by the constructor, so unmarshalling again does not
		// add prefixes twice.
		prefixList_ = new ArrayList();
		while (st.hasMoreTokens()) {
			prefixList_.add(st.nextToken());
		}
		// The prefixes are read before the base class handles the remaining attributes.
		super.unmarshalAttributes(domNodeMap, context);
	}

	protected List prefixList_;
}
