package iaik.xml.filter.impl.dsig;

import iaik.xml.filter.AlgorithmFilterParameters;
import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterParameters;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

/*******************************************************
 * This class implements Exclusive XML Canonicalization including comments.
 */
public class ExclusiveCanonicalXMLWithCommentsFilter extends CanonicalXMLFilter {
  
  /**
   * Returns "http://www.w3.org/2001/10/xml-exc-c14n#WithComments"
   */
  public String getFilterType() {
    return CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS;
  }
  
  /**
   * Initializes this filter with the supplied data object <code>input</code>.
   *
   * <b>Note</b>: Once the filter has been initialized successfully, it can be used to perform filter operations on 
   * the supplied input data object.
   * 
   * @param input the data object to use as filter input
   * @param parameters the parameters for this filter (can be <code>null</code>; otherwise 
   *  <code>AlgorithmFilterParameters</code> holding an <code>ExcC14NParameterSpec</code> or no spec)
   * @param errorHandler a handler for processing exceptions not thrown by this filter
   * @throws FilterException if the initialization fails
   */
  public void init(Data input, FilterParameters parameters, ErrorHandler errorHandler) 
    throws FilterException {
    
    // Only node sets can be canonicalized here. Octet streams and other Data types are rejected
    // before any parameter is looked at.
    if (!(input instanceof NodeSetData)) {
      throw new FilterException("Filter accepts '" + 
                                NodeSetData.class.getName() + 
                                "' as input only");
    }
    
    Iterator inputIt = ((NodeSetData) input).iterator();
    List inclusiveNamespacePrefixes = null;
    
    // Null parameters leave the inclusive-namespace prefix list null. Non-null parameters must be
    // AlgorithmFilterParameters whose spec is either absent or an ExcC14NParameterSpec; any other
    // spec type is rejected.
    if (parameters != null) {
      if (!(parameters instanceof AlgorithmFilterParameters)) {
        throw new FilterException("Inappropriate FilterParameters supplied.");
      }
      
      AlgorithmParameterSpec algorithmParameters = 
        ((AlgorithmFilterParameters) parameters).getAlgorithmParameterSpec();
      
      if (algorithmParameters instanceof ExcC14NParameterSpec) {
        ExcC14NParameterSpec excC14NParameterSpec = (ExcC14NParameterSpec) algorithmParameters;
        inclusiveNamespacePrefixes = excC14NParameterSpec.getPrefixList();
      } else {
        if (algorithmParameters != null) {
          throw new FilterException("Inappropriate FilterParameters supplied.");
        }
      }
    }
    
    // Differs from the inclusive-with-comments filter only in the second flag and in passing the
    // prefix list, which stays null when no spec was given.
    canonicalizer_ = new Canonicalizer(inputIt, true, true, inclusiveNamespacePrefixes);
    
    // canonicalizer_ is set first, so it is already in place when the superclass init runs.
    super.init(input, parameters, errorHandler);
  }
}
