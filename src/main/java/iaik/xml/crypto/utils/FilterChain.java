package iaik.xml.crypto.utils;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.Filter;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterFactory;
import iaik.xml.filter.FilterParameters;
import iaik.xml.filter.ProcessingException;
import iaik.xml.filter.impl.XSecFilterFactory;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

import org.w3c.dom.Node;

/**
 * A filter chain defines input data that is filtered by {@link Filter} instances.
 * Each filter with a matching parameter type can be appended to the filter chain, this
 * is validated by the class. Furthermore the filter chain is responsible for
 * creating different data types before appending a filter.
 */
public class FilterChain {

  /**
   * A list with filters and data encapsulated by filters.
   */
  protected List chain_ = new ArrayList();

  /**
   * Whether or not debugging mode is enabled.
   */
  protected boolean debug_;

  /**
   * A map to retrieve the debugging filter wrapper.
   */
  protected Map debugFilterMap_ = new HashMap();

  /**
   * A simple error handler that collects all reported errors and warnings.
   */
  protected ErrorHandlerImpl errorHandler_ = new ErrorHandlerImpl();

  /**
   * The input data of this FilterChain.
   */
  protected Data input_;

  /**
   * A privately cached reference to the last appended filter's output.
   */
  private Data lastFilterOutput_;

  /**
   * Creates a new filter chain operating on data input.
   * 
   * @param input
   *          the input data.
   */
  public FilterChain(final Data input) {
    this(input, false);
  }

  /**
   * Creates a new filter chain operating on data input, allowing to trace the processing of the filter chain. All filters will be
   * wrapped by a debug filter that is responsible for collecting debug information as amount of consumed bytes or processing time.
   * 
   * @param input
   *          the input data.
   * @param debug
   *          if debug information should be collected about the processing of the filter chain. If debugging is enabled, all
   *          filters are wrapped by a debug filter to collect the processing time and other debug informations.
   */
  public FilterChain(final Data input, boolean debug) {
    if (input == null) { throw new NullPointerException("Argument 'input' must not be null"); }
    this.input_ = input;
    // Until a filter is appended, the chain output is the input itself.
    this.lastFilterOutput_ = this.input_;
    this.debug_ = debug;
    if (this.debug_) {
      try {
        // Wraps the raw input under key null, which toString reads back to report on the input.
        this.appendDebugFilter(null);
      } catch (FilterException e) {
        // can't occur at startup
      }
    }
  }

  /**
   * Immediately appends a debug filter to lastFilterOutput_.
   * 
   * @param previousFilter
   *          the filter to wrap in a debug filter.
   * @throws FilterException
   *           if the debug filter cannot be successfully initalized.
   */
  private void appendDebugFilter(Filter previousFilter) throws FilterException {
    // Dump size 600 keeps the first and last 300 bytes of each stream. The debug filter is never
    // added to chain_, so chain_ holds only real filters. It becomes the new lastFilterOutput_, so
    // the next filter reads through it.
    Filter filter = new DebugFilter(this, 600);
    filter.init(this.lastFilterOutput_, null, null);
    this.lastFilterOutput_ = filter.getOutput();
    // The key is the wrapped filter, or null for the wrapper around the chain input. toString
    // looks the wrappers up by these keys.
    this.debugFilterMap_.put(previousFilter, filter);
  }

  /**
   * Immediately appends a filter to the filter chain.
   * 
   * @param filter
   *          the filter to append
   * @throws FilterException
   *           if the output of the filter cannot be retrieved
   */
  private void appendFilter(Filter filter) throws FilterException {
    // The output is taken first, so a failing getOutput leaves chain_ and lastFilterOutput_
    // unchanged.
    this.lastFilterOutput_ = filter.getOutput();
    this.chain_.add(filter);
  }

