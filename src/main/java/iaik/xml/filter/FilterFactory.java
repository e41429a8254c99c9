package iaik.xml.filter;

import java.util.List;

import javax.xml.crypto.Data;

/**
 * A FilterFactory creates Filter instances identified by a filter type URI.
 *
 */
public abstract class FilterFactory {

  /**
   * Creates a Filter.
   * 
   * @param filterType the filter type.
   * @param input the input for the filter.
   * @param params the filter parameters.
   * @param features an optional a list of filter features to be added to the 
   *                 created Filter.
   * @param errorHandler the error handler for the filter.
   * @return the Filter.
   * @throws FilterException if an error occurs.
   */
  public abstract Filter createFilter(
      String filterType, Data input, FilterParameters params, 
      List features, ErrorHandler errorHandler)
    throws FilterException;
  
  
  /**
   * Tests if a filter exists.
   * 
   * @param filterType the filter identifier.
   * @param filterClass the class of the filter.
   * @return true if a filter with this type could be created.
   */
  public abstract boolean existsFilter(String filterType, Class filterClass);
  
}
