/*
 * Models an EncryptionProperties element as a list of EncryptionProperty children plus an optional
 * Id, built either from an existing DOM node or from a caller's list. The node constructor runs
 * the inherited unmarshal(ctx), and the overridden hooks putChildStructure and unmarshalAttributes
 * are the places where the two fields get filled on that path. For output, getChildStructures and
 * marshalIDAttribute read the same two fields back.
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
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.EncryptionProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class EncryptionPropertiesImpl extends XencDOMStructure implements EncryptionProperties {

  protected List encryptionProperties_;
  protected String id_;


  /**
   * @param ctx CAN NOT be null because of unmarshalling method invocation.
   * @param node can not be null
   * @throws MarshalException
   */
  public EncryptionPropertiesImpl(DOMMarshalContext ctx, Node node) throws MarshalException {
    super(node);

    if (ctx == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Created before unmarshal(ctx) because putChildStructure appends to it. An element that ends
    // up with no EncryptionProperty child is rejected as incomplete.
    encryptionProperties_ = new ArrayList();

    unmarshal(ctx);

    if (encryptionProperties_.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  public EncryptionPropertiesImpl(List encryptionProperties, String id) {
    // The copy is typed to EncryptionProperty, so the list holds only property objects.
    encryptionProperties_ = Utils.copyList(encryptionProperties, EncryptionProperty.class, "properties", false, false);
    id_ = id;
  }

  /**
   * Builds a new list on each call, so callers may add to it without touching
   * encryptionProperties_. The children keep their stored order.
   */
  protected List getChildStructures() {
    List childStructures = new ArrayList();
    childStructures.addAll(encryptionProperties_);
    return childStructures;
  }

  public String getId() {
    return id_;
  }

  public String getLocalName() {
    return "EncryptionProperties";
  }

  /*
   * (non-Javadoc)
   * @see javax.xml.crypto.enc.EncryptionProperties#getProperties()
   */
  public List getProperties() {
    return Collections.unmodifiableList(encryptionProperties_);
  }

  /**
   * Null means there is no Id to write. The attribute is created with an empty namespace URI, so
   * it is unqualified.
   */
  protected Attr marshalIDAttribute(DOMMarshalContext ctx) {
    Attr attr = null;
    if (id_ != null) {
      attr = ctx.getDocument().createAttributeNS("", "Id");
      attr.setValue(id_);
    }
    return attr;
  }

  protected void putChildStructure(DOMStructure child) {
    // Children that are not EncryptionPropertyImpl instances are dropped without error.
    if (child instanceof EncryptionPropertyImpl) {
      encryptionProperties_.add(child);
    }
  }

  protected void unmarshalAttributes(NamedNodeMap nnm, DOMMarshalContext ctx) throws MarshalException {
    id_ = unmarshalIDAttribute(nnm, ctx, "Id");
  }
}
