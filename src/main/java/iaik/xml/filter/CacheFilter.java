package iaik.xml.filter;

import javax.xml.crypto.Data;

/**
 * CacheFilter is a Filter which caches the data passing through it and
 * exposes the cached data.
 *
 */
public interface CacheFilter extends Filter {
  
  /**
   * Returns the cached data.
   * @return return the cached node set as NodeSetData or the cached octet 
   *        stream as octet stream data.
   */
  public Data getCachedData();

}
