/*
 * Drops, from an ordered node stream, every node in the subtree rooted at extinct_, including that
 * node itself and the attribute nodes inside it. skip tracks the element ancestor chain of each
 * node with a stack and a matching set, and stops checking once the subtree has been left.
 */
package iaik.xml.filter.impl.dsig;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*******************************************************
 * Subtree sieve situated between two iterators suppressing all Nodes within the subtree specified at construction. 
 */
public class SubtreeSieve extends FilterIterator {
  
  private static final short BEFORE_SUBTREE = -1;
  private static final short IN_SUBTREE = 0;
  private static final short AFTER_SUBTREE = 1;
  
  private Stack ancestorStack_ = new Stack();
  private Stack tempStack_ = new Stack();
  private Set ancestorSet_ = new HashSet();
  
  private Node extinct_;
  /**
   * Moves only from BEFORE to IN to AFTER; once AFTER is reached every later node passes
   * unchecked, so the subtree's nodes must arrive as one contiguous run.
   */
  private short position_ = BEFORE_SUBTREE;
  
  public SubtreeSieve(Iterator iterator, Node extinct) {
    super(iterator);
    
    extinct_ = extinct;
  }
  
  private Element getParent(Node n) {
    if (n.getNodeType() == Node.ATTRIBUTE_NODE) { return ((Attr) n).getOwnerElement(); }
    
    Node parent = n.getParentNode();
    
    if (parent == null) {
      return null;
    } else if (parent.getNodeType() == Node.ELEMENT_NODE) {
      return (Element) parent;
    } else {
      return null;
    }
  }
  
  public boolean skip(Object object) {
    
    if (position_ == AFTER_SUBTREE) { return false; }
    
    tempStack_.push(object);
    
    Element parent = getParent((Node) object);
    
    while ((parent != null) && (!ancestorSet_.contains(parent))) {
      tempStack_.push(parent);
      parent = getParent(parent);
    }
    
    // Example: with root A, extinct E, and the nodes A, E, text t inside E, then F under A: t
    // leaves the chain [A,E,t] and is skipped; F pops t and E, giving [A,F], so position_ becomes
    // AFTER.
    while ((!ancestorStack_.isEmpty()) && (ancestorStack_.peek() != parent)) {
      ancestorSet_.remove(ancestorStack_.pop());
    }
    
    while (!tempStack_.isEmpty()) {
      Node n = (Node) tempStack_.pop();
      ancestorStack_.push(n);
      ancestorSet_.add(n);
    }
    
    if (ancestorSet_.contains(extinct_)) {
      position_ = IN_SUBTREE;
      return true;
    } else {
      if (position_ == IN_SUBTREE) { position_ = AFTER_SUBTREE; }
      return false;
    }
  }
}
