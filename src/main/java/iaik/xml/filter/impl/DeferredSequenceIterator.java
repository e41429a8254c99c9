package iaik.xml.filter.impl;

import java.util.NoSuchElementException;

/**
 * Chains iterators. When the current one is exhausted, it asks the provider for the next one; a
 * null iterator ends the sequence.
 */
public class DeferredSequenceIterator extends DeferredIterator {

  public DeferredSequenceIterator(IteratorProvider provider) {
    super(provider);
  }
  
  public boolean hasNext() {
    // it_ is null before the first iterator and after the end; then the provider is asked, and at
    // the end it gives null again.
    if(it_ != null && super.hasNext()) {
      return true;
    }
    // Only one more iterator is fetched per call. If that one is empty, this call returns false.
    it_ = provider_.getIterator();
    return (it_ != null) ? super.hasNext() : false;
  }
  
  public Object next() {
    if(it_ != null && super.hasNext()) {
      return super.next();
    } 
    it_ = provider_.getIterator();
    if(it_ != null) {
      return super.next();
    }
    throw new NoSuchElementException();
   }    
}
