package iaik.xml.crypto.utils;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.impl.CacheFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

/**
 * Keeps the part of a node-set or octet stream that has been read through its output.
 */
public class CachedData {

  protected Data data_;

  protected CacheFilter cacheFilter_ = new CacheFilter();

  /**
   * @param data the data to be cached while it is read
   */
  public CachedData(Data data) {
    data_ = data;
    try {
      cacheFilter_.init(data, null, null);
    } catch (FilterException fe) {
      // declared only; the cache filter never throws it
    }
  }

  /**
   * Returns the data to be read instead of the wrapped data; what is read through it is cached.
   * Data that is neither a node-set nor an octet stream is returned as it is.
   */
  public Data getOutput() {
    try {
      return cacheFilter_.getOutput();
    } catch (FilterException fe) {
      return data_;
    }
  }

  /**
   * Returns the data read through the output so far.
   */
  public Data getCachedData() {
    return cacheFilter_.getCachedData();
  }

  /**
   * Writes the data to the stream and returns an equal data that can still be read: a node-set
   * is written in its inclusive canonical form, an octet stream as it is.
   *
   * @param data the data
   * @param out the stream the data is written to
   * @return the data, to be read instead of the given one
   */
  public static Data debugOutput(Data data, OutputStream out) {
    Data result = data;
    InputStream in = null;
    if (data instanceof NodeSetData) {
      List nodes = new ArrayList();
      for (Iterator i = ((NodeSetData) data).iterator(); i.hasNext();)
        nodes.add(i.next());
      result = new DOMNodeSetData(nodes.iterator());
      FilterChain chain = new FilterChain(new DOMNodeSetData(nodes.iterator()));
      try {
        chain.appendFilter("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", null, null, false);
        in = ((OctetStreamData) chain.getOutput()).getOctetStream();
      } catch (FilterException fe) {
        System.err.println("Failed to write to debug output stream. " + fe.getMessage());
      }
    } else if (data instanceof OctetStreamData) {
      in = ((OctetStreamData) data).getOctetStream();
    }
    if (in != null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) != -1)
          bytes.write(buffer, 0, length);
        out.write(bytes.toByteArray());
        out.write('\n');
        out.flush();
      } catch (IOException ioe) {
        System.err.println("Failed to write to debug output stream. " + ioe.getMessage());
      }
      if (data instanceof OctetStreamData)
        result = new OctetStreamData(new ByteArrayInputStream(bytes.toByteArray()),
            ((OctetStreamData) data).getURI(), ((OctetStreamData) data).getMimeType());
    }
    return result;
  }

}
