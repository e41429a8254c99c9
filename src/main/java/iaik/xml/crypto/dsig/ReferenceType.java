package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.CachedData;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.filter.impl.CachedInputStream;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A Reference with optional Id and Transforms. It dereferences its URI, or uses a preset result,
 * then applies the transforms. With the "javax.xml.crypto.dsig.cacheReference" property set, it
 * also keeps the dereferenced data and the digest input.
 */
public abstract class ReferenceType extends DOMURIReferenceImpl
{

  protected String id_;

  /**
   * Contained transforms
   */
  protected TransformsType transforms_;

  /**
   * Data resulted from dereferencing this Reference and applying transforms as
   * specified.
   */
  protected Data result_;

  /**
   * A cached copy of the wrapped input stream that was used to calculate the
   * digest value.
   */
  protected CachedInputStream cachedDigestInput_;

  /**
   * The cached dereferenced data, if caching of references is enabled.
   */
  protected CachedData cachedDereferencedData_;

  /**
   * The constructor of this class is used by the application when creating a
   * Reference.
   * 
   * @param uri
   * @param transforms
   * @param type
   * @param id
   */
  protected ReferenceType(String uri, List transforms, String type, String id)
  {
    super(uri, type);

    // A null or empty list leaves transforms_ null, so no Transforms element is produced.
    if (transforms != null && !transforms.isEmpty())
      transforms_ = new TransformsImpl(transforms);
    this.id_ = id;
  }

  /**
   * Creates a Reference with a preset dereferencing result.
   * 
   * @param uri
   * @param transforms
   * @param result
   * @param extraTransforms
   * @param type
   * @param id
   */
  protected ReferenceType(String uri, List transforms, Data result, List extraTransforms, String type, String id)
  {
    super(uri, type);

    // A TransformsImpl is always created here, even when both lists are empty.
    transforms_ = new TransformsImpl(transforms, extraTransforms);

    this.result_ = result;
    this.id_ = id;
  }

  /**
   * The constructor of this class is used when unmarshalling (parsing) the
   * element.
   * 
   * @param me
   */
  protected ReferenceType(Node me)
  {
    super(me);
  }

  /**
   * A preset result_ bypasses the dereferencer and the caching. Caching happens before the
   * transforms, so getDereferencedData returns untransformed data.
   */
  public Data dereference(XMLCryptoContext context) throws URIReferenceException, TransformException
  {
    // use the preset result if any, else dereference with the context's
    // dereferencer or the default one
    Data dereferenced;
    if (result_ != null)
      dereferenced = result_;
    else
    {
      URIDereferencer dereferencer;
      // The context's dereferencer takes precedence; a new default one is created per call
      // otherwise.
      if (context.getURIDereferencer() != null)
        dereferencer = context.getURIDereferencer();
      else
        dereferencer = new URIDereferencerImpl();

      dereferenced = dereferencer.dereference(this, context);
      Object cacheProperty = context.getProperty("javax.xml.crypto.dsig.cacheReference");
      // Only a Boolean value enables caching; a String "true" or any other type counts as false.
      boolean cache = (cacheProperty instanceof Boolean) ? ((Boolean) cacheProperty).booleanValue() : false;
      if (cache)
      {
        cachedDereferencedData_ = new CachedData(dereferenced);
        // The wrapped output replaces the original so that the consumed data is also kept for
        // getDereferencedData.
        dereferenced = cachedDereferencedData_.getOutput();
      }
    }

    // apply Transforms
    if (transforms_ != null)
      dereferenced = transforms_.applyTransforms(context, dereferenced);

    return dereferenced;
  }

  public InputStream dereferenceAndCanonicalize(XMLCryptoContext context) throws NoSuchAlgorithmException,
      URIReferenceException, TransformException
  {
    // Read before dereferencing, so the same setting governs both the data cache and the
    // digest-input cache.
    Object cacheProperty = context.getProperty("javax.xml.crypto.dsig.cacheReference");
    boolean cache = (cacheProperty instanceof Boolean) ? ((Boolean) cacheProperty).booleanValue() : false;

    Data dereferenced = dereference(context);
    if (! (dereferenced instanceof OctetStreamData))
    {
      // Node-set results are converted to octets with inclusive canonicalization. Octet streams
      // pass through unchanged.
      TransformService canonicalizer = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM");
      dereferenced = canonicalizer.transform(dereferenced, context);
    }
    // The cast relies on the canonicalizer yielding OctetStreamData.
    InputStream dereferencedInput = ((OctetStreamData) dereferenced).getOctetStream();

    if (cache)
    {
      // wrap input stream into a cached stream
      cachedDigestInput_ = new CachedInputStream(dereferencedInput);
      return cachedDigestInput_;
    }
    else
    {
      return dereferencedInput;
    }
  }

  protected List getChildStructures()
  {
    List allChildren = super.getChildStructures();
    // Transforms are appended after the superclass children, fixing their output order.
    if (transforms_ != null)
      allChildren.add(transforms_);
    return allChildren;
  }

  public Data getDereferencedData()
  {
    // Null unless caching was enabled when dereference ran.
    return (cachedDereferencedData_ == null) ? null : cachedDereferencedData_.getCachedData();
  }

  public Node getHere()
  {
    return node_;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.xml.crypto.dsig.Reference#getId()
   */
  public String getId()
  {
    return id_;
  }

  public String getLocalName()
  {
    return "Reference";
  }

  public List getTransforms()
  {
    // Without transforms a new empty list is returned; changes to it are not kept.
    return (transforms_ != null) ? transforms_.getTransforms() : new ArrayList();
  }

  protected Attr marshalIDAttribute(DOMMarshalContext context)
  {
    Attr id = null;

    // No Id yields a null attribute, so none is written.
    if (id_ != null)
    {
      Document doc = context.getDocument();

      id = doc.createAttributeNS("", "Id");
      id.setValue(id_);

    }

    return id;
  }

  protected void putChildStructure(DOMStructure dstruct)
  {
    if (dstruct instanceof TransformsImpl)
      transforms_ = (TransformsImpl) dstruct;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMMarshalContext context) throws MarshalException
  {
    super.unmarshalAttributes(attributes, context);

    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }

}
