package iaik.xml.filter.impl.dsig;

import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterParameters;

import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.dsig.CanonicalizationMethod;

/*******************************************************
 * This class implements Canonical XML http://www.w3.org/TR/2001/REC-xml-c14n-20010315.
 */
public class InclusiveCanonicalXMLFilter extends CanonicalXMLFilter {
  
  /**
   * Returns "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
   */
  public String getFilterType() {
    return CanonicalizationMethod.INCLUSIVE;
  }
  
  /**
   * Initializes this filter with the supplied data object <code>input</code>.
   *
   * <b>Note</b>: Once the filter has been initialized successfully, it can be used to perform filter operations on 
   * the supplied input data object.
   * 
   * @param input the data object to use as filter input
   * @param parameters the parameters for this filter (can be <code>null</code> if no parameters are required for the 
   *  concrete filter type)
   * @param errorHandler a handler for processing exceptions not thrown by this filter
   * @throws FilterException if the initialization fails
   */
  public void init(Data input, FilterParameters parameters, ErrorHandler errorHandler) 
    throws FilterException {
    
    // Only node sets are accepted. Parameters are not inspected here and go unchanged to the
    // superclass init.
    if (!(input instanceof NodeSetData)) {
      throw new FilterException("Filter accepts '" + 
                                NodeSetData.class.getName() + 
                                "' as input only");
    }
    
    Iterator inputIt = ((NodeSetData) input).iterator();
    
    // Both flags are false and there is no prefix list. The with-comments variant differs only in
    // the first flag; the exclusive variant also differs in the second flag and the prefix list.
    canonicalizer_ = new Canonicalizer(inputIt, false, false, null);
    
    super.init(input, parameters, errorHandler);
  }
}
