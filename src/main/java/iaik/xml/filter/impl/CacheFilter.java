/*
 * Passes data through unchanged while recording what a consumer reads from it, so the same content
 * can be obtained again afterwards. init wraps a node set's iterator in a CachedIterator, or an
 * octet stream in a CachedInputStream, and exposes that wrapper as the output. getCachedData
 * rebuilds data from only what has been read so far, so the output must be consumed before the
 * cache holds the full content.
 */
package iaik.xml.filter.impl;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.FilterConstants;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterParameters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

public class CacheFilter implements iaik.xml.filter.CacheFilter {

  protected Data input_;
  protected Data output_;
  protected CachedIterator cachedIterator_;
  protected CachedInputStream cachedInputStream_;
  protected FilterParameters filterParams_;
  
  
  /**
   * If the output was read only partway, for example three of ten nodes, the returned data holds
   * just those three.
   */
  public Data getCachedData() {
    if(input_ instanceof NodeSetData) {
      List cached = cachedIterator_.getCachedObjects();
      return new DOMNodeSetData(cached.iterator());
    } else {
      byte[] data = cachedInputStream_.getCachedBytes();
      ByteArrayInputStream in = new ByteArrayInputStream(data);
      return new OctetStreamData(in);
    }
  }

  public List getFeatures() {
    return null;
  }
  
  public FilterParameters getFilterParameters() {
    return filterParams_;
  }

  public String getFilterType() {
    return FilterConstants.FILTER_CACHE;
  }
  
  /**
   * output_ stays null before init, and also after init with input that is neither NodeSetData nor
   * OctetStreamData, because neither branch sets it then.
   */
  public Data getOutput() throws FilterException {
    if(output_ == null) {
      throw new FilterException("Filter has not been initalized.");
    }
    return output_;
  }
  
  public void init(Data input, FilterParameters params, ErrorHandler errHandler)
      throws FilterException 
  {
    if(input instanceof NodeSetData) {
      Iterator it = ((NodeSetData)input).iterator();
      cachedIterator_ = new CachedIterator(it);
      output_ = new DOMNodeSetData(cachedIterator_);
    } else if(input instanceof OctetStreamData) {
      InputStream is = ((OctetStreamData)input).getOctetStream();
      cachedInputStream_ = new CachedInputStream(is);
      output_ = new OctetStreamData(cachedInputStream_);      
    }
    // getCachedData checks the type of input_ to choose which cache to read.
    input_ = input;
    filterParams_ = params;
  }
}
