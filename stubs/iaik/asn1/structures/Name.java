/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.asn1.structures;

import iaik.utils.RFC2253NameParserException;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name.
 */
public class Name
{
  /**
   * Keywords printed for attribute types that RFC 2253 does not name.
   */
  private static final Map KEYWORDS_ = new HashMap();

  static {
    KEYWORDS_.put("1.2.840.113549.1.9.1", "EMAILADDRESS");
    KEYWORDS_.put("2.5.4.5", "SERIALNUMBER");
  }

  /** The name. */
  private X500Principal principal_;

  /**
   * Creates a name.
   *
   * @param principal the name
   */
  public Name(X500Principal principal) {
    principal_ = principal;
  }

  /**
   * Returns the RFC 2253 string form of this name.
   *
   * @return the RFC 2253 string
   * @throws RFC2253NameParserException never in this stand-in
   */
  public String getRFC2253String() throws RFC2253NameParserException {
    return principal_.getName(X500Principal.RFC2253, KEYWORDS_);
  }

  /**
   * Compares the canonical forms of two names.
   *
   * @param obj the object to compare with
   * @return whether <code>obj</code> is a <code>Name</code> equal to this one
   */
  public boolean equals(Object obj) {
    return obj instanceof Name && principal_.equals(((Name) obj).principal_);
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    return principal_.hashCode();
  }
}
