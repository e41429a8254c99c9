package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMStructure;

import org.w3c.dom.Node;

/**
 * This is the base class for all transform parameter implementations that require 
 * access to the underlying DOM Element representation.
 * 
 * @see AlgorithmParameterFactory
 */
public abstract class AlgorithmParameterImpl extends DOMStructure {

    protected AlgorithmParameterImpl() {
        super();
    }

    /**
     * Wraps an existing DOM node; the unmarshalling constructors of the subclasses start here.
     */
    protected AlgorithmParameterImpl(Node node) {
        super(node);
    }

}
