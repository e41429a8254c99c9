/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.asn1;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the ASN.1 values made of components.
 */
public abstract class ConstructedType extends ASN1Object
{
  /** The components, in order. */
  List components_ = new ArrayList();

  /**
   * Appends a component.
   *
   * @param component the component to append
   */
  public void addComponent(ASN1Object component) {
    components_.add(component);
  }
}
