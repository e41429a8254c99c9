package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dsig.spec.ExcC14NParameterFactoryImpl;

import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

/**
 * Exclusive XML Canonicalization (http://www.w3.org/2001/10/xml-exc-c14n#), with or without
 * comments as the algorithm URI the service was requested for says. The optional
 * <code>ExcC14NParameterSpec</code> is the &lt;ec:InclusiveNamespaces&gt; PrefixList.
 */
public class ExclC14NTransformService extends FilterTransformService {

  /**
   * Creates an Exclusive XML Canonicalization transform service.
   */
  public ExclC14NTransformService() {
    super(ExcC14NParameterSpec.class, false, new ExcC14NParameterFactoryImpl());
  }

}
