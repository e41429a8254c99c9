package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.enc.DataReference;
import javax.xml.crypto.enc.EncryptedType;

import org.w3c.dom.Node;

/**
 * A DataReference element in the XML Encryption namespace. The URI is required.
 */
public class DataReferenceImpl extends ReferenceTypeImpl implements DataReference {

  /**
   * @param ctx CAN NOT be null because of unmarshalling method invocation.
   * @param node can not be null
   * @throws MarshalException
   */
  public DataReferenceImpl(DOMMarshalContext ctx, Node node) throws MarshalException {
    super(node);

    if (ctx == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    unmarshal(ctx);

    if (uri_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  public DataReferenceImpl(String uri, String id, List content) {
    super(uri, id, content);
  }

  public String getLocalName() {
    return "DataReference";
  }

  public String getNamespace() {
    return EncryptedType.XMLNS;
  }
}