  /**
   * Appends a filter to this filter chain. Since the lastFilterOutput_ reference might originate from different filters, the method
   * will perform conversions between Data types where appropriate. There are two possibilities after each applied filter: If in
   * debugging mode, the filter is wrapped by a debug filter. If an error occurs during processing, the filter chain is terminated
   * by throwing a FilterException.
   * 
   * @param filterName
   *          the name of the filter to append
   * @param filterParams
   *          the filter parameters
   * @param filterFeatures
   *          the filter features
   * @param convert
   *          if data conversions might take place during creation, i.e. if default conversion filters can be used
   * @return the appended filter
   * @throws FilterException
   *           if an error occurs during filter creation.
   */
  public Filter appendFilter(String filterName, FilterParameters filterParams, List filterFeatures, boolean convert)
    throws FilterException {
    // lookup filter that can handle lastFilterOutput_
    Filter filter = produceFilter(filterName, this.lastFilterOutput_, filterParams, filterFeatures);

    // Only a single conversion step is tried: bytes are parsed into a node set, or a node set is
    // canonicalized into bytes. Any other data type fails below.
    if (filter == null && convert) {
      // append new filter for converting lastFilterOutput_
      String conversionFilterName = null;
      if (this.lastFilterOutput_ instanceof OctetStreamData) {
        // build a tree from byte data
        conversionFilterName = "http://uri.sic.st/ixsil/filter#parse";

      } else if (this.lastFilterOutput_ instanceof NodeSetData) {
        // canonicalize tree to bytes
        conversionFilterName = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
      }
      
      if (conversionFilterName == null) { 
        throw new FilterException("Couldn't find a filter to convert from input type '" + this.lastFilterOutput_.getClass().getName() + "', please check your configuration");
      }
      
      // append conversion filter
      Filter conversionFilter = produceFilter(conversionFilterName, this.lastFilterOutput_, null, null);
      if (conversionFilter == null) {
        throw new FilterException("Couldn't find a filter factory that produces '" + conversionFilterName + "', please check your configuration");
      }               
      // The conversion filter stays appended even if the retry below finds no filter. The error
      // message then names the converted type.
      this.appendFilter(conversionFilter);

      // wrap with debug filter, if necessary
      if (this.debug_) {
        this.appendDebugFilter(conversionFilter);
      }      

      // try again with newly appended filter
      filter = produceFilter(filterName, this.lastFilterOutput_, filterParams, filterFeatures);
    }

    if (filter == null) {
      // no filter matches, notify the caller
      throw new FilterException("Couldn't find a filter '" + filterName + "' for input type '" + this.lastFilterOutput_.getClass().getName() + "', please check your configuration");

    } else {
      // append filter to filter chain
      this.appendFilter(filter);

      // wrap with debug filter, if necessary
      if (this.debug_) {
        this.appendDebugFilter(filter);
      }

      return filter;
    }
  }

  public void doFinal() throws ProcessingException {

    // walk through the collected warnings
    if (!this.errorHandler_.getWarnings().isEmpty()) {
      for (Iterator warnings = this.errorHandler_.getWarnings().iterator(); warnings.hasNext();) {
        warnings.next();
      }
    }

    // throw first error
    if (!this.errorHandler_.getErrors().isEmpty()) {
      // Only the first collected error is thrown; the rest stay in the handler. The cast holds
      // because error() only accepts ProcessingException.
      throw (ProcessingException) this.errorHandler_.getErrors().get(0);
    }

  }

  /**
   * Gets the filter chain output.
   * 
   * @return the output
   */
  public Data getOutput() {
    return this.lastFilterOutput_;
  }

  /**
   * Processes the entire filter chain, forcing the data to become available according to the requires by the filter chain, either by
   * retrieving binary data via its input stream or calling the node set iterator. It is responsibility of the caller to then attach
   * the output data to its appropriate data pointer and be careful that no binary data from streams have been lost.
   * 
   * @param filterChain
   *          the filter chain to process
   * @throws IOException
   *           if it is not possible to read binary data from the filter chain
   */
  public static void processFilterChain(FilterChain filterChain) throws IOException {
    // Draining the output makes all lazily evaluated filters run. In debug mode, this is what
    // fills the debug filters' counts, times and dumps. The data itself is consumed and discarded.
    Data output = filterChain.getOutput();
    if (output instanceof NodeSetData) {
      for (Iterator i = ((NodeSetData) output).iterator(); i.hasNext();) {
        i.next();
      }

    } else {
      // Any output that is not a NodeSetData is treated as an OctetStreamData; other types fail
      // with a ClassCastException.
      InputStream stream = ((OctetStreamData) output).getOctetStream();
      byte[] buffer = new byte[1024];
      // FilterInputStream.read(byte[]) delegates to read(byte[], int, int), so a debug wrapper at
      // the end of the chain still sees every byte.
      while ((stream.read(buffer)) != -1) {
      }
    }
  }

