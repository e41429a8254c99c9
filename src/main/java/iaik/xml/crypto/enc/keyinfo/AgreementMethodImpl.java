package iaik.xml.crypto.enc.keyinfo;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.AlgorithmMethodImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * This class represents a DOM implementation of the interface <code>AgreementMethod</code>.
 * <p>
 * This class/interface conforms the XML Encryption specification.
 */
public class AgreementMethodImpl extends AlgorithmMethodImpl implements AgreementMethod
{

  /**
   * The OriginatorKeyInfo.
   */
  protected KeyInfoImpl originiatorKeyInfo_;

  /**
   * The RecipientKeyInfo.
   */
  protected KeyInfoImpl recipientKeyInfo_;

  /**
   * The KA-Nonce value as unique byte array.
   */
  protected KANonceImpl kaNonce_;

  /**
   * Creates a new instance of <code>AgreementMethodImpl</code> by unmarshalling the given node representing an
   * <code>AgreementMethod</code>-element of the XML encryption specification.
   * 
   * @param context
   *          the marshalling context which must be a <code>DOMMarshalContext</code>.
   * @param agreementMethodElement
   *          the Node representing an <code>AgreementMethod</code>-element.
   * @throws MarshalException
   *           if any error occurs during unmarshalling.
   * @throws NullPointerException
   *           if the parameter <code>context</code> is null.
   */
  public AgreementMethodImpl(DOMMarshalContext context, Node agreementMethodElement) throws MarshalException
  {
    super(agreementMethodElement);

    // The super call must come first, so the null context check only runs after the superclass has
    // taken the node.
    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null");

    unmarshal(context);

    // The algorithm is required, so an element that unmarshals without one is rejected. The nonce
    // and both key infos stay optional.
    if (this.algorithm_ == null)
      throw new MarshalException("The content of element '" + agreementMethodElement + "' is not complete.");
  }

  /**
   * Creates a new instance of <code>AgreementMethodImpl</code> and initializes it with the given algorithm URI,
   * KA-Nonce value, key infos and algorithm parameters.
   * 
   * @param algorithm
   *          the URI-identifier for this being used for key agreement.
   * @param kaNonceValue
   *          the KA-Nonce value of this key agreement method. May be <code>null</code>.
   * @param originatorKeyInfo
   *          the OriginatorKeyInfo for this being used as the base key for the key agreement operation.
   * @param recipientKeyInfo
   *          the RecipientKeyInfo to aid in derivation for the key agreement operation.
   * @param parameters
   *          the additional parameters used by the agreement algorithm. May be <code>null</code>.
   * @throws NoSuchAlgorithmException
   *           if the given algorithm is not supported.
   * @throws InvalidAlgorithmParameterException
   *           if the given parameters <code>parameters</code> do not match the given algorithm
   *           <code>algorithm</code>.
   */
  public AgreementMethodImpl(String algorithm, byte[] kaNonceValue, KeyInfoImpl originatorKeyInfo,
      KeyInfoImpl recipientKeyInfo, AgreementMethodParameterSpec parameters) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException
  {
    super(algorithm, parameters);

    this.originiatorKeyInfo_ = originatorKeyInfo;
    if (originiatorKeyInfo_ != null)
    {
      // The caller's KeyInfoImpl is renamed in place, not copied, so the same object now carries
      // the OriginatorKeyInfo name in the xenc namespace.
      this.originiatorKeyInfo_.setLocalname("OriginatorKeyInfo");
      this.originiatorKeyInfo_.setNamsepace(EncryptedType.XMLNS);
    }

    this.recipientKeyInfo_ = recipientKeyInfo;
    if (recipientKeyInfo_ != null)
    {
      this.recipientKeyInfo_.setLocalname("RecipientKeyInfo");
      this.recipientKeyInfo_.setNamsepace(EncryptedType.XMLNS);
    }

    // A null value means no KA-Nonce child at all. A non-null array is handed to KANonceImpl,
    // which keeps the reference.
    this.kaNonce_ = kaNonceValue != null ? new KANonceImpl(kaNonceValue) : null;
  }

  /**
   * {@inheritDoc}
   */
  protected List getChildStructures()
  {
    List childStructures = new ArrayList();

    // Child order is KA-Nonce first, then the superclass children, then OriginatorKeyInfo, then
    // RecipientKeyInfo. Any part that is absent is left out of the list.
    if (kaNonce_ != null)
      childStructures.add(kaNonce_);

    childStructures.addAll(super.getChildStructures());

    if (originiatorKeyInfo_ != null)
      childStructures.add(originiatorKeyInfo_);

    if (recipientKeyInfo_ != null)
      childStructures.add(recipientKeyInfo_);

    return childStructures;
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getKANonce()
  {
    // Returns null when there is no nonce. Otherwise KANonceImpl hands out a clone, so the stored
    // nonce cannot be changed through the result.
    return kaNonce_ != null ? kaNonce_.getValue() : null;
  }

  /**
   * {@inheritDoc}
   */
  public String getLocalName()
  {
    return "AgreementMethod";
  }

  /**
   * {@inheritDoc}
   */
  public String getNamespace()
  {
    return EncryptedType.XMLNS;
  }

  /**
   * {@inheritDoc}
   */
  public XMLStructure getOriginatorKeyInfo()
  {
    return originiatorKeyInfo_;
  }

  /**
   * {@inheritDoc}
   */
  public XMLStructure getRecipientKeyInfo()
  {
    return recipientKeyInfo_;
  }

  /**
   * {@inheritDoc}
   */
  protected void putChildStructure(DOMStructure childStructure)
  {
    if (childStructure instanceof KANonceImpl)
      this.kaNonce_ = (KANonceImpl) childStructure;
    else if (childStructure instanceof KeyInfoImpl)
    {
      KeyInfoImpl keyInfo = (KeyInfoImpl) childStructure;

      // Both key infos are KeyInfoImpl, so only the local name plus the xenc namespace tell them
      // apart. A KeyInfo with any other name or namespace falls through to the superclass.
      if (("OriginatorKeyInfo".equals(keyInfo.getLocalName()))
          && (EncryptedType.XMLNS.equals(keyInfo.getNamespace())))
      {
        this.originiatorKeyInfo_ = keyInfo;
      }
      else if (("RecipientKeyInfo".equals(keyInfo.getLocalName()))
          && (EncryptedType.XMLNS.equals(keyInfo.getNamespace())))
      {
        this.recipientKeyInfo_ = keyInfo;
      }
      else
        super.putChildStructure(childStructure);
    }
    else
      super.putChildStructure(childStructure);
  }
}
