package javax.xml.crypto.enc.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of an EncryptionMethod algorithm. They are handed on to the Cipher as they are.
 */
public interface EncryptionMethodParameterSpec extends AlgorithmParameterSpec {
}
