/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.utils;

import java.util.Arrays;

/**
 * Clears sensitive data.
 */
public class CriticalObject
{
  /**
   * Overwrites an array with zeros.
   *
   * @param data the array to clear
   */
  public static void destroy(byte[] data) {
    Arrays.fill(data, (byte) 0);
  }
}