  /**
   * Lookup a filter that can handle the given input resources.
   * 
   * @param filterName
   *          the name of the filter
   * @param input
   *          the input resource
   * @param filterParams
   *          the filter parameters
   * @param filterFeatures
   *          the filter features
   * @return the filter that has been created, or <code>null</code> if no such filter exists
   * @throws FilterException
   *           if the filter could not be created
   */
  protected Filter produceFilter(String filterName, Data input, FilterParameters filterParams, List filterFeatures) throws FilterException {
    // A new factory is created for each lookup.
    FilterFactory factory = new XSecFilterFactory();
    // A missing filter yields null rather than an exception, which lets appendFilter fall back to
    // a conversion. Matching uses the runtime class of the input.
    if (factory.existsFilter(filterName, input.getClass())) { return factory.createFilter(filterName, input, filterParams, filterFeatures, this.errorHandler_); }

    return null;
  }

  /**
   * Gets a string representation of this FilterChain.
   * 
   * @return the string representation
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb
      .append("\n\n----------------------------------------------------------------------------------------------------\n");
    sb.append("FilterChain with " + this.chain_.size() + " filter(s)\n");
    sb.append("      |\n");
    sb.append("      |       " + this.input_.getClass().getName() + "\n");
    if (this.debug_) {
      // The null key holds the wrapper around the chain input, registered in the constructor.
      DebugFilter debugFilter = (DebugFilter) this.debugFilterMap_.get(null);
      sb.append("      |       (" + debugFilter.getTime() + " ms for " + debugFilter.getCount() + (debugFilter.isBinary() ? " bytes" : " nodes") + ")\n");
      if (debugFilter.getBytes() != null) {
        // Dumped bytes are decoded with the platform default charset.
        sb.append(new String(debugFilter.getBytes()) + "\n");
      }
    }
    sb.append("      |\n");
    int i = 1;
    for (Iterator it = this.chain_.iterator(); it.hasNext(); i++) {
      Filter filter = (Filter) it.next();
      sb.append("      V         \n");
      sb.append(".-----------. " + filter.getFilterType() + "\n");
      sb.append("| Filter  " + i + " | " + filter.getClass().getName() + " (" + filter.getFilterType() + ")\n");
      sb.append("`-----------´ ");
      if (this.debug_) {
        DebugFilter debugFilter = (DebugFilter) this.debugFilterMap_.get(filter);
        sb.append("(" + debugFilter.getTime() + " ms for " + debugFilter.getCount()
          + (debugFilter.isBinary() ? " bytes" : " nodes") + ")\n");
      }
      sb.append("      |\n");
      try {
        // If a filter's output cannot be obtained, the exception is swallowed and the output type
        // line is left out.
        sb.append(filter.getOutput().getClass().getName() + " :\n");
        if (this.debug_) {
          DebugFilter debugFilter = (DebugFilter) this.debugFilterMap_.get(filter);
          if (debugFilter.getBytes() != null) {
            sb.append(new String(debugFilter.getBytes()) + "\n");
          }
        }

      } catch (FilterException e) {
      }
      sb.append("      |\n");
    }

    sb.append("      V         \n");
    sb
      .append("----------------------------------------------------------------------------------------------------\n\n");

    return sb.toString();
  }

  /**
   * Errors and warnings are only collected here; doFinal decides what to throw. The getters return
   * the live lists.
   */
  public class ErrorHandlerImpl implements ErrorHandler {

    /**
     * A list with all collected errors.
     */
    protected List errors = new ArrayList();

    /**
     * A list with all collected warnings.
     */
    protected List warnings = new ArrayList();

    /** @inheritDoc */
    public void error(ProcessingException error) {
      this.errors.add(error);
    }

    /**
     * Returns all collected errors.
     * 
     * @return a List containing errors.
     */
    public List getErrors() {
      return this.errors;
    }

