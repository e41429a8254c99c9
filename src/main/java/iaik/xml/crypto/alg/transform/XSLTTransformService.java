package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dsig.spec.XSLTTransformParameterFactoryImpl;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.filter.AlgorithmFilterParameters;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;

/**
 * The XSLT transform (http://www.w3.org/TR/1999/REC-xslt-19991116), with the stylesheet as its
 * required <code>XSLTTransformParameterSpec</code>. A node-set input is canonicalized first; the
 * output is octets.
 */
public class XSLTTransformService extends FilterTransformService {

  /**
   * Creates an XSLT transform service.
   */
  public XSLTTransformService() {
    super(XSLTTransformParameterSpec.class, true, new XSLTTransformParameterFactoryImpl());
  }

  /**
   * Sets a {@link URIDereferencerImpl} in the context if it has no URI dereferencer, since the
   * filter resolves the URIs of the stylesheet through it.
   */
  protected AlgorithmFilterParameters getFilterParameters(XMLCryptoContext context) {
    if (context.getURIDereferencer() == null)
      context.setURIDereferencer(new URIDereferencerImpl());
    return super.getFilterParameters(context);
  }

}
