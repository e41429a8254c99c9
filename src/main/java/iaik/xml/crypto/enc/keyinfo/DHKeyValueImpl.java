/*
 * Converts between a Diffie-Hellman public key and an XML Encryption DHKeyValue element. marshal
 * reads the P, Q, Generator, Public, seed and pgenCounter values from an ESDH public key and its
 * parameters, and appends a child element for each in that order. unmarshalStructures works the
 * other way: it fills the fields from child elements in the encryption namespace, then builds an
 * ESDHPublicKey through a KeyFactory. The getters return those parsed fields; after the public-key
 * constructor they keep their initial null or zero values.
 */
package iaik.xml.crypto.enc.keyinfo;

import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.dh.ESDHPublicKeySpec;
import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.keyinfo.KeyValueType;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.enc.EncryptedType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DHKeyValueImpl extends KeyValueType
{
  protected BigInteger primeP_ = null;

  protected BigInteger primeQ_ = null;

  protected BigInteger publicValue_ = null;

  protected BigInteger generator_ = null;

  protected byte[] seed_ = null;

  /**
   * Stays 0 when an unmarshalled element has no pgenCounter child.
   */
  protected int pGenCounter_ = 0;

  /**
   * The context is checked before unmarshal is called, so a null context fails with
   * NullPointerException instead of failing partway through parsing.
   */
  public DHKeyValueImpl(DOMMarshalContext context, Node keyValueTypeElement) throws MarshalException
  {
    super(keyValueTypeElement);

    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null");

    unmarshal(context);
  }

  public DHKeyValueImpl(DHPublicKey publicKey)
  {
    super(publicKey);
  }

  public BigInteger getGenerator()
  {
    return generator_;
  }

  public String getLocalName()
  {
    return "DHKeyValue";
  }

  public String getNamespace()
  {
    return EncryptedType.XMLNS;
  }

  public int getPGenCounter()
  {
    return pGenCounter_;
  }

  public BigInteger getPrimeP()
  {
    return primeP_;
  }

  public BigInteger getPrimeQ()
  {
    return primeQ_;
  }

  public BigInteger getPublicValue()
  {
    return publicValue_;
  }

  public byte[] getSeed()
  {
    return seed_;
  }

  public Node marshal(DOMMarshalContext context) throws MarshalException
  {
    Node keyValueTypeElement = super.marshal(context);

    Document document = keyValueTypeElement.getOwnerDocument();

    String xencPrefix = context.getNamespacePrefix(EncryptedType.XMLNS);

    // Only IAIK ESDH keys carry the Q, seed and counter values needed here, so any other key type
    // is rejected. The parameter cast on the next lines also assumes ESDH parameters.
    if (!(publicKey_ instanceof ESDHPublicKey))
      throw new MarshalException("PublicKey must be of instance \"iaik.security.dh.DHPublicKey\"");

    ESDHPublicKey dhPublicKey = (ESDHPublicKey) publicKey_;

    ESDHParameterSpec params = (ESDHParameterSpec) dhPublicKey.getParams();
    
    BigInteger primeP = params.getP();
    BigInteger primeQ = params.getQ();
    BigInteger generator = params.getG();
    BigInteger publicValue = dhPublicKey.getY();
    byte[] seed = params.getSeed();
    // The counter is boxed into a new Integer, so it is never null and the pgenCounter element is
    // always written, even when the counter is 0.
    Integer pGenCounter = new Integer(params.getPGenCounter());
    byte[] pgenCounterBytes = DOMUtils.bigInteger2byteArray(BigInteger.valueOf(pGenCounter.intValue()));

    if (primeP != null)
    {
      Element primePElement = document.createElementNS(EncryptedType.XMLNS,
          DOMStructure.getQualifiedName(xencPrefix, "P"));
      DOMStructure.addBytesToElement(primePElement, DOMUtils.bigInteger2byteArray(primeP));
      keyValueTypeElement.appendChild(primePElement);
    }

    if (primeQ != null)
    {
      Element primeQElement = document.createElementNS(EncryptedType.XMLNS,
          DOMStructure.getQualifiedName(xencPrefix, "Q"));
      DOMStructure.addBytesToElement(primeQElement, DOMUtils.bigInteger2byteArray(primeQ));
      keyValueTypeElement.appendChild(primeQElement);
    }

    if (generator != null)
    {
      Element generatorElement = document.createElementNS(EncryptedType.XMLNS,
          DOMStructure.getQualifiedName(xencPrefix, "Generator"));
      DOMStructure.addBytesToElement(generatorElement, DOMUtils.bigInteger2byteArray(generator));
      keyValueTypeElement.appendChild(generatorElement);
    }

    // Public is the only required value, but this check runs after P, Q and Generator have already
    // been appended to the element.
    if (publicValue == null)
      throw new MarshalException("Value \"Public\" must not be null");

    Element publicValueElement = document.createElementNS(EncryptedType.XMLNS,
        DOMStructure.getQualifiedName(xencPrefix, "Public"));
    DOMStructure.addBytesToElement(publicValueElement, DOMUtils.bigInteger2byteArray(publicValue));
    keyValueTypeElement.appendChild(publicValueElement);

    // The seed is written as raw bytes, while the other values go through the BigInteger
    // conversion first.
    if (seed != null)
    {
      Element seedElement = document.createElementNS(EncryptedType.XMLNS,
          DOMStructure.getQualifiedName(xencPrefix, "seed"));
      DOMStructure.addBytesToElement(seedElement, seed);
      keyValueTypeElement.appendChild(seedElement);
    }

    if (pGenCounter != null)
    {
      Element pGenCounterElement = document.createElementNS(EncryptedType.XMLNS,
          DOMStructure.getQualifiedName(xencPrefix, "pgenCounter"));
      DOMStructure.addBytesToElement(pGenCounterElement, pgenCounterBytes);
      keyValueTypeElement.appendChild(pGenCounterElement);
    }

    return keyValueTypeElement;
  }

  /**
   * Children that are not elements, or that lie outside the encryption namespace, are skipped. If
   * a name appears twice, the later element overwrites the earlier one. If children is null, the
   * method returns before any key is built.
   */
  protected void unmarshalStructures(NodeList children, DOMMarshalContext context) throws MarshalException
  {
    if (children == null)
      return;

    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);

      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;

      if (!EncryptedType.XMLNS.equals(child.getNamespaceURI()))
        continue;

      // BigInteger(1, ...) reads the bytes as an unsigned big-endian number, so a single byte 0xFF
      // gives 255 and not -1.
      if (child.getLocalName().equals("P"))
        primeP_ = new BigInteger(1, DOMStructure.getBytesFromElement((Element) child));
      else if (child.getLocalName().equals("Q"))
        primeQ_ = new BigInteger(1, DOMStructure.getBytesFromElement((Element) child));
      else if (child.getLocalName().equals("Public"))
        publicValue_ = new BigInteger(1, DOMStructure.getBytesFromElement((Element) child));
      else if (child.getLocalName().equals("Generator"))
        generator_ = new BigInteger(1, DOMStructure.getBytesFromElement((Element) child));
      else if (child.getLocalName().equals("seed"))
        seed_ = DOMStructure.getBytesFromElement((Element) child);
      else if (child.getLocalName().equals("pgenCounter"))
        pGenCounter_ = new BigInteger(1, DOMStructure.getBytesFromElement((Element) child)).intValue();
    }

    // Values missing from the XML stay null here. It is up to the key factory to reject an
    // incomplete spec.
    ESDHPublicKeySpec keySpec = new ESDHPublicKeySpec(publicValue_, primeP_, primeQ_, generator_, seed_,
        pGenCounter_);
    try
    {
      // Both the ESDH algorithm and the IAIK provider must be registered at runtime. If either is
      // missing, the lookup throws, and the exception is rethrown as a MarshalException.
      KeyFactory keyFactory = KeyFactory.getInstance("ESDH", "IAIK");
      this.publicKey_ = (ESDHPublicKey) keyFactory.generatePublic(keySpec);
    }
    catch (NoSuchAlgorithmException e)
    {
      // The original exception is not attached to the MarshalException, so the underlying cause is
      // not available to the caller.
      throw new MarshalException("Failed to create DH Public key");
    }
    catch (InvalidKeySpecException e)
    {
      throw new MarshalException("Failed to create DH Public key");
    }
    catch (NoSuchProviderException e)
    {
      throw new MarshalException("Failed to create DH Public key");
    }
  }
}
