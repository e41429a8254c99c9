package iaik.xml.filter;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

import javax.xml.crypto.XMLCryptoContext;

/**
 * AlgorithmFilterParameters is a simple implementation of the FilterParameters
 * interface.
 * <p>
 * AlgorithmFilterParameters may be used by Filter implementations processing an 
 * AlgorithmParameterSpec.
 *
 */
public class AlgorithmFilterParameters implements FilterParameters {

  /**
   * Any of these may be null. The getters return exactly the references passed to the constructor.
   */
  protected Map nodeMap_;
  protected XMLCryptoContext context_;
  protected AlgorithmParameterSpec spec_;
  
  /**
   * Constructs AlgorithmFilterParameters.
   * 
   * @param spec the AlgorithmParameterSpec to be used by the filter. May be null.
   * @param nodeMap the Map of namespace declarations. May be null.
   * @param context the XMLCryptoContext to be used by the filter. May be null.
   */
  public AlgorithmFilterParameters(AlgorithmParameterSpec spec, 
                                   Map nodeMap, 
                                   XMLCryptoContext context) 
  {
    // Nothing is checked or copied here, so later changes the caller makes to nodeMap are seen
    // through getNodeMap.
    nodeMap_ = nodeMap;
    spec_ = spec;
    context_ = context;
  }
  
  /**
   * Returns the AlgorithmParameterSpec to be used by a filter.
   * 
   * @return the AlgorithmParameterSpec.
   */
  public AlgorithmParameterSpec getAlgorithmParameterSpec() {
    return spec_;
  }
  
  /**
   * Returns the XMLCryptoContext to be used by a filter.
   * 
   * @return the XMLCryptoContext.
   */
  public XMLCryptoContext getContext() {
    return context_;
  }
      
  /**
   * Returns the Namespace declaration map to be used by a filter.
   * 
   * @return the Namespace declaration map.
   */
  public Map getNodeMap() {
    return nodeMap_;
  }

}
