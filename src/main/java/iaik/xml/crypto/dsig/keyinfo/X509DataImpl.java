/*
 * Converts an XML Signature X509Data element to and from a list of Java objects held in content_.
 * The DOM constructor calls unmarshal, and unmarshalStructures appends one entry per child
 * element: a normalized subject-name String, an SKI byte array, a parsed certificate or CRL, or a
 * structure for any other element. The list constructor takes caller-supplied objects of those
 * kinds and checks each String as an RFC 2253 name. marshal walks content_ in list order and
 * writes one child element per entry, so output order follows list order.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM-based implementation of X509Data.
 *
 */
public class X509DataImpl extends XmldsigDOMStructure implements X509Data {

    /**
     *  The defensive copy of the content of the X509Data (the
     *  corresponding XMLStucture's).
     */
    protected List content_;

    /**
     * Creates a X509Data from an element.
     *
     * @param context the XMLCryptoContext containing additional
     *   context information needed for unmarshalling the X509Data.
     * @param xd   the X509Data element.
     * @throws MarshalException on parse error.
     */
    public X509DataImpl(DOMMarshalContext context, Node xd)
        throws MarshalException {

        super(xd);
        // The check follows super(xd) because Java requires the super call first, but it still
        // runs before unmarshal, which receives this context.
        if (context == null) throw new NullPointerException("Argument 'context' must not be null");

        // unmarshal content
        content_ = new ArrayList();
        // content_ is created just above because unmarshalling appends to it; without it the first
        // parsed child would hit a null list.
        unmarshal(context);
        // Only element children add entries, so an X509Data holding nothing but text or comments
        // leaves the list empty and is rejected here.
        if (content_.isEmpty()) {
            throw new MarshalException("The content of element '"+xd+"' is not complete.");
        }

    }

    /**
     * Creates X509Data.
     *
     * @param content  the X.509 data (<emph>cloned</emph>)
     * @throws NullPointerException - if content is null
     * @throws IllegalArgumentException - if content is empty
     */
    public X509DataImpl(List content) {
        if (content == null) throw new NullPointerException("Argument 'content' must not be null.");
        if (content.isEmpty()) throw new IllegalArgumentException("List 'content' must not be empty.");
        // The class array names every entry kind that marshal can write: String for a subject
        // name, byte[] for an SKI, a certificate, a CRL, or an XMLStructure.
        content_ = Utils.copyList(
                content, new Class[]{String.class, byte[].class, X509Certificate.class, X509CRL.class, XMLStructure.class},
                "content", false, false
        );
        // check SubjectNames for RFC 2253 compliance
        for (Iterator i=content_.iterator(); i.hasNext();) {
            Object certData = i.next();
            if (certData instanceof String) {
                String subjectName = (String) certData;
                // Each String is parsed only to reject malformed names; the result is discarded,
                // so the string is stored exactly as given, unlike the DOM path, which stores the
                // parser's re-serialized form.
                RFC2253NameParser np = new RFC2253NameParser(subjectName);
                try {
                    np.parse();
                } catch (RFC2253NameParserException e) {
                    // The parser exception is not chained, so only the offending name reaches the
                    // caller.
                    throw new IllegalArgumentException("SubjectName '"+subjectName+"' is not RFC 2253 compliant.");
                }
            }
        }
    }

    public List getContent() {
        // The view is read-only but backed by content_, so it reflects the list this object holds.
        return Collections.unmodifiableList(content_);
    }

    public String getLocalName() {
        return "X509Data";
    }


