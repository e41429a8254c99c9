package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.enc.keyinfo.DHKeyValueImpl;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.w3c.dom.Node;

/**
 * The KeyValue element. It wraps exactly one typed key value, and the kind of public key decides
 * which one.
 */
public class KeyValueImpl extends XmldsigDOMStructure implements KeyValue
{
  private final static String CLASS_ESDH_PUBLIC_KEY = "iaik.security.dh.ESDHPublicKey";

  private final static String CLASS_ECDSA_PUBLIC_KEY = "iaik.security.ecc.interfaces.ECDSAPublicKey";

  protected KeyValueType keyValue_;
  
  /**
   * Unmarshales this KeyValue object of the passed element
   * @param context The marshaling context.
   * @param keyValueElement The element holding the necessary information.
   * @throws MarshalException If something went wrong while parsing the XML.
   */
  public KeyValueImpl (DOMMarshalContext context, Node keyValueElement)
      throws MarshalException
  {
    super (keyValueElement);

    if (context == null)
      throw new NullPointerException ("Argument 'context' must not be null");

    unmarshal (context);
    // A null value here means no child of a known key value type was found.
    if (keyValue_ == null) {
      throw new MarshalException ("The content of element '" +
                                  keyValueElement + "' is not complete or key type is not supported.");
    }
  }

  public KeyValueImpl (PublicKey publicKey) throws KeyException


  {
    super ();

    if (publicKey == null)
      throw new NullPointerException ("Argument 'publicKey' must not be null");


    // DSA and RSA keys are recognised through the standard interfaces; other key types are tried
    // by class name below.
    if (publicKey instanceof DSAPublicKey) {

      keyValue_ = new DSAKeyValueImpl((DSAPublicKey)publicKey);

    } else if (publicKey instanceof RSAPublicKey) {

      keyValue_ = new RSAKeyValueImpl((RSAPublicKey)publicKey);

    } else {

      // The optional key classes are loaded by name through this class's own loader, so this code
      // still runs when they are absent.
      ClassLoader classLoader = KeyValueImpl.class.getClassLoader ();
      // A missing class only means that key type is not supported, and the next check is tried.
      try {
        Class keyClass = classLoader.loadClass (CLASS_ESDH_PUBLIC_KEY);
        if (keyClass.isAssignableFrom(publicKey.getClass())) {
          // Diffie-Hellman public key
          keyValue_ =
            new DHKeyValueImpl((DHPublicKey) publicKey);
          return;
        }
      } catch (ClassNotFoundException ex) {
        /* DH interfaces not available */
      }

      try {
        Class keyClass = classLoader.loadClass (CLASS_ECDSA_PUBLIC_KEY);
        if (keyClass.isAssignableFrom(publicKey.getClass())) {
          // Elliptic Curve public key
          keyValue_ =
            new ECDSAKeyValueImpl (publicKey);
          return;
        }
      } catch (ClassNotFoundException ex) {
        /* Elliptic Curve interfaces not available */
      }

      // Reached when no check matched, including when neither optional class could be loaded.
      throw new KeyException("Key type '" + publicKey.getClass().getName() + "' is not supported.");
    }
  }


  protected void putChildStructure(DOMStructure childStruct)
  {
    // Children of any other type are ignored, which leaves keyValue_ null and makes the
    // constructor reject the element.
    if (childStruct instanceof KeyValueType)
      this.keyValue_ = (KeyValueType) childStruct;
  }


  protected List getChildStructures()
  {
    List childList = new ArrayList();
    // The single typed key value is the only child.
    childList.add(keyValue_);
    return childList;
  }

  public String getLocalName ()
  {
    return "KeyValue";
  }

  public PublicKey getPublicKey() throws KeyException
  {
    return keyValue_.getPublicKey();
  }
}
