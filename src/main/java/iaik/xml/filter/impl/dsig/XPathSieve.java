package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XPathSieve implements an XPath-based node-set filter.
 *
 */
public class XPathSieve extends FilterIterator {

    /**
     * XPath evaluator for evaluation given node to decide whether it should be 
     * filtered out.
     */
    protected XPathEvaluator evaluator_;

    /**
     * Creates an instance of XPath sieve filter.
     *
     * @param iterator a node-set iterator to be filtered
     * @param xpathExpr an XPath expression used to decide whether a given node 
     *                  should be filtered out
     * @param rootNode the node used for resolving namespace prefixes and 
     *                 <code>here()</code>
     * @param namespaceMap a mapping between namespace prefixes and namespaces
     * @param context a cryptographic context used for resolving ids
     *
     * @exception XPathException on failure to create an XPathSieve
     */
    public XPathSieve(
        Iterator iterator,
        String xpathExpr,
        Node rootNode,
        Map namespaceMap,
        DOMCryptoContext context
    ) throws XPathException {
        super(iterator);

        // The expression is compiled once here; rootNode is what here() returns and where prefixes
        // resolve.
        evaluator_ = new XPathEvaluator(xpathExpr, rootNode, namespaceMap, context);
    }

    /**
     * Returns true if a node fails membership test and consequently should be 
     * filtered out or false if a node must be kept.
     *
     * @param o the node (DOM representation) to determine whether node can be 
     *          skipped
     *
     * @return true should the input node should be filtered out or false if a 
     *         node must be kept
     *
     * @exception SkipException on failure to evaluate the XPath expression
     */
    public boolean skip(Object o) throws SkipException {
        // The expression is evaluated anew with each node as the context node, and a node-set
        // result counts as true when non-empty. Evaluation errors are rethrown as SkipException.
        try {
            /*
             * the node-set must consist of the nodes for which the [[xpath 
             * expression]] evaluates to true.
             */
            return(!evaluator_.evaluateBoolean((Node) o));
        }
        catch (XPathException e) {
            throw new SkipException(e);
        }
    }
}
