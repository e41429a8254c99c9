package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.AlgorithmFilterParameters;
import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.Filter;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterParameters;

import java.security.spec.AlgorithmParameterSpec;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.w3c.dom.Node;

/**
 * A concrete filter which filters an input node-set using an XPath 
 * expression.
 *
 */
public class XPathFilter implements Filter {

    /**
     * Node-set as a filter's output.
     */
    private XPathSieve sieve_;

    /**
     * Marker interface of algorithm-specific parameters to be used in the 
     * filtering process, e.g. XML digital signature Transform algorithm.
     */
    private AlgorithmFilterParameters filterParameters_;

    /**
     * Returns the the immutable List of one or more features of this filter.
     *
     * @return always <code>null</code>
     * @see Feature
     */
    public List getFeatures()
    {
        // This filter declares no features.
        return(null);
    }

    /**
     * Returns the parameters to be used in the filtering process.
     *
     * @return the filter parameters
     * @see AlgorithmFilterParameters
     */
    public FilterParameters getFilterParameters()
    {
        return(filterParameters_);
    }

    /**
     * Returns the algorithm/filter URI identifying the tranformation and filter 
     * type.
     *
     * @return the algorithm/filter URI
     */
    public String getFilterType() {
         return("http://www.w3.org/TR/1999/REC-xpath-19991116");
    }

    /**
     * Returns data that represents the output from this filter.
     *
     * @return the data that represents the output from this filter
     * @exception FilterException in case of misconfigured or missing initialization
     *                            parameters or input data
     */
    public Data getOutput() throws FilterException {
        // Calling this before a successful init throws. Each call wraps the current sieve in a new
        // DOMNodeSetData.
        if ( null != sieve_ ) {
            return new DOMNodeSetData(sieve_);
        } else {
            throw new FilterException("Filter not initialized");
        }
    }

    /**
     * Initializes this filter with the data to be filtered (which must be an 
     * instance of {@link NodeSetData} and the set of parameters.
     *
     * @param input the data to be filtered
     * @param params filter parameters
     * @param errorHandler an <code>ErrorHandler</code> for reporting severe errors 
     *               (those errors that may recover at some later instance),
     *               warnings and progress information. Supply a 
     *               <code>null</code> <code>ErrorHandler</code> if you do not 
     *               wish to get notified about events
     *
     * @exception FilterException if the input data or the filter parameters 
     *                            are not appropriate for this filter
     */
    public void init(Data input, FilterParameters params, ErrorHandler errorHandler)
            throws FilterException {

        // The input type is checked before the parameters, and a null input fails here too.
        if ( !(input instanceof NodeSetData) ) {
            throw new FilterException("Filter accepts '"
                    + NodeSetData.class.getName()
                    + "' as input only");
        }

        // filterParameters_ is assigned before the remaining checks, so it stays set when a later
        // check throws; sieve_ is replaced only when the whole init succeeds. A null params fails
        // instanceof and appears as "null" in the message.
        if (params instanceof AlgorithmFilterParameters )
            filterParameters_ = (AlgorithmFilterParameters)params;
        else
            throw new FilterException("Filter parameters '" + params +
                                           "' are not appropriate for filter '" +
                                           getFilterType() + "'");

        Map nodeMap = filterParameters_.getNodeMap();

        AlgorithmParameterSpec algorithmParameterSpec =
            filterParameters_.getAlgorithmParameterSpec();

        // The XPath filter takes an XPath expression and a "here" node as input parameters.
        if (algorithmParameterSpec instanceof XPathFilterParameterSpec)
        {
            XPathFilterParameterSpec xpathFilterParameterSpec =
                (XPathFilterParameterSpec)algorithmParameterSpec;

            // For this filter the node map is keyed by the expression string. The node found
            // becomes the XPath's root: prefixes resolve from it and here() returns it. A missing
            // entry means there is no Transform element.
            Node node = (Node)nodeMap.get(xpathFilterParameterSpec.getXPath());

            if (node != null)
            {
                XMLCryptoContext context = filterParameters_.getContext();
                // A null context fails this test as well.
                if (!(context instanceof DOMCryptoContext))
                    throw new FilterException
                            ("Filter parameters do not provide DOMCryptoContext.");

                try
                {
                    // The expression is compiled in the XPathSieve constructor, so a bad
                    // expression or prefix is reported from init as FilterException.
                    sieve_ =
                        new XPathSieve(
                            ((NodeSetData)input).iterator(),
                            xpathFilterParameterSpec.getXPath(),
                            node,
                            xpathFilterParameterSpec.getNamespaceMap(),
                            (DOMCryptoContext)context
                        );
                }
                catch (XPathException e) {
                    throw new FilterException(e);
                }
            }
            else
                throw new FilterException
                        ("Filter parameters do not provide the Transform element");
        }
        else
            throw new FilterException("Filter parameters do not provide appropriate '" +
                                           XPathFilterParameterSpec.class.getName()
                                       + "'");
    }
}
