/*
 * Converts a DSA public key to and from the XML Signature DSAKeyValue element. One constructor
 * wraps a given key for marshal, which adds P, Q, G and Y child elements under the node built by
 * the superclass. The other parses an existing node: it calls unmarshal, and unmarshalStructures
 * collects the numbers from the children and rebuilds the key through a DSA KeyFactory into the
 * shared publicKey_ field. That constructor then rejects the node if no key was produced.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DSAKeyValueImpl extends KeyValueType
{
    /**
     * The context is checked before anything is parsed. Once unmarshal has run, a null publicKey_
     * means no usable key was built, for example when Y was absent.
     */
    public DSAKeyValueImpl(DOMMarshalContext context, Node keyValueNode) throws MarshalException {
        super(keyValueNode);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }

        unmarshal(context);

        if (publicKey_ == null) {
            throw new MarshalException("The content of element '" + keyValueNode + "' is not complete.");
        }
    }

    /**
     * Wraps an existing key so that marshal can write it out.
     */
    public DSAKeyValueImpl(DSAPublicKey publicKey) {
        super(publicKey);
    }

    public String getLocalName() {
        return "DSAKeyValue";
    }

    /**
     * Writes children in the order P, Q, G, Y. This matches the DSAKeyValue schema sequence, where
     * the P and Q pair and G are optional but Y is required.
     */
    public Node marshal(DOMMarshalContext context) throws MarshalException {
        Node parentNode = super.marshal(context);

        Document ownerDoc = context.getDocument();
        String prefix        = context.getNamespacePrefix(XMLSignature.XMLNS);

        // Both constructors supply a DSAPublicKey, so this cast holds for instances built through
        // them.
        DSAPublicKey dsaPublicKey = (DSAPublicKey)publicKey_;

        DSAParams dsaParams = dsaPublicKey.getParams();
        if (dsaParams != null) {
            BigInteger p = dsaParams.getP();
            BigInteger q = dsaParams.getQ();
            // P and Q are written only as a pair. If either one is null, neither is emitted.
            if (p != null && q != null) {
                Element pElem = ownerDoc.createElementNS(XMLSignature.XMLNS, 
                                                         DOMStructure.getQualifiedName(prefix, "P"));
                Element qElem = ownerDoc.createElementNS(XMLSignature.XMLNS, 
                                                         DOMStructure.getQualifiedName(prefix, "Q"));

                DOMStructure.addBytesToElement(pElem, DOMUtils.bigInteger2byteArray(p));
                DOMStructure.addBytesToElement(qElem, DOMUtils.bigInteger2byteArray(q));

                parentNode.appendChild(pElem);
                parentNode.appendChild(qElem);
            }


            BigInteger g = dsaParams.getG();
            if (g != null) {
                Element gElem = ownerDoc.createElementNS(XMLSignature.XMLNS, 
                                                         DOMStructure.getQualifiedName(prefix, "G"));

                DOMStructure.addBytesToElement(gElem, DOMUtils.bigInteger2byteArray(g));

                parentNode.appendChild(gElem);
            }
        }
                
        // Y is written even when the key has no parameters, because it is the only mandatory
        // child.
        BigInteger y = dsaPublicKey.getY();
        Element yElem = ownerDoc.createElementNS(XMLSignature.XMLNS, 
                                                 DOMStructure.getQualifiedName(prefix, "Y"));

        DOMStructure.addBytesToElement(yElem, DOMUtils.bigInteger2byteArray(y));

        parentNode.appendChild(yElem);

        return parentNode;
    }

    /**
     * Only elements in the XML Signature namespace are read, and any other local names are
     * ignored. If a name repeats, the later element overwrites the earlier value.
     */
    protected void unmarshalStructures(NodeList childNodes, DOMMarshalContext context) throws MarshalException {
        if (childNodes == null) return;

        BigInteger p = null, q = null, g = null, y = null;

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node elem = childNodes.item(i);

            if (elem.getNodeType() != Node.ELEMENT_NODE || !XMLSignature.XMLNS.equals(elem.getNamespaceURI())) {
                continue;
            }

            if (elem.getLocalName().equals("P")) {
                // Signum 1 reads the bytes as unsigned, so a single byte 0x80 gives 128 rather
                // than -128.
                p = new BigInteger(1, DOMStructure.getBytesFromElement((Element)elem));
            }
            else if (elem.getLocalName().equals("Q")) {
                q = new BigInteger(1, DOMStructure.getBytesFromElement((Element)elem));
            }
            else if (elem.getLocalName().equals("G")) {
                g = new BigInteger(1, DOMStructure.getBytesFromElement((Element)elem));
            }
            else if (elem.getLocalName().equals("Y")) {
                y = new BigInteger(1, DOMStructure.getBytesFromElement((Element)elem));
            }
        }

        // Y is required: without it publicKey_ stays unset, which the unmarshalling constructor
        // reports as incomplete content. A P, Q or G child that was not found stays null and goes
        // into the spec as is.
        if (y == null) return;

        DSAPublicKeySpec keySpec = new DSAPublicKeySpec(y, p, q, g);
        try {
            // An unavailable DSA algorithm and a rejected spec both surface as the same
            // MarshalException, and the original exception is not attached.
            KeyFactory keyFactory = KeyFactory.getInstance("DSA");
            publicKey_ = (DSAPublicKey)keyFactory.generatePublic(keySpec);
        }
        catch (NoSuchAlgorithmException nsaEx) {
            throw  new MarshalException("Failed to create DSA key.");
        }
        catch (InvalidKeySpecException ikeyEx) {
            throw  new MarshalException("Failed to create DSA key.");
        }

    }
}
