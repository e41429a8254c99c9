package iaik.xml.crypto.alg.cipher;

import iaik.xml.crypto.XSecProvider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * This class is used to provide a JCE compatible interface to cipher objects
 * implementing the iaik.xml.crypto.alg.cipher.Cipher interface. This is a
 * "Proxy Cipher" that invokes real ciphers from different security librarys .
 * 
 * 
 */
public abstract class ProxyCipher extends CipherSpi {
  
  /** The wrapped cipher. */
  protected Cipher cipher_;

  /**
   * Constructs a new instance.
   * 
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws NoSuchPaddingException
   */
  public ProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException,
      NoSuchPaddingException {
    // getCipherName is called from this constructor, before subclass fields are initialized.
    // Overrides must therefore not rely on instance fields; returning a constant is enough.
    String cipherName = getCipherName();
    // Delegation is looked up under "Cipher." plus the transformation. If no provider is
    // configured, the default provider order is used.
    String delProvider = XSecProvider.getDelegationProvider("Cipher." + cipherName);
    if (delProvider != null) {
      this.cipher_ = Cipher.getInstance(cipherName, delProvider);
    } else {
      this.cipher_ = Cipher.getInstance(cipherName);
    }
  }
  
  /**
   * Full transformation string, e.g. "DESede/CBC/PKCS5Padding", used to obtain the delegate
   * cipher.
   */
  protected abstract String getCipherName();
  
  /**
   * Encrypts or decrypts data in a single-part operation, or finishes
   * a multiple-part operation. The data is encrypted or decrypted,
   * depending on how this cipher was initialized.
   *
   * <p>The first <code>inputLen</code> bytes in the <code>input</code>
   * buffer, starting at <code>inputOffset</code> inclusive, and any input
   * bytes that may have been buffered during a previous
   * <code>update</code> operation, are processed, with padding
   * (if requested) being applied.
   * The result is stored in a new buffer.
   *
   * <p>The cipher is reset to its initial state (uninitialized) after this
   * call.
   *
   * @param input the input buffer
   * @param inputOffset the offset in <code>input</code> where the input
   * starts
   * @param inputLen the input length
   *
   * @return the new buffer with the result
   *
   * @exception IllegalStateException if the cipher is in a wrong state
   * (e.g., inited for decryption when encryption is requested)
   * @exception IllegalBlockSizeException if padding has been requested
   * (when encrypting), but the encrypted data has a total length that is not
   * a multiple of the cipher's block size
   * @exception BadPaddingException if this cipher is in
   * decryption mode, and (un)padding has been requested, but the input data
   * does not have proper padding bytes
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
    // A null input finishes using only the data buffered by earlier update calls; offset and
    // length are ignored.
    if(input == null)
      return cipher_.doFinal();
    else
      return cipher_.doFinal(input, inputOffset, inputLen);
  }

  /**
   * Encrypts or decrypts data in a single-part operation, or finishes
   * a multiple-part operation. The data is encrypted or decrypted,
   * depending on how this cipher was initialized.
   *
   * <p>The first <code>inputLen</code> bytes in the <code>input</code>
   * buffer, starting at <code>inputOffset</code> inclusive, and any input
   * bytes that may have been buffered during a previous
   * <code>update</code> operation, are processed, with padding
   * (if requested) being applied.
   * The result is stored in the <code>output</code> buffer.
   *
   * <p>The cipher is reset to its initial state (uninitialized) after this
   * call.
   *
   * @param input the input buffer
   * @param inputOffset the offset in <code>input</code> where the input
   * starts
   * @param inputLen the input length
   * @param output the buffer for the result
   * @param outputOffset the offset in <code>output</code> where the result
   * is stored
   *
   * @return the number of bytes stored in <code>output</code>
   *
   * @exception IllegalStateException if the cipher is in a wrong state
   * (e.g., inited for decryption when encryption is requested)
   * @exception IllegalBlockSizeException if padding has been requested
   * (when encrypting), but the encrypted data has a total length
   * that is not a multiple of the cipher's block size
   * @exception ShortBufferException if the given output buffer is too small
   * to hold the result
   * @exception BadPaddingException if this cipher is in
   * decryption mode, and (un)padding has been requested, but the input data
   * does not have proper padding bytes
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    // A null input writes only the result of previously buffered data, starting at outputOffset.
    if(input == null)
      return cipher_.doFinal(output, outputOffset);
    else
      return cipher_.doFinal(input, inputOffset, inputLen, output, outputOffset);
    
  }

  /**
   * Returns the block size (in bytes) of the wrapped cipher.
   *
   * @return block size
   */
  protected int engineGetBlockSize() {
    // The block size comes from the delegate, so it reflects the transformation returned by
    // getCipherName.
    return cipher_.getBlockSize();
  }

  /**
   * Returns the initialization vector (IV) in a new buffer, or null if the
   * underlying algorithm does not use an IV, or if the IV has not yet been
   * set.
   *
   * @return the initialization vector in a new buffer, or null if the
   * underlying algorithm does not use an IV, or if the IV has not yet
   * been set
   */
  protected byte[] engineGetIV() {
    // The IV is the delegate's, including one the delegate generated itself during encrypt-mode
    // init.
    return cipher_.getIV();
  }

