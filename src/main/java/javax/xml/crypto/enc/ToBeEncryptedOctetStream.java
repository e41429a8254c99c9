/*
 * Wraps a raw byte stream as a payload awaiting encryption, with optional descriptive strings. It
 * keeps a reference to the caller's stream and does not read or copy it.
 */
package javax.xml.crypto.enc;

import java.io.InputStream;

public class ToBeEncryptedOctetStream implements ToBeEncrypted {
	   
	  private String encoding_;
	  
	  private String mimeType_;
	  
	  private String type_;
	  
	  private InputStream inputStream_;
	  
	  /**
	   * This form leaves type, MIME type and encoding null.
	   */
	  public ToBeEncryptedOctetStream(InputStream inputStream) {
	    if (inputStream == null)
	      throw new NullPointerException("Argument 'inputStream' must not be null."); 
	    this.inputStream_ = inputStream;
	  }
	  
	  public ToBeEncryptedOctetStream(InputStream inputStream, String type, String mimeType, String encoding) {
	    if (inputStream == null)
	      throw new NullPointerException("Argument 'inputStream' must not be null."); 
	    this.inputStream_ = inputStream;
	    this.type_ = type;
	    this.mimeType_ = mimeType;
	    this.encoding_ = encoding;
	  }

		public String getEncoding() { return this.encoding_; }
	 
	  /**
	   * Returns the same stream that was passed in. Anything that reads it consumes it for every
	   * other holder of the reference.
	   */
	  public InputStream getInputStream() { return this.inputStream_; }
	  
	  public String getMimeType() { return this.mimeType_; }
	  
	  public String getType() { return this.type_; }
	}