    /**
     * Returns all collected warnings.
     * 
     * @return a List containing warnings.
     */
    public List getWarnings() {
      return this.warnings;
    }

    /** @inheritDoc */
    public void warning(ProcessingException warning) {
      this.warnings.add(warning);
    }
  }
  

  /**
   * A filter wrapper that collects processing time and amount of processed data.
   * Note, that in case of dumpSize less than zero, a ByteArrayOutputStream is used
   * to record the processed data. With a growing stream, this might seriously affect
   * both performance and memory usage. In case dumpSize is between 0 and 2, no 
   * data is recorded.
   */
  public static class DebugFilter implements Filter {

    /**
     * Filter input.
     */
    protected Data input_;

    /**
     * Filter output.
     */
    protected Data output_;

    /**
     * A data recording iterator, counting the number of items accessed.
     */
    protected DumpIterator dumpNodeIterator_;

    /**
     * A data recording input stream, counting the number of bytes read.
     */
    protected DumpInputStream dumpInputStream_;

    /**
     * A flag: filter was initialized.
     */
    protected boolean isInitialized_;

    /**
     * The filter parameters.
     */
    protected FilterParameters filterParams_;
    
    /**
     * The dumper used by collecting the output.
     */
    protected OutputStream dumpOutput_;

    /**
     * Creates a new debug filter.
     */
    public DebugFilter(FilterChain filterChain, int dumpSize) {
      this.isInitialized_ = false;
      // Dump size 0 disables dumping, and a negative size keeps every byte. A size above 2 keeps
      // head and tail only. Sizes 1 and 2 also disable dumping, because DebugOutputStream needs
      // room for both parts.
      if (dumpSize == 0) {
        // don't use any dump streams
        this.dumpOutput_ = null;
        
      } else if (dumpSize < 0) {
        // use an unbound byte array output stream to retain all output data
        this.dumpOutput_ = new ByteArrayOutputStream();
      
      } else if (dumpSize > 2) {
        // create cycle buffer output stream
        this.dumpOutput_ = new DebugOutputStream(this, dumpSize);
        
      } else {
        // dump size too small for a cycle buffer, don't use any dump streams
        this.dumpOutput_ = null;
      }      
    }
    
    /**
     * Returns the recorded bytes from the previous filters dump stream.
     * 
     * @return bytes read or written through the previous filter's dump stream.
     */
    public byte[] getBytes() {
      // A ByteArrayOutputStream only exists for a negative dump size and holds all bytes written.
      if (this.dumpOutput_ instanceof ByteArrayOutputStream) {
        try {
          this.dumpOutput_.flush();
        } catch (IOException e) {
        }
        return ((ByteArrayOutputStream)this.dumpOutput_).toByteArray();
                
      } else if (this.dumpOutput_ instanceof DebugOutputStream) {        
        DebugOutputStream debugOutput = (DebugOutputStream)this.dumpOutput_;
        int[] head = debugOutput.getHead();
        int[] tail = debugOutput.getTail();
        
        int count = debugOutput.count_;
        // The result holds the retained bytes, plus five for the "\n...\n" marker when bytes were
        // dropped between head and tail. With size 600 and 1000 bytes written, this is 300 + 5 +
        // 300 = 605. With 400 bytes written, it is 300 + 100 = 400 and nothing is elided.
        int l = (count <= head.length + tail.length) ? head.length + tail.length : head.length + tail.length + 5;
        byte[] bytes = new byte[l];
        int i = 0;
        for (int j = 0; j < count && j < head.length; j++) {
          bytes[i++] = (byte)head[j];
        }
        if (count > head.length + tail.length) {
          byte[] elipse = "\n...\n".getBytes();
          for (int j = 0; j < elipse.length; j++) {
            bytes[i++] = elipse[j];
          }
        }
        for (int j = 0; j < tail.length && head.length + j < count; j++) {
          bytes[i++] = (byte)tail[j];
        }
        
        return bytes;
        
      } else {
        return null;
      }
    }

