/*
 * Sets up exclusive canonicalization: node-set input only, inclusive-namespace prefixes read from
 * an ExcC14NParameterSpec when one is given, and a comment-free exclusive Canonicalizer over the
 * node-set's iterator, built before the inherited init runs.
 */
package iaik.xml.filter.impl.dsig;

import iaik.xml.filter.AlgorithmFilterParameters;
import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterParameters;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

public class ExclusiveCanonicalXMLFilter extends CanonicalXMLFilter {

  /**
   * Returns the Canonicalization type - http://www.w3.org/2001/10/xml-exc-c14n#
   *
   * @return  the Canonicalization type - http://www.w3.org/2001/10/xml-exc-c14n#
   */
  public String getFilterType() {
    return CanonicalizationMethod.EXCLUSIVE;
  }

  public void init(Data input, FilterParameters filterParams, ErrorHandler errorListener) throws FilterException {

    if (!(input instanceof NodeSetData)) {
      throw new FilterException("Filter accepts '"+NodeSetData.class.getName()+"' as input only");
    }

    // get prefixes to be inclusively rendered from parameter object.
    Iterator iter = ((NodeSetData) input).iterator();
    // Stays null without parameters or spec, so no prefix is rendered inclusively; a "#default"
    // entry denotes the default namespace.
    List inclusiveNS = null;
    if (filterParams != null) {

      if (!(filterParams instanceof AlgorithmFilterParameters)) {
        throw new FilterException("Inappropriate FilterParameters supplied.");
      }
      AlgorithmFilterParameters algorithmFilterParams = (AlgorithmFilterParameters) filterParams;
      AlgorithmParameterSpec spec = algorithmFilterParams.getAlgorithmParameterSpec();

      if (spec instanceof ExcC14NParameterSpec) {
        inclusiveNS = ((ExcC14NParameterSpec) spec).getPrefixList();
      } else if (spec != null) {
        // Any other spec type is rejected; a null spec is accepted and leaves the list null.
        throw new FilterException("Inappropriate FilterParameters supplied.");
      }
    }

    // Comments off, exclusive on; Canonicalizer accepts a non-null prefix list only because
    // exclusive is true.
    canonicalizer_ = new Canonicalizer(iter, false, true, inclusiveNS);
    super.init(input, filterParams, errorListener);
  }
}
