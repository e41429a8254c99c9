/*
 * Models the EncryptionMethod element and binds it to a JCE Cipher, found by URL-encoding the
 * algorithm URI and passing it to Cipher.getInstance. When unmarshaled, a KeySize child in the XML
 * Encryption namespace becomes a KeySizeImpl. Every other element child is canonicalized into
 * bytes that initialize AlgorithmParameters in "XML" format, from which an
 * EncryptionMethodParameterSpec is taken. decrypt, encrypt, wrapKey and unwrapKey each
 * re-initialize the one shared cipher_ with their mode, the given key and spec_. A stream returned
 * earlier by encrypt or decrypt therefore reads from a cipher that a later call re-initializes.
 * JCE checked exceptions are rethrown as XMLEncryptionException.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.AlgorithmMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.FilterChain;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.filter.FilterConstants;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.ProcessingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EncryptionMethodImpl extends AlgorithmMethodImpl implements EncryptionMethod {

  /**
   * Single cipher used by all four operations; each call re-initializes it before use.
   */
  protected Cipher cipher_;

  /**
   * Optional KeySize child; null means none was given or found.
   */
  protected KeySizeImpl keySize_;

  /**
   * Unmarshaling constructor; it fails with MarshalException when the element has no Algorithm or
   * no provider offers a cipher for it.
   */
  public EncryptionMethodImpl(DOMMarshalContext context, Node node)
    throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    unmarshal(context);
    if (algorithm_ == null) {
      throw new MarshalException ("The content of element '"
        + node.getLocalName()
        + "' is not complete.");
    }

    // URL-encoding turns the URI into one token used as the JCE transformation name; for example,
    // ':' becomes %3A and '/' becomes %2F.
    String encodedAlgorithm = URLEncoder.encode(algorithm_.toString());
    try {
      cipher_ = Cipher.getInstance(encodedAlgorithm);
    } catch (NoSuchAlgorithmException nsae) {
      throw new MarshalException (nsae);
    } catch (NoSuchPaddingException nspe) {
      throw new MarshalException (nspe);
    }

    // collect the parameter elements, i.e. all child elements except KeySize

    List paramNodes = new ArrayList();

    // Scans direct children only. Non-element nodes are skipped, and KeySize counts as a parameter
    // unless it is in the XML Encryption namespace.
    for (Node child = node.getFirstChild();
          child != null;
          child = child.getNextSibling()) {

      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (!("KeySize".equals(child.getLocalName()) && EncryptedType.XMLNS.equals(child.getNamespaceURI()))) {
            paramNodes.add(child);
        }
      }
    }

    if (!paramNodes.isEmpty()) {

      // The returned list is handed back to withdrawDistributedNSDeclarations after the parameters
      // are parsed; the two calls bracket the canonicalization of the parameter elements.
      List namespaces = DOMUtils.distributeNSDeclarations((Element)node_);

      try {
        // The parameters are looked up by the unencoded algorithm URI, unlike the cipher, which
        // uses the URL-encoded form.
        params_ = AlgorithmParameters.getInstance(algorithm_.toString());
        DOMNodeSetData unmarshalParamsData = new DOMNodeSetData(paramNodes.iterator());
        FilterChain filterChain = new FilterChain(unmarshalParamsData);

        try {
          // The filters run in order, tree expansion then exclusive canonicalization, so the
          // chain's output is an octet stream of the parameter elements.
          filterChain.appendFilter(FilterConstants.FILTER_EXPAND_TREE, null, null, false);
          filterChain.appendFilter(FilterConstants.FILTER_CANONICALIZATION_EXCLUSIVE, null, null, false);
        } catch (FilterException fe) {
          throw new MarshalException("Failed to unmarshal DigestMethod parameters. "
            +fe.getMessage(), fe);
        }

        InputStream paramsStream = ((OctetStreamData)filterChain.getOutput()).getOctetStream();

        try {
          byte[] buffer = new byte[1024];
          int len;
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          while ((len = paramsStream.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
          }
          // The full canonical bytes are needed before init, since AlgorithmParameters.init takes
          // a complete byte array and the format name "XML".
          params_.init (baos.toByteArray(), "XML");
        } catch (IOException ioe) {
          throw new MarshalException (ioe);
        }

        try {
          // doFinal runs only after the output stream has been read to its end.
          filterChain.doFinal();
        } catch (ProcessingException fe) {
          throw new MarshalException("Failed to unmarshal DigestMethod parameters. "+fe.getMessage(), fe);
        }

        // spec_ is passed to every later cipher init; without parameter elements it stays as set
        // by the superclass.
        spec_ = params_.getParameterSpec(EncryptionMethodParameterSpec.class);

      } catch (NoSuchAlgorithmException nsae) {
        throw new MarshalException (nsae);
      } catch (InvalidParameterSpecException ipse) {
        throw new MarshalException (ipse);
      }

      DOMUtils.withdrawDistributedNSDeclarations ((Element)node_, namespaces);
    }
  }

  /**
   * Creating constructor: NoSuchPaddingException is turned into NoSuchAlgorithmException, so
   * callers handle one exception type for an unusable algorithm.
   */
  public EncryptionMethodImpl (String algorithm,
                               Integer keySize,
                               EncryptionMethodParameterSpec parameterSpec)
    throws NoSuchAlgorithmException,
           InvalidAlgorithmParameterException {
    super(algorithm, parameterSpec);

    if (keySize != null) {
      keySize_ = new KeySizeImpl(keySize.intValue());
    }

    String encodedAlgorithm = URLEncoder.encode(algorithm);
    try {
      cipher_ = Cipher.getInstance(encodedAlgorithm);
    } catch (NoSuchPaddingException nspe) {
      throw new NoSuchAlgorithmException (nspe.getMessage());
    }
  }

  /**
   * Decryption happens as the caller reads the returned CipherInputStream, not in this method.
   */
  public InputStream decrypt(Key key, InputStream cipherText)
    throws XMLEncryptionException {
    try {
      cipher_.init(Cipher.DECRYPT_MODE, key, spec_);
    } catch (InvalidKeyException ike) {
      throw new XMLEncryptionException (ike);
    } catch (InvalidAlgorithmParameterException iape) {
      throw new XMLEncryptionException (iape);
    }
    return new CipherInputStream(cipherText, cipher_);
  }

  public InputStream encrypt(Key key, InputStream plainText)
    throws XMLEncryptionException {
    try {
      cipher_.init(Cipher.ENCRYPT_MODE, key, spec_);
    } catch (InvalidKeyException ike) {
      throw new XMLEncryptionException (ike);
    } catch (InvalidAlgorithmParameterException iape) {
      throw new XMLEncryptionException (iape);
    }
    return new CipherInputStream(plainText, cipher_);
  }

  protected List getChildStructures() {
    // KeySize is placed before the superclass's children.
    List childStructures = new ArrayList();
    if (keySize_ != null) {
      childStructures.add(keySize_);
    }
    childStructures.addAll(super.getChildStructures());
    return childStructures;
  }

  public Integer getKeySize() {
    // Returns a new Integer, or null when no KeySize exists.
    return (keySize_ != null ? new Integer (keySize_.getKeySize()) : null);
  }

  public String getLocalName() {
    return "EncryptionMethod";
  }

  public String getNamespace() {
    return EncryptedType.XMLNS;
  }

  protected void putChildStructure(DOMStructure child) {
    if (child instanceof KeySizeImpl) {
      keySize_ = (KeySizeImpl) child;
    } else {
      super.putChildStructure(child);
    }
  }

  /**
   * Splits the children: KeySize elements in the XML Encryption namespace are unmarshaled here,
   * and every other node, text included, goes to the superclass as a NodeList.
   */
  protected void unmarshalStructures(NodeList children,
                                     DOMMarshalContext context)
    throws MarshalException {
    List otherStuff = new ArrayList();
    for (int idx = 0; idx < children.getLength(); idx++) {
      Node childNode = children.item(idx);
      if (childNode.getNodeType() == Node.ELEMENT_NODE
          && "KeySize".equals(childNode.getLocalName())
          && EncryptedType.XMLNS.equals(childNode.getNamespaceURI())) {
        DOMStructure childStructure = DOMStructure.getInstance(childNode, context);
        // A null structure means the node was not recognized, and it is skipped.
        if (childStructure != null) {
          putChildStructure(childStructure);
        }
      } else {
        otherStuff.add(childNode);
      }
    }
    // unmarshal other stuff
    super.unmarshalStructures(Nodes.nodeList(otherStuff), context);

  }

  /**
   * The key type is given by the caller; EncryptedKeyImpl.decryptKey passes Cipher.SECRET_KEY. The
   * unchecked IllegalStateException is caught as well, so callers only see XMLEncryptionException.
   */
  public Key unwrapKey(Key key, byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws XMLEncryptionException {
    try {
      cipher_.init(Cipher.UNWRAP_MODE, key, spec_);
      return cipher_.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    } catch (InvalidKeyException ike) {
      throw new XMLEncryptionException (ike);
    } catch (InvalidAlgorithmParameterException iape) {
      throw new XMLEncryptionException (iape);
    } catch (IllegalStateException ise) {
      throw new XMLEncryptionException (ise);
    } catch (NoSuchAlgorithmException nsae) {
      throw new XMLEncryptionException (nsae);
    }
  }

  /**
   * Returns the wrapped bytes that EncryptedKeyImpl stores as its cipher text;
   * IllegalBlockSizeException and IllegalStateException are also rethrown as
   * XMLEncryptionException.
   */
  public byte[] wrapKey(Key key, Key keyToWrap)
    throws XMLEncryptionException {
    try {
      cipher_.init(Cipher.WRAP_MODE, key, spec_);
      return cipher_.wrap(keyToWrap);
    } catch (InvalidKeyException ike) {
      throw new XMLEncryptionException (ike);
    } catch (InvalidAlgorithmParameterException iape) {
      throw new XMLEncryptionException (iape);
    } catch (IllegalStateException ise) {
      throw new XMLEncryptionException (ise);
    } catch (IllegalBlockSizeException ibse) {
      throw new XMLEncryptionException (ibse);
    }
  }
}
