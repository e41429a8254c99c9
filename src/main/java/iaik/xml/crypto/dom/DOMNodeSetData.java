package iaik.xml.crypto.dom;

import java.util.Iterator;

import javax.xml.crypto.NodeSetData;

/**
 * A node-set of DOM nodes in document order. The nodes are read once, lazily, from the iterator
 * it wraps.
 */
public class DOMNodeSetData implements NodeSetData {

  protected Iterator nodes_;

  /**
   * @param nodes iterator over the DOM nodes of the set
   */
  public DOMNodeSetData(Iterator nodes) {
    nodes_ = nodes;
  }

  public Iterator iterator() {
    return nodes_;
  }

}
