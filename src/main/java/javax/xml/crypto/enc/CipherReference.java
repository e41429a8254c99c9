package javax.xml.crypto.enc;

import javax.xml.crypto.URIReference;
import javax.xml.crypto.XMLStructure;

/**
 * A CipherReference element: the URI of cipher text held outside the EncryptedType.
 */
public interface CipherReference extends URIReference, XMLStructure {
}
