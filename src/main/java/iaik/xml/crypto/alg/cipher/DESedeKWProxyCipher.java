package iaik.xml.crypto.alg.cipher;

import iaik.security.cipher.DESKeyGenerator;
import iaik.security.md.SHA;
import iaik.security.random.SHA1Random;
import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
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
import javax.crypto.spec.IvParameterSpec;

/**
 * This class is used to provide a JCE compatible interface to cipher objects
 * implementing the DESedeKWCipher interface. This is a "Proxy Cipher" that
 * invokes real ciphers from different security librarys .
 * 
 * 
 */
public class DESedeKWProxyCipher extends CipherSpi {

  /** Fixed IV used for the second encryption step of the CMS Triple-DES key wrap. */
  public static final byte[] CMS_KEY_WRAP_IV = new byte[] { 0x4A, (byte) 0xDD, (byte) 0xA2, 0x2C, 0x79, (byte) 0xE8,
                                                             0x21, 0x05 };

  /** CMS key checksum length. */
  public final int CKS_LENGTH = 8;


  /** Buffer for input data. */
  protected ByteArrayOutputStream buffer_;

  /** The wrapped cipher. */
  protected Cipher cipher1_;

  /**
   * Second CBC pass. For wrapping it is initialized in engineInit with CMS_KEY_WRAP_IV. For
   * unwrapping it is initialized in engineDoFinal with the IV recovered from the data.
   */
  protected Cipher cipher2_;


  /** SecureRandom. */
  protected SecureRandom secureRandom_;

  /** The opmode this proxy is initialized.*/
  protected int opmode_;
  
  /** The key this cipher is initialized.*/
  protected Key key_;
  
  /**
   * Constructs a new instance.
   * 
   * @exception NoSuchAlgorithmException
   * @exception NoSuchProviderException
   * @exception NoSuchPaddingException 
   */
  public DESedeKWProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    // The delegation provider is looked up under the bare transformation name. When none is
    // configured, the default provider order is used.
    String delProvider = XSecProvider.getDelegationProvider("DESede/CBC/NoPadding");
    if (delProvider != null) {
      // Two separate CBC instances are needed because wrapping runs two encryption passes with
      // different IVs. Each instance keeps its own IV state.
      this.cipher1_ = Cipher.getInstance("DESede/CBC/NoPadding", delProvider);
      this.cipher2_ = Cipher.getInstance("DESede/CBC/NoPadding", delProvider);
    } else {
      this.cipher1_ = Cipher.getInstance("DESede/CBC/NoPadding");
      this.cipher2_ = Cipher.getInstance("DESede/CBC/NoPadding");
    }

    // This is the fallback source for the random wrapping IV when init is given a null
    // SecureRandom.
    this.secureRandom_ = new SHA1Random();
    
