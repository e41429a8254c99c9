package iaik.xml.crypto.alg.cipher;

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
import java.util.Base64;
import java.util.Iterator;

import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * RSA-OAEP AlgorithmParameterSpi implementation, for the parameters of the
 * key transport algorithm http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p:
 * the OAEPparams and DigestMethod elements.
 *
 */
public class RSAOAEPAlgorithmParameter extends AlgorithmParametersSpi
{
  /**
   * The URI of the digest method. SHA-1 if no DigestMethod is given.
   */
  private String digestMethod_ = "http://www.w3.org/2000/09/xmldsig#sha1";

  /**
   * The OAEPparams, or <code>null</code> if there are none.
   */
  private byte[] oaepParams_;

  /**
   * Returns the XML encoded parameters: an OAEPparams element, omitted if
   * there are no OAEPparams, followed by a DigestMethod element.
   * 
   * @return
   *   The XML encoded parameters.
   * @throws IOException
   *   On encoding errors
   * @see java.security.AlgorithmParametersSpi#engineGetEncoded()
   */
  protected byte[] engineGetEncoded() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Writer out = new OutputStreamWriter(baos, "UTF8");
    if (this.oaepParams_ != null && this.oaepParams_.length > 0) {
      out.write("<OAEPparams xmlns=\"http://www.w3.org/2001/04/xmlenc#\">");
      out.write(Base64.getEncoder().encodeToString(this.oaepParams_) + "</OAEPparams>");
    }
    out.write("<DigestMethod xmlns=\"http://www.w3.org/2000/09/xmldsig#\" Algorithm=\"");
    out.write(this.digestMethod_ + "\"/>");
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
   *   The algorithm parameters as {@link RSAOAEPParameterSpec}
   * @throws InvalidParameterSpecException
   *   If the algorithm parameters cannot be returned in the specified class
   * @see java.security.AlgorithmParametersSpi#engineGetParameterSpec(java.lang.Class)
   */
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass)
      throws InvalidParameterSpecException {
    // Covers RSAOAEPParameterSpec, EncryptionMethodParameterSpec and AlgorithmParameterSpec.
    if (paramSpecClass.isAssignableFrom(RSAOAEPParameterSpec.class)) {
      return new RSAOAEPParameterSpec(this.digestMethod_, this.oaepParams_);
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
   *   If the specified spec is not a {@link RSAOAEPParameterSpec}
   * @see java.security.AlgorithmParametersSpi#engineInit(java.security.spec.AlgorithmParameterSpec)
   */
  protected void engineInit(AlgorithmParameterSpec paramSpec)
      throws InvalidParameterSpecException {
    if (paramSpec instanceof RSAOAEPParameterSpec) {
      this.digestMethod_ = ((RSAOAEPParameterSpec) paramSpec).getDigestMethod();
      this.oaepParams_ = ((RSAOAEPParameterSpec) paramSpec).getOAEPparams();
    } else {
      throw new InvalidParameterSpecException();
    }
  }

  /**
   * Imports the XML encoded parameters: the OAEPparams and DigestMethod
   * elements, possibly among other sibling elements.
   * 
   * @param params 
   *   The XML encoded parameters
   * @throws IOException
   *   If the input is not valid XML encoded RSA-OAEP parameters.
   * 
   * @see java.security.AlgorithmParametersSpi#engineInit(byte[])
   */
  protected void engineInit(byte[] params) throws IOException {
    //first, we try to construct a node tree for the encoded parameters
    ByteArrayInputStream bais = new ByteArrayInputStream(params);
    OctetStreamData data = new OctetStreamData(bais);
    FilterChain chain = new FilterChain(data);
    try {
      // The replace filter wraps the sibling elements in a Dummy element, which the parse filter
      // turns into the document element.
      chain.appendFilter("http://uri.sic.st/ixsil/filter#replace", null, null, false);
      chain.appendFilter("http://uri.sic.st/ixsil/filter#parse", null, null, false);
    } catch (FilterException e) {
      throw new IOException("Failed to unmarshal RSA-OAEP parameters."
          + e.getMessage());
    }
    Iterator i = ((NodeSetData) chain.getOutput()).iterator();
    if (!i.hasNext()) {
      throw new IOException("Failed to unmarshal RSA-OAEP parameters.");
    }
    Node root = ((Node) i.next()).getOwnerDocument().getDocumentElement();
    //now we search for the OAEPparams and DigestMethod elements among the children of the document element
    Element oaepParamsElem = null;
    for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if ("http://www.w3.org/2001/04/xmlenc#".equals(node.getNamespaceURI())
            && "OAEPparams".equals(node.getLocalName())) {
          oaepParamsElem = (Element) node;
        } else if ("http://www.w3.org/2000/09/xmldsig#".equals(node.getNamespaceURI())
            && "DigestMethod".equals(node.getLocalName())) {
          this.digestMethod_ = ((Element) node).getAttributeNS(null, "Algorithm");
        }
      }
    }
    //terminate the filter chain
    try {
      chain.doFinal();
    } catch (ProcessingException e) {
      throw new IOException("Failed to unmarshal RSA-OAEP parameters."
          + e.getMessage());
    }
    if (oaepParamsElem != null) {
      try {
        this.oaepParams_ = Base64.getMimeDecoder().decode(
            DOMUtils.getAllTextFromChildren(oaepParamsElem));
      } catch (IllegalArgumentException ex) {
        //just reuse the message from the decoder
        throw new IOException(ex.getMessage());
      }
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
    StringBuffer buf = new StringBuffer(super.toString());
    buf.append("DigestMethod=").append(this.digestMethod_);
    if (this.oaepParams_ != null) {
      buf.append(", OAEPparams=").append(Base64.getEncoder().encodeToString(this.oaepParams_));
    }
    return buf.toString();
  }

}
