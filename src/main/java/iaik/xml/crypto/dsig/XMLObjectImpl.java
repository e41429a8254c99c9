package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.Collections;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLObject;

/**
 * @see javax.xml.crypto.dsig.XMLObject
 */
public class XMLObjectImpl extends XmldsigDOMStructure implements XMLObject {

    /**
	 * @see #getContent()
	 */
    protected java.util.List content_;

    /**
	 * @see #getId()
	 */
    protected String id_;

    /**
	 * @see #getMimeType()
	 */
    protected String mimeType_;

    /**
	 * @see #getEncoding()
	 */
    protected String encoding_;

    /**
	 * Constructs an XMLObjectImpl from an DOM node.
	 * 
	 * @param context
	 *            The marshal context.
	 * @param node
	 *            The DOM node containing the &lt;Object&gt; element.
	 */
    public XMLObjectImpl(DOMMarshalContext context, org.w3c.dom.Node node)
	    throws javax.xml.crypto.MarshalException {
	super(node);

	if (context == null)
	    throw new NullPointerException(
		    "Argument 'context' must not be null.");

	// The list must exist before unmarshal, because unmarshalStructures adds every child node to
	// it.
	content_ = new java.util.ArrayList();

	// No completeness check follows: an Object may have no content at all.
	unmarshal(context);
    }

    /**
	 * Creates a new <code>XMLObject</code> from scratch.
	 * 
	 * @param content
	 *            The content of this XMLObject. May be empty or
	 *            <code>null</code>.
	 * @param id
	 *            An optional id of this Object. May be <code>null</code>.
	 * @param mimeType
	 *            Any mime type describing this Object's content. May be
	 *            <code>null</code>.
	 * @param encoding
	 *            Any encoding of this Object's content. May be
	 *            <code>null</code>.
	 */
    public XMLObjectImpl(java.util.List content, String id, String mimeType,
	    String encoding) {

	// Every content entry must be an XMLStructure.
	content_ = Utils.copyList(content, javax.xml.crypto.XMLStructure.class,
		"content",
		true,
		true);

	id_ = id;
	mimeType_ = mimeType;
	encoding_ = encoding;
    }

    // javadoc comment is inherited
    public java.util.List getContent() {
	return Collections.unmodifiableList(content_);
    }

    // javadoc comment is inherited
    public String getEncoding() {
	return encoding_;
    }

    // javadoc comment is inherited
    public String getId() {
	return id_;
    }

    // javadoc comment is inherited
    public String getLocalName() {
	return "Object";
    }

    // javadoc comment is inherited
    public String getMimeType() {
	return mimeType_;
    }

    // javadoc comment is inherited
    public org.w3c.dom.Node marshal(DOMMarshalContext context)
	    throws javax.xml.crypto.MarshalException {

	// The superclass builds the element with its attributes; the content is then appended in list
	// order.
	org.w3c.dom.Node node = super.marshal(context);

	for (java.util.Iterator i = content_.iterator(); i.hasNext();) {
	    javax.xml.crypto.XMLStructure xmlStructure = (javax.xml.crypto.XMLStructure) i
		    .next();

	    // Structures from this package marshal themselves. A plain DOM wrapper contributes its
	    // existing node, and any other XMLStructure type cannot be marshalled.
	    if (xmlStructure instanceof DOMStructure) {
		node.appendChild(((DOMStructure) xmlStructure).marshal(context));
	    } else if (xmlStructure instanceof javax.xml.crypto.dom.DOMStructure) {
		org.w3c.dom.Node childNode = ((javax.xml.crypto.dom.DOMStructure) xmlStructure)
			.getNode();
		// A node from another document is imported as a deep copy. A node from the same document
		// is moved out of its current parent.
		if (childNode.getOwnerDocument() != node.getOwnerDocument()) {
		    childNode = node.getOwnerDocument().importNode(childNode,
			    /* deep */true);
		}
		node.appendChild(childNode);
	    } else {
		throw new MarshalException(
			"XMLObject supports the DOM marshaling mechanism only");
	    }
	}

	return node;
    }

    /**
     * @see DOMStructure#marshalAttributes()
     */
    protected java.util.List marshalAttributes(DOMMarshalContext context)
	    throws javax.xml.crypto.MarshalException {

	org.w3c.dom.Document ownerDocument = context.getDocument();
	java.util.List attributes = super.marshalAttributes(context);

	// A null MimeType or Encoding means the attribute is left out.
	if (mimeType_ != null) {
	    org.w3c.dom.Attr mimeTypeAttr = ownerDocument.createAttributeNS("",
		    "MimeType");
	    mimeTypeAttr.setValue(mimeType_);

	    attributes.add(mimeTypeAttr);
	}

	if (encoding_ != null) {
	    org.w3c.dom.Attr encAttr = ownerDocument.createAttributeNS("",
		    "Encoding");
	    encAttr.setValue(encoding_);

	    attributes.add(encAttr);
	}

	return attributes;
    }

    /**
     * @see DOMStructure#marshalIDAttribute()
     */
    protected org.w3c.dom.Attr marshalIDAttribute(DOMMarshalContext context) {

	// No Id attribute is written when id_ is null.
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
     * Overwritten to also unmarshal the 'Id' attribute.
     * 
     * @param elementAttributes
     *            The list of element's attributes.
     * @param context
     *            The corresponding context.
     */
    protected void unmarshalAttributes(org.w3c.dom.NamedNodeMap elementAttributes,
	    DOMMarshalContext context) throws MarshalException {

	// Id
	id_ = unmarshalIDAttribute(elementAttributes, context, "Id");

	// MimeType
	org.w3c.dom.Attr attr = (org.w3c.dom.Attr) elementAttributes
		.getNamedItemNS(null, "MimeType");
	// Missing attributes leave the fields unchanged, which is null for an unmarshalled Object.
	if (attr != null)
	    mimeType_ = attr.getValue();

	// Encoding
	attr = (org.w3c.dom.Attr) elementAttributes.getNamedItemNS(null, "Encoding");
	if (attr != null)
	    encoding_ = attr.getValue();

	// The superclass runs after this class's own attributes have been read.
	super.unmarshalAttributes(elementAttributes, context);

    }

    /**
     * Parses each element's content of the Object element stored in the DOM
     * model and stores it in <code>content_</code>.
     */
    protected void unmarshalStructures(org.w3c.dom.NodeList childNodes,
	    DOMMarshalContext context) throws MarshalException {

	// A null child list leaves the content empty.
	if (childNodes == null)
	    return;

	for (int i = 0; i < childNodes.getLength(); i++) {
	    org.w3c.dom.Node child = childNodes.item(i);
	    // Text, comment and other non-element children of the mixed content are kept as plain DOM
	    // wrappers, so marshal writes them back.
	    if (child.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
		content_.add(new javax.xml.crypto.dom.DOMStructure(child));
		continue;
	    }

	    DOMStructure xmlStructure = DOMStructure
		    .getInstance(child, context);

	    // An element with no registered structure is kept as a plain DOM wrapper, which marshal
	    // writes back through its node branch.
	    if (xmlStructure != null) {
		content_.add(xmlStructure);
	    } else {
		// unregistered content
		content_.add(new javax.xml.crypto.dom.DOMStructure(child));
	    }

	}
    }
}
