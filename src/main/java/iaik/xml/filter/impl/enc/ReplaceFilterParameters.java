/*
 * Holds the single non-null element whose parent's in-scope namespace declarations ReplaceFilter
 * copies onto its wrapper start tag.
 */
package iaik.xml.filter.impl.enc;

import iaik.xml.filter.FilterParameters;

import org.w3c.dom.Element;

public class ReplaceFilterParameters implements FilterParameters {

  private Element element_;

  /**
   * Constructor.
   * @param elem the element, must not be null
   */
  public ReplaceFilterParameters(Element elem) {
    if (elem == null)
      throw new NullPointerException("Argument 'element' must not be null!");
    element_ = elem;
  }

  public Element getElement() {
    return element_;
  }

}
