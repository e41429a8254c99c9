package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The RetrievalMethod element: a reference with a URI, a type and transforms that points at key
 * information held elsewhere.
 */
public class RetrievalMethodImpl extends ReferenceType implements RetrievalMethod
{

  public static final String TYPE_RAW_X509_CERTIFICATE = "http://www.w3.org/2000/09/xmldsig#rawX509Certificate";

  public static final String TYPE_ENCRYPTEDKEY_ = "http://www.w3.org/2001/04/xmlenc#EncryptedKey";

  /**
   * Unmarshales this RetrievalMethod object of the passed element
   * @param context The marshaling context.
   * @param retrievalMethodElement The element holding the necessary information.
   * @throws MarshalException If something went wrong while parsing the XML.
   */
  public RetrievalMethodImpl (DOMMarshalContext context,
      Node retrievalMethodElement) throws MarshalException
  {
    super (retrievalMethodElement);

    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null.");

    unmarshal (context);
    // A URI is required; an element without one is rejected.
    if (uri_ == null) {
      throw new MarshalException("The content of element '" + retrievalMethodElement + "' is not complete.");
    }
  }

  /**
   * Creates a RetrievalMethod object with the passed content.
   * @param uri The URI of the referenced element.
   * @param type The type of the referenced node.
   * @param transforms A list of transform elements.
   * @throws NullPointerException If the passed URI is null.
   */
  public RetrievalMethodImpl (String uri, String type, List transforms)
  {
    super (uri, transforms, type, null);
    if (uri == null)
      throw new NullPointerException("The argument 'uri' must not be null.");
  }

  public Data dereference (XMLCryptoContext xmlctx)
      throws URIReferenceException
  {
    List allNSDeclarations = null;
    Element rootElement = null;

    // Only same-document references (empty or fragment URI) on a parsed element take this step.
    // For all others, node_ is null or the URI is external, and the data is returned unchanged.
    if ((uri_.isEmpty () || uri_.isReference ()) && (node_ != null)) {
      rootElement = node_.getOwnerDocument ().getDocumentElement ();
      // Distribute the namespace declarations of the document to which
      // this Reference belongs to.
      allNSDeclarations = DOMUtils.distributeNSDeclarations (rootElement);
    }

    Data data;
    try {
      data = super.dereference (xmlctx);
    } catch (TransformException e) {
      // A failed dereference leaves the document as it was, too.
      if (allNSDeclarations != null)
        DOMUtils.withdrawDistributedNSDeclarations (rootElement, allNSDeclarations);
      throw new URIReferenceException (e.getMessage (), e);
    } catch (URIReferenceException e) {
      if (allNSDeclarations != null)
        DOMUtils.withdrawDistributedNSDeclarations (rootElement, allNSDeclarations);
      throw e;
    }

    if (allNSDeclarations != null) {
      Data refData = null;

      // Check whether the data object's type is an OctetStream
      if (data instanceof OctetStreamData) {
        try {
          // The stream is read in full while the distributed declarations are still in place. They
          // are withdrawn on success and on read failure alike, so the document is left as it was.
          InputStream in = ((OctetStreamData) data).getOctetStream ();

          // Put data objects content into a byte array
          ByteArrayOutputStream octetBuffer = new ByteArrayOutputStream ();
          byte[] buffer = new byte[1024];
          int read = in.read (buffer);
          while (read != -1) {
            octetBuffer.write (buffer, 0, read);
            read = in.read (buffer);
          }

          // Withdraw namespace declarations so that the document is as it was before.
          DOMUtils.withdrawDistributedNSDeclarations (rootElement, allNSDeclarations);
          // The result is a fresh stream over the buffered bytes, so it stays readable after the
          // source stream has been consumed.
          refData = new OctetStreamData(new ByteArrayInputStream(octetBuffer.toByteArray()));
        } catch (IOException e) {
          DOMUtils.withdrawDistributedNSDeclarations (rootElement, allNSDeclarations);
          throw new URIReferenceException(e.getMessage(), e);
        }

        // Otherwise the data object's type is a NodeSet
      } else {
        // Get the first Element in the NodeSet
        Iterator iterator = ((DOMNodeSetData) data).iterator ();
        Element elementNode = null;
        // Any data that is not an octet stream is treated as a DOM node set. Only its first
        // element node is returned, as a one-element node set, and a set without elements fails.
        while ((iterator.hasNext ()) && (elementNode == null))
        {
          Node currentNode = (Node) iterator.next ();
          if (currentNode.getNodeType () == Node.ELEMENT_NODE)
            elementNode = (Element) currentNode;
        }

        if (elementNode != null) {
          refData = new DOMNodeSetData (Collections.nCopies (1, elementNode).iterator ());
        } else {
          throw new URIReferenceException("Failed to dereferencing an XML element from this RetrievalMethod.");
        }
      }

      return refData;    } else {
      return data;
    }
  }

  public String getLocalName ()
  {
    return "RetrievalMethod";
  }

  public String getNamespace ()
  {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

}
