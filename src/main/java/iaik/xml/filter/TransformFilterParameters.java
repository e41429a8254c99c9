/*
 * Holds the TransformService and XMLCryptoContext that a transform filter needs. Null for either
 * argument is rejected at construction, so neither getter ever returns null.
 */
package iaik.xml.filter;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformService;

public class TransformFilterParameters implements FilterParameters {
  
  /**
   * Both fields are package-private and are set only in the constructor.
   */
  TransformService service_;
  XMLCryptoContext context_;
  
  public TransformFilterParameters(TransformService service, XMLCryptoContext context) {
    if(service == null) {
      throw new NullPointerException("Argument 'service' may not be null.");
    }
    service_ = service;
    if(context == null) {
      throw new NullPointerException("Argument 'context' may not be null.");      
    }
    context_ = context;
  }
  
  public TransformService getTransformService() {
    return service_;
  }
  
  public XMLCryptoContext getXMLCryptoContext() {
    return context_;
  }

}
