/*
 * Stores an RSA public key as an RSAKeyValue element. marshal appends Modulus and Exponent
 * children in the XML-DSig namespace, each filled with the bytes of the key's integer. When built
 * from an element, unmarshal reaches unmarshalStructures, which reads those children back and
 * rebuilds the key through the JCA "RSA" KeyFactory. Both constructors leave publicKey_ set, or
 * the element constructor throws.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RSAKeyValueImpl extends KeyValueType
{

	/**
	 * Unmarshales this <code>RSAKeyValue</code> interface of the passed element
	 * 
	 * @param context
	 *          The marshaling context.
	 * @param rsaKeyValueElement
	 *          The element holding the necessary information.
	 * @throws MarshalException
	 *           If something went wrong while parsing the XML.
	 */
	public RSAKeyValueImpl(DOMMarshalContext context, Node rsaKeyValueElement)
			throws MarshalException
	{
		super(rsaKeyValueElement);
		if (context == null)
			throw new NullPointerException("Argument 'context' must not be null");

		unmarshal(context);
		// publicKey_ stays null when unmarshalStructures gets no child list, so an element without
		// children is rejected here.
		if (publicKey_ == null)
		{
			throw new MarshalException("The content of element '"
					+ rsaKeyValueElement + "' is not complete.");
		}
	}

	/**
	 * Creates a <code>RSAKeyValue</code> KeyInfo interface with the specified RSA public key
	 * 
	 * @param publicKey
	 *          the RSA public key
	 * @throws NullPointerException
	 *           if <code>publicKey</code> is null
	 */
	public RSAKeyValueImpl(RSAPublicKey publicKey)
	{
		super(publicKey);
	}

	public String getLocalName()
	{
		return "RSAKeyValue";
	}

	public Node marshal(DOMMarshalContext context) throws MarshalException
	{
		Node rsaKeyValueElement = super.marshal(context);

		Document ownerDocument = context.getDocument();
		String nsPrefix = context
				.getNamespacePrefix("http://www.w3.org/2000/09/xmldsig#");

		// Every constructor here stores an RSAPublicKey in publicKey_, so this cast holds for
		// instances built by this class.
		RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey_;

		BigInteger modulus = rsaPublicKey.getModulus();
		BigInteger exponent = rsaPublicKey.getPublicExponent();

		Element modulusElement = ownerDocument.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#", DOMStructure.getQualifiedName(nsPrefix,
						"Modulus"));
		Element exponentElement = ownerDocument.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#", DOMStructure.getQualifiedName(nsPrefix,
						"Exponent"));

		// The bytes are read back with signum 1 in unmarshalStructures, so their leading byte is
		// never taken as a sign.
		DOMStructure.addBytesToElement(modulusElement, DOMUtils.bigInteger2byteArray(modulus));
		DOMStructure.addBytesToElement(exponentElement, DOMUtils
				.bigInteger2byteArray(exponent));

		rsaKeyValueElement.appendChild(modulusElement);
		rsaKeyValueElement.appendChild(exponentElement);
		return rsaKeyValueElement;
	}

	protected void unmarshalStructures(NodeList nl, DOMMarshalContext context)
      throws MarshalException
	{
		if (nl == null)
			return;

		BigInteger modulus = null;
		BigInteger exponent = null;

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node child = nl.item(i);
			// Text, comments and elements from other namespaces are skipped; if Modulus or
			// Exponent appears twice, the later one wins.
			if (child.getNodeType() == Node.ELEMENT_NODE
					&& "http://www.w3.org/2000/09/xmldsig#".equals(
							child.getNamespaceURI()))
			{
				if (child.getLocalName().equals("Modulus"))
				{
					// Signum 1 reads the bytes as an unsigned magnitude: 0x01 0x00 0x01 gives
					// 65537, and a single 0xFF gives 255 rather than -1.
					modulus = new BigInteger(1, DOMStructure.getBytesFromElement((Element)child));
				}
				else if (child.getLocalName().equals("Exponent"))
				{
					exponent = new BigInteger(1, DOMStructure.getBytesFromElement((Element)child));
				}
			}
		}

		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
		try
		{
			// The factory comes from whichever installed provider first offers "RSA".
			publicKey_ = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
					keySpec);
		}
		catch (NoSuchAlgorithmException e)
		{
			// A missing algorithm and a rejected key spec give the same message, and the cause is
			// not kept.
			throw new MarshalException("Failed to create RSA key.");
		}
		catch (InvalidKeySpecException e)
		{
			throw new MarshalException("Failed to create RSA key.");
		}
	}
}
