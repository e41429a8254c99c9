package iaik.xml.crypto.alg.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * BlockCipherProxyCipher is a proxy class that forwards all calls to an embedded
 * Cipher instance.
 * Prepends the IV to the output on encryption and reads it from the input on decryption.
 *
 */
public abstract class BlockCipherProxyCipher extends ProxyCipher {

  /**
   * Length of the IV of the block cipher used.
   */
  protected int ivLength_;


  /**
   * The IV used by this cipher. If not provided on initialization, it is taken from the embedded cipher.
   */
  protected byte[] iv_;


  /**
   * The number of bytes read/written from/to <code>iv_</code>.
   */
  protected int ivPos_;


  /**
   * Whether the IV is carried in the data, i.e. written before the output on encryption and read from
   * the input on decryption. It is then written or read again for each message.
   */
  protected boolean ivInData_;


  /**
   * Opmode of this ProxyCipher.
   */
  protected int opmode_;

  /**
   * Key of this ProxyCipher.
   */
  protected Key key_;

  /**
   * Random.
   */
  protected SecureRandom random_;

  /**
   * @throws NoSuchPaddingException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   */
  public BlockCipherProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    super();
    this.ivLength_ = cipher_.getBlockSize();
  }

  /**
   * @param data1 the first array
   * @param data2 the second array
   * @return a new array containing the bytes of the first array followed by the bytes of the second array
   */
  protected byte[] concatenate(byte[] data1, byte[] data2) {
    int length = 0;
    length += (data1 != null) ? data1.length : 0;
    length += (data2 != null) ? data2.length : 0;

    if ( length > 0 ) {
      byte[] result = new byte[ length ];
      if ( data1 != null && data1.length > 0 ) {
        System.arraycopy(data1, 0, result, 0, data1.length );
      }
      if ( data2 != null && data2.length > 0 ) {
        System.arraycopy(data2, 0, result, data1 != null ? data1.length : 0, data2.length );
      }

      return result;
    }

    return null;
  }


  /**
   * @see ProxyCipher#engineDoFinal(byte[], int, int)
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength) throws IllegalBlockSizeException, BadPaddingException {
    if ( opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE ) {
      if ( ivPos_ < ivLength_ ) {
        int bytes = readIV( input, inputOffset, inputLength );
        if ( bytes < inputLength ) {
          return endMessage(super.engineDoFinal(input, inputOffset + bytes, inputLength - bytes));
        } else {
          throw new IllegalBlockSizeException();
        }
      } else {
        return endMessage(super.engineDoFinal(input, inputOffset, inputLength));
      }
    } else {
      if ( ivPos_ < ivLength_ ) {
        return endMessage(this.concatenate(writeIV(), super.engineDoFinal(input, inputOffset, inputLength)));
      } else {
        return endMessage(super.engineDoFinal(input, inputOffset, inputLength));
      }
    }
  }


  /**
   * @see ProxyCipher#engineDoFinal(byte[], int, int, byte[], int)
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    if ( opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE ) {
      if ( ivPos_ < ivLength_ ) {
        int bytes = readIV( input, inputOffset, inputLength );
        if ( bytes < inputLength ) {
          return endMessage(super.engineDoFinal(input, inputOffset + bytes, inputLength - bytes, output, outputOffset));
        } else {
          throw new IllegalBlockSizeException();
        }
      } else {
        return endMessage(super.engineDoFinal(input, inputOffset, inputLength, output, outputOffset));
      }
    } else {
      if ( ivPos_ < ivLength_ ) {
        int bytes = writeIV( output, outputOffset );
        return endMessage(bytes + super.engineDoFinal(input, inputOffset, inputLength, output, outputOffset + bytes ));
      } else {
        return endMessage(super.engineDoFinal(input, inputOffset, inputLength, output, outputOffset));
      }
    }
  }


  /**
   * Returns the output of doFinal. An IV carried in the data is written or read again for the next
   * message, as the delegate starts over with it.
   */
  private byte[] endMessage(byte[] output) {
    if ( ivInData_ ) {
      ivPos_ = 0;
    }
    return output;
  }


  /**
   * Returns the number of bytes doFinal stored, as {@link #endMessage(byte[])} does the output.
   */
  private int endMessage(int outputLength) {
    if ( ivInData_ ) {
      ivPos_ = 0;
    }
    return outputLength;
  }


  /**
   * On encryption, counts the IV bytes still to be written as well.
   *
   * @see ProxyCipher#engineGetOutputSize(int)
   */
  protected int engineGetOutputSize(int inputLen) {
    if ( opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE ) {
      return super.engineGetOutputSize(inputLen);
    } else {
      return ivLength_ - ivPos_ + super.engineGetOutputSize(inputLen);
    }
  }


  /**
   * @see ProxyCipher#engineInit(int, java.security.Key, java.security.AlgorithmParameters, java.security.SecureRandom)
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom sr) throws InvalidKeyException, InvalidAlgorithmParameterException {
    opmode_ = opmode;
    key_ = key;
    random_ = sr;
    if ( params != null ) {
      IvParameterSpec spec;
      try {
        spec = params.getParameterSpec(IvParameterSpec.class);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException("AlgorithmParameters " + params.getClass().getName() + " not supported." );
      }
      iv_ = spec.getIV();
      ivLength_ = iv_.length;
      ivPos_ = iv_.length;
      ivInData_ = false;
      super.engineInit(opmode, key, params, sr);
    } else {
      this.engineInit(opmode, key, sr );
    }
  }


  /**
   * @see ProxyCipher#engineInit(int, java.security.Key, java.security.SecureRandom)
   */
  protected void engineInit(int opmode, Key key, SecureRandom sr) throws InvalidKeyException {
    opmode_ = opmode;
    key_ = key;
    random_ = sr;
    ivInData_ = true;
    if ( opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE ) {
      // placeholder IV; the real one is read from the input
      iv_ = new byte[ ivLength_ ];
      ivPos_ = 0;
      IvParameterSpec spec = new IvParameterSpec(iv_);
      try {
        super.engineInit(opmode, key, spec, sr );
      } catch (InvalidAlgorithmParameterException e) {
        super.engineInit(opmode, key, sr );
        ivLength_ = 0;
        ivPos_ = 0;
      }
    } else {
      super.engineInit(opmode, key, sr );
      iv_ = cipher_.getIV();
      ivLength_ = iv_ != null ? iv_.length : 0;
      ivPos_ = 0;
    }
  }


  /**
   * @see ProxyCipher#engineInit(int, java.security.Key, AlgorithmParameterSpec, java.security.SecureRandom)
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom sr) throws InvalidKeyException, InvalidAlgorithmParameterException {
    opmode_ = opmode;
    key_ = key;
    random_ = sr;
    if ( spec != null ) {
      if ( spec instanceof IvParameterSpec ) {
        IvParameterSpec ivSpec = (IvParameterSpec) spec;
        iv_ = ivSpec.getIV();
        ivLength_ = iv_.length;
        ivPos_ = iv_.length;
        ivInData_ = false;
        super.engineInit(opmode, key, spec, sr);
      } else {
        throw new InvalidAlgorithmParameterException("AlgorithmParameter " + IvParameterSpec.class.getName() + " not required.");
      }
    } else {
      this.engineInit(opmode, key, sr );
    }
  }


  /**
   * @see ProxyCipher#engineUpdate(byte[], int, int)
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength) {
    if ( opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE ) {
      if ( ivPos_ < ivLength_ ) {
        int bytes = readIV( input, inputOffset, inputLength );
        if ( bytes < inputLength ) {
          return super.engineUpdate(input, inputOffset + bytes, inputLength - bytes);
        } else {
          return null;
        }
      } else {
        return super.engineUpdate(input, inputOffset, inputLength);
      }
    } else {
      if ( ivPos_ < ivLength_ ) {
        return this.concatenate(writeIV(), super.engineUpdate(input, inputOffset, inputLength));
      } else {
        return super.engineUpdate(input, inputOffset, inputLength);
      }
    }
  }


  /**
   * @see ProxyCipher#engineUpdate(byte[], int, int, byte[], int)
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws ShortBufferException {
    if ( opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE ) {
      if ( ivPos_ < ivLength_ ) {
        int bytes = readIV( input, inputOffset, inputLength );
        if ( bytes < inputLength ) {
          return super.engineUpdate(input, inputOffset + bytes, inputLength - bytes, output, outputOffset);
        } else {
          return 0;
        }
      } else {
        return super.engineUpdate(input, inputOffset, inputLength, output, outputOffset);
      }
    } else {
      if ( ivPos_ < ivLength_ ) {
        int bytes = writeIV( output, outputOffset );
        return bytes + super.engineUpdate(input, inputOffset, inputLength, output, outputOffset + bytes );
      } else {
        return super.engineUpdate(input, inputOffset, inputLength, output, outputOffset);
      }
    }
  }


  /**
   * Read the IV from <code>data</code>.
   *
   * @param data the data containing the IV
   * @param dataOffset the data offset
   * @param dataLength the data length
   * @return the number of bytes read
   */
  protected int readIV(byte[] data, int dataOffset, int dataLength) {
    if ( ivPos_ < ivLength_ ) {
      int bytes = Math.min( ivLength_ - ivPos_, dataLength );
      System.arraycopy( data, dataOffset, iv_, ivPos_, bytes );
      ivPos_ += bytes;
      if (ivPos_ >= ivLength_) {
        IvParameterSpec spec = new IvParameterSpec(iv_);
        try {
          cipher_.init(opmode_, key_, spec, random_);
        } catch (InvalidKeyException e) {
          // rethrown unchecked, since the callers cannot declare it
          throw new RuntimeException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
          e.printStackTrace();
        }
      }
      return bytes;
    } else {
      return 0;
    }
  }


  protected byte[] writeIV() {
    if ( ivPos_ < ivLength_ ) {
      int bytes = ivLength_ - ivPos_;
      byte[] expIv = new byte[ bytes ];
      System.arraycopy(iv_, ivPos_, expIv, 0, expIv.length);
      ivPos_ += bytes;
      return expIv;
    }
    return null;
  }


  /**
   * Write the IV to <code>data</code>.
   *
   * @param data the data to write the IV to
   * @param dataOffset the data offset
   * @return the number of bytes written
   */
  protected int writeIV(byte[] data, int dataOffset) throws ShortBufferException {
    if ( ivPos_ < ivLength_ ) {
      int bytes = ivLength_ - ivPos_;
      if ( dataOffset + bytes > data.length ) {
        throw new ShortBufferException();
      } else {
        System.arraycopy(iv_, ivPos_, data, dataOffset, bytes );
        ivPos_ += bytes;
        return bytes;
      }
    }
    return 0;
  }
}
