/*
 * Applies an XSLT stylesheet to an octet-stream input. init checks in turn that the input is
 * OctetStreamData, that the parameters are AlgorithmFilterParameters, that their spec is an
 * XSLTTransformParameterSpec, and that the stylesheet is a DOMStructure. It then compiles a
 * Transformer with secure processing turned on and a URI resolver built from the crypto context.
 * Output is a DeferredInputStream given this filter as its InputStreamProvider, and getInputStream
 * produces the transformed bytes. getOutput only works after init has completed.
 */
package iaik.xml.filter.impl.dsig;

import iaik.xml.filter.AlgorithmFilterParameters;
import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.Filter;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterParameters;
import iaik.xml.filter.ProcessingException;
import iaik.xml.filter.impl.DeferredInputStream;
import iaik.xml.filter.impl.InputStreamProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XSLTFilter implements Filter, InputStreamProvider {

  /**
   * Compiled from the stylesheet in init, and null until that succeeds.
   */
  Transformer transformer_;
  /**
   * The octet stream taken from the input Data, read as the transformation source.
   */
  InputStream inputStream_;
  /**
   * Set only at the end of a successful init, so getOutput uses null here as its not-initialized
   * test.
   */
  Data output_;
  ErrorHandler errorHandler_;

  FilterParameters filterParameters_;
  final static String filterType_ =
    "http://www.w3.org/TR/1999/REC-xslt-19991116";

  /**
   * Reports no features by returning null, not an empty list.
   */
  public List getFeatures() {
    return null;
  }

  public FilterParameters getFilterParameters() {
    return filterParameters_;
  }

  public String getFilterType() {
    return filterType_;
  }

  /**
   * Runs the whole transformation into memory before returning, so the returned stream holds the
   * complete result.
   */
  public InputStream getInputStream ()
    throws IOException
  {
    StreamSource source = new StreamSource(inputStream_);

    // transform into a buffer and hand the result out as an InputStream
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StreamResult result = new StreamResult(out);

    try {
      transformer_.transform(source, result);
    } catch (TransformerException e) {
      // The failure is reported only when a handler is set, and in either case the bytes written
      // to the buffer so far are still returned.
      if (errorHandler_ != null) {
        ProcessingException pex =
          new ProcessingException(
            "XSL transformation failed. " + e.getMessage(), e, this);
        errorHandler_.error(pex);
      }
    }
    return new ByteArrayInputStream(out.toByteArray());
  }

  public Data getOutput()
    throws FilterException
  {
    if (output_ == null) {
      throw new FilterException("Filter hasn't been initialized.");
    }
    return output_;
  }

  /**
   *  @param data The Data to be filtered. Note: at the moment only
   *  OctetStreams are allowed to be filtered by a XSLTFilter.
   *  @param filterParameters Parameter object appropriate for the
   *  specified Filter type.
   *  @param errorHandler The implementing class should report all
   *  occurring errors to this callback.
   *  @throws FilterException If data is not an OctetStream or the
   *  parameters or stylesheet are not appropriate for this filter.
   */
  public void init(Data data, FilterParameters filterParameters,
      ErrorHandler errorHandler)
    throws FilterException
  {
    // Both are stored before any type check, so they stay set even when init then throws.
    errorHandler_ = errorHandler;
    filterParameters_ = filterParameters;

    if (data instanceof OctetStreamData) {
      inputStream_ = ((OctetStreamData) data).getOctetStream();
    } else {
      throw new FilterException("Filter "
          + XSLTFilter.class.getName()
          + " supports "
          + OctetStreamData.class.getName()
          + " as input only.");
    }


    // Each rejected case below throws FilterException and leaves transformer_ and output_ as they
    // were.
    if (filterParameters instanceof AlgorithmFilterParameters) {

      AlgorithmParameterSpec params =
        ((AlgorithmFilterParameters)filterParameters).getAlgorithmParameterSpec();

      XMLCryptoContext context =
        ((AlgorithmFilterParameters)filterParameters).getContext();

      if (!(params instanceof XSLTTransformParameterSpec)) {
        throw new FilterException("AlgorithmParameterSpec '"
            + filterParameters
            + "' is not appropriate for filter "
            + XSLTFilter.class.getName()
            + ", "
            + XSLTTransformParameterSpec.class.getName()
            + " expected.");
      }

      XSLTTransformParameterSpec paramSpec =
        (XSLTTransformParameterSpec) params;

      if (paramSpec.getStylesheet() instanceof DOMStructure) {

        DOMStructure struct = (DOMStructure) paramSpec.getStylesheet();

        DOMSource source = new DOMSource(struct.getNode());

        // One resolver instance serves the factory and the transformer, and both use the context's
        // dereferencer and the stylesheet's owner document.
        URIResolverImpl resolver =
          new URIResolverImpl(
              context.getURIDereferencer(),
              context,
              struct.getNode().getOwnerDocument()
              );

        TransformerFactory transFactory = TransformerFactory.newInstance();

        // The factory's resolver handles xsl:include and xsl:import while the stylesheet compiles,
        // and the transformer's resolver set below handles document() calls during transformation.
        transFactory.setURIResolver(resolver);

        try {
          // The feature must be set before newTransformer for it to apply to the compiled
          // transformer, and a factory that does not support it throws here and ends up as a
          // FilterException.
          transFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
          transformer_ = transFactory.newTransformer(source);
        } catch (TransformerConfigurationException e) {
          throw new FilterException("Failed to process stylesheet. " + e.getMessage(), e);
        }

        transformer_.setURIResolver(resolver);

        // The default listener only prints a fatal error, such as a terminating xsl:message; thrown
        // from transform, it reaches the error handler.
        final ErrorListener listener = transformer_.getErrorListener();
        transformer_.setErrorListener(new ErrorListener() {
          public void warning(TransformerException e) throws TransformerException {
            listener.warning(e);
          }
          public void error(TransformerException e) throws TransformerException {
            listener.error(e);
          }
          public void fatalError(TransformerException e) throws TransformerException {
            throw e;
          }
        });

        // The transform itself does not run here; getInputStream performs it when the deferred
        // stream asks this provider for its data.
        output_ = new OctetStreamData(new DeferredInputStream( this ));

      } else {
        throw new FilterException("Stylesheet '"
            + paramSpec.getStylesheet()
            + "' is not appropriate for filter "
            + XSLTFilter.class.getName()
            + ", "
            + DOMStructure.class.getName()
            + " expected.");
      }

    } else {
      throw new FilterException("FilterParameters '"
          + filterParameters
          + "' are not appropriate for filter "
          + XSLTFilter.class.getName()
          + ", "
          + AlgorithmFilterParameters.class.getName()
          + " expected.");
    }

  }
}
