/*
 * Wraps and unwraps keys with the AES key wrap construction, driving an embedded AES/ECB/NoPadding
 * cipher one 16-byte block at a time. Update calls only collect input in buffer_. engineDoFinal,
 * reached directly or through engineWrap and engineUnwrap, takes the buffered or passed bytes and
 * demands a multiple of 8. It then either runs six wrapping rounds over 8-byte blocks, or reverses
 * them and checks the recovered first block against NIST_KEY_WRAP_IV. The engineInit overloads
 * record the caller's mode in opmode_ and give the delegate plain ENCRYPT or DECRYPT mode, so init
 * must come before any final call.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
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
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * AESKWProxyCipher is a proxy class that performs AES wrapping.
 *
 */
public class AESKWProxyCipher extends ProxyCipher {


  /**
   * Placed in the first half of the first block when wrapping; unwrapping must recover it or fails
   * with BadPaddingException.
   */
  public static final byte[] NIST_KEY_WRAP_IV
      = {(byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6,};



  /**
   * Opmode of this ProxyCipher.
   */
  protected int opmode_;


  /**
   * Buffer containing data passed to {@link #engineUpdate(byte[], int, int)}. This data is processed on the final call.
   */
  protected ByteArrayOutputStream buffer_;


  /**
   * buffer_ starts empty, so a final call without earlier updates works on its argument directly.
   */
  public AESKWProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    buffer_ = new ByteArrayOutputStream();
  }


