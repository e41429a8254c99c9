/*
 * Postpones asking the provider for an iterator until hasNext, next or remove is first called.
 * After that, every call is delegated to that single iterator.
 */
package iaik.xml.filter.impl;

import java.util.Iterator;

public class DeferredIterator implements Iterator {

  protected Iterator it_;
  protected IteratorProvider provider_;
  
  public DeferredIterator(IteratorProvider provider) {
    if(provider == null) {
      throw new NullPointerException(
        "Argument 'provider' can not be null.");
    }
    provider_ = provider;
  }
  
  
  public boolean hasNext() {
    if(it_ == null) {
      it_ = provider_.getIterator();
    }
    return it_.hasNext();
  }

  public Object next() {
    if(it_ == null) {
      it_ = provider_.getIterator();
    }
    return it_.next();
  }

  
  public void remove() {
    if(it_ == null) {
      it_ = provider_.getIterator();
    }
    it_.remove();
  } 
}
