/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.random;

import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;

/**
 * A random generator based on SHA-1, the installed providers' "SHA1PRNG".
 */
public class SHA1Random extends SecureRandom
{
  /** The SHA1PRNG generator that does the work. */
  private SecureRandom random_;

  /**
   * Creates a self-seeding generator.
   *
   * @throws ProviderException if no installed provider has SHA1PRNG
   */
  public SHA1Random() {
    try {
      random_ = SecureRandom.getInstance("SHA1PRNG");
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException(e.getMessage(), e);
    }
  }

  /**
   * Fills an array with random bytes. The other <code>next</code> methods come here too.
   *
   * @param bytes the array to fill
   */
  public void nextBytes(byte[] bytes) {
    random_.nextBytes(bytes);
  }
}
