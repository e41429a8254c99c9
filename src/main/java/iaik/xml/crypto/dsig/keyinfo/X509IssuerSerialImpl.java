package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMMarshalContext;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Node;

/**
 * DOM-based implementation of X509IssuerSerial.
 *
 */
public class X509IssuerSerialImpl extends X509IssuerSerialType implements X509IssuerSerial {


    /**
     * Creates a X509IssuerSerial from an element.
     *
     * @param context the XMLCryptoContext containing additional
     *   context information needed for unmarshalling the X509IssuerSerial.
     * @param xis   the X509IssuerSerial element.
     * @throws MarshalException on parse error.
     */
    public X509IssuerSerialImpl(DOMMarshalContext context, Node xis)
        throws MarshalException {

        // The base class fills issuerName_ and serialNumber_ while unmarshalling; this constructor
        // only checks the result.
        super(xis);
        if (context == null) throw new NullPointerException("Argument 'context' must not be null");

        // unmarshal content
        unmarshal(context);
        // Both X509IssuerName and X509SerialNumber must be present; an element missing either is
        // rejected.
        if (issuerName_ == null || serialNumber_ == null) {
            throw new MarshalException("The content of element '"+xis+"' is not complete.");
        }

    }

    /**
     * Creates X509IssuerSerial with a given issuer distinguished name and serial number.
     *
     * @param issuerName  the distinguished name
     * @param serialNumber  the serial number
     * @throws NullPointerException - if issuerName or serialNumber is null
     * @throws IllegalArgumentException - if the name is not RFC 2253 compliant
     */
    public X509IssuerSerialImpl(String issuerName, BigInteger serialNumber) {
        // Null checks and RFC 2253 validation happen in the base class.
        super(issuerName, serialNumber);
    }

     public String getLocalName() {
        return "X509IssuerSerial";
    }

    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

}
