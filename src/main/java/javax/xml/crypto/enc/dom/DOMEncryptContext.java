package javax.xml.crypto.enc.dom;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLEncryptContext;

import org.w3c.dom.Node;

/**
 * A DOM encryption context: the key selector and where the encrypted element is written. The
 * parent may be null; the result then stays in memory and no DOM is written.
 */
public class DOMEncryptContext extends DOMCryptoContext implements XMLEncryptContext {

  private Node parent_;

  private Node nextSibling_;

  /**
   * The encrypted element is appended to parent.
   */
  public DOMEncryptContext(KeySelector keySelector, Node parent) {
    setKeySelector(keySelector);
    this.parent_ = parent;
  }

  /**
   * The encrypted element is inserted into parent before nextSibling, or appended when
   * nextSibling is null.
   */
  public DOMEncryptContext(KeySelector keySelector, Node parent, Node nextSibling) {
    setKeySelector(keySelector);
    this.parent_ = parent;
    this.nextSibling_ = nextSibling;
  }

  public Node getNextSibling() { return this.nextSibling_; }

  public Node getParent() { return this.parent_; }
}
