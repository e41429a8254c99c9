package iaik.xml.crypto.dsig.spec;

import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;

/**
 * The XSLTTransformParameterFactoryImpl is an implementation of the AlgorithmParameterFactor
 * interface. It can create and parse the parameter element of an transform of type 
 * "http://www.w3.org/TR/1999/REC-xslt-19991116".
 *  
 */
public class XSLTTransformParameterFactoryImpl implements AlgorithmParameterFactory {

    public XSLTTransformParameterFactoryImpl() {
    }

    /** 
     * Creates a list of XSLTTransformParameterImpl objects from the supplied 
     * XSLTTransformParameterSpec object.
     * 
     * @param ap The supplied XSLTTransformParameterSpec.
     * @param pMap the node map handed to the created parameter.
     * @return List A list of XSLTTransformParameterImpl.
     * @throws MarshalException thrown if the given AlgorithmParameterSpec is not accepted.
     */
    public List createAlgorithmParameter(AlgorithmParameterSpec ap, Map pMap)
            throws MarshalException {
        // A null spec gives an empty list; a spec of any other type is an error.
        List paramContent;
        if (ap != null) {
            if (!(ap instanceof XSLTTransformParameterSpec)) {
                throw new MarshalException("Illegal AlgorithmParameter supplied");
            }
            XSLTTransformParameterSpec xtps = (XSLTTransformParameterSpec) ap;
            DOMStructure domStyleSheet;
            try {
                // Only the DOM form of the stylesheet is supported. The cast is to the javax
                // DOMStructure, and a failing cast becomes a MarshalException.
                domStyleSheet = (DOMStructure) xtps.getStylesheet();
            } catch (ClassCastException e) {
                throw new MarshalException("XSLTTransformParameterFactoryImpl supports the DOM XML marshaling mechanism only, the provided stylesheet must be of type DOMStructure");
            }
            paramContent = new ArrayList();
            // The source stylesheet node itself is handed over. The parameter also keeps a deep
            // copy of it in a new document.
            paramContent.add(new XSLTTransformParameterImpl(domStyleSheet.getNode(), pMap));
        } else {
            paramContent = new ArrayList();
        }
        return paramContent;
    }

    /** 
     * Creates an XSLTTransformParameterSpec from the supplied list of 
     * XSLTTransformParameterImpl objects.
     * 
     * @param paramsList the parameter list.
     * @param pMap not used.
     * @return the AlgorithmParameterSpec. May be null.
     * @throws MarshalException thrown if the given parameter list is not accepted.
     */
    public AlgorithmParameterSpec createAlgorithmParameterSpec(List paramsList, Map pMap)
            throws MarshalException {
        AlgorithmParameterSpec xpts = null;
        if ((paramsList != null) && (!paramsList.isEmpty())) {
            // Exactly one XSLTTransformParameterImpl is accepted. Null or empty input skips this
            // and returns null.
            if ((paramsList.size() != 1)
                    || !(paramsList.get(0) instanceof XSLTTransformParameterImpl)) {
                throw new MarshalException("Illegal AlgorithmParameter supplied");
            }
            XSLTTransformParameterImpl xp = (XSLTTransformParameterImpl) paramsList.get(0);
            // The spec wraps the copied stylesheet, which sits in its own document, not the node
            // from the source document.
            xpts = new XSLTTransformParameterSpec(new DOMStructure(xp.getStylesheet()));
        }
        return xpts;
    }
}
