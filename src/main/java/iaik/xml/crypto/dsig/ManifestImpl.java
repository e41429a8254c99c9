/*
 * Unmarshalling parses a Manifest element into an ordered list of ReferenceImpl children plus an
 * optional Id. Marshalling emits the inherited children followed by those references. When
 * signing, generateReferences digests each reference in turn. The Id is read from and written to
 * an unprefixed "Id" attribute.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A Manifest element; valid only with at least one Reference child. Its references are digested
 * when the enclosing signature is signed, but core validation does not validate them.
 */
public class ManifestImpl extends XmldsigDOMStructure implements Manifest
{

  /**
   * Reference children in document order.
   */
  protected List references_;

  protected String id_;

  public ManifestImpl(DOMMarshalContext context, Node node) throws MarshalException
  {
    super(node);

    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null.");

    // putChildStructure appends to this list, so the list is created before unmarshal runs so that
    // children found then can be added.
    references_ = new ArrayList();

    unmarshal(context);

    // The emptiness check runs after unmarshal, because only then are all children known.
    if (references_.isEmpty())
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public ManifestImpl(List references, String id)
  {
    references_ = Utils.copyList(references, ReferenceImpl.class, "references", false, false);
    id_ = id;
  }

  /**
   * Calculates the digest values of the references, in order.
   */
  public void generateReferences(DOMMarshalContext context) throws XMLSignatureException, MarshalException
  {
    // A failing reference throws at once, so references after it are left undigested.
    for (Iterator i = references_.iterator(); i.hasNext();)
      ((ReferenceImpl) i.next()).generateReference(context);
  }

  protected List getChildStructures()
  {
    List childStructures = super.getChildStructures();
    childStructures.addAll(references_);
    return childStructures;
  }

  public String getId()
  {
    return id_;
  }

  public String getLocalName()
  {
    return "Manifest";
  }

  public List getReferences()
  {
    // A read-only view: callers cannot change it, but later additions to references_ still show
    // through.
    return Collections.unmodifiableList(references_);
  }

  protected Attr marshalIDAttribute(DOMMarshalContext context)
  {
    // With no Id, null is returned and no attribute is written.
    if (id_ == null)
      return null;
    Attr idAttr = context.getDocument().createAttributeNS("", "Id");
    idAttr.setValue(id_);
    return idAttr;
  }

  protected void putChildStructure(DOMStructure childStructure)
  {
    // Child structures other than ReferenceImpl are dropped and are not passed to super.
    if (childStructure instanceof ReferenceImpl)
      references_.add(childStructure);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMMarshalContext context) throws MarshalException
  {
    // Only the Id attribute is kept, and the inherited attribute handling is not called.
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }

}
