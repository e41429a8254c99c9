package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * XPathFilter2Sieve implements a simple node-set filter which implements the 
 * XPath filter 2.0 filtering algorithm. It decides whether a node should be 
 * filtered out or not.
 *
 */
public class XPathFilter2Sieve extends FilterIterator 
{
    /**
     * XPaths used for filtering in the same order as defined in 
     * transformation.
     */
    private List xPaths_;
    
    /**
     * Stack used to record current node ancestors.
     */
    private Stack ancestorStack_ = new Stack();
    
    /**
     * Stack used to record current node ancestors in reverse order (allows
     * to use pop to process them from the topmost one down to the node).
     */
    private Stack tempStack_ = new Stack();
    
    /**
     * Contains the DOM nodes of the ancestors on the ancestor stack to quickly 
     * determine whether a node was already processed.
     */
    private Map ancestorMap_ = new HashMap();

    /**
     * Creates an instance of XPathFilter2Sieve filter.
     *
     * @param iterator a node-set iterator to be filtered
     * @param xpathList a list of XPaths (of type XPathType) which may optionally 
     *                  use XPath functions <code>here()</code> or 
     *                  <code>id()</code>
     * @param onodeList an "owner" list or a list of nodes, one for each 
     *                  <code>XPathType</code> in <code>xpathList</code>, that 
     *                  are used during evaluation of the <code>XPathType</code>
     * @param documentNode document node (used to create XPaths according to 
     *                     filter 2 algorithm 
     * @param context a dereferencer used for resolving element ids; may be 
     *                <code>null</code>
     *
     * @exception XPathException on failure to evaluate an XPath
     */
     public XPathFilter2Sieve(
         Iterator iterator,
         List xpathList,
         List onodeList,
         Node documentNode,
         DOMCryptoContext context
    ) throws XPathException {
        super(iterator);

        // Each XPath needs its own owner node, so null lists and a size mismatch are rejected
        // before any evaluation.
        if (xpathList == null || onodeList == null || 
                xpathList.size() != onodeList.size()) 
            throw new IllegalArgumentException(
                    "List xpathList and onwerList can not be null and must be of same size");

        // The capacity allows one entry per XPath, and the initial union adds one more.
        xPaths_ = new ArrayList(onodeList.size());

        // Start with the document node as initial UNION
        Set nodeSet = new HashSet();
        // The initial union holds only documentNode. Descendants inherit membership through the
        // ancestor state in skip, so its whole subtree starts out included.
        nodeSet.add(documentNode);

        xPaths_.add(new XPath(XPathType.Filter.UNION, nodeSet));

        Iterator iterXPath = xpathList.iterator();
        Iterator iterNode = onodeList.iterator();
        while (iterXPath.hasNext()) {
            XPathType xPathType = (XPathType)iterXPath.next();
            
            Node ownerNode = (Node)iterNode.next();

            XPathEvaluator xpathEvaluator = 
                new XPathEvaluator(
                    xPathType.getExpression(),
                    ownerNode,
                    xPathType.getNamespaceMap(),
                    context
                );

            // Each XPath is evaluated once with documentNode as context node; skip then does only
            // set lookups.
            Iterator nodeIter = xpathEvaluator.evaluate(documentNode);

            // create an empty set and add all resulting nodes
            nodeSet = new HashSet();

            while (nodeIter.hasNext())
                nodeSet.add(nodeIter.next());

            xPaths_.add(new XPath(xPathType.getFilter(), nodeSet));
        }
    }

    /**
     * Returns the parent of the given node.
     *
     * @param node the node
     *
     * @return the owner element of an attribute, the parent node otherwise, or 
     *         <code>null</code> if there is none
     */
    private Node getParent(Node node)
    {
        // The Document node is a parent too, so ancestor chains end at the root node, which the
        // initial union holds.
        Node parent = null;

        // the parent of an attribute is its owner element
        if (node.getNodeType() == Node.ATTRIBUTE_NODE)
            parent = ((Attr)node).getOwnerElement();
        else
        {
            Node parentNode = node.getParentNode();
            if (parentNode != null)
            {
                parent = parentNode;
            }
        }
        return(parent);
    }

