package javax.xml.crypto.enc.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of an AgreementMethod algorithm.
 */
public interface AgreementMethodParameterSpec extends AlgorithmParameterSpec {
}
