package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.utils.Nodes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.ExtensionsProvider;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.FuncExtFunction;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents an XPath evaluator which evaluates an XPath expression as if it 
 * were applied to a document node.
 *
 */
public class XPathEvaluator
{
    /**
     * Prefix used for XPath extension functions defined in Transform spec.
     */
    private static final String XPATH_EXT_FUNC_NS_PREFIX = "iaik-xpath-ext";

    /**
     * Namespace URI used for XPath extension functions defined in Transform spec.
     */
    private static final String XPATH_EXT_FUNC_NS_URI = "http://www.iaik.at/#iaik-xpath-ext";

    /**
     * XPath prefix resolver.
     */
    private PrefixResolver prefixResolver_;
    /**
     * Context owner for the XPath context.
     */
    private XPathContextOwner contextOwner_;
    /**
     * XPath context to be passed to the XPath during evaluation.
     */
    private XPathContext context_;
    /**
     * Evaluated XPath expression.
     */
    private XPath xpath_;

    /**
     * Instantiates XPathEvaluator for evaluating an XPath expression as if it 
     * were applied to a document node.
     *
     * @param xpathExpr an XPath expression to be evaluated
     * @param rootNode the node used for resolving namespace prefixes and as 
     *                 the result of the <code>here()</code> function; its 
     *                 owner document is used for resolving ids
     * @param namespaceMap a mapping between namespace prefixes and namespaces 
     * @param context a cryptographic context/dereferencer use for resolving ids
     *
     * @exception NullPointerException on <code>xpathExpr</code> being 
     *                                 <code>null</code>
     * @exception XPathException on failure to create an XPath
     */
    public XPathEvaluator(
        String xpathExpr,
        Node rootNode,
        Map namespaceMap,
        DOMCryptoContext context
    )
        throws XPathException
    {
        if (xpathExpr == null)
            throw new NullPointerException
                ("Argument 'xpathExpr' can not be null");

        // Xalan passes only namespace-qualified calls to the extensions provider, so here() and
        // id() are rewritten with the iaik-xpath-ext prefix. Matching is textual, so every
        // occurrence of the literal text gets the prefix. The two rewrites do not interfere, since
        // neither prefixed form contains the other function's name.
        xpathExpr = prefixExtFunc(xpathExpr, "here()");
        xpathExpr = prefixExtFunc(xpathExpr, "id(");

        // Do not modify map setuped by application
        Map nsMap = new HashMap();
        // namespaceMap must not be null, because HashMap.putAll throws NullPointerException on a
        // null map.
        nsMap.putAll(namespaceMap);
        // This is put after putAll so the extension prefix always maps to the extension URI, even
        // if the application map binds the same prefix.
        nsMap.put(XPATH_EXT_FUNC_NS_PREFIX, XPATH_EXT_FUNC_NS_URI);

        // The XPathContext is built around the context owner so that extension calls reach
        // XPathContextOwner.extFunction. That method serves here() from rootNode and id() from
        // rootNode's document or the crypto context.
        contextOwner_ = new XPathContextOwner(rootNode, context);
        context_ = new XPathContext(contextOwner_);

        // Prefixes resolve against nsMap first and against declarations in scope at rootNode
        // second.
        prefixResolver_ = new PrefixResolver(this, rootNode, nsMap);

        try
        {
            // The expression is compiled once here, so syntax errors and unresolvable prefixes
            // surface from the constructor. Every later evaluate call reuses this compiled form
            // and the same context.
            xpath_ = new XPath(
                xpathExpr, null, prefixResolver_, XPath.SELECT, null
            );
        }
        catch (TransformerException e)
        {
            throw new XPathException(e);
        }
    }

    /**
     * Evaluates the XPath expression with the specified context node and 
     * returns an iterator over the resulting node-set.
     *
     * @param node the context node
     *
     * @return an iterator over the node-set resulting from the evaluation of 
     *         the expression
     *
     * @exception XPathException in case an error occurs during XPath evaluation
     */
    public Iterator evaluate
        (Node node)
            throws XPathException
    {
        try
        {
            XObject xObject =
                xpath_.execute(context_, node, prefixResolver_);

            // A result that is not a node-set makes nodeset() throw TransformerException, which is
            // reported as XPathException.
            return(Nodes.iterator(xObject.nodeset()));
        }
        catch (TransformerException e)
        {
            throw new XPathException(e);
        }
    }

