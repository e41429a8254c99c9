/*
 * Models a KeyReference element in the XML Encryption namespace, reusing ReferenceTypeImpl for the
 * URI, the Id and the content. The node constructor rejects an element whose unmarshalling leaves
 * no URI.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.KeyReference;

import org.w3c.dom.Node;

public class KeyReferenceImpl extends ReferenceTypeImpl implements KeyReference {

  /**
   * @param ctx CAN NOT be null because of unmarshalling method invocation.
   * @param node can not be null
   * @throws MarshalException
   */
  public KeyReferenceImpl(DOMMarshalContext ctx, Node node) throws MarshalException {
    super(node);

    if (ctx == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    unmarshal(ctx);

    if (uri_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  public KeyReferenceImpl(String uri, String id, List content) {
    // There is no URI check here. The ReferenceTypeImpl constructor throws NullPointerException
    // for a null uri.
    super(uri, id, content);
  }

  public String getLocalName() {
    return "KeyReference";
  }

  public String getNamespace() {
    return EncryptedType.XMLNS;
  }
}
