package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/*******************************************************
 * Traverser traverses the subtree of a node (in document order) starting with the node itself, including the 
 * attributes, children and further descendants of the elements within the subtree. Entity and entity reference
 * nodes are skipped; comments are included depending on the settings.
 */
public class Traverser implements Iterator {
  
  private Node root_;
  private Node nextNode_;
  private NamedNodeMap attributeAxis_;
  private int attributeAxisPos_;
  private boolean withComments_;
  private boolean emulateXPath_;
  
  /**
   * Constructs a new <code>Traverser</code> instance.
   * @param root the root of the tree to traverse
   * @param withComments specifies whether comment nodes are to be included
   * @param emulateXPath specifies whether XPath compatability is to be emulated 
   */
  public Traverser(Node root, boolean withComments, boolean emulateXPath) {
    root_ = root;
    nextNode_ = root_;
    withComments_ = withComments;
    attributeAxis_ = null;
    attributeAxisPos_ = 0;
    emulateXPath_ = emulateXPath;
    
    // The root itself may be skipped, for example a Document node; traversal then starts at the
    // first included node below it.
    while ((nextNode_ != null) && (skip(nextNode_))) { nextNode_ = getNext(); }
  }
  
  /**
   * Climbs until an ancestor has a next sibling. Reaching root_ returns null, so the walk never
   * leaves the subtree.
   */
  private Node getNearestAncestorsSibling(Node node) {
    Node ancestor = node;
    Node next;
    
    do {
      
      ancestor = ancestor.getParentNode();
      
      if ((ancestor == null) || (ancestor == root_)) { return null; }
      
    } while ((next = ancestor.getNextSibling()) == null);
    return next;
  }
  
  private Node getNext() {
    // An element's attributes come right after it and before its children, in NamedNodeMap order.
    if (nextNode_.getNodeType() == Node.ELEMENT_NODE) {
      NamedNodeMap attributes = ((Element) nextNode_).getAttributes();
      
      if (attributes.getLength() > 0) {
        attributeAxis_ = attributes;
        attributeAxisPos_ = 0;
      }
    }
    
    if (attributeAxis_ != null) {
      if (attributeAxisPos_ < attributeAxis_.getLength()) {
        return attributeAxis_.item(attributeAxisPos_++);
      } else {
        attributeAxis_ = null;
        attributeAxisPos_ = 0;
        // nextNode_ is the last attribute here, so the walk resumes from its owner element.
        Element owner = ((Attr) nextNode_).getOwnerElement();
        
        if (owner.getFirstChild() != null) {
          return owner.getFirstChild();
        } else if (owner == root_) {
          return null;
        }
        
        if (owner.getNextSibling() != null) {
          return owner.getNextSibling();
        }
        
        return getNearestAncestorsSibling(owner);
      }
    } else if (nextNode_.getFirstChild() != null) {
      return nextNode_.getFirstChild();
    } else if (nextNode_ == root_) {
      // A root without children ends the walk, since its siblings lie outside the subtree.
      return null;
    } else if (nextNode_.getNextSibling() != null) {
      // adjacent text (or CDATA) nodes form a single XPath text node
      if ((emulateXPath_ == true) &&
          (((nextNode_.getNodeType() == Node.TEXT_NODE) || (nextNode_.getNodeType() == Node.CDATA_SECTION_NODE)))) {
        Node next = nextNode_.getNextSibling();
        
        // Only runs of the same type are merged; a CDATA section following a text node is still
        // returned separately.
        while ((next != null) && (next.getNodeType() == nextNode_.getNodeType())) {
          next = next.getNextSibling();
        }
        
        if (next != null) {
          return next;
        } else {
          return getNearestAncestorsSibling(nextNode_);
        }
      } else {
        return nextNode_.getNextSibling();
      }
    } else {
      return getNearestAncestorsSibling(nextNode_);
    }
  }
  
  /**
   * Determines whether the <code>Traverser</code> has any more nodes to traverse
   * @return <code>true</code> if the <code>Traverser</code> has more nodes to traverse, <code>false</code> otherwise.
   */
  public boolean hasNext() { return nextNode_ != null; }
  
  /**
   * Returns the next node in the iteration.
   * @return the next element in the iteration.
   */
  public Object next() {
    if (nextNode_ == null) { throw new NoSuchElementException(); }
    
    Node temp = nextNode_;
    
    // Prefetches the next included node, so hasNext is a plain null check.
    do {
      nextNode_ = getNext();
    } while ((nextNode_ != null) && (skip(nextNode_)));
    
    return temp;
  }
  
  /**
   * This operation is not supported by the <code>Traverser</code>. <code>UnsupportedOperationException</code>
   * is thrown.
   * @throws UnsupportedOperationException
   */
  public void remove() { throw new UnsupportedOperationException(); }
  
  private boolean skip(Node n) {
    switch (n.getNodeType()) {
      case Node.ATTRIBUTE_NODE:
      case Node.ELEMENT_NODE:
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE: {
        
        return false;
      }
      
      case Node.ENTITY_REFERENCE_NODE:
      case Node.ENTITY_NODE: {
        
        return true;
      }
      
      // Processing instructions are always kept, as in an XPath node-set.
      case Node.PROCESSING_INSTRUCTION_NODE: {
        
        return false;
      }
      
      case Node.COMMENT_NODE: {
        
        return !withComments_;
      }
      
      // These fall through to the default and are skipped.
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
      case Node.DOCUMENT_TYPE_NODE: {
      }
      
      default: {
        return true;
      }
    }
  }
}
