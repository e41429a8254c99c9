package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMStructure;

import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

/**
 * The XPath2ParameterFactoryImpl is an implementation of 
 * <code>AlgorithmParameterFactory</code> interface. 
 * It can create and parse the parameter elements of a transform with Algorithm attribute 
 * of type "http://www.w3.org/2002/06/xmldsig-filter2".
 */
public class XPath2ParameterFactoryImpl implements AlgorithmParameterFactory {

    /**
     * Creates an instance of this factory.
     */
    public XPath2ParameterFactoryImpl() {
    }

    /**
     * Creates List of DOMStructures from the supplied <code>XPathFilter2ParameterSpec</code> object.
     * 
     * @param ap The supplied <code>XPathFilter2ParameterSpec</code>.
     * @param pMap The node map that receives the marshalled XPath elements.
     * @return A List of DOMStructures.
     * @throws MarshalException thrown if an illegal AlgorithmParameterSpec is supplied 
     */
    public List createAlgorithmParameter(AlgorithmParameterSpec ap, Map pMap)
            throws MarshalException {
        // A null spec yields an empty list. Otherwise there is one XPath2ParameterImpl per
        // XPathType, in the order of the spec.
        List paramContent;
        if (ap != null) {
            if (!(ap instanceof XPathFilter2ParameterSpec)) {
                throw new MarshalException("Illegal AlgorithmParameter supplied");
            }
            paramContent = new ArrayList();
            // We know it to be a XPathFilter2
            XPathFilter2ParameterSpec xpath = (XPathFilter2ParameterSpec) ap;
            List xpathTypeList = xpath.getXPathList();
            Iterator it = xpathTypeList.iterator();
            while (it.hasNext()) {
                XPathType xpt = (XPathType) it.next();
                // Every parameter gets the same pMap and records its element there, keyed by its
                // XPathType, when marshalled.
                paramContent.add(new XPath2ParameterImpl(xpt, pMap));
            }
        } else {
            paramContent = new ArrayList();
        }
        return paramContent;
    }

    /**
     * Create an <code>XPathFilter2ParameterSpec</code> from the supplied List of DOMStructures.
     * 
     * @param paramsList The List of DOMStructures containing the <code>ds:XPath</code> transform parameter elements.
     * @param pMap Receives the DOM node of each created <code>XPathType</code>.
     * @return An <code>AlgorithmParameterSpec</code>. May be null.
     * @throws MarshalException thrown if an illegal DOMStructure is supplied
     */
    public AlgorithmParameterSpec createAlgorithmParameterSpec(List paramsList, Map pMap)
            throws MarshalException {
        AlgorithmParameterSpec aps = null;
        XPathFilter2ParameterSpec xfp2s;
        // Null or empty input returns null rather than a spec with an empty list. Any number of
        // XPath elements is accepted, and each must be an XPath2ParameterImpl.
        if ((paramsList != null) && (!paramsList.isEmpty())) {
            List xpaths = new ArrayList();
            for (Iterator it = paramsList.iterator(); it.hasNext();) {
                DOMStructure domS = (DOMStructure) it.next();
                if (!(domS instanceof XPath2ParameterImpl)) {
                    throw new MarshalException("Illegal AlgorithmParameter supplied");
                }
                String expression = ((XPath2ParameterImpl) domS).getXpath();
                String filter = ((XPath2ParameterImpl) domS).getFilter();
                XPathType.Filter ftype;
                // Both constructors of XPath2ParameterImpl limit the filter to the three schema
                // values, so the last branch only ever sees "union".
                if (filter.equals("intersect")) {
                    ftype = XPathType.Filter.INTERSECT;
                } else if (filter.equals("subtract")) {
                    ftype = XPathType.Filter.SUBTRACT;
                } else { // "union"
                    ftype = XPathType.Filter.UNION;
                }
                XPathType xpt = new XPathType(expression, ftype);
                // Keys the new XPathType to its source node, the same key type XPath2ParameterImpl
                // uses when marshalling. pMap must not be null here.
                pMap.put(xpt, domS.getNode());
                xpaths.add(xpt);
            }
            xfp2s = new XPathFilter2ParameterSpec(xpaths);
            aps = xfp2s;
        }
        return aps;
    }
}
