/*
 * Wraps an iterator and hides each element for which the subclass's skip returns true, keeping one
 * passed-on element cached in nextObj_ between calls.
 */
package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator passing on the objects of an underlying iterator, except those for which <code>skip</code> returns 
 * <code>true</code>.
 */
public abstract class FilterIterator implements Iterator {
  protected Object nextObj_;
  protected Iterator iterator_;
  
  public FilterIterator (Iterator iterator) { iterator_ = iterator; }
  
  public boolean hasNext() {
    if (nextObj_ != null) { return true; }
    
    while ((iterator_.hasNext()) && (nextObj_ == null)) {
      Object o = iterator_.next();
      // A null element from the wrapped iterator can never be returned, since null in nextObj_
      // means nothing is cached.
      nextObj_ = (skip(o) == true) ? null : o;
    }
    
    return ((nextObj_ != null) ? true : false);
  }
  
  public Object next() {
    if (hasNext()) {
      Object o = nextObj_;
      nextObj_ = null;
      
      // Looks ahead at once, so skip runs on the following element before the current one is
      // handed back.
      while ((iterator_.hasNext()) && (nextObj_ == null)) {
        Object following = iterator_.next();
        nextObj_ = (skip(following) == true) ? null : following;
      }
      
      return o;
    }
    
    throw new NoSuchElementException();
  }
  
  public void remove() {
    throw new UnsupportedOperationException();
  }
  
  protected abstract boolean skip(Object obj)
    throws SkipException;
}
