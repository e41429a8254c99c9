package iaik.xml.crypto.dom;

/**
 * An empty DOM crypto context, used where no context is given.
 */
public class DOMCryptoContext extends javax.xml.crypto.dom.DOMCryptoContext {

  public DOMCryptoContext() {
  }

}
