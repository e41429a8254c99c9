/*
 * Supplies iterators on demand; DeferredSequenceIterator asks repeatedly until it gets null.
 */
package iaik.xml.filter.impl;

import java.util.Iterator;

public interface IteratorProvider {
  
  Iterator getIterator();
}