  /**
   * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
   */
  protected byte[] engineDoFinal(byte[] buff, int offset, int length) throws IllegalBlockSizeException,
      BadPaddingException {
    byte[] tmp;
    // An empty buffer means no update came before, so the argument alone is the message; it is
    // copied only when just part of the array is meant.
    if (buffer_.size() == 0) {
      if (offset == 0 && length == buff.length) {
        tmp = buff;
      } else {
        tmp = new byte[length];
        System.arraycopy(buff, offset, tmp, 0, length);
      }
    } else {
      // Appends the last piece to the earlier updates; the reset afterwards makes the next message
      // start with an empty buffer.
      if (buff != null) {
        buffer_.write(buff, offset, length);
      }
      tmp = buffer_.toByteArray();
      buffer_.reset();
    }
    // Both directions work on 8-byte blocks, so for example 20 bytes fail here, before the mode is
    // even looked at.
    if (tmp.length % 8 != 0) {
      throw new IllegalBlockSizeException();
    }
    if (opmode_ == Cipher.WRAP_MODE || opmode_ == Cipher.ENCRYPT_MODE) {
      byte[] a = new byte[8];
      byte[] b = new byte[16];
      int n = tmp.length / 8;
      byte[][] rCipher = new byte[n][8];

      byte[] result;
      // Wrap output has one more block than the input: a 16-byte key (n = 2) gives 24 bytes.
      if (tmp.length != 8) {
        // Step 1: initialize variables...
        //a = iv
        System.arraycopy(NIST_KEY_WRAP_IV, 0, a, 0, NIST_KEY_WRAP_IV.length);
        //rCipher[i] = plaintext block i
        for (int i = 0; i < n; i++) {
          System.arraycopy(tmp, i * 8, rCipher[i], 0, 8);
        }

        // Step 2: calculate intermediate values...
        for (int j = 0; j < 6; j++) {
          // In each of the 6 rounds every block is encrypted once together with a; the step
          // counter t runs from 1 to 6n (1 to 12 for n = 2) and never repeats.
          for (int i = 1; i <= n; i++) {
            int t = i + j * n;
            int[] tInts = new int[2];
            tInts[1] = t;
            byte[] tBytes = new byte[8];
            // t goes into the second int of the 8-byte counter block, and the first int stays
            // zero.
            CryptoUtils.spreadIntsToBytes(tInts, 0, tBytes, 0, 2);
            System.arraycopy(a, 0, b, 0, a.length);
            System.arraycopy(rCipher[i - 1], 0, b, a.length, rCipher[i - 1].length);
            // One AES/ECB block operation on the 16 bytes a followed by R[i]; the delegate carries
            // no chaining state between these calls.
            byte[] ciph = cipher_.doFinal(b);

            byte[] msb = new byte[8];
            System.arraycopy(ciph, 0, msb, 0, msb.length); // msb
            // a becomes the high half of the encrypted block XORed with the counter, and the low
            // half replaces R[i].
            CryptoUtils.xorBlock(tBytes, msb, a);
            System.arraycopy(ciph, 8, rCipher[i - 1], 0, 8);
          }
        }
        // Step 3: output results...
        result = new byte[8 * (n + 1)];
        System.arraycopy(a, 0, result, 0, a.length);
        for (int i = 0; i < n; i++) {
          System.arraycopy(rCipher[i], 0, result, 8 * (i + 1), 8);
        }
      } else {
        // A single 8-byte input is wrapped as one AES block of the IV followed by the data, giving
        // 16 bytes without the rounds.
        System.arraycopy(NIST_KEY_WRAP_IV, 0, b, 0, NIST_KEY_WRAP_IV.length);
        System.arraycopy(tmp, 0, b, NIST_KEY_WRAP_IV.length, tmp.length);
        result = cipher_.doFinal(b);
      }
      return result;
    } else {
      byte[] a = new byte[8];
      byte[] b = new byte[16];
      // n counts plaintext blocks, one less than the input blocks because the first block holds
      // the check value; 24 input bytes give n = 2 and 16 output bytes.
      int n = tmp.length / 8 - 1;
      byte[][] rPlain = new byte[n][8];

      byte[] result = new byte[n * 8];
      // A 16-byte input is the inverse of the single-block wrap: one decryption, with the first
      // half checked and the second half returned.
      if (tmp.length == 16) {
        byte[] decrypted = cipher_.doFinal(tmp);
        if (CryptoUtils.compareBlock(decrypted, 0, NIST_KEY_WRAP_IV, 0, NIST_KEY_WRAP_IV.length) >= 0) {
          throw new BadPaddingException();
        }
        System.arraycopy(decrypted, 8, result, 0, 8);
      } else {
        // Step 1: initialize variables...
        //a = first ciphertext block
        System.arraycopy(tmp, 0, a, 0, 8);
        //rPlain[i] = ciphertexti
        for (int i = 0; i < n; i++) {
          System.arraycopy(tmp, 8 * (i + 1), rPlain[i], 0, 8);
        }

        // Step 2: calculate intermediate values...
        for (int j = 5; j >= 0; j--) {
          // Undoes the wrap rounds in reverse order, so t runs down from 6n to 1; a XOR t and the
          // block R[i] are decrypted together.
          for (int i = n; i > 0; i--) {
            int t = i + j * n;
            int[] tInts = new int[2];
            tInts[1] = t;
            byte[] tBytes = new byte[8];
            CryptoUtils.spreadIntsToBytes(tInts, 0, tBytes, 0, 2);

            byte[] xored = new byte[8];
            CryptoUtils.xorBlock(tBytes, a, xored);
            System.arraycopy(xored, 0, b, 0, xored.length);
            System.arraycopy(rPlain[i - 1], 0, b, xored.length, rPlain[i - 1].length);
            byte[] decrypted = cipher_.doFinal(b); //(a xor t) + rPlain[i-1]
            //msb
            System.arraycopy(decrypted, 0, a, 0, a.length);
            //lsb
            System.arraycopy(decrypted, 8, rPlain[i - 1], 0, 8);
          }
        }
        // Only a negative compareBlock result between the recovered a and NIST_KEY_WRAP_IV
        // releases the plaintext; any other result throws BadPaddingException.
        if (CryptoUtils.compareBlock(a, NIST_KEY_WRAP_IV) < 0) {
          for (int i = 0; i < n; i++) {
            System.arraycopy(rPlain[i], 0, result, 8 * i, 8);
          }
        } else {
          throw new BadPaddingException();
        }
      }
      return result;
    }
  }


