package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.utils.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The XPath2ParameterImpl represents the ds:XPath elements of the transform 
 * with Algorithm attribute of type "http://www.w3.org/2002/06/xmldsig-filter2".
 * 
 * <pre>
 * =======================================================================================
 *  Schema Document &quot;jdk1.6/src/javax/xml/crypto/dsig/spec/XPathFilter2ParameterSpec.java&quot;:
 * =======================================================================================
 * </pre>
 * 
 * &lt;?xml version='1.0' encoding='UTF-8'?&gt;<br />
 * &lt;xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' elementFormDefault='qualified'&gt;<br />
 * 	  &lt;xs:element name='XPathList'&gt;<br /> 
 * 	    &lt;xs:complexType&gt;<br />
 * 	      &lt;xs:attribute name='Filter' type='string' use='required'/&gt;<br />
 *          &lt;xs:attribute ref='xml:base'/&gt;<br />
 *        &lt;/xs:complexType&gt;<br />
 *    &lt;/xs:element&gt;<br />
 * &lt;/xs:schema&gt;<br />
 * 
 * <pre>
 * =======================================================================================
 *  Schema 'xmldsig-filter2-schema.xsd':
 * =======================================================================================
 * </pre>
 * 
 * &lt;xs:element name="XPath" type="ds:XPathType"/&gt;<br />
 * &lt;xs:complexType name="XPathType" mixed="true"&gt;<br />
 * 	&lt;xs:attribute name="Filter" use="required"&gt;<br />
 * 	  &lt;xs:simpleType&gt;<br />
 * 		&lt;xs:restriction base="xs:string"&gt;<br />
 * 		  &lt;xs:enumeration value="intersect"/&gt;<br />
 * 		  &lt;xs:enumeration value="subtract"/&gt;<br />
 * 		  &lt;xs:enumeration value="union"/&gt;<br />
 * 		&lt;/xs:restriction&gt;<br />
 * 	  &lt;/xs:simpleType&gt;<br />
 * 	&lt;/xs:attribute&gt;<br />
 * &lt;/xs:complexType&gt;<br />
 * 
 * 
 */
public class XPath2ParameterImpl extends AlgorithmParameterImpl {

    /**
     * Creates an <code>XPath2ParameterImpl</code> from the
     * <code>XPathType</code> from the type instance.
     * 
     * <p>
     * Use this constructor for marshalling.
     * 
     * @param xType
     *            The <code>XPathType</code> instance.
     * @param nodeMap
     *            The map that receives the marshalled element for the <code>XPathType</code>.
     * @throws NullPointerException
     *             if the <code>xPathType</code> or <code>nodeMap</code> passed to this 
     *             constructor is null.
     */
    public XPath2ParameterImpl(XPathType xType, Map nodeMap) {
        // Marshalling constructor. Both arguments are checked for null before any field derived
        // from them is read.
        super();
        if (xType == null) {
            throw new NullPointerException("Argument 'xPathType' must not be null");
        }
        xPathType_ = xType;

        if (nodeMap == null)
            throw new NullPointerException("Argument 'nodeMap' must not be null");
		
        nodeMap_ = nodeMap;
		
        // Set the filter and xpath from the XPathType object
        if (xType.getFilter().equals(XPathType.Filter.INTERSECT)) {
            filter_ = "intersect";
        } else if (xType.getFilter().equals(XPathType.Filter.SUBTRACT)) {
            filter_ = "subtract";
        } else { // "union"
            filter_ = "union";
        }
        xpath_ = xType.getExpression();
        // Kept as returned by XPathType; marshalAttributes writes one xmlns declaration for each
        // entry.
        namespaceMap_ = xType.getNamespaceMap(); 
    }