    /**
     * Evaluates the XPath expression with the specified context node and 
     * returns the evaluation result converted to <code>boolean</code>.
     *
     * @param node the context node
     *
     * @return the evaluation result converted to <code>boolean</code>
     * @exception XPathException in case an error occurs during XPath evaluation
     */
    public boolean evaluateBoolean
        (Node node)
        throws XPathException
    {
        try
        {
            XObject xObject =
                xpath_.execute(context_, node, prefixResolver_);

            // bool() applies XPath boolean(): an empty node-set, an empty string, zero and NaN
            // give false.
            return(xObject.bool());
        }
        catch (TransformerException e)
        {
            throw new XPathException(e);
        }
    }

    /**
     * Simply <i>injects</i> the extension namespace prefix in front of the XPath 
     * extension function which name is specified as second parameter if does 
     * exist in the first parameter.
     * <p>
     * For example the XPath expression
     * <pre>
     *   "count(here()/ancestor::ds:Signature)"</pre>
     *
     * would get translated to
     * <pre>
     *   "count(iaik-xpath-ext:here()/ancestor::ds:Signature)"</pre></p>
     *
     * @param xpath the XPath expression to which the given XPath extension 
     *              function name should be prefixed
     * @param funcName name of XPath extension function      
     *
     * @return new XPath expression with the extensin namespace prefix injected
     */
    private String prefixExtFunc(String xpath, String funcName)
    {
        // idx marks the start of the input not yet copied. Each match copies the text up to the
        // match, appends the prefix and leaves idx on the match, so the function name goes out
        // with the next chunk. For example, "id('a')|id('b')" becomes
        // "iaik-xpath-ext:id('a')|iaik-xpath-ext:id('b')".
        StringBuffer sb = new StringBuffer();

        int idx = 0, pos, lastpos;

        lastpos = -1;

        // Searching from lastpos + 1 moves past the match just found; searching from lastpos would
        // find it again forever. lastpos starts at -1 so the first search starts at 0.
        while((pos = xpath.indexOf(funcName, lastpos + 1)) != -1)
        {
            sb.append(xpath.substring(idx, pos));
            sb.append(XPATH_EXT_FUNC_NS_PREFIX + ":");

            idx = pos;

            lastpos = pos;
        }
        // With no match, this copies the whole expression unchanged.
        sb.append(xpath.substring(idx, xpath.length()));

        return sb.toString();
    }

    /**
     * Prefix resolver which looks up prefixes in the given namespace map first 
     * and falls back to the declarations in scope on the given node.
     *
     */
    public static class PrefixResolver extends PrefixResolverDefault
    {
        /** 
         * XPath evaluator (outer class).
         */
        private final XPathEvaluator evaluator;
        /**
         * Namespace map.
         */
        Map nsMap_;
        
        /**
         * Creates an instance of XPath prefix resolver.
         * 
         * @param evaluator the XPath evaluator (outer class)
         * @param node the context node
         * @param nsMap namespace map
         */
        PrefixResolver(XPathEvaluator evaluator, Node node, Map nsMap)
        {
            // The default resolver looks up in-scope namespace declarations starting at this node.
            super(node);

            this.evaluator = evaluator;

            nsMap_ = nsMap;
        }

        /**
         * Get the namespace associated with the specified prefix.  
         * 
         * This method should be called by the XPath object. 
         * 
         * @param prefix prefix whose namespace is to be retrieved or an empty 
         *               string to get the default namespace
         * @return the associated namespace URI of a <code>null</code> if no 
         *         namespace is associated with the specified prefix
         * 
         * @see org.apache.xpath.res.XPATHErrorResources#ER_PREFIX_MUST_RESOLVE        
         */
        public String getNamespaceForPrefix(String prefix)
        {
            String namespace;
            // containsKey is used rather than a null check on get. A prefix mapped to null in
            // nsMap therefore resolves to null and does not fall back to in-scope declarations.
            if (nsMap_.containsKey(prefix))
                namespace = (String) nsMap_.get(prefix);
            else
                namespace = super.getNamespaceForPrefix(prefix);

            return(namespace);
        }
    }

