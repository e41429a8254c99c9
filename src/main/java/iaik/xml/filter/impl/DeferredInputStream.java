/*
 * Postpones obtaining the real stream until the first read or available call, then delegates to
 * that stream. If the provider throws, inputStream_ stays null and the next call asks the provider
 * again. Bulk reads fall back to InputStream's loop over read().
 */
package iaik.xml.filter.impl;

import java.io.IOException;
import java.io.InputStream;

public class DeferredInputStream extends InputStream {

    protected InputStream inputStream_;
    protected InputStreamProvider provider_;
    
    public DeferredInputStream(InputStreamProvider provider) {
      if(provider == null) {
        throw new NullPointerException(
          "Argument 'provider' can not be null");
      }      
      provider_ = provider;
    }
    
    public int available() throws IOException {
      if(inputStream_ == null) {
        inputStream_ = provider_.getInputStream();
      }
      return inputStream_.available();
    }
    
    public int read() throws IOException {
      if(inputStream_ == null) {
        inputStream_ = provider_.getInputStream();
      }
      return inputStream_.read();
    }
    
    public void close() throws IOException {
      // Only a stream already obtained from the provider is closed.
      if(inputStream_ != null) {
        inputStream_.close();
      }
    }
}
