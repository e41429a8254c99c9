package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dsig.spec.XPathParameterFactoryImpl;

import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

/**
 * The XPath Filtering transform (http://www.w3.org/TR/1999/REC-xpath-19991116), with the
 * &lt;ds:XPath&gt; element as its required <code>XPathFilterParameterSpec</code>. The filter
 * evaluates the expression in the context of that element, so the service must have been
 * initialized from or marshalled into a Transform element.
 */
public class XPathTransformService extends FilterTransformService {

  /**
   * Creates an XPath Filtering transform service.
   */
  public XPathTransformService() {
    super(XPathFilterParameterSpec.class, true, new XPathParameterFactoryImpl());
  }

}
