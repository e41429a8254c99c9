/*
 * Wraps a key that is about to be encrypted, along with optional type, MIME type and encoding
 * strings that the getters return unchanged.
 */
package javax.xml.crypto.enc;

import java.security.Key;

public class ToBeEncryptedKey implements ToBeEncrypted {
  
  private String encoding_;
  
  private String mimeType_;
  
  private String type_;
  
  private Key key_;
  
  /**
   * This form leaves type, MIME type and encoding null.
   */
  public ToBeEncryptedKey(Key key) {
    // Only the key is mandatory. The descriptive strings may be null in either constructor.
    if (key == null)
      throw new NullPointerException("Argument 'key' must not be null."); 
    this.key_ = key;
  }
  
  public ToBeEncryptedKey(Key key, String type, String mimeType, String encoding) {
    if (key == null)
      throw new NullPointerException("Argument 'key' must not be null."); 
    this.key_ = key;
    this.type_ = type;
    this.mimeType_ = mimeType;
    this.encoding_ = encoding;
  }
  	
  public String getEncoding() { return this.encoding_; }
 
  public Key getKey() { return this.key_; }
  
  public String getMimeType() { return this.mimeType_; }
  
  public String getType() { return this.type_; }
}
