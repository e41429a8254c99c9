/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.cipher;

/**
 * Parity of DES keys: the lowest bit of each byte makes the byte's bit count odd (or even).
 */
public class DESKeyGenerator
{
  /**
   * Sets odd parity on the eight bytes of a DES key.
   *
   * @param key the array holding the key
   * @param off where the key starts
   */
  public static void adjustParity(byte[] key, int off) {
    for (int i = off; i < off + 8; i++) {
      int b = key[i] & 0xfe;
      key[i] = (byte) (b | (~Integer.bitCount(b) & 1));
    }
  }

  /**
   * Checks the parity of the eight bytes of a DES key.
   *
   * @param key the array holding the key
   * @param off where the key starts
   * @param odd <code>true</code> to check for odd parity, <code>false</code> for even parity
   * @return whether every byte has the parity asked for
   */
  public static boolean checkParity(byte[] key, int off, boolean odd) {
    for (int i = off; i < off + 8; i++) {
      if ((Integer.bitCount(key[i] & 0xff) % 2 == 1) != odd) {
        return false;
      }
    }
    return true;
  }
}
