package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.Filter;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterParameters;
import iaik.xml.filter.impl.DeferredSequenceIterator;
import iaik.xml.filter.impl.IteratorProvider;

import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Implements a <code>Filter</code> for expanding the subtree of nodes into an output node set.
 * Instances of this class accept a <code>NodeSetData</code> object as input and generate a <code>DOMNodeSetData</code>
 * object as output. All nodes including all descendants are included in the output, when the input data object 
 * contains one or more element nodes.
 */
public class ExpandTreeFilter implements Filter, IteratorProvider {
  
  /**
   * The iterator of the input data object.
   */
  protected Iterator input_;
  
  /**
   * The <code>NodeSetData</code> output.
   */
  protected NodeSetData output_;
  
  /**
   * The parameters supplied to this filter.
   */
  protected FilterParameters filterParameters_;
  
  /**
   * Specifies wether this filter instance has already been initialized using a 
   * method <code>init()</code>.
   */
  protected boolean isInitialized_ = false;
  
  public List getFeatures() { return null; }
  
  public FilterParameters getFilterParameters() { return filterParameters_; }
  
  /**
   * Returns "http://uri.sic.st/ixsil/filter#expand-tree"
   */
  public String getFilterType() { return "http://uri.sic.st/ixsil/filter#expand-tree"; }
  
  /**
   * Returns an iterator over the subtree of the next element node in the filter input, starting with the 
   * element itself. Nodes included are all attributes and descendant nodes including all text nodes of the element.
   * Non-element nodes in the filter input are passed over.
   *
   * @return an Iterator over the subtree, or <code>null</code> if the filter input holds no further element node.
   * @throws DOMException see DOM specification for details.
   */
  public Iterator getIterator()
    throws DOMException {
    
    // Consumes input nodes until an element is found, and any non-element nodes passed over are
    // gone for good. If the input ends on a non-element node, the loop exits with that node and
    // null is returned, as for empty input.
    if (input_.hasNext()) {
      Node next = null;
      
      do {
        next = (Node) input_.next();
      } while ((next.getNodeType() != Node.ELEMENT_NODE) && (input_.hasNext()));
      
      if (next.getNodeType() == Node.ELEMENT_NODE) {
        // Comments are included and XPath emulation is on, so adjacent text nodes of one type come
        // out once. An element lying inside an earlier input element yields its subtree again.
        return new Traverser(next, true, true);
      }
    }
    
    return null;
  }
  
  public Data getOutput() throws FilterException { return output_; }
  
  /**
   * Initializes this filter instance using the supplied <code>input</code> data object.
   * Filter specific parameters commited with <code>params</code> are not supported.
   *
   * <b>Note</b>: Once the filter has been successfully initialized, it can be used to perform
   * filter operations on the supplied data object.
   *
   * @param input the data object to perform filter operations on.
   * @param params the parameters used for this filter (should be be <code>null</code> for this filter).
   * @param errorHandler an error handler (not used by this filter, can be <code>null</code>).
   * @throws FilterException if the init operation fails.
   */
  public void init(Data input, FilterParameters params, ErrorHandler errorHandler) 
    throws FilterException {
    
    if (!(input instanceof NodeSetData)) {
      throw new FilterException("Filter accepts " +
                                NodeSetData.class.getName() +
                                " as input only");
    }
    
    // params and errorHandler are ignored; only the input iterator is kept.
    input_ = ((NodeSetData) input).iterator();
    
    // The output is built on this provider, and each getIterator call reads input only as far as
    // the next element subtree.
    output_ = new DOMNodeSetData(new DeferredSequenceIterator(this));
    
    isInitialized_ = true;
  }
}