    /**
     * Inner helper class representing node ancestors with the xpaths whose 
     * node-sets contain the node or one of its ancestors, and the result of 
     * the filtering algorithm for the node.
     */
    private class Ancestor
    {
        /**
         * DOM representation of the ancestor node
         */
        Node node_;

        /**
         * Record node's presence in the filtered node-set.
         */
        boolean included_ = false;

        /**
         * Record xpaths whose node-sets contain the node or an ancestor.
         */
        Set containingXPaths_ = new HashSet();

        /** 
         * Default constructor.
         *
         * @param node DOM representation of the ancestor node
         */
        public Ancestor(Node node)
        {
            this.node_ = node;
        }
    }

    /**
     * Returns true if a node fails membership test and consequently should be 
     * filtered out or false if a node must be kept.
     *
     * @param o the node (DOM representation) to determine whether node can be 
     *          skipped
     *
     * @return true if the input node should be filtered out or false if a 
     *         node must be kept
     */
    protected boolean skip
        (Object o)
    {
        // The node is pushed first, so it ends up on top of ancestorStack_. Its own state decides
        // the result, and a following child finds it as an already processed parent.
        tempStack_.push(o);

        // Climb until a parent already on the stack is found, or the chain ends. The missing
        // ancestors are processed top-down below, whether or not they were in the input node-set.
        Node parentNode = getParent((Node)o);
        while (parentNode != null && !ancestorMap_.containsKey(parentNode))
        {
            tempStack_.push(parentNode);

            parentNode = getParent(parentNode);
        }

        // Entries above the found parent belong to earlier siblings or their subtrees and are
        // dropped. If no parent was found, the stack is emptied.
        while (!ancestorStack_.isEmpty() &&
               ((Ancestor)ancestorStack_.peek()).node_ != parentNode)
            ancestorMap_.remove(((Ancestor)ancestorStack_.pop()).node_);

        while (!tempStack_.isEmpty())
        {
            Ancestor ancestor = new Ancestor((Node)tempStack_.pop());

            // A new entry inherits the XPaths that contain an ancestor, as an XPath selects the
            // whole subtree of each node in its node-set.
            if (!ancestorStack_.isEmpty())
                ancestor.containingXPaths_.addAll(((Ancestor)ancestorStack_.peek()).containingXPaths_);

            // The set operations are applied in order, starting with the initial union.
            Iterator iter = xPaths_.iterator();
            while (iter.hasNext())
            {
                XPath xPath = (XPath)iter.next();
                if (xPath.nodeSet_.contains(ancestor.node_))
                    ancestor.containingXPaths_.add(xPath);
                boolean selected = ancestor.containingXPaths_.contains(xPath);

                if (xPath.filter_ == XPathType.Filter.UNION)
                    ancestor.included_ = ancestor.included_ || selected;
                else if (xPath.filter_ == XPathType.Filter.INTERSECT)
                    ancestor.included_ = ancestor.included_ && selected;
                else
                    ancestor.included_ = ancestor.included_ && !selected;
            }

            ancestorStack_.push(ancestor);
            // The map only records presence for the climb above; its values are never read.
            ancestorMap_.put(ancestor.node_, null);
        }

        // The stack holds at least the node pushed above.
        Ancestor ancestor = (Ancestor)ancestorStack_.peek();

        // the node is kept only if it is in the filtered node-set
        return((ancestorStack_.isEmpty() ?
                    true : !ancestor.included_));
    }

    /**
     * Simple helper class that conatins both <code>XPathType</code>'s filter 
     * type and set of selected (by this <code>XPathType</code>) nodes.
     */
    private class XPath
    {
        /**
         * This <code>XPathType</code>'s filter type
         */
        XPathType.Filter filter_;

        /**
         * {@link java.util.Set} of nodes resulting from node-set evaluation 
         * contained in this <code>XPathType</code>
         */
        Set nodeSet_;

        /** 
         * Default constructor.
         *
         * @param filter a filter type to which one of values defines 3 basic 
         *               types of XPath sieves's node set relation: INTERSECT, 
         *               SUBTRACT, UNION
         * @param nodeSet result of XPath matching
         */
        XPath(XPathType.Filter filter, Set nodeSet)
        {
            filter_ = filter;
            nodeSet_ = nodeSet;
        }
    }
}
