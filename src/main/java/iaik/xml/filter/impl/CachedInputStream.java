/*
 * Reads through to an underlying stream and appends every byte returned by the read methods to an
 * in-memory buffer, so getCachedBytes yields all bytes consumed so far in order.
 */
package iaik.xml.filter.impl;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CachedInputStream extends FilterInputStream {

  protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  
  public CachedInputStream(InputStream is) {
    super(is);
  }
  
  
  public byte[] getCachedBytes() {
    return buffer.toByteArray();
  }
  
  public int read() throws IOException {
    int out = super.read();
    // -1 marks the end of the stream and is not a data byte, so it is not buffered.
    if(out != -1) {
      buffer.write(out);
    }
    return out; 
  }
  
  
  /**
   * FilterInputStream's one-argument read delegates to this form, so it is cached too. Reading
   * into a separate chunk records only the bytes actually returned: for len 8 with 5 bytes
   * available, 5 bytes are copied to b[off] through b[off+4] and 5 bytes are buffered.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    if (b == null) { 
      throw new NullPointerException(); 
    } else if ((off < 0) || (off > b.length) || (len < 0) ||
               ((off + len) > b.length) || ((off + len) < 0)) { 
      throw new IndexOutOfBoundsException(); 
    } else if (len == 0) { 
      return 0; 
    }
    byte[] chunk = new byte[len];
    int read = super.read(chunk, 0, len);
    if(read == -1) {
      return -1;
    }
    for(int i=0; i<read; i++) {
      b[off + i] = chunk[i];
    }
    buffer.write(chunk, 0, read);
    return read;
  }
}
