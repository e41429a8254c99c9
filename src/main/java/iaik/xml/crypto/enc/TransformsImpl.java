/*
 * Represents a Transforms element in the XML Encryption namespace, reusing TransformsType and
 * changing only the namespace.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dsig.TransformsType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.enc.EncryptedType;

import org.w3c.dom.Node;

public class TransformsImpl extends TransformsType {

  public TransformsImpl(DOMMarshalContext ctx, Node node) throws MarshalException {
    super(node);

    if (ctx == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // The inherited list must exist before unmarshal(ctx) fills it. A Transforms element that
    // yields no transform is rejected as incomplete.
    transforms_ = new ArrayList();

    unmarshal(ctx);

    if (transforms_.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  public TransformsImpl(List transforms) {
    super(transforms);
  }

  public String getNamespace() {
    return EncryptedType.XMLNS;
  }
}
