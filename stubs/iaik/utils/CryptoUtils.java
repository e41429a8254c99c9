/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.utils;

/**
 * Operations on byte blocks.
 */
public class CryptoUtils
{
  /**
   * Writes ints as big-endian bytes, four bytes per int.
   *
   * @param in the ints
   * @param inOff the index of the first int
   * @param out the array to write to
   * @param outOff where the first byte goes
   * @param intCount the number of ints
   */
  public static void spreadIntsToBytes(int[] in, int inOff, byte[] out, int outOff, int intCount) {
    for (int i = 0; i < intCount; i++) {
      int value = in[inOff + i];
      out[outOff++] = (byte) (value >>> 24);
      out[outOff++] = (byte) (value >>> 16);
      out[outOff++] = (byte) (value >>> 8);
      out[outOff++] = (byte) value;
    }
  }

  /**
   * Writes <code>a[i] ^ b[i]</code> to <code>dest[i]</code> for every index of <code>a</code>.
   *
   * @param a the first block
   * @param b the second block
   * @param dest the result block
   */
  public static void xorBlock(byte[] a, byte[] b, byte[] dest) {
    for (int i = 0; i < a.length; i++) {
      dest[i] = (byte) (a[i] ^ b[i]);
    }
  }

  /**
   * Compares two ranges.
   *
   * @param a the first array
   * @param aOff the start of the range in <code>a</code>
   * @param b the second array
   * @param bOff the start of the range in <code>b</code>
   * @param len the length of the ranges
   * @return -1 if the ranges are equal, otherwise the index (from the range start) of the first
   *   byte that differs
   */
  public static int compareBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    for (int i = 0; i < len; i++) {
      if (a[aOff + i] != b[bOff + i]) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Compares two arrays.
   *
   * @param a the first array
   * @param b the second array
   * @return -1 if the arrays are equal, otherwise the index of the first byte that differs (the
   *   length of the shorter array if one is a prefix of the other)
   */
  public static int compareBlock(byte[] a, byte[] b) {
    int len = Math.min(a.length, b.length);
    int index = compareBlock(a, 0, b, 0, len);
    return index < 0 && a.length != b.length ? len : index;
  }

  /**
   * Tells whether two ranges are equal.
   *
   * @param a the first array
   * @param aOff the start of the range in <code>a</code>
   * @param b the second array
   * @param bOff the start of the range in <code>b</code>
   * @param len the length of the ranges
   * @return whether the ranges are equal
   */
  public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    return compareBlock(a, aOff, b, bOff, len) < 0;
  }

  /**
   * Reverses the order of the bytes of a range in place.
   *
   * @param data the array
   * @param off the start of the range
   * @param len the length of the range
   */
  public static void reverseArray(byte[] data, int off, int len) {
    for (int i = off, j = off + len - 1; i < j; i++, j--) {
      byte b = data[i];
      data[i] = data[j];
      data[j] = b;
    }
  }
}
