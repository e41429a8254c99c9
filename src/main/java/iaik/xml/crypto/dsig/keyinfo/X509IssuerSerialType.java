package iaik.xml.crypto.dsig.keyinfo;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM-based implementation of X509IssuerSerial.
 *
 */
public abstract class X509IssuerSerialType extends DOMStructure implements X509IssuerSerial {

    /**
     *  The parsed X509IssuerSerial's distinguished name.
     */
    protected Name issuerName_;

    /**
     *  X509IssuerSerial's serial number.
     */
    protected BigInteger serialNumber_;


    /**
     * Creates X509IssuerSerial with a given issuer distinguished name and serial number.
     *
     * @param issuerName  the distinguished name
     * @param serialNumber  the serial number
     * @throws NullPointerException - if issuerName or serialNumber is null
     * @throws IllegalArgumentException - if issuerName not RFC2253 compliant
     */
    protected X509IssuerSerialType(String issuerName, BigInteger serialNumber) {
        // The name is validated before the serial number is checked. So a bad name combined with a
        // null serial throws IllegalArgumentException, not NullPointerException.
        if (issuerName == null) throw new NullPointerException("Argument 'issuerName' must not be null.");
        RFC2253NameParser np = new RFC2253NameParser(issuerName);
        try {
            issuerName_ = np.parse();
        } catch (RFC2253NameParserException e) {
            throw new IllegalArgumentException(
                "IssuerName '"+issuerName+"' is not RFC 2253 compliant. "+e.getMessage()
            );
        }
        if (serialNumber == null) throw new NullPointerException("Argument 'serialNumber' must not be null.");
        serialNumber_ = serialNumber;
    }

    /**
     * Creates an empty X509IssuerSerial. This method can be used by classes
     * extending this class to override <code>unmarshal()</code> with their own
     * unmarshalling.
     *
     * @param xis   the X509IssuerSerial element.
     */
    protected X509IssuerSerialType(Node xis) {
        // Both fields stay null here; the subclass must fill and check them.
        super(xis);
    }


    // convert stored Name to RFC 2253 string representation
    public String getIssuerName() {
        try {
            // The result is the parser's RFC 2253 rendering, not necessarily the string originally
            // given. Parse failures surface as an unchecked exception.
            return issuerName_.getRFC2253String();
        } catch (RFC2253NameParserException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public BigInteger getSerialNumber() {
        return serialNumber_;
    }

    /**
     * Marshals the X.509 Issuer Serial data into a given parent node using a given marshalling context.
     *
     * @param context the {@link DOMMarshalContext DOMMarshalContext} containing additional context information for marshalling the X.509 Issuer Serial.
     * @throws MarshalException on error.
     */
    public Node marshal(DOMMarshalContext context) throws MarshalException {
        Node xis = super.marshal(context);
        Document doc = context.getDocument();
        String prefix = context.getNamespacePrefix("http://www.w3.org/2000/09/xmldsig#");
        // add issuer name
        Element issuerName = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", getQualifiedName(prefix, "X509IssuerName"));
        try {
            DOMUtils.addTextToElement(issuerName, issuerName_.getRFC2253String());
        } catch (RFC2253NameParserException e) {
            throw new MarshalException(
                    "Failed to convert issuer DN into an RFC 2253 compliant string. "+e.getMessage(), e
            );
        }
        // With no prefix the children are unprefixed, so an explicit default namespace declaration
        // is added to each one. This keeps them in the signature namespace when serialized.
        if (prefix == null) {
            // set default NS
            issuerName.setAttributeNodeNS(DOMUtils.createNSDeclAttribute(context, "http://www.w3.org/2000/09/xmldsig#"));
        }
        xis.appendChild(issuerName);
        // add serial number
        Element serialNumber = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", getQualifiedName(prefix, "X509SerialNumber"));
        // This is written in decimal, so 255 becomes "255" and a negative value keeps its leading
        // minus sign.
        DOMUtils.addTextToElement(serialNumber, serialNumber_.toString());
        if (prefix == null) {
            // set default NS
            serialNumber.setAttributeNodeNS(DOMUtils.createNSDeclAttribute(context, "http://www.w3.org/2000/09/xmldsig#"));
        }
        xis.appendChild(serialNumber);

        return xis;
    }


    protected void unmarshalStructures(NodeList nl, DOMMarshalContext context) throws MarshalException {
        if (nl == null) return;
        // children can be X509IssuerName and X509SerialNumber

        for (int i=0; i<nl.getLength(); i++) {
            Node curr = nl.item(i);
            if (curr.getNodeType() == Node.ELEMENT_NODE && "http://www.w3.org/2000/09/xmldsig#".equals(curr.getNamespaceURI())) {
                // If a child appears more than once, the last occurrence overwrites the earlier
                // value.
                if (curr.getLocalName().equals("X509IssuerName")) {
                    // parse and store as Name
                    String issuerName = DOMUtils.getAllTextFromChildren((Element) curr);
                    try {
                        issuerName_ = new RFC2253NameParser(
                                issuerName.replace('\n', ' ').trim()
                        ).parse();
                    } catch (RFC2253NameParserException e) {
                        throw new MarshalException("X509IssuerName '"+issuerName+"' is not RFC 2253 compliant.");
                    }
                } else if (curr.getLocalName().equals("X509SerialNumber")) {
                    String serial = DOMUtils.getAllTextFromChildren((Element) curr);
                    try {
                        // The text is trimmed, so surrounding whitespace such as " 12 " is allowed.
                        serialNumber_ = new BigInteger(serial.trim());
                    } catch (NumberFormatException e) {
                        throw new MarshalException("Failed to parse X509SerialNumber", e);
                    }
                }
            }
        }
    }


}
