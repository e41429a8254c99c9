package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.FilterChain;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.ProcessingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the elements that name an algorithm in their Algorithm attribute and carry its
 * parameters as child elements. The parameters are read and written through the
 * <code>AlgorithmParameters</code> engine registered under the algorithm URI, in the format "XML".
 */
public abstract class AlgorithmMethodImpl extends DOMStructure implements AlgorithmMethod {

  /**
   * The URI identifying the algorithm.
   */
  protected URI algorithm_;

  /**
   * The algorithm parameters, or <code>null</code> if there are none.
   */
  protected AlgorithmParameters params_;

  /**
   * The algorithm parameter specification, or <code>null</code> if there is none.
   */
  protected AlgorithmParameterSpec spec_;

  /**
   * The parameter elements, as javax.xml.crypto.dom.DOMStructures.
   */
  protected List paramStructures_ = new ArrayList();

  /**
   * Constructs an algorithm method by unmarshalling the given node.
   *
   * @param node the element of the algorithm method
   */
  protected AlgorithmMethodImpl(Node node) {
    super(node);
  }

  /**
   * Constructs an algorithm method from scratch. If an <code>AlgorithmParameters</code> engine is
   * registered for the algorithm, the parameters are marshalled in its XML encoding.
   *
   * @param algorithm the algorithm URI
   * @param spec the parameters, or <code>null</code>
   * @throws NoSuchAlgorithmException if the URI is not RFC 2396 compliant
   * @throws InvalidAlgorithmParameterException if the parameters are not appropriate
   */
  protected AlgorithmMethodImpl(String algorithm, AlgorithmParameterSpec spec)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    if (algorithm == null)
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    try {
      algorithm_ = new URI(algorithm);
    } catch (URIException urie) {
      throw new NoSuchAlgorithmException("Algorithm URI '" + algorithm
          + "' is not RFC 2396 compliant.");
    }
    spec_ = spec;
    if (spec == null)
      return;
    try {
      params_ = AlgorithmParameters.getInstance(algorithm);
    } catch (NoSuchAlgorithmException nsae) {
      // these parameters have no XML form
      return;
    }
    try {
      params_.init(spec);
      parseParameters(params_.getEncoded("XML"));
    } catch (InvalidParameterSpecException ipse) {
      throw new InvalidAlgorithmParameterException(ipse.getMessage());
    } catch (IOException ioe) {
      throw new InvalidAlgorithmParameterException(ioe.getMessage());
    }
  }

  /**
   * Parses the XML encoded parameters into paramStructures_.
   */
  private void parseParameters(byte[] encoded) throws IOException {
    FilterChain chain = new FilterChain(new OctetStreamData(new ByteArrayInputStream(encoded)));
    try {
      chain.appendFilter("http://uri.sic.st/ixsil/filter#replace", null, null, false);
      chain.appendFilter("http://uri.sic.st/ixsil/filter#parse", null, null, false);
    } catch (FilterException fe) {
      throw new IOException("Failed to marshal parameters. " + fe.getMessage());
    }
    Iterator nodes = ((NodeSetData) chain.getOutput()).iterator();
    if (nodes.hasNext()) {
      Element dummy = ((Node) nodes.next()).getOwnerDocument().getDocumentElement();
      for (Node child = dummy.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE)
          paramStructures_.add(new javax.xml.crypto.dom.DOMStructure(child));
      }
    }
    try {
      chain.doFinal();
    } catch (ProcessingException pe) {
      throw new IOException("Failed to marshal parameters. " + pe.getMessage());
    }
  }

  public String getAlgorithm() {
    return algorithm_.toString();
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return spec_;
  }

  /**
   * Returns the superclass' children followed by the parameter elements.
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();
    childStructures.addAll(paramStructures_);
    return childStructures;
  }

  protected List marshalAttributes(DOMMarshalContext context) throws MarshalException {
    List attributes = super.marshalAttributes(context);
    Attr algorithm = context.getDocument().createAttributeNS("", "Algorithm");
    algorithm.setValue(algorithm_.toString());
    attributes.add(algorithm);
    return attributes;
  }

  /**
   * Takes a child structure that a subclass does not take itself as a parameter element.
   */
  protected void putChildStructure(DOMStructure child) {
    paramStructures_.add(new javax.xml.crypto.dom.DOMStructure(child.getNode()));
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMMarshalContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Attr algorithm = (Attr) attributes.getNamedItemNS(null, "Algorithm");
    if (algorithm != null) {
      try {
        algorithm_ = new URI(algorithm.getValue());
      } catch (URIException urie) {
        throw new MarshalException("The algorithm URI '" + algorithm.getValue()
            + "' is not RFC 2396 compliant.");
      }
    }
  }

  /**
   * Hands every child element with a registered structure to putChildStructure and takes the
   * others as parameter elements. The parameter elements are exclusively canonicalized and given
   * to the <code>AlgorithmParameters</code> engine registered under the algorithm URI.
   */
  protected void unmarshalStructures(NodeList children, DOMMarshalContext context)
      throws MarshalException {
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        DOMStructure structure = getInstance(child, context);
        if (structure != null)
          putChildStructure(structure);
        else
          paramStructures_.add(new javax.xml.crypto.dom.DOMStructure(child));
      }
    }
    if (paramStructures_.isEmpty())
      return;

    List paramNodes = new ArrayList();
    for (Iterator i = paramStructures_.iterator(); i.hasNext();)
      paramNodes.add(((javax.xml.crypto.dom.DOMStructure) i.next()).getNode());
    // the in-scope namespace declarations are needed to canonicalize the parameters
    List namespaces = DOMUtils.distributeNSDeclarations((Element) node_);
    try {
      params_ = AlgorithmParameters.getInstance(algorithm_.toString());
      FilterChain chain = new FilterChain(new DOMNodeSetData(paramNodes.iterator()));
      chain.appendFilter("http://uri.sic.st/ixsil/filter#expand-tree", null, null, false);
      chain.appendFilter("http://www.w3.org/2001/10/xml-exc-c14n#", null, null, false);
      InputStream in = ((OctetStreamData) chain.getOutput()).getOctetStream();
      ByteArrayOutputStream encoded = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int length;
      while ((length = in.read(buffer)) != -1)
        encoded.write(buffer, 0, length);
      params_.init(encoded.toByteArray(), "XML");
      chain.doFinal();
    } catch (NoSuchAlgorithmException nsae) {
      throw new MarshalException(nsae);
    } catch (FilterException fe) {
      throw new MarshalException("Failed to unmarshal parameters. " + fe.getMessage(), fe);
    } catch (ProcessingException pe) {
      throw new MarshalException("Failed to unmarshal parameters. " + pe.getMessage(), pe);
    } catch (IOException ioe) {
      throw new MarshalException(ioe);
    } finally {
      DOMUtils.withdrawDistributedNSDeclarations((Element) node_, namespaces);
    }
  }

}
