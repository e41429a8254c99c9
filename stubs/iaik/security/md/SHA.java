/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.md;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

/**
 * The SHA-1 message digest, computed by the installed providers' SHA-1.
 */
public class SHA extends MessageDigest
{
  /** The SHA-1 digest that does the work. */
  private MessageDigest sha1_;

  /**
   * Creates a SHA-1 digest.
   *
   * @throws ProviderException if no installed provider has SHA-1
   */
  public SHA() {
    super("SHA");
    try {
      sha1_ = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException(e.getMessage(), e);
    }
  }

  protected void engineUpdate(byte input) {
    sha1_.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    sha1_.update(input, offset, len);
  }

  protected byte[] engineDigest() {
    return sha1_.digest();
  }

  protected void engineReset() {
    sha1_.reset();
  }
}
