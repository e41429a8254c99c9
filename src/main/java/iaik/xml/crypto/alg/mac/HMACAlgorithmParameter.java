package iaik.xml.crypto.alg.mac;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.FilterChain;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.ProcessingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Iterator;

import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * HMAC AlgorithmParameterSpi implementation.
 *
 */
public class HMACAlgorithmParameter extends AlgorithmParametersSpi
{
  /**
   * The HMAC output length value
   */
  private int outputLength_;

  /**
   * Returns the XML encoded parameters.
   * 
   * @return
   *   The XML encoded parameters.
   * @throws IOException
   *   On encoding errors
   * @see java.security.AlgorithmParametersSpi#engineGetEncoded()
   */
  protected byte[] engineGetEncoded() throws IOException {
    // The encoding is a single HMACOutputLength element in the XML Signature namespace, written as
    // UTF-8. For example, a length of 128 gives that element with text 128.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Writer out = new OutputStreamWriter(baos, "UTF8");
    out.write("<HMACOutputLength xmlns=\"http://www.w3.org/2000/09/xmldsig#\">");
    out.write(this.outputLength_ + "</HMACOutputLength>");
    // Flushing moves the writer's buffered characters into baos. Without it the returned array can
    // be empty or cut short.
    out.flush();
    return baos.toByteArray();
  }

  /**
   * Returns the parameters encoded in the specified format.
   * 
   * @param format
   *   The format the parameters should be encoded to.
   * @return
   *   The XML encoded parameters
   * @throws IOException
   *   If the format is not supported or on encoding errors
   * @see java.security.AlgorithmParametersSpi#engineGetEncoded(java.lang.String)
   */
  protected byte[] engineGetEncoded(String format) throws IOException {
    // Only "XML" is accepted, in any letter case. Any other format, including null, throws
    // IOException.
    if ("XML".equalsIgnoreCase(format)) {
      return this.engineGetEncoded();
    } else {
      throw new IOException("Encoding format '" + format
          + "' is not supported.");
    }
  }
  
  /**
   * Returns an AlgorithmParameterSpec which is of the specified class.
   * 
   * @param paramSpecClass 
   *   The AlgorithmParameterSpec class which the algorithm parameters should be
   *   returned in
   * @return
   *   The algorithm parameters in the specified class instance
   * @throws InvalidParameterSpecException
   *   If the algorithm parameters cannot be returned in the specified class
   * @see java.security.AlgorithmParametersSpi#engineGetParameterSpec(java.lang.Class)
   */
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass)
      throws InvalidParameterSpecException {
    
    // A match requires the requested class to be HMACParameterSpec or one of its supertypes, such
    // as SignatureMethodParameterSpec or AlgorithmParameterSpec.
    if (paramSpecClass.isAssignableFrom(HMACParameterSpec.class)) {
      return new HMACParameterSpec(this.outputLength_);
    } else {
      throw new InvalidParameterSpecException();
    }
  }

  /**
   * Sets the algorithm parameters to the specified parameters specification.
   * 
   * @param paramSpec 
   *   The parameter specification
   * @throws InvalidParameterSpecException
   *   If the specified class does not contain HMAC algorithm parameters
   * @see java.security.AlgorithmParametersSpi#engineInit(java.security.spec.AlgorithmParameterSpec)
   */
  protected void engineInit(AlgorithmParameterSpec paramSpec)
      throws InvalidParameterSpecException {
    
    // Any other spec type, and null, is rejected, leaving outputLength_ unchanged.
    if (paramSpec instanceof HMACParameterSpec) {
      this.outputLength_ = ((HMACParameterSpec) paramSpec).getOutputLength();
    } else {
      throw new InvalidParameterSpecException();
    }
  }

  /**
   * Imports the XML encoded parameters.
   * 
   * @param params 
   *   The XML encoded parameters
   * @throws IOException
   *   If the input is not a valid XML encoded HMACOutputLength element.
   * 
   * @see java.security.AlgorithmParametersSpi#engineInit(byte[])
   */
  protected void engineInit(byte[] params) throws IOException {
    //first, we try to construct a node tree for the encoded parameters
    ByteArrayInputStream bais = new ByteArrayInputStream(params);
    OctetStreamData data = new OctetStreamData(bais);
    FilterChain chain = new FilterChain(data);
    try {
      // The parse filter is appended after replace, so it works on the output of that step and
      // yields the node set read below.
      chain.appendFilter("http://uri.sic.st/ixsil/filter#replace", null, null, false);
      chain.appendFilter("http://uri.sic.st/ixsil/filter#parse", null, null, false);
    } catch (FilterException e) {
      throw new IOException("Failed to unmarshal HMAC parameters."
          + e.getMessage());
    }
    //now we search for the HMACOutputLength element among the children of the document element
    Iterator i = ((NodeSetData) chain.getOutput()).iterator();
    // An empty node set means the input produced nothing to search.
    if (!i.hasNext()) {
      throw new IOException("Failed to unmarshal HMAC parameters.");
    }
    Node node = (Node) i.next();
    // Whatever node comes first, the search moves to the document element and scans only its
    // direct children. HMACOutputLength is therefore expected one level below the root.
    node = node.getOwnerDocument().getDocumentElement();
    node = node.getFirstChild();
    Element outputLengthElem = null;
    // A match needs an element node, the XML Signature namespace and the local name
    // HMACOutputLength. The loop stops at the first match, so later duplicates are ignored.
    do {
      if ((node.getNodeType() == Node.ELEMENT_NODE)
          && "http://www.w3.org/2000/09/xmldsig#"
          .equals(node.getNamespaceURI())
          && "HMACOutputLength".equals(node.getLocalName())) {
        outputLengthElem = (Element) node;
      }
    } while (outputLengthElem == null && (node = node.getNextSibling()) != null);
    //didn't find the output length
    if (outputLengthElem == null) {
      throw new IOException("Failed to unmarshal HMAC parameters.");
    }
    //terminate the filter chain
    try {
      chain.doFinal();
    } catch (ProcessingException e) {
      throw new IOException("Failed to unmarshal HMAC parameters."
          + e.getMessage());
    }
    //just take the text contents
    String outputLength = DOMUtils.getAllTextFromChildren(outputLengthElem);
    try {
      // The text is parsed as a decimal int with no trimming. Surrounding whitespace or a
      // non-number surfaces as IOException, and no range check happens here.
      this.outputLength_ = Integer.parseInt(outputLength);
    } catch (NumberFormatException ex) {
      //just reuse the message from the number format exception
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Imports the parameters from the specified format.
   * 
   * @param params
   *   The encoded parameters
   * @param format 
   *   The format in which the encoded parameters are handed over to us
   * @throws IOException
   *   If the parameters are in an unsupported format
   * @see java.security.AlgorithmParametersSpi#engineInit(byte[], java.lang.String)
   */
  protected void engineInit(byte[] params, String format) throws IOException {
    // Follows the same format rule as engineGetEncoded(String).
    if ("XML".equalsIgnoreCase(format)) {
      this.engineInit(params);
    } else {
      throw new IOException("Encoding format '" + format
          + "' is not supported.");
    }
  }

  /**
   * @see java.security.AlgorithmParametersSpi#engineToString()
   */
  protected String engineToString() {
    // The result is super.toString() followed directly by OutputLength=n, with no separator.
    StringBuffer buf = new StringBuffer(super.toString());
    buf.append("OutputLength=").append(this.outputLength_);
    return buf.toString();
  }

}