    /**
     * Returns the number (bytes, items) of bytes read or written by the filter.
     * 
     * @return the number of bytes or items processed.
     */
    public long getCount() {
      // The byte stream takes precedence. Before init both are null, and the result is 0.
      if (this.dumpInputStream_ != null) {
        return this.dumpInputStream_.getCount();
      } else if (this.dumpNodeIterator_ != null) {
        return this.dumpNodeIterator_.getCount();
      } else {
        return 0;
      }
    }
    
    /**
     * Retrieves all defined filter features for this filter type.
     * 
     * @return the features of this filter.
     */
    public List getFeatures() {
      return null;
    }
    
    /**
     * Gets the filter parameter instance.
     * 
     * @return the filter parameters
     */
    public FilterParameters getFilterParameters() {
      return this.filterParams_;
    }
    
    /**
     * Gets the default filter type of this filter.
     * 
     * @return the default filter type, which is the filter parameter type for most filters
     */
    public String getFilterType() {
      return "http://uri.sic.st/ixsil/filter#cache";
    }
    
    public Data getOutput() throws FilterException {
      if (!this.isInitialized_) { 
        throw new FilterException("Filter has not been initalized");
      } else {
        return this.output_;
      }
    }
    
    /**
     * Returns the time measured for items read from the dump input stream or iterator.
     * 
     * @return the accumulated processing time of this filter.
     */
    public long getTime() {
      if (this.dumpInputStream_ != null) {
        return this.dumpInputStream_.getTime();
      } else if (this.dumpNodeIterator_ != null) {
        return this.dumpNodeIterator_.getTime();
      } else {
        return 0;
      }
    }
    
    public void init(Data input, FilterParameters filterParams, ErrorHandler errorHandler)
      throws FilterException {
      
      // Any input that is not a NodeSetData must be an OctetStreamData, otherwise the cast fails.
      // The error handler is not used.
      if (input instanceof NodeSetData) {
        this.dumpNodeIterator_ = new DumpIterator(((NodeSetData)input).iterator(), this.dumpOutput_);
        // The output wraps the counting iterator, so counts and times grow only as downstream
        // consumers iterate it.
        this.output_ = new DOMNodeSetData(this.dumpNodeIterator_);
        
      } else {
        this.dumpInputStream_ = new DumpInputStream(this, ((OctetStreamData)input).getOctetStream(), this.dumpOutput_);
        this.output_ = new OctetStreamData(this.dumpInputStream_);
      }      
      
      this.input_ = input;
      this.filterParams_ = filterParams;
      // This is set last, so getOutput keeps throwing if the wrapping above failed.
      this.isInitialized_ = true;
    }
    
    /**
     * Returns whether the input was binary or a set of nodes.
     * 
     * @return <code>true</code> if input was binary data, <code>false</code> otherwise.
     */
    public boolean isBinary() {
      // This is false before init as well, since input_ is still null.
      return this.input_ instanceof OctetStreamData;
    }
 
    /**
     * A class wrapping an InputStream instance, virtually duplicating all data read from the input.
     */
    public static class DumpInputStream extends FilterInputStream {

      /**
       * The time measured for reading the underlying input stream.
       */
      protected long time_;
      
      /**
       * Bytes read from the underlying input stream.
       */
      protected long count_;
      
      /**
       * The output stream, where the data is written.
       */
      protected OutputStream dump_;     
      
      /**
       * Creates a new DumpInputStream. 
       */
      public DumpInputStream(DebugFilter filter, InputStream in, OutputStream dump) {
        super(in);
        this.time_ = 0;
        this.count_ = 0;
        this.dump_ = dump;
      }
      
      /**
       * Gets the amount of bytes read.
       * 
       * @return the amount of bytes.
       */
      public long getCount() {
        return this.count_;
      }
      
      /**
       * Gets the accumulated time.
       * 
       * @return the time in ms.
       */
      public long getTime() {
        return this.time_;
      }
      
      /**
       * Reads a byte.
       * 
       * @return the byte.
       * @throws IOException
       *           if an error occurs during stream operation.
       */
      public int read() throws IOException {
        // Times use millisecond clock readings, so short individual reads often add 0.
        long start = System.currentTimeMillis();
        int b = super.read();
        long finish = System.currentTimeMillis();
        this.time_ += finish - start;

        if (b != -1) {
          this.count_++;
          if (this.dump_ != null) {
            this.dump_.write(b);
          }
        }
        
        return b;
      }
      
