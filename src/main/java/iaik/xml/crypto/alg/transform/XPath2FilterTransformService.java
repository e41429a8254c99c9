package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dsig.spec.XPath2ParameterFactoryImpl;

import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;

/**
 * The XPath Filter 2.0 transform (http://www.w3.org/2002/06/xmldsig-filter2), with the
 * &lt;dsig-xpath:XPath&gt; elements as its required <code>XPathFilter2ParameterSpec</code>. The
 * filter evaluates the expressions over the input document; it resolves their prefixes and
 * here() at the XPath elements, so the service must have been initialized from or marshalled into
 * the Transform element.
 */
public class XPath2FilterTransformService extends FilterTransformService {

  /**
   * Creates an XPath Filter 2.0 transform service.
   */
  public XPath2FilterTransformService() {
    super(XPathFilter2ParameterSpec.class, true, new XPath2ParameterFactoryImpl());
  }

}
