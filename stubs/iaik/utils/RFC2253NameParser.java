/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.utils;

import iaik.asn1.structures.Name;

import javax.security.auth.x500.X500Principal;

/**
 * Parses the RFC 2253 string form of a distinguished name.
 */
public class RFC2253NameParser
{
  /** The string to parse. */
  private String name_;

  /**
   * Creates a parser.
   *
   * @param name the RFC 2253 string
   */
  public RFC2253NameParser(String name) {
    name_ = name;
  }

  /**
   * Parses the string.
   *
   * @return the name
   * @throws RFC2253NameParserException if the string is not a distinguished name
   */
  public Name parse() throws RFC2253NameParserException {
    try {
      return new Name(new X500Principal(name_));
    } catch (IllegalArgumentException e) {
      throw new RFC2253NameParserException(e.getMessage());
    }
  }
}
