package iaik.xml.filter;

import java.util.List;

import javax.xml.crypto.Data;

/**
 * A filter processes either a node set (NodeSetData) or an octet stream
 * (OctetStreamData) and may be chained with other filters.
 * <p>
 * Before use, a filter must be initialized via init(Data, FilterParameters, 
 * ErrorHandler). After that, its output is available via getOutput().
 */
public interface Filter {
  
  /**
   * Returns the features of the filter if any exists.
   * @return the list of features associated with the filter.
   */
  public List getFeatures();

  /**
   * Returns the configuration parameters of the filter.
   * 
   * @return the filter parameters.
   */
  public FilterParameters getFilterParameters();
  
  /**
   * Returns the identifier of the algorithm implemented by this filter.
   * @return the filter type.
   */
  public String getFilterType();
    
  /**
   * Returns the output of a filter.
   * 
   * @return the output data.   
   * @throws FilterException if an error occurs.
   */
  public Data getOutput() throws FilterException;

  /**
   * Initializes the filter with the specified input, parameters and error
   * handler.
   * 
   * @param input the input for the filter.
   * @param params the parameters associated with the filter.
   * @param handler the error handler for warnings and errors or null.
   * @throws FilterException if an error occurs.
   */ 
  public void init(Data input, FilterParameters params, ErrorHandler handler)
    throws FilterException;
}
