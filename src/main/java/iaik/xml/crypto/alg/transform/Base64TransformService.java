package iaik.xml.crypto.alg.transform;

/**
 * The Base64 decoding transform (http://www.w3.org/2000/09/xmldsig#base64). A node-set input is
 * decoded from the text of its text nodes. The algorithm takes no parameters.
 */
public class Base64TransformService extends FilterTransformService {

  /**
   * Creates a Base64 transform service.
   */
  public Base64TransformService() {
    super(null, false, null);
  }

}