    /**
     * Creates an <code>XPath2ParameterImpl</code> from the
     * <code>domNode</code>.
     * 
     * <p>
     * Use this constructor for unmarshalling.
     * 
     * @param dmc
     *            The DOM marshal context to be used for unmarshalling.
     * @param domNode
     *            <code>Node</code> associated with an element of type
     *            <code>XPathType</code>.
     * @throws MarshalException
     *             Thrown in case that the DOM-Element is badly formed or
     *             can't be unmarshalled in any other case.
     * @throws NullPointerException
     *             if the <code>dmc</code> passed to this constructor is
     *             null.
     */
    public XPath2ParameterImpl(DOMMarshalContext dmc, Node domNode) throws MarshalException {
        super(domNode);
        if (dmc == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        // Starts empty, and nothing on the unmarshal path here fills it, so parsed elements get no
        // extra prefix declarations.
        namespaceMap_ = new HashMap();
        unmarshal(dmc);
        // Both the Filter attribute and the expression text must have been read; otherwise the
        // element is incomplete.
        if ((filter_ == null) || (xpath_ == null)) {
            throw new MarshalException("The content of element '" + domNode + "' is not complete.");
        }
    }

    /**
     * Returns the local name of this element.
     * 
     * @return The String "XPath".
     * @override
     */
    public String getLocalName() {
        return "XPath";
    }

    /**
     * Returns the namespace URI of this element.
     * 
     * @return The String "http://www.w3.org/2002/06/xmldsig-filter2".
     * @override
     */
    public String getNamespace() {
        return "http://www.w3.org/2002/06/xmldsig-filter2";
    }

    /**
     * Returns the filter value for this ds:XPath element.
     * 
     * @return The filter value for this ds:XPath element.
     */
    public String getFilter() {
        return filter_;
    }

    /**
     * Returns the XPath expression that will be executed.
     * 
     * @return The XPath expression that will be executed.
     */
    public String getXpath() {
        return xpath_;
    }

    /**
     * Marshals this transform parameters attribute/attribute nodes under the given
     * node.
     * 
     * @param dmc The DOM marshal context. 
     * @return The marshalled attribute nodes.
     * @throws MarshalException Thrown if this parameter is not valid.
     * @x_override
     */
    protected List marshalAttributes(DOMMarshalContext dmc) throws MarshalException {
        List attributes = super.marshalAttributes(dmc);
        Document ownerDoc = dmc.getDocument();
        // Filter is written without a namespace, which matches the no-namespace lookup in
        // unmarshalAttributes.
        Attr filterAttr = ownerDoc.createAttributeNS("", "Filter");
        filterAttr.setValue(filter_);
        attributes.add(filterAttr);
        // The filter2 namespace is declared on every XPath element, before any prefixes taken from
        // the namespace map.
        attributes.add(DOMUtils.createNSDeclAttribute(dmc, getNamespace()));
        if (!namespaceMap_.isEmpty()) {
            Set entries = namespaceMap_.entrySet();
            Attr nsDecl;
            for (Iterator it = entries.iterator(); it.hasNext();) {
                Map.Entry mapEntry = (Map.Entry) it.next();
                // Each entry becomes an attribute in the XMLNS namespace named xmlns: plus the
                // key, e.g. key "ds" gives xmlns:ds. Keys and values must be Strings.
                nsDecl = ownerDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", new StringBuffer("xmlns:").append(
                        (String) mapEntry.getKey()).toString());
                nsDecl.setValue((String) mapEntry.getValue());
                attributes.add(nsDecl);
            }
        }
        return attributes;
    }

    /**
     * Marshals this parameters XPath value node under the given
     * node.
     * 
     * @param dmc The DOM marshal context.
     * @return The marshalled <code>Element</code>.
     * @throws MarshalException if any error occurs during marshalling.
     * @x_override
     */
    protected Element marshalElement(DOMMarshalContext dmc) throws MarshalException {
        Element element = super.marshalElement(dmc);
		// Records the new element in the caller's map under the XPathType it came from. This
		// happens before the text is added.
		nodeMap_.put(xPathType_, element);
        // xpath_ is null only when the XPathType supplied no expression.
        if (xpath_ != null) {
            DOMUtils.addTextToElement(element, xpath_);
        }
        return element;
    }

    /**
     * Unmarshal this transform parameter attribute "Filter" from the given
     * element.
     * 
     * @param attrs The attribute node map 
     * @param dmc The DOM marshal context.
     * @throws MarshalException If any error occurs during unmarshalling 
     * or the "Filter" attribute is missing.
     * @x_override
     */
    protected void unmarshalAttributes(NamedNodeMap attrs, DOMMarshalContext dmc) 
    throws MarshalException {
        // Filter is looked up in no namespace. A missing attribute and an unknown value raise the
        // same error.
        Attr attr = (Attr) attrs.getNamedItemNS(null, "Filter");
        String filterValue = (attr != null) ? attr.getValue() : null;
        // The else further down belongs to this outer if, so a missing Filter attribute also ends
        // in an exception.
        if (filterValue != null)
            if ((filterValue.equals("intersect")) || (filterValue.equals("subtract"))
                    || (filterValue.equals("union"))) {
                filter_ = filterValue;
            } else {
                throw new MarshalException("XPath 'Filter'-Attribute value must be one of: "
                        + "'intersect', 'subtract', 'union'");
            }
        else {
            throw new MarshalException("XPath 'Filter'-Attribute value must be one of: "
                    + "'intersect', 'subtract', 'union'");
        }
    }

    /**
     * Unmarshals this parameter"s XPath expression value node under the given
     * element.
     * 
     * @param dmc The DOM marshal context. 
     * @param element The element holding the XPath expression. 
     * @throws MarshalException If any error occurs during unmarshalling.
     * @x_override
     */
    protected void unmarshalElement(DOMMarshalContext dmc, Element element) 
    throws MarshalException {
        super.unmarshalElement(dmc, element);
        // The expression is the text collected from all children of the element.
        xpath_ = DOMUtils.getAllTextFromChildren(element);
    }

    protected String filter_;
    protected String xpath_;
	protected Map namespaceMap_;
	protected XPathType xPathType_;
	protected Map nodeMap_;
}