    // Holds data passed to update; doFinal reads it back in every mode.
    this.buffer_ = new ByteArrayOutputStream();
  }

  /**
   * Computes the CMS key checksum from the SHA-1 digest of the key.
   * 
   * @param key
   *          Content encryption key.
   * @param dst
   *          Array in which the checksum is returned.
   * @param offset
   *          Where to store the computed checksum.
   * @param length
   *          Number of bytes to copy.
   * @throws IndexOutOfBoundsException
   *           If more than 20 bytes are requested.
   */
  private void cmsKeyCheckSum(byte[] key, byte[] dst, int offset, int length) {
    // Any negative length falls back to the 8-byte CMS checksum length.
    if (length < 0) {
      length = CKS_LENGTH;
    }
    // A SHA-1 digest has only 20 bytes, so no larger slice can be copied.
    if (length > 20) {
      throw new IndexOutOfBoundsException("Only 20 bytes available from SHA-1!");
    }
    MessageDigest sha1 = new SHA();
    byte[] digest = sha1.digest(key);
    // The checksum is the leading length bytes of SHA-1(key). For example, with length 8 it is
    // digest[0..7], written to dst[offset..offset+7].
    System.arraycopy(digest, 0, dst, offset, length);
  }
  
  /**
   * Finishes a multiple-part encryption or decryption operation
   * (depending on the value of opmode that was passed to the ciphers init
   * method), and processes the last data part.
   * 
   * <BR>
   * All input is processed, and some output is written to another buffer
   * <B>output</B> .
   * 
   * @param input
   *          the input buffer
   * @param inputOffset
   *          the offset in <B>input</B> where the input starts
   * @param inputLen
   *          the input length
   * @param output
   *          the buffer for the result
   * @param outputOffset
   *          the offset in <B>output</B> where the result is stored
   * @return the number of bytes stored in <B>output</B>
   * @exception ShortBufferException
   *              if the given output buffer is too small to hold the result
   * @exception IllegalStateException
   *              if the cipher is in a wrong state (e.g., inited for
   *              decrypting when trying to encrypt)
   * @exception IllegalBlockSizeException
   *              if the overall input size is wrong (e.g., it is missing
   *              padding, when using algorithm in padding mode NOPADDING)
   * @exception BadPaddingException
   *             if this cipher is in decryption mode, and (un)padding has
   *             been requested, but the input data does not have the
   *             proper padding bytes
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
                              int outputOffset) throws ShortBufferException, IllegalBlockSizeException,
                              BadPaddingException {
    // This form derives from the array-returning doFinal. A null result writes nothing and reports
    // 0 bytes.
    byte[] outputData;

    outputData = engineDoFinal(input, inputOffset, inputLen);
    if (outputData == null) {
      return 0;
    }
    // The whole result must fit after outputOffset. Nothing is copied if it doesn't.
    if (outputData.length > (output.length - outputOffset)) {
      throw new ShortBufferException();
    }
    System.arraycopy(outputData, 0, output, outputOffset, outputData.length);
    return outputData.length;
  }

  /**
   * Finishes a multiple-part encryption or decryption operation
   * (depending on the value of opmode that was passed to the ciphers init
   * method), and processes the last data part.
   * 
   * <BR>
   * All input is processed, and some output is returned
   * 
   * @param input
   *          the input buffer
   * @param inputOffset
   *          the offset in <B>input</B> where the input starts
   * @param inputLen
   *          the input length
   *          @exception IllegalStateException
   *              if the cipher is in a wrong state (e.g., inited for
   *              decrypting when trying to encrypt)
   * @return the result as a new buffer
   * @exception IllegalBlockSizeException
   *              if the overall input size is wrong (e.g., it is missing
   *              padding, when using algorithm in padding mode NOPADDING)
   * @exception BadPaddingException
   *             if this cipher is in decryption mode, and (un)padding has
   *             been requested, but the input data does not have the
   *             proper padding bytes
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                          throws IllegalBlockSizeException, BadPaddingException {
    // Wire format for a 24-byte key is 40 bytes. Wrapping builds key(24) + checksum(8) = 32 bytes,
    // prepends the 8-byte IV to the CBC output for 40, reverses them, then encrypts again under
    // the fixed IV.
    byte[] data;
    byte[] result;
    // The data is processed by DESede with NoPadding, so the total length must be a whole number
    // of 8-byte blocks.
    if (input == null && buffer_.size() == 0 || (buffer_.size() + inputLen) % 8 != 0) {
      throw new IllegalBlockSizeException();
    }
    byte[] cek;
    //the key, or the wrapped key, may have been buffered by previous updates
    if (buffer_.size() == 0 && inputOffset == 0 && inputLen == input.length) {
      cek = input;
    } else {
      if (buffer_.size() == 0) {
        cek = new byte[inputLen];
        System.arraycopy(input, inputOffset, cek, 0, inputLen);
      } else {
        // Buffered update data comes first and this call's input, if any, is appended. The buffer
        // is reset so the next operation starts empty.
        if (input != null) {
          buffer_.write(input, inputOffset, inputLen);
        }
        cek = buffer_.toByteArray();
        buffer_.reset();
      }
    }

    // Any mode other than ENCRYPT_MODE or WRAP_MODE takes the unwrap path. This includes
    // DECRYPT_MODE and UNWRAP_MODE.
    if(opmode_ != Cipher.ENCRYPT_MODE && opmode_ != Cipher.WRAP_MODE) {
      // First unwrap step: decrypt under the fixed IV that cipher1_ was initialized with. For a
      // 40-byte input this yields 40 bytes.
      data = cipher1_.doFinal(cek);
      //RFC3217, Section 2.1:
      //split  CMS_Wrapped_Keymaterial into IV and CEK_Wrapped_Keymaterial
      // IV is first 8 bytes, CEK_Wrapped_Keymaterial the res.

      //reverse array, to get CMS_Wrapped_Keymaterial
      CryptoUtils.reverseArray(data, 0, data.length);

      // After reversal the first 8 bytes are the IV of the inner encryption. The rest is the inner
      // ciphertext, e.g. 40 - 8 = 32 bytes.
      byte[] iv = new byte[8];
      byte[] wrappedData = new byte[data.length - iv.length];
      System.arraycopy(data, 0, iv, 0, iv.length);
      System.arraycopy(data, iv.length, wrappedData, 0, wrappedData.length);

      //RFC3217, Section 2.2:
      //decrypt with key and iv
      try {
        // cipher2_ is initialized here rather than in engineInit, because the inner IV only
        // becomes known after the first decryption.
        cipher2_.init(Cipher.DECRYPT_MODE, key_, new IvParameterSpec(iv));
      }
      catch (InvalidAlgorithmParameterException ex) {
        // This doFinal signature cannot declare these checked exceptions, so they are rethrown
        // unchecked with only their message.
        throw new RuntimeException(ex.getMessage());
      }
      catch (InvalidKeyException ex) {
        throw new RuntimeException(ex.getMessage());
      }
      //RFC3217, Section 2.3:
      byte[] cks = cipher2_.doFinal(wrappedData);

      //RFC3217, Section 2.4:
      //split TripleDESkeyData + CKS
      byte[] tripleDESkey = new byte[cks.length - CKS_LENGTH];
      // The last 8 bytes are the checksum. The bytes before them are the key, e.g. 32 - 8 = 24 key
      // bytes.
      System.arraycopy(cks, 0, tripleDESkey, 0, tripleDESkey.length);

      //RFC3217:
      //integrity checksum of key
      byte[] checksum = wrappedData; //reuse
      // wrappedData is no longer needed and is at least 8 bytes long here, so its first 8 bytes
      // hold the recomputed checksum.
      cmsKeyCheckSum(tripleDESkey, checksum, 0, CKS_LENGTH);

      //compare integrity checksums
      if (!CryptoUtils.equalsBlock(checksum, 0, cks, tripleDESkey.length, CKS_LENGTH)) {
        // A checksum mismatch is reported as BadPaddingException. engineUnwrap turns this into
        // InvalidKeyException.
        throw new BadPaddingException("Could not unwrap key: CMS checksum error!");
      }
      // Intermediate buffers are passed to CriticalObject.destroy only after the checksum has
      // matched. The returned key array is not passed.
      CriticalObject.destroy(iv);
      CriticalObject.destroy(checksum);
      CriticalObject.destroy(cks);                      
      result = tripleDESkey;
    }else{
      // Key followed by its 8-byte checksum, e.g. 24 + 8 = 32 bytes. This is always a multiple of
      // 8 because the key length is.
      byte[] workarray = new byte[cek.length + CKS_LENGTH];
      System.arraycopy(cek, 0, workarray, 0, cek.length);
      cmsKeyCheckSum(cek, workarray, cek.length, CKS_LENGTH);

      byte[] tmp = cipher1_.doFinal(workarray);
      // The IV of the first pass is the random or caller-supplied one set in engineInit. It is
      // carried in the output so unwrap can recover it.
      byte[] iv = cipher1_.getIV();
      // IV first, then ciphertext, e.g. 8 + 32 = 40 bytes.
      byte[] keyMaterial = new byte[tmp.length + iv.length];
      System.arraycopy(iv, 0, keyMaterial, 0, iv.length);
      System.arraycopy(tmp, 0, keyMaterial, iv.length, tmp.length);
      //reverse array to get CMS_Wrapped_Keymaterial
      CryptoUtils.reverseArray(keyMaterial, 0, keyMaterial.length);

      // Second pass under CMS_KEY_WRAP_IV. The output has the same length as keyMaterial, because
      // 40 is a multiple of 8 and no padding is added.
      result = cipher2_.doFinal(keyMaterial);             
      // The caller's own input array is left as it is.
      if (cek != input) {
        CriticalObject.destroy(cek);
      }
      CriticalObject.destroy(workarray);
      CriticalObject.destroy(tmp);
    }    
    return result;
  }
  
  /**
   * Returns the block size (in bytes). This method is used for
   * non-stream ciphers. This implementation always returns a value of zero.
   * 
   * @return block size
   */
  protected int engineGetBlockSize() {
    // A value of zero tells callers not to size output buffers from this. The array-returning
    // doFinal gives the exact result length.
    return 0;
  }

  /**
   * Returns the initialization vector (IV) in a new buffer, or null if the
   * underlying algorithm does not use an IV, or if the IV has not yet been
   * set..
   * 
   * @return the initialization vector in a new buffer, or null if the
   *         underlying algorithm does not use an IV, or if the IV has not
   *         yet been set
   */
  protected byte[] engineGetIV() {
    // After wrap-mode init this is the random or given inner IV. After unwrap-mode init it is the
    // fixed CMS_KEY_WRAP_IV.
    return cipher1_.getIV();
  }
  
  /**
   * Returns the key size of the given key object in number of bits. 
   * @param key
   * @return the key size
   * @throws InvalidKeyException
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    // Fixed at 3 x 56 effective bits for every key; the key argument is not inspected.
    return 168;
  }

  /**
   * Returns the length in bytes that an output buffer would need to be in
   * order to hold the result of the next <B>update()</B> or
   * <B>doFinal()</B> operation, given the input length
   * <B>inputLen</B> (in bytes). This implementation always returns zero.
   * 
   * @param inputLen
   *          the input length (in bytes)
   * @return zero
   */
  protected int engineGetOutputSize(int inputLen) {
    // Zero here means callers must use the array-returning doFinal to learn the output length.
    return 0;
  }

  /**
   * Returns the parameters used with this cipher, or null if this cipher
   * does not use any parameters.
   * 
   * @return the parameters used with this cipher, or null if this cipher
   *         does not use any parameters.
   * 
   */
  protected AlgorithmParameters engineGetParameters() {
    // No parameters are returned, even though wrapping uses a random inner IV. That IV is only
    // available through getIV.
    return null;
  }
  
  
  /**
   * Initializes this cipher with a key, a set of algorithm parameters, and a
   * source of randomness, and loads it with a (new) initialization vector.
   * 
   * <p>
   * The cipher is initialized for one of the following four operations:
   * encryption, decryption, key wrapping or key unwrapping, depending on the
   * value of <B>opmode</B>.
   * 
   * <p>
   * No algorithm parameters are supported; <B>params</B> must be null.
   * 
   * @param opmode
   *          the operation mode of this cipher (this is one of the
   *          following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or
   *          UNWRAP_MODE)
   * @param key
   *          the key
   * @param params
   *          the algorithm parameters
   * @param random
   *          the source of randomness
   * @exception InvalidKeyException
   *              if the given key is inappropriate for initializing this
   *              cipher
   * @exception InvalidAlgorithmParameterException
   *              if <B>params</B> is not null
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                            SecureRandom random) throws InvalidKeyException,
                            InvalidAlgorithmParameterException {
    // The original mode and key are stored before params is checked, so a rejected call still
    // replaces them.
    opmode_ = opmode;
    key_ = key;
    if(params != null)
      throw new InvalidAlgorithmParameterException("AlgorithmParameters '"+params.getClass()+"' not supported.");
    // WRAP and UNWRAP are mapped to ENCRYPT and DECRYPT for the underlying CBC ciphers. opmode_
    // keeps the original value, which doFinal uses to pick its branch.
    switch(opmode){
    case Cipher.WRAP_MODE:
      opmode = Cipher.ENCRYPT_MODE;
      break;
    case Cipher.UNWRAP_MODE:
      opmode = Cipher.DECRYPT_MODE; 
      break;
    }
    // Each wrap gets a fresh 8-byte random IV from the caller's SecureRandom, or from the internal
    // one when random is null.
    if(opmode == Cipher.ENCRYPT_MODE){
      SecureRandom sr = random != null ? random : secureRandom_;
      byte[] iv = new byte[8];
      sr.nextBytes(iv);
      cipher1_.init(opmode, key, new IvParameterSpec(iv));
      // The outer pass always uses the fixed IV. Only the inner IV varies between wraps.
      cipher2_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
    }else{// opmode == Cipher.DECRYPT_MODE
      // Unwrap undoes the outer pass first, so only cipher1_ is initialized here with the fixed
      // IV. cipher2_ is set up in doFinal.
      cipher1_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
    }
      
  }
  
  /**
   * Initializes this cipher with a key and a source of randomness.
   * 
   * The cipher is initialized for one of the following four operations:
   * encryption, decryption, key wrapping or key unwrapping, depending on the
   * value of <B>opmode</B>.
   * 
   * <p>
   * If this cipher (including its underlying feedback or padding scheme)
   * requires any random bytes (e.g., for parameter generation), it will get
   * them from <B>random</B>.
   * 
   * <p>
   * Note that when a Cipher object is initialized, it loses all previously
   * acquired state. In other words, initializing a Cipher is equivalent to
   * creating a new instance of that Cipher and initializing it
   * 
   * @param opmode
   *          the operation mode of this cipher (this is one of the
   *          following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or
   *          UNWRAP_MODE)
   * @param key
   *          the encryption key
   * @param random
   *          the source of randomness
   * @exception InvalidKeyException
   *              if the given key is inappropriate for initializing this
   *              cipher
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
                     throws InvalidKeyException {
    // The mode and key are recorded before the underlying ciphers are initialized. If that
    // initialization fails, they stay updated.
    opmode_ = opmode;
    key_ = key;
    try{
    switch(opmode){
    case Cipher.WRAP_MODE:
      opmode = Cipher.ENCRYPT_MODE;
      break;
    case Cipher.UNWRAP_MODE:
      opmode = Cipher.DECRYPT_MODE; 
      break;
    }
    // This is the same IV handling as the AlgorithmParameters variant.
    if(opmode == Cipher.ENCRYPT_MODE){
      SecureRandom sr = random != null ? random : secureRandom_;
      byte[] iv = new byte[8];
      sr.nextBytes(iv);
      cipher1_.init(opmode, key, new IvParameterSpec(iv));
      cipher2_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
    }else{// opmode == Cipher.DECRYPT_MODE
      cipher1_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
    } 
    }
    catch (InvalidAlgorithmParameterException ex) {
      // This init signature allows only InvalidKeyException, so a parameter rejection from the
      // underlying cipher is rethrown unchecked.
      throw new RuntimeException(ex.getMessage());
    }     
  }
  
  /**
   * Initializes this cipher with a key, a set of algorithm parameters, and a
   * source of randomness.
   * 
   * <p>
   * The cipher is initialized for one of the following four operations:
   * encryption, decryption, key wrapping or key unwrapping, depending on the
   * value of <B>opmode</B>.
   * 
   * <p>
   * For encryption or key wrapping an IvParameterSpec may be given; if
   * <B>paramSpec</B> is null, a random IV is generated. For decryption or
   * key unwrapping <B>paramSpec</B> must be null.
   * 
   * <p>
   * If this cipher (including its underlying feedback or padding scheme)
   * requires any random bytes (e.g., for parameter generation), it will get
   * them from <B>random</B>.
   * 
   * <p>
   * Note that when a Cipher object is initialized, it loses all previously
   * acquired state. In other words, initializing a Cipher is equivalent to
   * creating a new instance of that Cipher and initializing it.
   * 
   * @param opmode
   *          the operation mode of this cipher (this is one of the
   *          following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or
   *          UNWRAP_MODE)
   * @param key
   *          the encryption key
   * @param paramSpec
   *          the algorithm parameters
   * @param random
   *          the source of randomness
   * @exception InvalidKeyException
   *              if the given key is inappropriate for initializing this
   *              cipher
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are inappropriate for
   *              this cipher
   */
  protected void engineInit(int opmode, Key key,
                            AlgorithmParameterSpec paramSpec,
                            SecureRandom random)
                     throws InvalidKeyException,
                            InvalidAlgorithmParameterException{
    opmode_ = opmode;
    key_ = key;
    switch(opmode){
    case Cipher.WRAP_MODE:
      opmode = Cipher.ENCRYPT_MODE;
      break;
    case Cipher.UNWRAP_MODE:
      opmode = Cipher.DECRYPT_MODE; 
      break;
    }
    if(opmode == Cipher.ENCRYPT_MODE){
      if(paramSpec != null){
        // A caller-supplied IV only replaces the inner random IV. cipher2_ below always uses
        // CMS_KEY_WRAP_IV.
        if(paramSpec instanceof IvParameterSpec)
          cipher1_.init(opmode, key, paramSpec);
        else
          throw new InvalidAlgorithmParameterException("AlgorithmParameters '"+paramSpec.getClass()+"' not supported.");          
      }else{
        SecureRandom sr = random != null ? random : secureRandom_;
        byte[] iv = new byte[8];
        sr.nextBytes(iv);
        cipher1_.init(opmode, key, new IvParameterSpec(iv));
      }
      cipher2_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
    }else{// opmode == Cipher.DECRYPT_MODE
      // Unwrapping takes no spec, because the outer IV is fixed and the inner IV is read from the
      // wrapped data.
      if(paramSpec != null)
        throw new InvalidAlgorithmParameterException("AlgorithmParameters '"+paramSpec.getClass()+"' not supported.");
      cipher1_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
    }       
  }  
  
  
  /**
   * Sets the mode of this cipher.
   * 
   * @param mode
   *          the cipher mode
   * @exception NoSuchAlgorithmException
   *              always, since no mode can be set
   */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // Mode and padding are fixed to CBC without padding inside the two delegated ciphers, so any
    // request is rejected.
    throw new NoSuchAlgorithmException("Mode "+mode+" not supported.");
    
  }

  /**
   * Sets the padding mechanism of this cipher.
   * 
   * @param padding
   *          the padding mechanism
   * @exception NoSuchPaddingException
   *              always, since no padding can be set
   */
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    // Padding is fixed by the delegated NoPadding ciphers, so every request fails.
    throw new NoSuchPaddingException("Padding "+padding+" not supported.");
    
  }

  /**
   * Unwraps a previously wrapped key. For Triple-DES keys the length and
   * the (odd) parity of the unwrapped key are checked.
   * 
   * @return the unwrapped key.
   * @param wrappedKey
   *          the key wrapped.
   * @param algorithm
   *          the algorithm that the wrapped key is for.
   * @param keyType
   *          the type of the wrapped key. (Cipher.PUBLIC_KEY,
   *          Cipher.PRIVATE_KEY or Cipher.SECRET_KEY).
   */
  protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType)
                      throws InvalidKeyException, NoSuchAlgorithmException {
    byte[] rawKey;
    // This is checked up front so a bad length is reported as InvalidKeyException. Otherwise it
    // would be an IllegalBlockSizeException from doFinal.
    if (wrappedKey == null || wrappedKey.length % 8 != 0) {
      throw new InvalidKeyException("The wrapped key length must be a multiple of 8.");
    }
    try {
      // This relies on the cipher having been initialized in UNWRAP_MODE or DECRYPT_MODE. Any
      // other mode would run the wrap branch instead.
      rawKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (IllegalBlockSizeException ex) {
      // Checksum and length failures are both surfaced as InvalidKeyException, the only
      // key-related exception unwrap declares.
      throw new InvalidKeyException(ex.getMessage());
    }
    catch (BadPaddingException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
    // Only Triple-DES algorithm names get the length and parity checks. Keys for other algorithms
    // are decoded from the raw bytes unchecked.
    if ("DESede".equals(algorithm)
        || "http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(algorithm)) {
      if (rawKey.length != 24) {
        throw new InvalidKeyException("Invalid TripleDESKey; wrong length.");
      }
      // Each of the three 8-byte DES keys must pass the odd-parity check, which engineWrap ensures
      // via prepareWrap.
      for (int i = 0; i < 3; i++) {
        if (!DESKeyGenerator.checkParity(rawKey, i * 8, true)) {
          throw new InvalidKeyException("TripleDESKey not (odd) parity adjusted.");
        }
      }
    }
    return Util.decodeKey(keyType, algorithm, rawKey);
    
    
  }

  /**
   * Continues a multiple-part encryption or decryption operation
   * (depending on the value of opmode that was passed to the ciphers init
   * method), processing another data part.
   * 
   * <p>
   * The first <B>inputLen</B> bytes in the <B>input</B> buffer,
   * starting at <B>inputOffset</B> inclusive, are only buffered; they are
   * processed by the next doFinal call. Therefore this method always
   * returns null.
   * 
   * @param input
   *          the input buffer
   * @param inputOffset
   *          the offset in <B>input</B> where the input starts
   * @param inputLen
   *          the input length
   * @return null
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    // Update only buffers and never produces output. doFinal consumes the buffered data.
    buffer_.write(input, inputOffset, inputLen);
    return null;
  }
  
  /**
   * Continues a multiple-part encryption or decryption operation
   * (depending on the value of opmode that was passed to the ciphers init
   * method), processing another data part.
   * 
   * <p>
   * The first <B>inputLen</B> bytes in the <B>input</B> buffer,
   * starting at <B>inputOffset</B> inclusive, are only buffered; they are
   * processed by the next doFinal call. Therefore nothing is written to
   * <B>output</B> and this method always returns zero.
   * 
   * @param input
   *          the input buffer
   * @param inputOffset
   *          the offset in <B>input</B> where the input starts
   * @param inputLen
   *          the input length
   * @param output
   *          the buffer for the result
   * @param outputOffset
   *          the offset in <B>output</B> where the result is stored
   * @return zero
   * @exception ShortBufferException
   *              if the given output buffer is too small to hold the result
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                          byte[] output, int outputOffset)
                          throws ShortBufferException {
    // Nothing is written to output, so the output buffer can be any size.
    buffer_.write(input, inputOffset, inputLen);
    return 0;
  }
  /**
   * Wrap a key on a Cipher using this algorithm.
   * 
   * <BR>
   * 
   * @return the wrapped key.
   * @param key
   *          the key to wrap
   * @exception IllegalBlockSizeException
   *              thrown then the padding is NONE and the length of the
   *              encoded version of the key is not a multiple of the block
   *              size of the underlying Cipher algorithm.
   * @exception InvalidKeyException
   *              if the key to be wrapped does not provide its encoded
   *              form.
   */
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    // The key's encoded bytes are what gets wrapped, so a key without an encoding cannot be
    // wrapped.
    byte[] encoded = key.getEncoded();
    if (encoded == null || encoded.length == 0) {
      throw new InvalidKeyException("Failed to encode key.");
    }
    // This runs before prepareWrap, so Triple-DES keys of 16 and 24 bytes both pass here.
    if (encoded.length % 8 != 0) {
      throw new InvalidKeyException("The key length must be a multiple of 8.");
    }
    if ("DESede".equals(key.getAlgorithm())
        || "http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(key.getAlgorithm())) {
      // Triple-DES keys are normalized to 24 parity-adjusted bytes before wrapping.
      encoded = prepareWrap(key);
    }
    try {
      return engineDoFinal(encoded, 0, encoded.length);
    }
    catch (IllegalBlockSizeException ex) {
      // Wrap failures are all surfaced as InvalidKeyException.
      throw new InvalidKeyException(ex.getMessage());
    }
    catch (BadPaddingException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
  }

  /**
   * Builds the 24-byte Triple-DES key that gets wrapped. A 16-byte key K1|K2 becomes K1|K2|K1.
   */
  private byte[] prepareWrap(Key key) throws InvalidKeyException {
    byte[] encodedKey = key.getEncoded();
    byte[] rawKey = new byte[24];

    // The encoded bytes are used as raw key material, so any other encoding is rejected.
    if(!key.getFormat().equals("RAW"))
      throw new InvalidKeyException("Content encryption key format must be RAW");
    if (encodedKey.length == 16) {
      System.arraycopy(encodedKey, 0, rawKey, 0, 16);
      // The first 8 bytes are repeated as the third DES key. For example, bytes 0..7 are copied to
      // 16..23.
      System.arraycopy(encodedKey, 0, rawKey, 16, 8);
    }
    else if (encodedKey.length == 24) {
      System.arraycopy(encodedKey, 0, rawKey, 0, 24);
    }
    else {
      throw new InvalidKeyException(
          "Triple-DES content encryption key must be 16 or 24 bytes long!");
    }

    // Each of the three 8-byte DES keys is parity-adjusted, which lets the odd-parity check in
    // engineUnwrap succeed.
    DESKeyGenerator.adjustParity(rawKey, 0);
    DESKeyGenerator.adjustParity(rawKey, 8);
    DESKeyGenerator.adjustParity(rawKey, 16);
    return rawKey;
  }
}
