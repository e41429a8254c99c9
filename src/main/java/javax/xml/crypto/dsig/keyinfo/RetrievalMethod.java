/*
 * Describes a key-info element that points to key material by URI, which callers resolve through
 * dereference with a crypto context, optionally applying the listed transforms.
 */
package javax.xml.crypto.dsig.keyinfo;

import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;

public interface RetrievalMethod extends URIReference, XMLStructure {
  Data dereference(XMLCryptoContext xmlcryptocontext) throws URIReferenceException;
  
  List getTransforms();
  
  String getURI();
}
