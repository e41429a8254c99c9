/*
 * Signs and verifies a byte stream for an XML Signature SignatureMethod, using either a JCA Mac or
 * a JCA Signature, chosen by first trying Mac with the algorithm name. Both constructors resolve
 * the engine once and store it in mac_ or signature_; after successful construction exactly one of
 * them is set, and calculateSignatureValue and validateSignatureValue branch on which. Each call
 * initialises the engine with its own key, streams the input through it in 1024-byte chunks and
 * finishes, so signing and verifying need no particular call order.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Mac;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Node;

public class SignatureMethodImpl extends AlgorithmMethodImpl implements SignatureMethod
{
  
  /**
   * For HMAC algorithms only
   */
  protected Mac mac_;

  /**
   * For all signature algorithms that are not HMAC
   */
  protected Signature signature_;

  public SignatureMethodImpl(DOMMarshalContext context, Node me) throws MarshalException
  {
    super(me);

    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null.");

    // Must run before the engine lookup below, which reads algorithm_.
    unmarshal(context);

    try
    {
      // A name that no Mac provider knows falls through to Signature; if that lookup also fails,
      // the outer catch turns it into a MarshalException, so an unknown algorithm aborts parsing.
      try
      {
        // assume it's HMAC
        mac_ = Mac.getInstance(algorithm_.toString());
      }
      catch (NoSuchAlgorithmException e)
      {
        // then it's one of the signature algorithms
        signature_ = Signature.getInstance(algorithm_.toString());
      }
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new MarshalException(e);
    }

    // Without params_ the conversion is skipped; a failed conversion also aborts parsing.
    if (params_ != null)
    {
      try
      {
        spec_ = params_.getParameterSpec(SignatureMethodParameterSpec.class);
      }
      catch (InvalidParameterSpecException e)
      {
        throw new MarshalException(e);
      }

    }
  }

  public SignatureMethodImpl(String algorithm, SignatureMethodParameterSpec params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException
  {
    super(algorithm, params);

    try
    {
      // assume it's HMAC
      mac_ = Mac.getInstance(algorithm);
    }
    catch (NoSuchAlgorithmException e)
    {
      // then it's one of the signature algorithms
      signature_ = Signature.getInstance(algorithm_.toString());
      // Only the Signature path applies spec_ here; for HMAC, spec_ is passed to Mac.init on every
      // calculate or validate call instead.
      if (spec_ != null)
        signature_.setParameter(spec_);
    }
  }

  public byte[] calculateSignatureValue(Key key, InputStream si) throws XMLSignatureException, IOException
  {
    if (signature_ != null)
    {
      // one of the signature algorithms
      try
      {
        // A null or non-private key fails this check, and the resulting InvalidKeyException is
        // wrapped like any other init failure.
        if (!(key instanceof PrivateKey))
          throw new InvalidKeyException("Key '" + key + "' is not a valid private key.");
        signature_.initSign((PrivateKey) key);
      }
      catch (InvalidKeyException ike)
      {
        throw new XMLSignatureException(ike);
      }

      try
      {
        // Reads to end of stream; for example, 2500 bytes give updates of 1024, 1024 and 452
        // bytes. An IOException from the stream is not wrapped and reaches the caller.
        byte[] buffer = new byte[1024];
        int length = -1;
        while ((length = si.read(buffer)) != -1)
        {
          signature_.update(buffer, 0, length);
        }

        return signature_.sign();
      }
      catch (SignatureException e)
      {
        throw new XMLSignatureException(e);
      }
    }
    else
    {
      // one of the HMAC algorithms
      try
      {
        // Reached only when the Mac lookup succeeded, so mac_ is set here.
        mac_.init(key, spec_);
      }
      catch (InvalidKeyException ike)
      {
        throw new XMLSignatureException(ike);
      }
      catch (InvalidAlgorithmParameterException iae)
      {
        throw new XMLSignatureException(iae);
      }

      byte[] buffer = new byte[1024];
      int length = -1;
      while ((length = si.read(buffer)) != -1)
      {
        mac_.update(buffer, 0, length);
      }

      byte[] hmac = mac_.doFinal();
      mac_.reset();
      return hmac;
    }
  }

  public String getLocalName()
  {
    return "SignatureMethod";
  }

  public String getNamespace()
  {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  public boolean validateSignatureValue(Key key, byte[] value, InputStream si) throws XMLSignatureException,
      IOException
  {
    // one of the signature algorithms
    if (signature_ != null)
    {
      try
      {
        // Verification needs a PublicKey; anything else, including null, is rejected before the
        // stream is read.
        if (!(key instanceof PublicKey))
          throw new InvalidKeyException("Key '" + key + "' is not a valid public key.");
        signature_.initVerify((PublicKey) key);
      }
      catch (InvalidKeyException ike)
      {
        throw new XMLSignatureException(ike);
      }

      try
      {
        byte[] buffer = new byte[1024];
        int length = -1;
        while ((length = si.read(buffer)) != -1)
        {
          signature_.update(buffer, 0, length);

        }

        // A mismatch returns false, while a SignatureException from verify is wrapped into
        // XMLSignatureException.
        return signature_.verify(value);
      }
      catch (SignatureException e)
      {
        throw new XMLSignatureException(e);
      }
    }

    // signature_ is null only for HMAC algorithms
    try
    {
      mac_.init(key, spec_);
    }
    catch (InvalidKeyException ike)
    {
      throw new XMLSignatureException(ike);
    }
    catch (InvalidAlgorithmParameterException iae)
    {
      throw new XMLSignatureException(iae);
    }

    byte[] buffer = new byte[1024];
    int length = -1;
    while ((length = si.read(buffer)) != -1)
    {
      mac_.update(buffer, 0, length);
    }

    byte[] hmac = mac_.doFinal();
    mac_.reset();
    // Verification recomputes the HMAC; a different length or any differing byte gives false. The
    // compare takes the same time whichever byte differs.
    return MessageDigest.isEqual(hmac, value);
  }

}
