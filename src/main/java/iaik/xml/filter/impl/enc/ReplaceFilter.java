/*
 * Wraps an octet-stream input between a "<Dummy ...>" start tag and a "</Dummy>" end tag, with the
 * result handed out as a deferred stream. When ReplaceFilterParameters are given, the start tag
 * carries each namespace declaration in scope at the parent of the parameter element. For example,
 * with a single map value v and input "<a/>", the output is "<Dummy v><a/></Dummy>". init stores
 * the input and parameters, and the wrapping happens in replace, reached through getInputStream.
 */
package iaik.xml.filter.impl.enc;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.Filter;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterParameters;
import iaik.xml.filter.ProcessingException;
import iaik.xml.filter.impl.DeferredInputStream;
import iaik.xml.filter.impl.InputStreamProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReplaceFilter implements Filter, InputStreamProvider {

  protected Data input_;
  protected Data output_;

  /**
   * Set only as the last step of init, and checked by getOutput and toString.
   */
  protected boolean isInitialized_ = false;
  protected String filterType_;
  protected FilterParameters filterParameters_;
  protected ErrorHandler errorHandler_;


  public ReplaceFilter () {
  }

  /*
   * @see iaik.xml.filter.Filter#getFeatures()
   */
  public List getFeatures() {
    return new ArrayList();
  }

  /*
   * @see iaik.xml.filter.Filter#getFilterParameters()
   */
  public FilterParameters getFilterParameters() {
    return filterParameters_;
  }

  /*
   * @see iaik.xml.filter.Filter#getFilterType()
   */
  public String getFilterType() {
    // Constant URI; init copies it into filterType_, which only toString reads.
    return "http://uri.sic.st/ixsil/filter#replace";
  }

  /*
   * @see iaik.xml.filter.impl.InputStreamProvider#getInputStream()
   */
  public InputStream getInputStream() {
    InputStream result = null;
    try {
      result = replace();
    } catch (FilterException e) {
      // Failures are reported only when a handler was given, and the caller still gets a valid
      // empty stream.
      if (errorHandler_ != null) {
        ProcessingException pex = 
          new ProcessingException(
              this.getClass().getName() + ": Unable to execute replace operation, " + e.getMessage(), e, this);
        errorHandler_.error(pex);
      }
      // must return some kind of stream
      result = new ByteArrayInputStream(new byte[0]);
    }
    return result;
  }

  /*
   * @see iaik.xml.filter.Filter#getOutput()
   */
  public Data getOutput() throws FilterException {
    if (!isInitialized_) {
      throw new FilterException ("Filter has not been initalized");
    }
    return output_;
  }

  /*
   * @see iaik.xml.filter.Filter#init(javax.xml.crypto.Data, iaik.xml.filter.FilterParameters, iaik.xml.filter.ErrorHandler)
   */
  public void init(Data input, FilterParameters filterParameters, ErrorHandler errorHandler) throws FilterException {
    if (!(input instanceof OctetStreamData)) {
      throw new FilterException("Filter accepts only '" + OctetStreamData.class.getName() + "' as input");
    }

    // Parameters of any other type are not stored, so on a fresh instance filterParameters_ stays
    // null and replace emits a bare "<Dummy>" tag.
    if (filterParameters instanceof ReplaceFilterParameters) {
      filterParameters_ = filterParameters;
    }
    // Nothing is read from the input here; the output stream gets its bytes later from
    // getInputStream.
    output_ = new OctetStreamData(new DeferredInputStream(this));
    input_ = input;

    filterType_ = getFilterType();

    isInitialized_ = true;
  }

  /**
   * Wraps the input octets in a dummy element that declares the
   * namespaces in scope at the parent of the parameter element.
   */
  private InputStream replace() throws FilterException {

    String pre = "<Dummy";
    String post = "</Dummy>";

    if (filterParameters_ != null) {
      Node node = ((ReplaceFilterParameters) filterParameters_).getElement();
      Map namespaces = new HashMap();
      // If the parent is not an Element, for example a Document, the map stays empty and no
      // declarations are added.
      if (node.getParentNode() instanceof Element) {
        namespaces = DOMUtils.getInScopeNSDecls((Element)node.getParentNode()); 
      }
      // now add all the namespaces to the preContent String
      Iterator nsIt = namespaces.values().iterator();
      // Each map value is appended after a single space inside the start tag, in the map's
      // iteration order.
      while (nsIt.hasNext()) {
        pre += " ";
        pre += nsIt.next();
      }
    }
    // The tag is closed after all declarations, so with no parameters pre is exactly "<Dummy>".
    pre += ">";

    InputStream is = ((OctetStreamData)input_).getOctetStream();
    byte[] preBytes = pre.getBytes();
    byte[] postBytes = post.getBytes();

    ByteArrayInputStream preStream = new ByteArrayInputStream(preBytes);
    ByteArrayInputStream postStream = new ByteArrayInputStream(postBytes);

    // The order prefix, then input, then suffix gives the wrapped document; the input stream
    // itself is not copied.
    InputStream temp = new SequenceInputStream(preStream , is);
    is = new SequenceInputStream(temp, postStream);

    return is;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Filter type : " + filterType_);
    buf.append("\nFilter parameters : " + filterParameters_);
    buf.append("\nInput type : "+ (input_ != null ? input_.getClass().getName() : null));
    // output_ is null before init, so its type is printed only once initialized.
    if (isInitialized_) {
      buf.append("\nImplementing class : " + this.getClass().getName());
      buf.append("\nOutput type : " + output_.getClass().getName());
    } else {
      buf.append("\nNot initialized!");
    }
    buf.append("\n"); //$NON-NLS-1$
    return buf.toString();
  }

}
