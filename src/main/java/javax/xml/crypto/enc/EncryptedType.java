/*
 * Declares the common shape of XML Encryption elements. It bundles the cipher data, encryption
 * method, key info, properties and descriptive attributes. Callers drive the actual work through
 * encrypt and decrypt, each with its own context object.
 */
package javax.xml.crypto.enc;

import java.io.InputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

public interface EncryptedType extends XMLStructure {
	
	String XMLNS = "http://www.w3.org/2001/04/xmlenc#";
	/**
	 * These two URIs are the XML Encryption Type values for content-only and whole-element
	 * encryption.
	 */
	String CONTENT = "http://www.w3.org/2001/04/xmlenc#Content";
	String ELEMENT = "http://www.w3.org/2001/04/xmlenc#Element";
	
	InputStream decrypt(XMLDecryptContext decryptContext) throws XMLEncryptionException;
	void encrypt(XMLEncryptContext encryptContext) throws XMLEncryptionException, MarshalException;
	CipherData getCipherData();
	InputStream getCipherText() throws IllegalStateException;
	String getEncoding();
	EncryptionMethod getEncryptionMethod();
	EncryptionProperties getEncryptionProperties();
	String getId();
	KeyInfo getKeyInfo();
	String getMimeType();
	ToBeEncrypted getToBeEncrypted();
	String getType();
}
