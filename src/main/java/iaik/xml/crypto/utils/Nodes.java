/*
 * Adapts between DOM NodeList and NodeIterator and java.util List and Iterator, and supplies
 * shared empty and single-node instances. nodeList(List) and nodeIterator build views over the
 * list they are given, while nodeList(Iterator) and nodeList(NodeIterator) drain their source into
 * a new list first. The adapters keep their own cursor, offer no filtering or removal, and
 * nextNode returns null at the end, as DOM traversal does.
 */
package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

 public abstract class Nodes {

  /**
   * These instances hold no state: every call returns null, false or zero, or throws, so one
   * object can serve all callers.
   */
  public static NodeIterator EMPTY_NODE_ITERATOR = new EmptyNodeIterator();

  public static NodeList EMPTY_NODE_LIST = new EmptyNodeList();

  public static Iterator EMPTY_ITERATOR = new EmptyIterator();

  /**
   * The iterator reads items by index and re-reads the length at each step, so changes to the
   * NodeList during iteration are seen.
   */
  public static Iterator iterator(NodeList nl) {
    if (nl == null) {
      throw new NullPointerException("Argument 'nl' can not be null.");
    }
    return new NodeListIterator(nl);
  }

  /**
   * The returned Iterator pulls one node ahead from the NodeIterator, so consuming it advances the
   * wrapped NodeIterator.
   */
  public static Iterator iterator(NodeIterator ni) {
    if (ni == null) {
      throw new NullPointerException("Argument 'ni' can not be null.");
    }
    return new NodeIteratorIterator(ni);
  }

  /**
   * Neither step copies: the NodeIterator reads the given List through a ListNodeList view.
   */
  public static NodeIterator nodeIterator(List list) {
    return nodeIterator(nodeList(list));
  }

  public static NodeIterator nodeIterator(NodeList nl) {
    return new NodeListNodeIterator(nl);
  }

  /**
   * Drains the iterator into a new list; each element must be a Node or the cast throws
   * ClassCastException.
   */
  public static NodeList nodeList(Iterator it) {
    ArrayList list = new ArrayList();
    while (it.hasNext()) {
      list.add((Node) it.next());
    }
    return nodeList(list);
  }

  public static NodeList nodeList(List list) {
    return new ListNodeList(list);
  }

  public static NodeList nodeList(NodeIterator ni) {
    ArrayList list = new ArrayList();
    Node n;
    // Stops at the first null, which NodeIterator uses to signal its end, leaving the source
    // NodeIterator exhausted.
    while ((n = ni.nextNode()) != null) {
      list.add(n);
    }
    return nodeList(list);
  }

  public static NodeIterator singletonNodeIterator(Node node) {
    return new SingletonNodeIterator(node);
  }

  public static NodeList singletonNodeList(Node node) {
    return new SingletonNodeList(node);
  }


  // private implementation.

  private static class SingletonNodeList implements NodeList {

    protected Node node_;

    public SingletonNodeList(Node node) {
      node_ = node;
    }

    /**
     * The length is 1 even for a null node, in which case item(0) also returns null.
     */
    public int getLength() {
      return 1;
    }

    public Node item(int i) {
      return (i == 0) ? node_ : null;
    }
  }

  private static class ListNodeList implements NodeList {

    protected List nodes_;

    public ListNodeList(List nodes) {
      nodes_ = nodes;
    }

    public int getLength() {
      return nodes_.size();
    }

    public Node item(int i) {
      // An index out of range gives null rather than an exception, as NodeList.item does.
      return (i < 0 || i >= nodes_.size()) ? null : (Node) nodes_.get(i);
    }
  }

  private static class NodeIteratorIterator implements Iterator {

    protected NodeIterator ni_;
    protected Node next_;
    protected boolean isInitialized_ = false;

    public NodeIteratorIterator(NodeIterator ni) {
      ni_ = ni;
    }

    public boolean hasNext() {
      // The first node is fetched on the first hasNext or next call; from then on next_ holds the
      // node to hand out, with null meaning exhausted.
      if (!isInitialized_) {
        next_ = ni_.nextNode();
        isInitialized_ = true;
      }
      return next_ != null;
    }

    public Object next() {
      if (hasNext()) {
        Node next = next_;
        next_ = ni_.nextNode();
        return next;
      }
      throw new NoSuchElementException();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  private static class NodeListIterator implements Iterator {

    protected NodeList nl_;
    protected int cursor_;

    public NodeListIterator(NodeList nl) {
      nl_ = nl;
      cursor_ = 0;
    }

    public boolean hasNext() {
      return cursor_ < nl_.getLength();
    }

    public Object next() {
      if (cursor_ < nl_.getLength()) {
        return nl_.item(cursor_++);
      }
      throw new NoSuchElementException();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  private static class NodeListNodeIterator implements NodeIterator {

    /**
     * valid_ turns false on detach, after which getRoot, nextNode and previousNode throw
     * INVALID_STATE_ERR.
     */
    protected boolean valid_ = true;
    protected NodeList nodeList_;
    /**
     * curPosition is the index of the node nextNode returns next; previousNode steps back first,
     * so at 0 nextNode returns item 0 and sets 1, and previousNode then returns item 0 again and
     * resets to 0.
     */
    protected int curPosition;

    public NodeListNodeIterator(NodeList nl) {
      nodeList_ = nl;
    }

    public void detach() {
      valid_ = false;
    }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public NodeFilter getFilter() {
      return null;
    }

    public Node getRoot() {
      if (valid_ && nodeList_ != null) {
        // The first list item is reported as the root, or null for an empty list.
        return nodeList_.item(0);
      }
      throw new DOMException(DOMException.INVALID_STATE_ERR, "INVALID_STATE_ERR");
    }

    public int getWhatToShow() {
      // -1 has every bit set, the same value as NodeFilter.SHOW_ALL.
      return -1;
    }

    public Node nextNode() throws DOMException {
      if (valid_ && nodeList_ != null) {
        if (curPosition < nodeList_.getLength()) {
          return nodeList_.item(curPosition++);
        }
        else {
          return null;
        }
      }
      throw new DOMException(DOMException.INVALID_STATE_ERR, "INVALID_STATE_ERR");
    }

    public Node previousNode() throws DOMException {
      if (valid_ && nodeList_ != null) {
        if (curPosition > 0) {
          return nodeList_.item(--curPosition);
        }
        else {
          return null;
        }
      }
      throw new DOMException(DOMException.INVALID_STATE_ERR, "INVALID_STATE_ERR");
    }
  }

  private static class SingletonNodeIterator implements NodeIterator {

    /**
     * cursor_ is 0 before the single node and 1 after it; nextNode moves from 0 to 1 returning the
     * node, and previousNode moves back from 1 to 0 returning it again.
     */
    protected int cursor_ = 0;
    protected Node node_;

    public SingletonNodeIterator(Node node) {
      node_ = node;
    }

    public void detach() { }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public NodeFilter getFilter() {
      return null;
    }

    public Node getRoot() {
      return node_;
    }

    public int getWhatToShow() {
      return -1;
    }

    public Node nextNode() throws DOMException {
      switch (cursor_) {
        case -1:
          cursor_++;
          return null;
        case 0:
          cursor_++;
          return node_;
        default:
          return null;
      }
    }

    public Node previousNode() throws DOMException {
      switch (cursor_) {
        case 0:
          return null;
        case 1:
          cursor_--;
          return node_;
        default:
          return null;
      }
    }
  }

  private static class EmptyNodeIterator implements NodeIterator {

    EmptyNodeIterator() {
    }

    public void detach() {
    }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public NodeFilter getFilter() {
      return null;
    }

    public Node getRoot() {
      return null;
    }

    public int getWhatToShow() {
      return -1;
    }

    public Node nextNode() throws DOMException {
      return null;
    }

    public Node previousNode() throws DOMException {
      return null;
    }
  }

  private static class EmptyNodeList implements NodeList {

    EmptyNodeList() {}

    public int getLength() {
      return 0;
    }

    public Node item(int index) {
      return null;
    }
  }

  private static class EmptyIterator implements Iterator {

    EmptyIterator() {
    }

    public boolean hasNext() {
      return false;
    }

    public Object next() {
      throw new NoSuchElementException();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
