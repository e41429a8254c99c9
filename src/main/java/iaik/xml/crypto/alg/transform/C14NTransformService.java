package iaik.xml.crypto.alg.transform;

/**
 * Canonical XML (http://www.w3.org/TR/2001/REC-xml-c14n-20010315), with or without comments as
 * the algorithm URI the service was requested for says. The algorithm takes no parameters; the
 * service works without being initialized.
 */
public class C14NTransformService extends FilterTransformService {

  /**
   * Creates a Canonical XML transform service.
   */
  public C14NTransformService() {
    super(null, false, null);
  }

}
