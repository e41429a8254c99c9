package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.spec.AlgorithmParameterFactory;
import iaik.xml.crypto.utils.FilterChain;
import iaik.xml.filter.AlgorithmFilterParameters;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.ProcessingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class of the transform services of this provider. A service hands the data to the filter
 * that {@link iaik.xml.filter.impl.XSecFilterFactory} registers for the algorithm URI, and reads
 * and writes the parameter elements of the &lt;ds:Transform&gt; element through an
 * {@link AlgorithmParameterFactory}.
 * <p>
 * The parent structure passed to {@link #init(XMLStructure, XMLCryptoContext)} and
 * {@link #marshalParams(XMLStructure, XMLCryptoContext)} holds the Transform element; it is a
 * structure of this provider (e.g. a TransformImpl) or a
 * <code>javax.xml.crypto.dom.DOMStructure</code>.
 */
public abstract class FilterTransformService extends TransformService {

  /**
   * The class of the accepted parameter spec, or <code>null</code> if the algorithm takes no
   * parameters.
   */
  protected Class specClass_;

  /**
   * Whether the algorithm requires parameters.
   */
  protected boolean specRequired_;

  /**
   * Creates and parses the parameter elements, or <code>null</code> if the algorithm takes no
   * parameters.
   */
  protected AlgorithmParameterFactory factory_;

  /**
   * The parameters, or <code>null</code>.
   */
  protected TransformParameterSpec spec_;

  /**
   * The elements the filters need: the Transform element under the key <code>null</code>, and the
   * parameter elements under the keys the parameter factory uses.
   */
  protected Map nodeMap_ = new HashMap();

  /**
   * Creates a transform service.
   *
   * @param specClass the class of the accepted parameter spec, or <code>null</code> if the
   *   algorithm takes no parameters
   * @param specRequired whether the algorithm requires parameters
   * @param factory the factory of the parameter elements, or <code>null</code> if the algorithm
   *   takes no parameters
   */
  protected FilterTransformService(Class specClass, boolean specRequired,
      AlgorithmParameterFactory factory) {
    specClass_ = specClass;
    specRequired_ = specRequired;
    factory_ = factory;
  }

  // javadoc comment is inherited
  public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
    if ((params == null) ? specRequired_ : (specClass_ == null || !specClass_.isInstance(params)))
      throw new InvalidAlgorithmParameterException("Parameters '" + params
          + "' are not appropriate for algorithm '" + getAlgorithm() + "'.");
    spec_ = params;
  }

  // javadoc comment is inherited
  public void init(XMLStructure parent, XMLCryptoContext context)
      throws InvalidAlgorithmParameterException {
    Element transformElement = getTransformElement(parent);
    nodeMap_.put(null, transformElement);
    if (factory_ == null)
      return;

    try {
      // the registered structures of the parameter elements; other child nodes are skipped
      DOMMarshalContext dmc = getMarshalContext(transformElement, context);
      List params = new ArrayList();
      for (Node child = transformElement.getFirstChild(); child != null;
          child = child.getNextSibling()) {
        DOMStructure param = DOMStructure.getInstance(child, dmc);
        if (param != null)
          params.add(param);
      }
      spec_ = (TransformParameterSpec) factory_.createAlgorithmParameterSpec(params, nodeMap_);
    } catch (MarshalException me) {
      throw new InvalidAlgorithmParameterException(me.getMessage(), me);
    }
    if (spec_ == null && specRequired_)
      throw new InvalidAlgorithmParameterException("Parameters of algorithm '"
          + getAlgorithm() + "' are missing.");
  }

  // javadoc comment is inherited
  public void marshalParams(XMLStructure parent, XMLCryptoContext context)
      throws MarshalException {
    Element transformElement = getTransformElement(parent);
    nodeMap_.put(null, transformElement);
    if (factory_ == null)
      return;
    if (spec_ == null && specRequired_)
      throw new MarshalException("Parameters of algorithm '" + getAlgorithm()
          + "' are missing.");

    DOMMarshalContext dmc = getMarshalContext(transformElement, context);
    for (Iterator i = factory_.createAlgorithmParameter(spec_, nodeMap_).iterator();
        i.hasNext();) {
      Node param = ((DOMStructure) i.next()).marshal(dmc);
      // a stylesheet node comes back as given by the caller, possibly from another document
      if (param.getOwnerDocument() != transformElement.getOwnerDocument())
        param = transformElement.getOwnerDocument().importNode(param, true);
      transformElement.appendChild(param);
    }
  }

  // javadoc comment is inherited
  public AlgorithmParameterSpec getParameterSpec() {
    return spec_;
  }

  // javadoc comment is inherited
  public boolean isFeatureSupported(String feature) {
    if (feature == null)
      throw new NullPointerException("Argument 'feature' must not be null.");
    return false;
  }

  /**
   * Returns the result; an octet stream is read here, so that a failure of the filters is
   * reported as a <code>TransformException</code>.
   */
  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    FilterChain chain = filter(data, context);
    if (!(chain.getOutput() instanceof OctetStreamData))
      return chain.getOutput();
    OctetStreamData output = (OctetStreamData) chain.getOutput();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    write(chain, os);
    return new OctetStreamData(new ByteArrayInputStream(os.toByteArray()), output.getURI(),
        output.getMimeType());
  }

  /**
   * Writes the octets of the result to <code>os</code>; a node-set result is written in
   * inclusive canonical form.
   *
   * @return <code>null</code>
   */
  public Data transform(Data data, XMLCryptoContext context, OutputStream os)
      throws TransformException {
    FilterChain chain = filter(data, context);
    try {
      if (chain.getOutput() instanceof NodeSetData)
        chain.appendFilter(CanonicalizationMethod.INCLUSIVE, null, null, false);
    } catch (FilterException fe) {
      throw new TransformException(fe);
    }
    write(chain, os);
    return null;
  }

  /**
   * Writes the octets of the chain's output to <code>os</code> and reports the errors that its
   * filters collected.
   */
  private static void write(FilterChain chain, OutputStream os) throws TransformException {
    try {
      InputStream in = ((OctetStreamData) chain.getOutput()).getOctetStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) != -1;)
        os.write(buffer, 0, n);
      chain.doFinal();
    } catch (ProcessingException pe) {
      throw new TransformException(pe);
    } catch (IOException ioe) {
      throw new TransformException(ioe);
    }
  }

  /**
   * Returns the parameters handed to the filter.
   *
   * @param context the context of the transformation
   * @return the filter parameters
   */
  protected AlgorithmFilterParameters getFilterParameters(XMLCryptoContext context) {
    return new AlgorithmFilterParameters(spec_, nodeMap_, context);
  }

  /**
   * Runs the filter of this algorithm on the data. Octets are parsed into a node-set and a
   * node-set is canonicalized if the filter takes the other kind of data.
   *
   * @param data the input
   * @param context the context of the transformation
   * @return the filter chain, its output is the result
   * @throws TransformException if the filter cannot be applied
   */
  protected FilterChain filter(Data data, XMLCryptoContext context) throws TransformException {
    FilterChain chain = new FilterChain(data);
    try {
      chain.appendFilter(getAlgorithm(), getFilterParameters(context), null, true);
    } catch (FilterException fe) {
      throw new TransformException(fe);
    }
    return chain;
  }

  /**
   * Returns the Transform element held by the parent structure.
   */
  private static Element getTransformElement(XMLStructure parent) {
    return (Element) ((parent instanceof DOMStructure) ? ((DOMStructure) parent).getNode()
        : ((javax.xml.crypto.dom.DOMStructure) parent).getNode());
  }

  /**
   * Returns a marshal context creating nodes in the document of the Transform element.
   */
  private static DOMMarshalContext getMarshalContext(Element transformElement,
      XMLCryptoContext context) {
    return new DOMMarshalContext((context instanceof DOMCryptoContext) ? (DOMCryptoContext) context
        : new iaik.xml.crypto.dom.DOMCryptoContext(), transformElement.getOwnerDocument());
  }

}
