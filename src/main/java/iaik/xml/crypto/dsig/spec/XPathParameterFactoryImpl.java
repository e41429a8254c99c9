package iaik.xml.crypto.dsig.spec;

import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

/**
 * This is an implementation of the <code>AlgorithmParameterFactory</code> interface. 
 * It can create and parse the parameters of a transform with Algorithm attribute 
 * of type "http://www.w3.org/2000/09/xmldsig#".
 */
public class XPathParameterFactoryImpl implements AlgorithmParameterFactory {

    /**
     * Creates an instance of this factory.
     */
    public XPathParameterFactoryImpl() {
        super();
    }

    /**
     * Creates a List of <code>XPathParameterImpl</code> objects from the 
     * supplied <code>XPathFilterParameterSpec</code> object.
     * 
     * @param ap The supplied <code>XPathFilterParameterSpec</code>.
     * @param pMap A map of (optional) parameter key-value pairs.
     * @return A <code>List</code> of <code>XPathParameterImpl</code>.
     * @throws MarshalException thrown if the given AlgorithmParameterSpec is not accepted
     */
    public List createAlgorithmParameter(AlgorithmParameterSpec ap, Map pMap) 
    throws MarshalException {

        // A null spec gives an empty list. Otherwise there is one parameter holding the expression
        // and its namespace map.
        List paramContent;
        if (ap != null) {
            if (!(ap instanceof XPathFilterParameterSpec)) {
                throw new MarshalException("Illegal AlgorithmParameter supplied");
            }
            paramContent = new ArrayList();
            // We know it to be a XPathFilter
            XPathFilterParameterSpec xpath = (XPathFilterParameterSpec) ap;
            paramContent.add(
                	new XPathParameterImpl(xpath.getXPath(), xpath.getNamespaceMap(), pMap));
        } else {
            paramContent = new ArrayList();
        }
        return paramContent;
    }

    /**
     * Creates a <code>XPathFilterParameterSpec</code> from the supplied List of 
     * <code>XPathParameterImpl</code> objects.
     * 
     * @param paramsList the parameter list
     * @param pMap A map of (optional) parameter key-value pairs.
     * @return A <code>XPathFilterParameterSpec</code>. May be null.
     * @throws MarshalException thrown if the given parameter list is not accepted
     */
    public AlgorithmParameterSpec createAlgorithmParameterSpec(List paramsList, Map pMap)
            throws MarshalException {
        AlgorithmParameterSpec aps = null;
        XPathFilterParameterSpec xfp;
        if ((paramsList != null) && (!paramsList.isEmpty())) {
            // Exactly one XPathParameterImpl is accepted; more entries or another type are an
            // error.
            if ((paramsList.size() != 1) || !(paramsList.get(0) instanceof XPathParameterImpl)) {
                throw new MarshalException("Illegal AlgorithmParameter supplied");
            }
            XPathParameterImpl xfp1 = (XPathParameterImpl) paramsList.get(0);
            xfp = new XPathFilterParameterSpec(xfp1.getXpath());
			// pMap is keyed by the expression string, whereas the filter2 factory keys by
			// XPathType. Parameters with equal expressions therefore share one entry, and pMap
			// must not be null.
			pMap.put(xfp1.getXpath(), xfp1.getNode());
            aps = xfp;
        }
        return aps;
    }
}
