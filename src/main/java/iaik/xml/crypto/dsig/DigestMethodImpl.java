/*
 * Wraps a MessageDigest fetched by the algorithm URI string itself, so a provider must register
 * the digest under that URI. Each constructor first sets algorithm_, from the Algorithm attribute
 * or from the argument, and then fetches the engine. digest feeds a stream through that engine, as
 * ReferenceImpl does for a DigestValue.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * A DigestMethod element backed by the MessageDigest that the installed providers register under
 * the algorithm URI.
 */
public class DigestMethodImpl extends AlgorithmMethodImpl implements DigestMethod
{

  protected MessageDigest messageDigest_;

  public DigestMethodImpl(DOMMarshalContext context, Node me) throws MarshalException
  {
    super(me);

    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null.");

    unmarshal(context);
    // unmarshalAttributes sets algorithm_ only when an Algorithm attribute is present, so a
    // missing attribute leaves it null here.
    if (algorithm_ == null)
      throw new MarshalException("The content of element '" + me + "' is not complete.");

    try
    {
      messageDigest_ = MessageDigest.getInstance(algorithm_.toString());
    }
    catch (NoSuchAlgorithmException e)
    {
      // An unknown URI makes unmarshalling fail at this point, before any digest is attempted.
      throw new MarshalException(e);
    }
  }

  public DigestMethodImpl(String algorithm, DigestMethodParameterSpec params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException
  {
    super(algorithm, params);

    // A URI that no provider knows throws NoSuchAlgorithmException here, just as a non-compliant
    // URI already did in the superclass.
    messageDigest_ = MessageDigest.getInstance(algorithm_.toString());
  }

  /**
   * Reads the stream to its end in 1024-byte chunks and returns its digest.
   */
  public byte[] digest(InputStream in) throws IOException
  {
    byte[] buffer = new byte[1024];
    int length;
    while ((length = in.read(buffer)) != -1)
    {
      messageDigest_.update(buffer, 0, length);
    }
    // digest() also resets the engine, so the same instance can digest the next stream; the stream
    // itself is left open.
    return messageDigest_.digest();
  }

  public String getLocalName()
  {
    return "DigestMethod";
  }

  public String getNamespace()
  {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

}
