/*
 * Models a ReferenceList element, a list of reference children that must be non-empty when read
 * from a DOM node. The node constructor runs the inherited unmarshal(ctx) and collects children
 * through putChildStructure. getChildStructures hands the same list back for marshalling.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.enc.ReferenceType;

import org.w3c.dom.Node;

public class ReferenceListImpl extends XencDOMStructure {

  protected List references_;


  /**
   * @param ctx CAN NOT be null because of unmarshalling method invocation.
   * @param node can not be null
   * @throws MarshalException
   */
  public ReferenceListImpl(DOMMarshalContext ctx, Node node) throws MarshalException {
    super(node);

    if (ctx == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    references_ = new ArrayList();

    unmarshal(ctx);

    if (references_.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  public ReferenceListImpl(List references) {
    super();

    // The programmatic path allows only DataReferenceImpl and KeyReferenceImpl entries, whereas
    // putChildStructure accepts any ReferenceType that is also a DOMStructure.
    references_ = Utils.copyList(references, new Class[] { DataReferenceImpl.class, KeyReferenceImpl.class }, "references", false, false);
  }

  protected List getChildStructures() {
    List childStructures = super.getChildStructures();
    // References are placed after whatever child structures the superclass contributes.
    childStructures.addAll(references_);
    return childStructures;
  }

  public String getLocalName() {
    return "ReferenceList";
  }

  public List getReferences() {
    return Collections.unmodifiableList(references_);
  }

  protected void putChildStructure(DOMStructure child) {
    if (child instanceof ReferenceType) {
      references_.add(child);
    }
  }
}
