/*
 * Parses an octet stream into a namespace-aware DOM document and offers its nodes as a node set.
 * init checks that the input is OctetStreamData, keeps its stream and error handler, and wraps
 * this provider in a DeferredIterator as the output, so parsing happens in getIterator rather than
 * in init. getIterator reports parse failures to the stored handler and then returns
 * Nodes.EMPTY_ITERATOR instead of throwing; on success it walks the document with comments
 * included.
 */
package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.Filter;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterParameters;
import iaik.xml.filter.ProcessingException;
import iaik.xml.filter.impl.DeferredIterator;
import iaik.xml.filter.impl.IteratorProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ParseFilter implements Filter, IteratorProvider {
  /**
   * Set by init and may be null, in which case getIterator drops parse errors without reporting
   * them and still returns Nodes.EMPTY_ITERATOR.
   */
  protected ErrorHandler errorHandler_;
  protected InputStream inputStream_;
  protected NodeSetData output_;
  protected FilterParameters filterParameters_;
  protected boolean isInitialized_ = false;
  
  public List getFeatures() { return null; }
  
  public FilterParameters getFilterParameters() { return filterParameters_; }
  
  public String getFilterType() { return "http://uri.sic.st/ixsil/filter#parse"; }
  
  /**
   * Reads inputStream_, so init must have run first; each call creates a fresh
   * DocumentBuilderFactory and parses whatever remains of the stream.
   */
  public Iterator getIterator() {
    Document doc = null;
    
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      // keep the parser from loading external entities and DTDs; parsers lacking these features are used as they are
      try {
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException e) {
        // feature not supported by this parser
      }
      // The three catch blocks below treat parser setup, I/O and XML syntax errors alike: report
      // through the handler if there is one, then return Nodes.EMPTY_ITERATOR.
      doc = dbf.newDocumentBuilder().parse(new InputSource(inputStream_));
    } catch (ParserConfigurationException e) {
      if (errorHandler_ != null) {
        ProcessingException pe = 
          new ProcessingException(getClass().getName() + 
                                  ": processing of filter input failed, " + e.getMessage(), e, this);
        
        errorHandler_.error(pe);
      }
      
      return Nodes.EMPTY_ITERATOR;
    } catch (IOException e) {
      if (errorHandler_ != null) {
        ProcessingException pe = 
          new ProcessingException(getClass().getName() + 
                                  ": processing of filter input failed, " + e.getMessage(), e, this);
        
        errorHandler_.error(pe);
      }
      
      return Nodes.EMPTY_ITERATOR;
    } catch (SAXException e) {
      if (errorHandler_ != null) {
        ProcessingException pe = 
          new ProcessingException(getClass().getName() + 
                                  ": processing of filter input failed, " + e.getMessage(), e, this);
        
        errorHandler_.error(pe);
      }
      
      return Nodes.EMPTY_ITERATOR;
    }
    
    // distribute the namespace declarations within the parsed document
    DOMUtils.distributeNSDeclarations(doc.getDocumentElement());
    
    // Traverser skips the Document node itself, so iteration starts with its first child; comments
    // are kept, and adjacent text nodes are returned separately because XPath emulation is off.
    return new Traverser(doc, true, false);
  }
  
  public Data getOutput() throws FilterException { return output_; }
  
  /**
   * params is ignored and filterParameters_ is not set here; an input that is not OctetStreamData
   * fails with FilterException before any field changes.
   */
  public void init(Data input, FilterParameters params, ErrorHandler errorHandler) 
    throws FilterException {
    
    if (!(input instanceof OctetStreamData)) {
      throw new FilterException("Filter accepts " +
                                OctetStreamData.class.getName() +
                                " as input only");
    }
    
    inputStream_ = ((OctetStreamData) input).getOctetStream();
    
    output_ = new DOMNodeSetData(new DeferredIterator(this));
    
    errorHandler_ = errorHandler;
    
    isInitialized_ = true;
  }
}
