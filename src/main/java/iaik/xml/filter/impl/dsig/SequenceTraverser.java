package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;

/*******************************************************
 * <code>SequenceTraverser</code> traverses a sequence of trees. Each node contained in the sequence is traversed 
 * together with its descendants.
 */
public class SequenceTraverser implements Iterator {
  
  private Iterator iterator_;
  private Traverser traverser_;
  private boolean withComments_;
  private boolean emulateXPath_;
  
  /**
   * Constructs a new <code>SequenceTraverser</code> instance
   * @param iterator that iterates over a sequence of trees
   * @param withComments specifies whether comment nodes are to be included
   * @param emulateXPath specifies whether XPath compatability is to be emulated 
   */
  public SequenceTraverser(Iterator iterator, boolean withComments, boolean emulateXPath) {
    // Input nodes are not checked for nesting, so a node inside an earlier input node is returned
    // again with its subtree.
    iterator_ = iterator;
    withComments_ = withComments;
    emulateXPath_ = emulateXPath;
    
    // The first input node is read eagerly, so construction already advances the underlying
    // iterator.
    if (iterator_.hasNext()) {
      traverser_ = new Traverser((Node) iterator_.next(), withComments_, emulateXPath_);
    }
  }
  
  /**
   * Determines whether the <code>SequenceTraverser</code> has any more nodes to iterate over
   * @return <code>true</code> if the <code>SequenceTraverser</code> has more nodes to iterate over, 
   * <code>false</code> otherwise.
   */
  public boolean hasNext() {
    // Moves past input nodes whose traversal is empty, such as entity references, until a node
    // with output is found or the input runs out. Null then marks the end for good.
    while ((traverser_ != null) && (!traverser_.hasNext())) {
      if (iterator_.hasNext()) {
        traverser_ = new Traverser((Node) iterator_.next(), withComments_, emulateXPath_);
      } else {
        traverser_ = null;
      }
    }
    
    return ((traverser_ != null) && (traverser_.hasNext()));
  }
  
  /**
   * Returns the next node in the iteration.
   * @return the next element in the iteration.
   */
  public Object next() {
    if (this.hasNext()) {
      return traverser_.next();
    } else {
      throw new NoSuchElementException();
    }
  }
  
  /**
   * This operation is not supported by the <code>SequenceTraverser</code>. <code>UnsupportedOperationException</code>
   * is thrown.
   * @throws UnsupportedOperationException
   */
  public void remove() { throw new UnsupportedOperationException(); }
}
