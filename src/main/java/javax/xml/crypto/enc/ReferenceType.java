package javax.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.URIReference;
import javax.xml.crypto.XMLStructure;

/**
 * An entry of a ReferenceList: a URI reference plus optional child content.
 */
public interface ReferenceType extends URIReference, XMLStructure {
	List getContent();
}
