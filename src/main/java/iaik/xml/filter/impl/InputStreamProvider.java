/*
 * Supplies the stream that DeferredInputStream fetches on first use.
 */
package iaik.xml.filter.impl;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamProvider {

  InputStream getInputStream() throws IOException;
 
}
