/*
 * Describes a single encryption property with its content, attributes, target and id.
 */
package javax.xml.crypto.enc;

import java.util.List;
import java.util.Map;

import javax.xml.crypto.XMLStructure;

public interface EncryptionProperty extends XMLStructure {
	Map getAttributes();
	List getContent();
	String getId();
	String getTarget();
}