  /**
   * Returns the length in bytes that an output buffer would need to be in
   * order to hold the result of the next <code>update</code> or
   * <code>doFinal</code> operation, given the input length
   * <code>inputLen</code> (in bytes).
   *
   * <p>This call takes into account any unprocessed (buffered) data from a
   * previous <code>update</code> call, padding, and AEAD
   * tagging.
   *
   * <p>The actual output length of the next <code>update</code> or
   * <code>doFinal</code> call may be smaller than the length returned by
   * this method.
   *
   * @param inputLen the input length (in bytes)
   *
   * @return the required output buffer size (in bytes)
   */
  protected int engineGetOutputSize(int inputLen) {
    // The size comes from the delegate, so it accounts for data the delegate has buffered and for
    // its padding.
    return cipher_.getOutputSize(inputLen);
  }

  /**
   * Returns the parameters used with this cipher.
   *
   * @return the parameters used with this cipher, or null if this cipher
   * does not use any parameters.
   */
  protected AlgorithmParameters engineGetParameters() {
    // Parameters the delegate generated during init, such as a random IV, can be read here and
    // passed to a decrypting instance.
    return cipher_.getParameters();
  }

  /**
   * Initializes this cipher with a key, a set of
   * algorithm parameters, and a source of randomness.
   *
   * The cipher is initialized for one of the following four operations:
   * encryption, decryption, key wrapping or key unwrapping, depending
   * on the value of <code>opmode</code>.
   *
   * <p>If this cipher requires any algorithm parameters that cannot be
   * derived from the input parameter <code>params</code>, the cipher
   * must generate the required parameters itself
   * (using provider-specific default or random values).
   * Such a situation is only allowed when encryption is being performed,
   * or when the cipher is being initialized for wrapping a key.
   *
   * <p>If this cipher requires algorithm parameters that cannot be
   * derived from the input parameter <code>params</code>, and the
   * cipher cannot generate them itself
   * (using provider-specific default or random values), an
   * InvalidAlgorithmParameterException must be thrown.
   *
   * @param opmode the operation mode of this cipher
   * @param key the crypto key for the operation mode
   * @param params the AlgorithmParameters (can be null)
   * @param random (can be null)
   *
   * @exception InvalidKeyException if the given key is inappropriate
   * for initializing this cipher, or requires algorithm parameters that
   * cannot be determined from the given <code>params</code>, or if the key
   * has a size of 0 (zero)
   * @exception InvalidAlgorithmParameterException if the given parameters
   * are inappropriate for this cipher, or if this cipher requires
   * algorithm parameters and <code>params</code> is null, or if this
   * cipher requires algorithm parameters that cannot be determined
   * from the given <code>params</code>.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    // All four modes, including WRAP and UNWRAP, are passed through unchanged; the delegate
    // decides what it supports.
    cipher_.init(opmode, key, params, random);
    
  }

  /**
   * Initializes this cipher with a key and a source of randomness.
   *
   * The cipher is initialized for one of the following four operations:
   * encryption, decryption, key wrapping or  key unwrapping, depending
   * on the value of <code>opmode</code>.
   *
   * <p>If this cipher requires algorithm parameters that
   * cannot be derived from the given <code>key</code>, the underlying
   * cipher
   * implementation is supposed to generate the required parameters itself
   * (using provider-specific default or random values). Such a situation is
   * only allowed when encryption is being performed,
   * or when the cipher is being initialized for wrapping a key.
   * In these cases, the cipher will generate the
   * required parameters itself
   * (using provider-specific default or random values).
   * The generated parameters can be retrieved using {@link #engineGetParameters}.
   *
   * <p>If this cipher requires algorithm parameters that
   * cannot be derived from the given <code>key</code>, and the cipher
   * cannot generate them itself, an InvalidKeyException
   * must be thrown.
   *
   * @param opmode the operation mode of this cipher
   * @param key the crypto key for the operation mode
   * @param random (can be null)
   *
   * @exception InvalidKeyException if the given key is inappropriate for
   * initializing this cipher, if this cipher requires
   * algorithm parameters that cannot be determined from the given
   * key, or if the given key has a size of 0 (zero).
   */
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    // With no parameters the delegate chooses its own; in encrypt or wrap mode these can be read
    // back through engineGetParameters.
    cipher_.init(opmode, key, random);
  }
  
  
  /**
   * Initializes this cipher with a key, a set of
   * algorithm parameters, and a source of randomness.
   *
   * The cipher is initialized for one of the following four operations:
   * encryption, decryption, key wrapping or key unwrapping, depending
   * on the value of <code>opmode</code>.
   *
   * <p>If this cipher requires any algorithm parameters that cannot be
   * derived from the input parameter <code>params</code>, the cipher
   * must generate the required parameters itself
   * (using provider-specific default or random values).
   * Such a situation is only allowed when encryption is being performed,
   * or when the cipher is being initialized for wrapping a key.
   *
   * <p>If this cipher requires algorithm parameters that cannot be
   * derived from the input parameter <code>params</code>, and the
   * cipher cannot generate them itself
   * (using provider-specific default or random values), an
   * InvalidAlgorithmParameterException must be thrown.
   *
   * @param opmode the operation mode of this cipher
   * @param key the crypto key for the operation mode
   * @param params the AlgorithmParameters (can be null)
   * @param random (can be null)
   *
   * @exception InvalidKeyException if the given key is inappropriate
   * for initializing this cipher, or requires some algorithm parameters
   * that cannot be determined from the given <code>params</code>,
   * or is null, or the key has a size of 0 (zero)
   * @exception InvalidAlgorithmParameterException if the given parameters
   * are inappropriate for this cipher, or if this cipher requires
   * algorithm parameters and <code>params</code> is null, or if this
   * cipher requires some algorithm parameters that cannot be determined
   * from the given <code>params</code>.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    // The spec is handed to the delegate as is, so the delegate decides which spec types it
    // accepts.
    cipher_.init(opmode, key, params, random);
    
  }
  
  
  /**
   * Sets the mode of this cipher. This implementation does nothing.
   *
   * @param mode the cipher mode
   *
   * @exception NoSuchAlgorithmException if the requested cipher mode does
   * not exist
   */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    
  }

  /**
   * Sets the padding mechanism of this cipher. This implementation does
   * nothing.
   *
   * @param padding the padding mechanism
   *
   * @exception NoSuchPaddingException if the requested padding mechanism
   * does not exist
   */
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    
  }

  /**
   * Unwrap a previously wrapped key.
   *
   * <BR>
   *
   * @param input the key to be unwrapped.
   *
   * @param algorithm the algorithm associated with the wrapped
   * key.
   *
   * @param type the type of the wrapped key.
   * This is one of Cipher.SECRET_KEY,
   * Cipher.PRIVATE_KEY, or Cipher.PUBLIC_KEY.
   *
   * @return the unwrapped key.
   *
   * @exception NoSuchAlgorithmException if no installed providers
   * can create keys of type <code>type</code> for the
   * <code>algorithm</code>.
   *
   * @exception InvalidKeyException if <code>input</code> is not
   * a wrapped key, <code>algorithm</code> does not match the
   * algorithm with which <code>input</code> was wrapped, or
   * <code>type</code> does not match the type with
   * which <code>input</code> was wrapped.
   */
  protected Key engineUnwrap(byte[] input, String algorithm, int type) throws InvalidKeyException, NoSuchAlgorithmException {
    // Unwrapping and key reconstruction are done entirely by the delegate.
    return cipher_.unwrap(input, algorithm, type);
  }

  /**
   * Continues a multiple-part encryption or decryption operation
   * (depending on how this cipher was initialized), processing another data
   * part.
   *
   * <p>The first <code>inputLen</code> bytes in the <code>input</code>
   * buffer, starting at <code>inputOffset</code> inclusive, are processed,
   * and the result is stored in a new buffer.
   *
   * @param input the input buffer
   * @param inputOffset the offset in <code>input</code> where the input
   * starts
   * @param inputLen the input length
   *
   * @return the new buffer with the result
   *
   * @exception IllegalStateException if the cipher is in a wrong state
   * (e.g., inited for decryption when encryption is requested)
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    // Output comes from the delegate and may be shorter than the input, or empty, while a partial
    // block is held back.
    return cipher_.update(input, inputOffset, inputLen);
  }

  /**
   * Continues a multiple-part encryption or decryption operation
   * (depending on how this cipher was initialized), processing another data
   * part.
   *
   * <p>The first <code>inputLen</code> bytes in the <code>input</code>
   * buffer, starting at <code>inputOffset</code> inclusive, are processed,
   * and the result is stored in the <code>output</code> buffer.
   *
   * @param input the input buffer
   * @param inputOffset the offset in <code>input</code> where the input
   * starts
   * @param inputLen the input length
   * @param output the buffer for the result
   * @param outputOffset the offset in <code>output</code> where the result
   * is stored
   *
   * @return the number of bytes stored in <code>output</code>
   *
   * @exception IllegalStateException if the cipher is in a wrong state
   * (e.g., inited for decryption when encryption is requested)
   * @exception ShortBufferException if the given output buffer is too small
   * to hold the result
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
    // The delegate writes directly into output and throws ShortBufferException itself if the space
    // after outputOffset is too small.
    return cipher_.update(input, inputOffset, inputLen, output, outputOffset);
  }
  
  /**
   * Wraps a key. 
   *
   * @param key the key to be wrapped.
   *
   * @return the wrapped key.
   *
   * @exception IllegalStateException if this cipher is in a wrong state
   * (e.g., has not been initialized).
   *
   * @exception InvalidKeyException if the given key cannot be wrapped.
   */
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    // Wrapping is done entirely by the delegate, which must have been initialized in WRAP_MODE.
    return cipher_.wrap(key);
  }

}
