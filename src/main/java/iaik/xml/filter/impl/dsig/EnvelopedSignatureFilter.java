package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.AlgorithmFilterParameters;
import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.Filter;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterParameters;

import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Node;

/**
 * This Filter implements the Enveloped Signature Transform, defined in the XML Signature specification. This filter
 * can only be applied to NodeSetData objects as input. The output of this filter is a NodeSetData object.
 * In definition of the Enveloped Signature Transform, the Signature element from which the transform
 * is being called is removed from the node-set of nodes. However, this name is slightly misleading, it is better to
 * think of  this transform as an subtree exception transform which removes the Signature subtree.
 */
public class EnvelopedSignatureFilter implements Filter {
  private SubtreeSieve sieve_;
  private AlgorithmFilterParameters filterParameters_;

  /**
   * Returns null.
   *
   * @return null
   */
  public List getFeatures() {
    return null;
  }

  /**
   * Returns the parameters for this Filter. Can be null if still uninitialized.
   *
   * @return the parameters for this filter.
   * @see FilterParameters
   */
  public FilterParameters getFilterParameters() {
    return filterParameters_;
  }

  public String getFilterType() {
    return Transform.ENVELOPED;
  }

  /**
   * Returns the result of the transformation. The output of this filter is a NodeSetData object.
   *
   * @return the result of the transformation.
   */
  public Data getOutput() throws FilterException {
    // Calling getOutput before a successful init fails.
    if (sieve_ == null) {
      throw new FilterException("Filter not initialized");
    }

    return new DOMNodeSetData(sieve_);
  }

  /**
   * Initializes the filter.
   *
   * @param  input    the initial
   *                  data to filter
   * @param  filterParams the parameters
   *                  to use
   * @throws FilterException if the input or the parameters are not appropriate for this filter
   */
  public void init(Data input, FilterParameters filterParams, ErrorHandler errorListener) throws FilterException {

    if (!(input instanceof NodeSetData)) {
      throw new FilterException("Filter accepts '"+NodeSetData.class.getName()+"' as input only");
    }

    if (!(filterParams instanceof AlgorithmFilterParameters)  ) {
      throw new FilterException("filterParams are not appropriate for this filter");
    }

    filterParameters_  = (AlgorithmFilterParameters) filterParams;

    // The Transform element is expected under the null key of the parameters' node map.
    Node transformElement=(Node) filterParameters_.getNodeMap().get(null);
    if ( transformElement==null ) {
      throw new FilterException("AlgorithmParameters does not contain the Transform element");
    }

    Node signatureElement=transformElement.getParentNode();
    // Walks up from the Transform to the nearest ancestor named Signature in the XML Signature
    // namespace. If none exists, the loop ends with null.
    while ((signatureElement!=null) &&
           !(("Signature".equals(signatureElement.getLocalName())) &&
             (XMLSignature.XMLNS.equals(signatureElement.getNamespaceURI())))) {
      signatureElement=signatureElement.getParentNode();
    }

    // The sieve takes the input node iterator and the Signature element whose subtree is excluded
    // from the output node set.
    sieve_=new SubtreeSieve(((NodeSetData) input).iterator(), signatureElement);
  }
}
