package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMMarshalContext;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Node;

public class KeyInfoFactory extends javax.xml.crypto.dsig.keyinfo.KeyInfoFactory
{

  public URIDereferencer getURIDereferencer()
  {
    return ((XSecProvider) getProvider()).getURIDereferencer();
  }

  public boolean isFeatureSupported(String feature)
  {
    return false;
  }
  
  /**
   * Creates a <code>KeyInfo</code> from the specified content.
   * 
   * @param content
   *            <code>java.util.List</code> of XML structures.
   * @return A new <code>javax.xml.crypto.dsig.keyinfo.KeyInfo</code>
   */
  public KeyInfo newKeyInfo(List content)
  {
    return newKeyInfo(content, null);
  }

  /**
   * Creates a <code>KeyInfo</code> from the specified content and id.
   * 
   * @param content
   *            <code>java.util.List</code> of XML structures.
   * @param id
   *            the id of the <code>KeyInfo</code>, may be null.
   * @return A new <code>javax.xml.crypto.dsig.keyinfo.KeyInfo</code>
   */
  public KeyInfo newKeyInfo(List content, String id)
  {
    return new KeyInfoImpl(content, id);
  }

  /**
   * Create an instance of <code>KeyName</code> from the specified name.
   * 
   * @param name
   *            the key name
   * @return A KeyName containing the provided name.
   */
  public KeyName newKeyName(String name)
  {
    return new KeyNameImpl(name);
  }

  /**
   * Create an instance of <code>KeyValue</code> from the specified public
   * key.
   * 
   * @param key
   *            the <code>java.security.PublicKey</code> containing the key
   *            value.
   * @return A <code>KeyValue</code> obj containing the specified key.
   * @throws java.security.KeyException
   *             if the key algorithm is not supported or if the key
   *             specification is not suitable to create a
   *             <code>KeyValue</code> instance
   */
  public KeyValue newKeyValue(PublicKey key) throws KeyException
  {
    return new KeyValueImpl(key);
  }

  /**
   * PGPData is not supported; this always throws a
   * <code>RuntimeException</code>.
   * 
   * @param keyring
   *            PGP key data.
   * @return never returns normally.
   */
  public PGPData newPGPData(byte[] keyring)
  {
    return newPGPData(keyring, null, null);
  }

  /**
   * PGPData is not supported; this always throws a
   * <code>RuntimeException</code>.
   * 
   * @param keyPacket
   *            A byte array containing a PGP <code>KeyPacket</code>.
   * @param other
   *            A list of other PGP-related packets.
   * @return never returns normally.
   */
  public PGPData newPGPData(byte[] keyPacket, List other)
  {
    return newPGPData(null, keyPacket, other);
  }
  
  public PGPData newPGPData(byte[] keyring, byte[] keyPacket, List other)
  {
    throw new RuntimeException("PGPData is not supported.");
  }

  /**
   * Creates a <code>RetrievalMethod</code> from the specified parameters.
   * 
   * @param uri
   *            A URI identifying the location of a KeyInfo.
   * @return A <code>RetrievalMethod</code> containing the specified URI.
   */
  public RetrievalMethod newRetrievalMethod(String uri)
  {
    return newRetrievalMethod(uri, null, null);
  }
  
  /**
   * Creates a <code>RetrievalMethod</code> from the specified parameters.
   * 
   * @param uri
   *            A URI identifying the location of a KeyInfo.
   * @param type
   *            A URI identifying the type of KeyInfo referred to.
   * @param transforms
   *            A list of <code>Transform</code> objects.
   * @return A <code>RetrievalMethod</code> containing the specified
   *         parameters.
   */
  public RetrievalMethod newRetrievalMethod(String uri, String type,
          List transforms)
  {
    return new RetrievalMethodImpl(uri, type, transforms);
  }

  /**
   * Creates a <code>X509Data</code> from the specified content.
   * 
   * @param content
   *            A non-empty list containing one or more members of the
   *            <code>Byte[] </code> , <code>String</code>,
   *            <code>X509Certificate</code> or <code>X509CRL</code> 
   *            classes or elements from the http://www.w3.org/2000/09/xmldsig#
   *            namespace as defined in the schema for
   *            <code>X509Data</code>.
   * @return A new <class>X509Data</class> instance.
   */
  public X509Data newX509Data(List content)
  {
    return new X509DataImpl(content);
  }

  /**
   * Creates a <code>X509IssuerSerial</code>.
   * 
   * @param issuerName
   *            The X.500
   *            name of the
   *            certificate issuer distinguished name
   * @param serialNumber 
   *            The issuer unique certificate serial number
   * @return A new <code>X509IssuerSerial</code> instance.
   */
  public X509IssuerSerial newX509IssuerSerial(String issuerName, BigInteger serialNumber)
  {
    return new X509IssuerSerialImpl(issuerName, serialNumber);
  }

  /**
   * Unmarshal a <code>KeyInfo</code> object using the specified method.
   * 
   * @param xmlContent
   *            A XMLStructure containing the XML data to unmarshal.
   * @return The new <code>KeyInfo</code> object.
   * @throws MarshalException
   *             If an unrecoverable exception occurs during the unmarshalling
   *             operation.
   */
  public KeyInfo unmarshalKeyInfo(XMLStructure xmlContent)
          throws MarshalException
  {
    if (!(xmlContent instanceof DOMStructure))
      throw new MarshalException(
              "This XMLSignatureFactory supports the DOM mechanism only.");
    
    Node xmlElement = ((DOMStructure) xmlContent).getNode();

    DOMCryptoContext context = new DOMCryptoContext();

    try {
      return (KeyInfoImpl) iaik.xml.crypto.dom.DOMStructure.getInstance(
              xmlElement, new DOMMarshalContext(context, xmlElement
                      .getOwnerDocument()));
    }
    catch (ClassCastException cce) {
      throw new MarshalException(
              "Node specified in context is not a valid KeyInfo element.");
    }
  }

}
