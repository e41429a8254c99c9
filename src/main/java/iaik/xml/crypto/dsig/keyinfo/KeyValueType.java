package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.PublicKey;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * Base for the typed key values inside KeyValue. The public key is either given at creation or
 * filled in by a subclass while unmarshaling; the node constructor leaves it null for the subclass
 * to set.
 */
public abstract class KeyValueType extends XmldsigDOMStructure
{
  /**
   * The stored public key data.
   */
  protected PublicKey publicKey_;

  protected KeyValueType ()
  {
    super ();
  }

  /**
   * Creates abstract child structure with the specific public key.
   * @param publicKey The public key.
   * @throws NullPointerException If the passed public key is null.
   */
  protected KeyValueType(PublicKey publicKey)
  {
    super ();

    if (publicKey == null)
      throw new NullPointerException ("Argument 'publicKey' must not be null");
    publicKey_ = publicKey;

  }

  protected KeyValueType (Node node) throws MarshalException
  {
    super (node);
  }


  public PublicKey getPublicKey()
  {
    return publicKey_;
  }
}