      /**
       * Reads a sequence of bytes.
       * 
       * @param buf
       *          the byte array to read.
       * @param off
       *          the offset in the buffer to read into.
       * @param len
       *          the maximum number of bytes to read.
       * @return the number of bytes read.
       * @throws IOException
       *           if an error occurs during stream operation.
       */
      public int read(byte[] buf, int off, int len) throws IOException {
        if (buf == null) {
          throw new NullPointerException();
        } else if (off < 0 || off > buf.length || len < 0 || off + len > buf.length || off + len < 0) {
          throw new IndexOutOfBoundsException();
        } else if (len == 0) { 
          return 0;
        }
        
        // Reading into a separate array means exactly the bytes returned are dumped. Only the
        // first read bytes are copied into buf at off.
        byte[] bytes = new byte[len];

        long start = System.currentTimeMillis();
        int read = super.read(bytes, 0, len);
        long finish = System.currentTimeMillis();
        this.time_ += finish - start;

        // At end of stream neither count nor dump changes, and -1 is returned.
        if (read != -1) {
          this.count_ += read;
          for (int i = 0; i < read; i++) {
            buf[off+i] = bytes[i];
          }
          if (this.dump_ != null) {
            this.dump_.write(bytes, 0, read);
          }
        }
        
        return read;
      }
    }
    
    /**
     * Wrapper an iterator to dump each returned object through an OutputStream.
     */
    public class DumpIterator implements Iterator {

      /**
       * The time measured for reading from the underlying iterator.
       */
      protected long time_;
      
      /**
       * The number of items served by the iterator.
       */
      protected long count_;

      /**
       * The dump stream writer.
       */
      protected OutputStreamWriter streamWriter_;

      /**
       * The output stream for dumping retrieved objects.
       */
      protected OutputStream out_;

      /**
       * The node iterator wrapped.
       */
      protected Iterator it_;

      /**
       * Creates a new DumpIterator.
       * 
       * @param it
       *          the iterator to wrap.
       * @param out
       *          the output stream where each returned object is written to.
       */
      public DumpIterator(Iterator it, OutputStream out) {
        this.time_ = 0;
        this.count_ = 0;
        this.it_ = it;
        this.out_ = out;
        if (this.out_ != null) {
          this.streamWriter_ = new OutputStreamWriter(this.out_);
        }
      }

      /**
       * Gets the number of items known to be served by the iterator.
       * 
       * @return the number of items.
       */
      public long getCount() {
        return this.count_;
      }

      /**
       * Gets the accumulated processing time.
       * 
       * @return the processing time in ms.
       */
      public long getTime() {
        return this.time_;
      }

      /**
       * Tests if the underlying iterator has more elements.
       * 
       * @return <code>true</code> if more elements exist
       */
      public boolean hasNext() {
        long start = System.currentTimeMillis();
        boolean hasNext = this.it_.hasNext();
        long finish = System.currentTimeMillis();
        this.time_ += finish - start;
        return hasNext;
      }

      /**
       * Returns the next element on the underlying iterator.
       * 
       * @return the next object to read.
       */
      public Object next() {
        long start = System.currentTimeMillis();
        Object node = this.it_.next();
        long finish = System.currentTimeMillis();
        this.time_ += finish - start;
        // Only next counts; remove does not decrement.
        this.count_++;
        
        // Only DOM nodes are dumped, each as "[" + toString() + "]", encoded with the platform
        // default charset.
        if (this.streamWriter_ != null && node instanceof Node) {
          // support DOM nodes only
          try {
            this.streamWriter_.write("[" + node.toString() + "]");
            // Flushing per node pushes the text out of the writer's buffer, so getBytes sees it
            // immediately.
            this.streamWriter_.flush();
          } catch (IOException e) {
            // should not occur, hence RuntimeException
            throw new RuntimeException("Failed to write to debug stream. " + e.getMessage());
          }
        }
        return node;
      }

      /**
       * Removes elements from the iterator.
       */
      public void remove() {
        long start = System.currentTimeMillis();
        this.it_.remove();
        long finish = System.currentTimeMillis();
        this.time_ += finish - start;
      }

    }
    