    /**
     * Marshals the X.509 data.
     *
     * @param context the XMLCryptoContext
     * @throws MarshalException on error.
     */
    public Node marshal(DOMMarshalContext context) throws MarshalException {

        // super.marshal builds the X509Data element itself; the loop below only appends children
        // to it.
        Node xd = super.marshal(context);

        for (Iterator i=content_.iterator(); i.hasNext();) {
            Object curr = i.next();
            if (curr instanceof String) {
                // Name is the DN of the subject
                Element subjectName = context.getDocument().createElementNS(
                        "http://www.w3.org/2000/09/xmldsig#",
                        getQualifiedName(context.getNamespacePrefix("http://www.w3.org/2000/09/xmldsig#"), "X509SubjectName"));
                DOMUtils.addTextToElement(subjectName, (String) curr);
                xd.appendChild(subjectName);
            } else if (curr instanceof byte[]) {
                // byte[] is a SubjectKeyIdentifier
                Element ski = context.getDocument().createElementNS(
                    "http://www.w3.org/2000/09/xmldsig#",
                    getQualifiedName(context.getNamespacePrefix("http://www.w3.org/2000/09/xmldsig#"), "X509SKI"));
                // A byte array is written as an X509SKI element, mirroring the unmarshal branch
                // that stores SKI content as raw bytes.
                addBytesToElement(ski, (byte[]) curr);
                xd.appendChild(ski);
            } else if (curr instanceof X509Certificate) {
                Element x509Cert = context.getDocument().createElementNS(
                        "http://www.w3.org/2000/09/xmldsig#",
                        getQualifiedName(context.getNamespacePrefix("http://www.w3.org/2000/09/xmldsig#"), "X509Certificate"));
                try {
                    // getEncoded yields the certificate's encoded bytes, which become the
                    // element's content; an encoding failure aborts the whole marshal.
                    addBytesToElement(x509Cert, ((X509Certificate) curr).getEncoded());
                } catch (CertificateEncodingException e) {
                    throw new MarshalException("Failed to encode X509Certificate.", e);
                }
                xd.appendChild(x509Cert);
            } else if (curr instanceof X509CRL) {
                Element x509CRL = context.getDocument().createElementNS(
                        "http://www.w3.org/2000/09/xmldsig#",
                        getQualifiedName(context.getNamespacePrefix("http://www.w3.org/2000/09/xmldsig#"), "X509CRL"));
                try {
                    addBytesToElement(x509CRL, ((X509CRL) curr).getEncoded());
                } catch (CRLException e) {
                    throw new MarshalException("Failed to encode X509CRL.", e);
                }
                xd.appendChild(x509CRL);
            } else {
                // must be either an iaik DOMStructure or a javax.xml.crypto.dom.DOMStructure
                if (curr instanceof DOMStructure) {
                    // any type
                    DOMStructure structure = (DOMStructure) curr;
                    // The library's own DOMStructure is tested before the javax one, so it builds
                    // its node through its own marshal method with the same context.
                    xd.appendChild(structure.marshal(context));
                } else if (curr instanceof javax.xml.crypto.dom.DOMStructure) {
                    javax.xml.crypto.dom.DOMStructure structure = (javax.xml.crypto.dom.DOMStructure) curr;
                    Node n = structure.getNode();
                    // A node from another document must be imported (a deep copy) before
                    // appendChild, which otherwise fails with a wrong-document error. A node
                    // already in this document is moved, which detaches it from its previous
                    // parent.
                    if (n.getOwnerDocument() != xd.getOwnerDocument()) {
                        n = xd.getOwnerDocument().importNode(n, true);
                    }
                    xd.appendChild(n);

                } else {
                    // Any other XMLStructure, such as one without a DOM node, ends up here and
                    // stops marshalling.
                    throw new MarshalException("X509Data supports the DOM marshaling mechanism only.");
                }
            }
        }

        return xd;

    }

    protected void unmarshalStructures(NodeList nl, DOMMarshalContext context) throws MarshalException {
        // A null list leaves content_ unchanged. The constructor's emptiness check then rejects
        // the element.
        if (nl == null) return;

        // child elements can be X509IssuerSerial, X509SubjectName, X509SKI, X509Certificate,
        // X509CRL, or custom elements

        for (int i=0; i<nl.getLength(); i++) {
            Node curr = nl.item(i);
            // Text and comments are skipped silently, so they never count toward the non-empty
            // check. Elements from other namespaces are extensions, which the schema allows.
            if (curr.getNodeType() == Node.ELEMENT_NODE) {
                // Elements outside the dsig namespace get the name "", which matches no branch
                // below, so they always take the extension path.
                String name = "http://www.w3.org/2000/09/xmldsig#".equals(curr.getNamespaceURI()) ? curr.getLocalName() : "";
                if (name.equals("X509SubjectName")) {
                    String subjectName = DOMUtils.getAllTextFromChildren((Element) curr);
                    try {
                        // Newlines become spaces and the ends are trimmed, because text wrapped
                        // over several lines would otherwise reach the parser with line breaks.
                        // The string stored is the parser's RFC 2253 output, not the raw text.
                        Name subjectDN = new RFC2253NameParser(
                                subjectName.replace('\n', ' ').trim()
                        ).parse();
                        content_.add(subjectDN.getRFC2253String());
                    } catch (RFC2253NameParserException e) {
                        throw new MarshalException("X509SubjectName '"+subjectName+"' is not RFC 2253 compliant.");
                    }
                } else if (name.equals("X509SKI")) {
                    byte[] ski = DOMStructure.getBytesFromElement((Element)curr);
                    content_.add(ski);
                } else if (name.equals("X509Certificate")) {
                    // parse x509-certificate from DER
                    InputStream x509Data = DOMStructure.getBytesFromElementStream((Element) curr);
                    try {
                        // CertificateFactory reads one certificate from the element's decoded byte
                        // stream. A parse failure becomes a MarshalException that keeps the cause.
                        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(x509Data);
                        content_.add(cert);
                    } catch (CertificateException e) {
                        throw new MarshalException("Failed to parse X509Certificate. "+e.getMessage(), e);
                    }
                } else if (name.equals("X509CRL")) {
                    // parse x509-crl from DER
                    InputStream crlData = DOMStructure.getBytesFromElementStream((Element) curr);
                    try {
                        // getInstance can throw CertificateException and generateCRL can throw
                        // CRLException, so both are mapped to the same MarshalException.
                        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X509").generateCRL(crlData);
                        content_.add(crl);
                    } catch (CertificateException e) {
                        throw new MarshalException("Failed to parse X509CRL. "+e.getMessage(), e);
                    } catch (CRLException e) {
                        throw new MarshalException("Failed to parse X509CRL. "+e.getMessage(), e);
                    }
                } else {
                    // treat as an extension
                    DOMStructure ext = DOMStructure.getInstance(curr, context);
                    if (ext != null) {
                        content_.add(ext);
                    } else {
                        // When getInstance returns null, the raw node is wrapped as it is. marshal
                        // later re-imports or moves that node unchanged.
                        content_.add(new javax.xml.crypto.dom.DOMStructure(curr));
                    }
                }
            }
        }

    }

}
