/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Decodes the Base64 text read from another stream. Line breaks, white space and any other
 * characters outside the Base64 alphabet are skipped.
 */
public class Base64InputStream extends FilterInputStream
{
  /**
   * Creates a decoding stream.
   *
   * @param in the stream of Base64 text
   * @param decode not used by this stand-in; the only caller passes <code>true</code>
   */
  public Base64InputStream(InputStream in, boolean decode) {
    super(Base64.getMimeDecoder().wrap(in));
  }
}
