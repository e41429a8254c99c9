package iaik.xml.crypto.dsig.spec;

import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

/**
 * The ExcC14NParameterFactoryImpl is an implementation of the AlgorithmParameterFactor interface. It can create and 
 * parse the parameter element of an transform of type "http://www.w3.org/2001/10/xml-exc-c14n#".
 *
 */
public class ExcC14NParameterFactoryImpl implements AlgorithmParameterFactory {

    /**
     * Instantiates an AlgorithmParameterFactory. Instances of this class hold no state.
     */
    public ExcC14NParameterFactoryImpl() {
    }

    /** 
     * Creates a List of ExcC14NParameterImpl objects from the supplied ExcC14NParameterSpec object
     * @param params The supplied ExcC14NParameterSpec
     * @param parameterDocumentTable not used
     * @return List A list of ExcC14NParameterImpl.
     * @throws MarshalException thrown if the given AlgorithmParameterSpec is not accepted
     */
    public List createAlgorithmParameter(AlgorithmParameterSpec params, Map parameterDocumentTable)
            throws MarshalException {

        // A null spec yields an empty list, so no InclusiveNamespaces element is produced. Any
        // spec of another type is rejected.
        List paramContent;
        if (params != null) {
            if (!(params instanceof ExcC14NParameterSpec)) {
                throw new MarshalException("Illegal AlgorithmParameter supplied");
            }
            paramContent = new ArrayList();
            // We know it to be a ExcC14NParameterSpec
            ExcC14NParameterSpec ecps = (ExcC14NParameterSpec) params;
            // The prefix list of the spec goes into exactly one parameter object, so the returned
            // list holds a single entry.
            paramContent.add(new ExcC14NParameterImpl(ecps.getPrefixList()));
        } else {
            paramContent = new ArrayList();
        }
        return paramContent;
    }

    /** 
     * Creates an ExcC14NParameterSpec from the supplied list of ExcC14NParameterImpl objects
     * @param paramsList the parameter list
     * @param parameterDocumentTable not used
     * @return the AlgorithmParameterSpec; a spec with an empty prefix list if no parameters are supplied.
     * @throws MarshalException thrown if the given parameter list is not accepted
     */
    public AlgorithmParameterSpec createAlgorithmParameterSpec(List paramsList,
            Map parameterDocumentTable) throws MarshalException {
        ExcC14NParameterSpec ecps;
        // A null or empty list gives a spec with no prefixes rather than null. The HMAC, XPath and
        // XSLT factories return null in this case.
        if ((paramsList != null) && (!paramsList.isEmpty())) {
            // Exactly one ExcC14NParameterImpl is accepted. Two entries, or an entry of another
            // type, fail rather than being merged.
            if ((paramsList.size() != 1) || !(paramsList.get(0) instanceof ExcC14NParameterImpl)) {
                throw new MarshalException("Illegal AlgorithmParameter supplied");
            }
            ExcC14NParameterImpl ep = (ExcC14NParameterImpl) paramsList.get(0);
            List prefixList = ep.getPrefixList();
            ecps = new ExcC14NParameterSpec(prefixList);
        } else {
            ecps = new ExcC14NParameterSpec();
        }
        return ecps;
    }

}