    /**
     * A debug stream retaining the head size_ bytes and tail size_ bytes.
     */
    public static class DebugOutputStream extends OutputStream {
     
      /**
       * The number of items processed, i.e. written to the debug stream.
       */
      protected int count_;
      
      /**
       * The head part of written integers.
       */
      protected int[] head_;
      
      /**
       * The tail part of written integers.
       */
      protected int[] tail_;
      
      /**
       * The size of the head buffer.
       */
      protected int headSize_;
      
      /**
       * The size of the tail buffer.
       */
      protected int tailSize_;
    
      /**
       * The next position to write in the tail part of received bytes.
       */
      protected int tailCursor_;
      
      /**
       * Creates a new debug output stream retaining the size head and tail bytes 
       * from the output stream.
       * 
       * @param size
       *          the maximum number of bytes to retain (head plus tail)
       */
      public DebugOutputStream(DebugFilter filter, int size) {
        // Sizes of at least 2 keep tailSize_ at 1 or more, which the modulo in write relies on.
        // Size 2 is accepted here; DebugFilter only passes sizes above 2.
        if (size < 2) {
          throw new IllegalArgumentException("Argument 'size' must be greater than 2"); 
        }
        // The head takes the odd byte: size 7 gives head 4 and tail 3, and size 600 gives 300 and
        // 300.
        this.tailSize_ = size / 2;
        this.headSize_ = size - this.tailSize_;
        this.head_ = new int[this.headSize_]; 
        this.tail_ = new int[this.tailSize_]; 
        this.count_ = 0;
        this.tailCursor_ = 0;
      }
      
      /**
       * Returns the wrapped head part, that is the first headSize_ received bytes.
       * 
       * @return the head part of the received bytes.
       */
      public int[] getHead() {
        // When count_ equals headSize_, the else branch copies the whole head, with the same
        // result.
        if (this.count_ > this.headSize_) {
          // we received more than the head size_ by now => throw away all but first bytes
          return this.head_.clone();
          
        } else {
          // return slightly smaller array
          int[] head = new int[this.count_];
          for (int i = 0; i < this.count_; i++) {
            head[i] = this.head_[i];
          }
          return head;
        }        
      }

      /**
       * Returns the wrapped tail part, that is the last tail_size_ received bytes.
       * 
       * @return the tail part of the received bytes in the order they were received.
       */
      public int[] getTail() {
        if (this.count_ <= this.headSize_) {
          // we haven't received that much yet => the tail part is empty
          return new int[] { };
          
        } else if (this.count_ > this.headSize_ + this.tailSize_) {
          // we received more bytes then tail size => retain only last tail size_ bytes, oldest first
          int[] tail = new int[this.tailSize_];
          for (int i = 0; i < this.tailSize_; i++) {
            // Reading from tailCursor_ onwards restores arrival order. In the size 6 example after
            // bytes 1 to 8, this yields [6, 7, 8].
            tail[i] = this.tail_[(this.tailCursor_ + i) % this.tailSize_];
          }
          return tail;
          
        } else {
          // received more than head size_ and less than head size_ + tail size_
          int[] tail = new int[this.count_ - this.headSize_];
          // The tail has not wrapped yet, so its first entries are already in arrival order. When
          // count_ equals headSize_ + tailSize_ it also lands here, with the cursor back at 0.
          for (int i = 0; i < this.count_ - this.headSize_; i++) {
            tail[i] = this.tail_[i];
          }
          return tail;
        }
      }
      
      public void write(int b) throws IOException {
        // store in head part, if still available
        if (this.count_ < this.headSize_) {
          // Values are kept as int; getBytes keeps only the low eight bits.
          this.head_[this.count_] = b;
        } else {
          // use tail buffer cyclic
          this.tail_[this.tailCursor_] = b;
          // Once the head is full, the tail is used as a ring buffer and tailCursor_ ends up on
          // the oldest entry. With size 6 (head 3, tail 3), writing 1 to 8 leaves head [1, 2, 3],
          // tail_ [7, 8, 6] and cursor 2.
          this.tailCursor_ = (this.tailCursor_ + 1) % this.tailSize_;
        }        
        this.count_++;
      }

    }
  }

}
