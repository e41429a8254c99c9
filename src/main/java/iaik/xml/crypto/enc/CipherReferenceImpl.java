package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DOMURIReferenceImpl;
import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.enc.CipherReference;
import javax.xml.crypto.enc.EncryptedType;

import org.w3c.dom.Node;

/**
 * A CipherReference element: the URI where the cipher text is found, with optional xenc
 * Transforms that are applied to the dereferenced data.
 */
public class CipherReferenceImpl extends DOMURIReferenceImpl implements CipherReference {

  protected TransformsImpl transforms_;

  /**
   * The Type of the encrypted plaintext; it is not marshalled.
   */
  protected String plaintextType_;

  /**
   * @param ctx CAN NOT be null because of unmarshalling method invocation.
   * @param node can not be null
   * @throws MarshalException
   */
  public CipherReferenceImpl(DOMMarshalContext ctx, Node node) throws MarshalException {
    super(node);

    if (ctx == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    unmarshal(ctx);

    if (uri_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  public CipherReferenceImpl(String uri, List transforms) {
    super(uri, null);

    if (uri == null) {
      throw new NullPointerException("The argument 'uri' must not be null.");
    }
    if (transforms != null && !transforms.isEmpty()) {
      transforms_ = new TransformsImpl(transforms);
    }
  }

  /**
   * Dereferences the URI with the context's dereferencer, or the default one, and applies the
   * transforms.
   */
  public Data dereference(XMLCryptoContext ctx) throws URIReferenceException, TransformException {
    URIDereferencer dereferencer = (ctx.getURIDereferencer() != null)
        ? ctx.getURIDereferencer() : new URIDereferencerImpl();
    Data data = dereferencer.dereference(this, ctx);
    return (transforms_ != null) ? transforms_.applyTransforms(ctx, data) : data;
  }

  protected List getChildStructures() {
    List childStructures = super.getChildStructures();
    if (transforms_ != null) {
      childStructures.add(transforms_);
    }
    return childStructures;
  }

  public String getLocalName() {
    return "CipherReference";
  }

  public String getNamespace() {
    return EncryptedType.XMLNS;
  }

  public List getTransforms() {
    return (transforms_ != null) ? transforms_.getTransforms() : new ArrayList();
  }

  public String getType() {
    return plaintextType_;
  }

  protected void putChildStructure(DOMStructure child) {
    if (child instanceof TransformsImpl) {
      transforms_ = (TransformsImpl) child;
    }
  }

  void setType(String type) {
    plaintextType_ = type;
  }
}
