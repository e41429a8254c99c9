package iaik.xml.crypto.dsig.spec;

import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;

/**
 * This is an implementation of the <code>AlgorithmParameterFactory</code> interface. 
 * It can create and parse the parameters of a transform with Algoritm attribute 
 * of type "http://www.w3.org/2000/09/xmldsig#".
 */
public class HMACParameterFactoryImpl implements AlgorithmParameterFactory {

    /**
     * Creates an instance of this factory.
     */
    public HMACParameterFactoryImpl() {
    }

    /**
     * Creates a List of <code>HMACParameterImpl</code> objects from the supplied 
     * <code>HMACParameterSpec</code> object.
     * 
     * @param ap The supplied <code>HMACParameterSpec</code>.
     * @param pMap not used
     * @return A <code>List</code> of <code>HMACParameterImpl</code>.
     * @throws MarshalException thrown if the given AlgorithmParameterSpec is not accepted
     */
    public List createAlgorithmParameter(AlgorithmParameterSpec ap, Map pMap)
            throws MarshalException {
        // A null spec gives an empty list, so no HMACOutputLength element is produced. Specs of
        // any other type are rejected.
        List paramContent;
        if (ap != null) {
            if (!(ap instanceof HMACParameterSpec)) {
                throw new MarshalException("Illegal AlgorithmParameter supplied");
            }
            paramContent = new ArrayList();
            HMACParameterSpec hmacs = (HMACParameterSpec) ap;
            // Only the output length in bits is carried over. The list always holds exactly one
            // parameter.
            paramContent.add(new HMACParameterImpl(hmacs.getOutputLength()));
        } else {
            paramContent = new ArrayList();
        }
        return paramContent;
    }

    /**
     * Creates a <code>HMACParameterSpec</code> from the supplied List of 
     * <code>HMACParameterImpl</code> objects.
     * 
     * @param ahParamsList the parameter list.
     * @param pMap not used.
     * @return A <code>HMACParameterSpec</code>. May be null.
     * @throws MarshalException thrown if the given parameter list is not accepted.
     */
    public AlgorithmParameterSpec createAlgorithmParameterSpec(List ahParamsList, Map pMap)
            throws MarshalException {
        // Stays null for a null or empty list, so the caller gets no spec at all rather than one
        // with some default length.
        AlgorithmParameterSpec ahps = null;
        if ((ahParamsList != null) && (!ahParamsList.isEmpty())) {
            // Exactly one HMACParameterImpl is accepted; more entries or another type are an
            // error.
            if ((ahParamsList.size() != 1) || !(ahParamsList.get(0) instanceof HMACParameterImpl)) {
                throw new MarshalException("Illegal AlgorithmParameter supplied");
            }
            HMACParameterImpl ahp = (HMACParameterImpl) ahParamsList.get(0);
            int outputLength = ahp.getOutputLength();
            ahps = new HMACParameterSpec(outputLength);
        }
        return ahps;
    }
}
