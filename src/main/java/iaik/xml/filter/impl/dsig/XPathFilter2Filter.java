package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.AlgorithmFilterParameters;
import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.Filter;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterParameters;

import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A concrete filter which filters an input node-set using the XPath filter 
 * 2.0 algorithm.
 *
 */
public class XPathFilter2Filter implements Filter {

    /**
     * Node-set as a filter's output.
     */
    private XPathFilter2Sieve sieve_;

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
         return("http://www.w3.org/2002/06/xmldsig-filter2");
    }

    /**
     * Returns data that represents the output from this filter.
     *
     * @return the data that represents the output from this filter
     * @exception FilterException in case of misconfigured or missing initialization
     *                            parameters or input data
     */
    public Data getOutput() throws FilterException {
        // Calling this before a successful init throws.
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
        // check throws; sieve_ changes only on success.
        if (params instanceof AlgorithmFilterParameters )
            filterParameters_ = (AlgorithmFilterParameters)params;
        else
            throw new FilterException("Filter parameters '" + params +
                                           "' are not appropriate for filter '" +
                                           getFilterType() + "'");

        Map nodeMap = filterParameters_.getNodeMap();

        AlgorithmParameterSpec algorithmParameterSpec =
            filterParameters_.getAlgorithmParameterSpec();

        if (algorithmParameterSpec instanceof XPathFilter2ParameterSpec)
        {
            XPathFilter2ParameterSpec xpathFilterParameterSpec =
                (XPathFilter2ParameterSpec)algorithmParameterSpec;

            // the Transform element is registered under the null key
            Node node = (Node)nodeMap.get(null);

            if (node != null)
            {
                // The input document, the one of the first input node, supplies the root used for
                // every XPath in the list, so the input nodes are read here and handed to the sieve.
                List nodes = new ArrayList();
                for (Iterator i = ((NodeSetData)input).iterator(); i.hasNext();)
                    nodes.add(i.next());
                Document doc = DOMUtils.getOwnerDocument(nodes.isEmpty() ? node : (Node)nodes.get(0));

                XMLCryptoContext context = filterParameters_.getContext();
                // A null context fails this test as well.
                if (!(context instanceof DOMCryptoContext))
                    throw new FilterException
                            ("Filter parameters do not provide DOMCryptoContext.");

                // one owner node per XPath
                List ownerList = new ArrayList();
                // Owner nodes are looked up per XPathType object, in list order. ownerList
                // therefore lines up index by index with the XPath list and passes the sieve's
                // equal-size check. An XPathType with no map entry contributes null as its owner
                // node.
                Iterator iter = xpathFilterParameterSpec.getXPathList().iterator();
                while (iter.hasNext())
                    ownerList.add(nodeMap.get(iter.next()));

                // The Document node is handed to the sieve. It is the context node for every XPath
                // and the only member of the initial union.

                try
                {
                    // All XPaths are evaluated inside the XPathFilter2Sieve constructor, so
                    // expression errors surface from init as FilterException.
                    sieve_ =
                        new XPathFilter2Sieve(
                            nodes.iterator(),
                            xpathFilterParameterSpec.getXPathList(),
                            ownerList,
                            doc,
                            (DOMCryptoContext)context
                        );
                }
                catch (XPathException e) {
                    throw new FilterException(e);
                }
            }
            else
                throw new FilterException
                        ("Filter parameters do not provide the Transform element.");
        }
        else
            throw new FilterException("Filter parameters do not provide appropriate '" +
                                           XPathFilter2ParameterSpec.class.getName()
                                       + "'");
    }
}
