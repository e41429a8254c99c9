package javax.xml.crypto.enc;

import javax.xml.crypto.XMLStructure;

/**
 * The CipherData of an EncryptedType, which holds the cipher text either as a CipherValue or as a
 * CipherReference.
 */
public interface CipherData extends XMLStructure {
}
