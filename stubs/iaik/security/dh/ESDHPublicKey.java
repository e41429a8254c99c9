/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;

/**
 * An ESDH public key. It has no encoding in this stand-in.
 */
public class ESDHPublicKey implements DHPublicKey
{
  /** The public value. */
  private BigInteger y_;

  /** The domain parameters. */
  private ESDHParameterSpec params_;

  /**
   * Creates a public key.
   *
   * @param y the public value
   * @param params the domain parameters
   */
  public ESDHPublicKey(BigInteger y, ESDHParameterSpec params) {
    y_ = y;
    params_ = params;
  }

  /**
   * @return the public value
   */
  public BigInteger getY() {
    return y_;
  }

  /**
   * @return the domain parameters
   */
  public ESDHParameterSpec getParams() {
    return params_;
  }

  /**
   * @return "ESDH"
   */
  public String getAlgorithm() {
    return "ESDH";
  }

  /**
   * @return <code>null</code>: this key has no encoding
   */
  public String getFormat() {
    return null;
  }

  /**
   * @return <code>null</code>: this key has no encoding
   */
  public byte[] getEncoded() {
    return null;
  }
}