  /**
   * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    // The whole result is copied at once, so output needs room for all of it, for example 24 bytes
    // free after outputOffset when wrapping 16 bytes.
    byte[] result = engineDoFinal(input, inputOffset, inputLength);
    if (result == null) {
      return 0;
    }
    if (result.length > output.length - outputOffset) {
      throw new ShortBufferException();
    }
    System.arraycopy(result, 0, output, outputOffset, result.length);
    return result.length;
  }


  /**
   * @see ProxyCipher#engineGetKeySize(java.security.Key)
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    if (key instanceof SecretKey) {
      // Size in bits from the encoded length, for example 16 bytes give 128; keys that are not
      // SecretKey are rejected.
      return key.getEncoded().length << 3;
    }
    throw new InvalidKeyException("Not a AES key.");
  }


  /**
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.AlgorithmParameters, java.security.SecureRandom)
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom sr)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // opmode_ keeps the caller's mode, and wrap or encrypt selects the wrap path in engineDoFinal.
    // The ECB delegate only gets encrypt or decrypt, so wrap and unwrap are mapped; the other two
    // overloads repeat this mapping.
    opmode_ = opmode;
    switch (opmode) {
      case Cipher.WRAP_MODE:
        opmode = Cipher.ENCRYPT_MODE;
        break;
      case Cipher.UNWRAP_MODE:
        opmode = Cipher.DECRYPT_MODE;
        break;
    }
    super.engineInit(opmode, key, params, sr);
  }


  /**
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.SecureRandom)
   */
  protected void engineInit(int opmode, Key key, SecureRandom sr) throws InvalidKeyException {
    opmode_ = opmode;
    switch (opmode) {
      case Cipher.WRAP_MODE:
        opmode = Cipher.ENCRYPT_MODE;
        break;
      case Cipher.UNWRAP_MODE:
        opmode = Cipher.DECRYPT_MODE;
        break;
    }
    super.engineInit(opmode, key, sr);
  }


  /**
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, AlgorithmParameterSpec, java.security.SecureRandom)
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec ps, SecureRandom sr)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    opmode_ = opmode;
    switch (opmode) {
      case Cipher.WRAP_MODE:
        opmode = Cipher.ENCRYPT_MODE;
        break;
      case Cipher.UNWRAP_MODE:
        opmode = Cipher.DECRYPT_MODE;
        break;
    }
    super.engineInit(opmode, key, ps, sr);
  }


  /**
   * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    byte[] toUnwrap;
    try {
      // A length or check failure while unwrapping surfaces as InvalidKeyException.
      toUnwrap = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException(e.getMessage());
    } catch (BadPaddingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
    // Util.decodeKey turns the recovered bytes into a key of the requested algorithm and type.
    return Util.decodeKey(wrappedKeyType, wrappedKeyAlgorithm, toUnwrap);
  }


  /**
   * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
   */
  protected byte[] engineUpdate(byte[] buff, int offset, int length) {
    // Only buffers the input; nothing is processed or returned until engineDoFinal.
    buffer_.write(buff, offset, length);
    return null;
  }


  /**
   * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws ShortBufferException {
    buffer_.write(input, inputOffset, inputLength);
    return 0;
  }


  /**
   * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
   */
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    // The encoded key must be a multiple of 8 bytes; otherwise the block size error is rethrown as
    // InvalidKeyException.
    byte[] toWrap = key.getEncoded();
    try {
      return engineDoFinal(toWrap, 0, toWrap.length);
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException(e.getMessage());
    } catch (BadPaddingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }


  /**
   * @see ProxyCipher#getCipherName()
   */
  protected String getCipherName() {
    // ECB without padding makes each doFinal on the delegate one independent block operation, as
    // the wrap rounds need.
    return "AES/ECB/NoPadding";
  }
}
