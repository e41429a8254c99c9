package iaik.xml.crypto.alg.transform;

/**
 * The Enveloped Signature Transform (http://www.w3.org/2000/09/xmldsig#enveloped-signature). It
 * removes the ds:Signature element that contains the Transform element, so the service must have
 * been initialized from or marshalled into that element.
 */
public class EnvelopedSignatureTransformService extends FilterTransformService {

  /**
   * Creates an Enveloped Signature transform service.
   */
  public EnvelopedSignatureTransformService() {
    super(null, false, null);
  }

}
