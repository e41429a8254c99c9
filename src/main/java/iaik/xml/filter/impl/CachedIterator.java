/*
 * Wraps an iterator and records each element returned by next, in order, so the elements seen so
 * far can be read back.
 */
package iaik.xml.filter.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CachedIterator implements Iterator {
  
  protected Iterator it_;
  protected ArrayList cache_ = new ArrayList();
  
  public CachedIterator(Iterator it) {
    if(it == null) {
      throw new NullPointerException("Argument 'it' can not be null.");
    }
    it_ = it;
  }
  
  public List getCachedObjects() {
    // This is a read-only view, so elements fetched later also appear in it.
    return Collections.unmodifiableList(cache_);
  }
  
  public boolean hasNext() {
    return it_.hasNext();
  }

  public Object next() {
    Object o = it_.next();
    cache_.add(o);
    return o;
  }

  public void remove() {
    it_.remove();
    // This drops the element that next just added, keeping the cache in step with the wrapped
    // iterator.
    if(!cache_.isEmpty()) {
      cache_.remove(cache_.size() - 1);
    }
  }
}
