package javax.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * An EncryptionProperties element: a list of EncryptionProperty and an optional Id.
 */
public interface EncryptionProperties extends XMLStructure {
	String getId();
	List getProperties();
}