    /**
     * Implements an XPath extension function context owner.
     * 
     */
    public class XPathContextOwner implements ExtensionsProvider
    {
        /**
         * An instance of NodeList containing single node specified as context 
         * node during XPath evaluation. This NodeList is returned by the XPath 
         * function <code>here()</code>
         */
        private NodeList hereResult_;

        /**
         * The cryptographic context, because e.g. the 
         * <code>ds:ObjectReference</code> elements in a Manifest reference values 
         * within <code>ds:Object</code> elements covered by the signature itself
         * and thus an application can register such XML objects by id using a 
         * cryptographic context's <code>setIdAttributeNS() </code> method (or 
         * <code>DOMStructure.setIdAttributeNS</code>).
         */
        private DOMCryptoContext cryptoContext_;

        /**
         * Owner document of the context node, used for resolving ids.
         */
        private Document doc_;

        /** 
         * Default creator.
         *
         * @param node the context node
         * @param cryptoContext a cryptographic context/dereferencer use for 
         *                      resolving Ids
         */
        XPathContextOwner(Node node, DOMCryptoContext cryptoContext)
        {
            // getOwnerDocument returns null for a Document node, and a null node also gives null;
            // id() then relies on the crypto context alone.
            doc_ = (node != null) ? node.getOwnerDocument() : null;

            // here() always yields this construction-time node, whatever context node is passed to
            // evaluate.
            hereResult_ = Nodes.singletonNodeList(node);

            cryptoContext_ = cryptoContext;
        }

        /** 
         * Determine whether an element name is available in the given namespace.
         *
         * @param ns the namespace
         * @param elemName element name
         * 
         * @return always <code>false</code>
         */
        public boolean elementAvailable(String ns, String elemName) 
                throws TransformerException 
        {
            // No extension elements are supported.
            return false;
        }

        /** 
         * Execute extension function.
         *
         * @param ns the namespace
         * @param funcName function name
         * @param argVec arguments
         * @param methodKey for future use
         *
         * @return extension function's result
         * 
         * @exception TransformerException on failure to evaluate the extension 
         *                                 function
         */
        public Object extFunction(String ns, String funcName, Vector argVec,
                Object methodKey) throws TransformerException 
        {
            // Only the extension namespace is served; any other namespace, function name or
            // argument shape falls through to the exception.
            if (XPATH_EXT_FUNC_NS_URI.equals(ns))
            {
                // here() ignores its arguments. id() is served only for exactly one argument that
                // is an XString.
                if ("here".equals(funcName))
                    return(hereResult_);
                else if ("id".equals(funcName) && argVec.size() == 1 && argVec.get(0) instanceof XString)
                {
                    Element res = null;
                    String id = ((XString)argVec.get(0)).str();
                    // The document is searched first, and DOM getElementById finds only attributes
                    // typed as IDs. Ids registered on the crypto context are tried only when the
                    // document lookup finds nothing. If both miss, null is returned.
                    if (doc_ != null)
                        res = doc_.getElementById(id);

                    if (res == null && cryptoContext_ != null)
                    {
                        res = cryptoContext_.getElementById(id);
                    }
                    return(res);
                }
            }

            throw new TransformerException("Function " + ns + ":" + funcName +
                                           "not available.");
        }

        /** 
         * Execute extension function.
         *
         * @param extFunction the XPath instance reifying the extension function 
         *                    to be executed.
         * @param argVec arguments
         *
         * @return extension function's result
         * 
         * @exception TransformerException on failure to evaluate the extension 
         *                                 function
         */
        public Object extFunction(FuncExtFunction extFunction, 
            Vector argVec) throws TransformerException 
        {
            // The four-argument form does not use methodKey, so null is passed.
            Object result =
                extFunction(extFunction.getNamespace(), 
                            extFunction.getFunctionName(), argVec, null);

            return(result);
        }

        /** 
         * Determine whether a function name is available in the given namespace.
         *
         * @param ns the namespace
         * @param funcName function name
         * 
         * @return <code>true</code> if the specified function is available in the 
         *         given namespace; <code>false</code> otherwise.
         */
        public boolean functionAvailable(String ns, String funcName) 
                throws TransformerException 
        {
            // Only here() is reported; id() calls are still resolved by extFunction.
            return(XPATH_EXT_FUNC_NS_URI.equals(ns) && "here".equals(funcName));
        }
    }
}
