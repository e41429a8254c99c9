package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;

import java.io.InputStream;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Adapter class for uri resolution using <code>javax.xml.transform</code> API from
 * <code>javax.xml.crypto.URIDereferencer</code>.
 */
public class URIResolverImpl implements URIResolver {
  
  /** 
   * The URI dereferencer to used behind the <code>javax.xml.transform</code> interface.
   */
  private URIDereferencer dereferencer_;
  
  /**
   * Instantiates a <code>URIResovler</code> adapter interface for the supplied <code>URIDereferencer</code>.
   * @param dereferencer the dereferencer to use, must not be <code>null</code>
   * @param context the context used for dereferencing
   * @param document the document used as here node of the dereferenced URI references
   * @throws NullPointerException if <code>dereferencer</code> is <code>null</code>
   */
  public URIResolverImpl(URIDereferencer dereferencer, XMLCryptoContext context, Document document) {
    // Only the dereferencer is checked; context and document may be null and are passed on as they
    // are.
    if (dereferencer == null) {
      throw new NullPointerException("Argument 'dereferencer' can not be null");
    }
    
    dereferencer_ = dereferencer;
    
    this.context_ = context;
    this.doc_ = document;
  }
  
  private XMLCryptoContext context_;
  private Document doc_;
  
  
  /**
   * Dereferences the supplied <code>href</code> URI to the requested <code>Source</code> object.
   */
  @Override
  public Source resolve(String href, String base) throws TransformerException {
    // base is ignored. href goes to the dereferencer unchanged, with no type and the document as
    // the here node.
    URIReferenceImpl uriRef = new URIReferenceImpl(href, null, doc_);
    
    Data dereferenced;
    try {
      dereferenced = dereferencer_.dereference(uriRef, context_);
    } catch (URIReferenceException ex) {
        throw new TransformerException(ex.getMessage(), ex);
    }
    
    if (dereferenced instanceof DOMNodeSetData) {
      Iterator i = ((DOMNodeSetData)dereferenced).iterator();
      // Only the first node of the set becomes the source, and later nodes are dropped. An empty
      // set gives a DOMSource with no node.
      if (i.hasNext()) {
        Node n = (Node)i.next();
        return new DOMSource(n);
      } else {
        return new DOMSource();
      }
    } else if (dereferenced instanceof OctetStreamData) {
      InputStream is = ((OctetStreamData)dereferenced).getOctetStream();
      // The data's URI becomes the system id of the returned source.
      String systemId = ((OctetStreamData)dereferenced).getURI();
      return new StreamSource(is, systemId);
    } else {
      // Any other Data type, and a null result, fail here.
      throw new TransformerException("URIDereferencer " + dereferencer_ +
                                     " returned unsupported type " + dereferenced + ".");
    }
  }
  
  
  /**
   * An implementation of the {@link DOMURIReference} interface used in this <code>URIResolverImpl</code>
   */
  public class URIReferenceImpl implements DOMURIReference {
    
    private String uri_;
    private String type_;
    private Node here_;
    
    /**
     * Instantiates a new <code>DOMURIReference</code>.
     * @param uri the actual URI resolved by <code>javax.xml.transform</code>
     * @param type the Type, mapped from <code>javax.xml.transform</code>'s URI reference
     * @param here the context node relative to which the URI is resolved in terms of <code>javax.xml.crypto</code>
     */
    public URIReferenceImpl(String uri, String type, Node here) {
      uri_ = uri;
      type_ = type;
      here_ = here;
    }
    
    /**
     * Returns the here node supplied during construction.
     * @return <code>Node</code>
     **/
    public Node getHere() {
      return here_;
    }
    
    /**
     * Returns the type supplied during construction.
     * @return <code>String</code>
     */
    public String getType() {
      return type_;
    }
    
    /**
     * Returns the URI supplied during construction.
     * @return <code>String</code>
     */
    public String getURI() {
      return uri_;
    }
  }
}
