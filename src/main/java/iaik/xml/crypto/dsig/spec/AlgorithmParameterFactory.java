package iaik.xml.crypto.dsig.spec;

import java.security.spec.AlgorithmParameterSpec;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;

/**
 * This interface defines an abstract factory for creating transform specific language 
 * constructs.
 */
public interface AlgorithmParameterFactory {

    /**
     * Returns a list of DOMStructures that hold the content model. The returned list may be empty,
     * implying that no content model exists for the supplied <code>AlgorithmParameterSpec</code>.
     * 
     * @param ap The AlgorithmParameterSpec for which to create the List
     * @param pMap the properties
     * @throws MarshalException if the content model cannot be created for the supplied parmeters.
     * @return a List of DOMStructures, never null.
     */
    List createAlgorithmParameter(AlgorithmParameterSpec ap, Map pMap) throws MarshalException;
    
    /**
     * Instantiate an AlgorithmParameterSpec from a supplied list that holds the language specific 
     * objects/structures. The supplied list may be null.
     * 
     * @param paramsList The content list
     * @param pMap the properties
     * @throws MarshalException if the AlgorithmParameterSpec cannot be instantiated from the supplied 
     * 			content list.
     * @return the AlgorithmParameterSpec. May be null.
     */
    AlgorithmParameterSpec createAlgorithmParameterSpec(List paramsList, Map pMap) 
    	throws MarshalException;
    
}
