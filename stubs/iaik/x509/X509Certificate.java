/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.x509;

import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * An X.509 certificate, parsed by the installed "X.509" certificate factory.
 */
public class X509Certificate
{
  /** The parsed certificate. */
  private java.security.cert.X509Certificate certificate_;

  /**
   * Parses a DER encoded certificate.
   *
   * @param der the DER encoding
   * @throws CertificateException if the bytes are not a certificate
   */
  public X509Certificate(byte[] der) throws CertificateException {
    certificate_ = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(der));
  }

  /**
   * Returns the subject's public key.
   *
   * @return the public key
   */
  public PublicKey getPublicKey() {
    return certificate_.getPublicKey();
  }

  /**
   * Returns the subject's name.
   *
   * @return the subject name
   */
  public Name getSubjectDN() {
    return new Name(certificate_.getSubjectX500Principal());
  }

  /**
   * Returns the issuer's name.
   *
   * @return the issuer name
   */
  public Name getIssuerDN() {
    return new Name(certificate_.getIssuerX500Principal());
  }

  /**
   * Returns the serial number.
   *
   * @return the serial number
   */
  public BigInteger getSerialNumber() {
    return certificate_.getSerialNumber();
  }
}
