package iaik.xml.filter.impl;

import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.Filter;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterFactory;
import iaik.xml.filter.FilterParameters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

public class XSecFilterFactory extends FilterFactory
{

	/**
	 * Maps "filterType:inputClassName" to a filter class name. Lookups only ever use the
	 * NodeSetData or OctetStreamData class name as the second part.
	 */
	protected Map filterMapping_;

	/**
	 * Default constructor. Registers the standard IXSIL filters.
	 */
	public XSecFilterFactory()
	{
		this(true);
	}

	/**
	 * If registerStandardFilter is set to false, the standard filters will not be
	 * registered.
	 * 
	 * @param registerStandardFilter
	 *            whether the standard IXSIL filters are registered
	 */
	public XSecFilterFactory(boolean registerStandardFilter)
	{
		filterMapping_ = new HashMap();

		if (registerStandardFilter)
		{
			registerStandardIXSILFilters();
		}
	}

	/**
	 * Instantiate the filter for the given filterType and input type. If the filter
	 * is for OctetStream data or for NodeSet data is determined by the
	 * class of the input.
	 * 
	 * @param filterType
	 *            The type of the filter
	 * @param input
	 *            The input data
	 * @param featureList
	 *            A list of String objects, representing the features described in
	 *            the interface Feature.
	 * @return Instantiated filter object.
	 * @throws FilterException if no filter was found.
	 */
	public Filter createFilter(String filterType, Data input,
			FilterParameters config, List featureList, ErrorHandler eh)
			throws FilterException
	{		
		Filter filter = null;
		// A null input fails here with a NullPointerException rather than a FilterException.
		String className = findFilter(filterType,input.getClass());
		if (className==null) throw new FilterException("There is no filter for : "+filterType+" and input type : "+input.getClass().getName());
		try
		{
			// The class is loaded through the thread's context class loader and needs a public
			// no-argument constructor. A class that is not a Filter fails with a
			// ClassCastException, which is not wrapped.
			filter = (Filter) Thread.currentThread()
	        .getContextClassLoader()
	        .loadClass(className)
	        .newInstance();
			// A FilterException thrown by init propagates as is. Each call returns a new filter
			// instance.
			filter.init(input,config,eh);
		}
		catch (ClassNotFoundException cnfex)
		{
			throw new FilterException("Could not instantiate filter : "+className,cnfex);
		}
		catch (InstantiationException iex)
		{
			throw new FilterException("Could not instantiate filter : "+className,iex);			
		}
		catch (IllegalAccessException iex)
		{
			throw new FilterException("Could not instantiate filter : "+className,iex);			
		}
		return filter;
	}

	/**
	 * Tests whether a filter with the specified filterType and inputType exists.
	 * 
	 * @param filterType  The type of the filter.
	 * @param inputType   The class of the filter's input.
	 * @return true if such a filter exists, false else.
	 */
	public boolean existsFilter(String filterType, Class inputType)
	{
		return findFilter(filterType,inputType)!=null;	
	}

	protected String findFilter(String filterType, Class inputType)
	{
		// Anything that is not node set data is treated as octet stream data
		String cn = (NodeSetData.class.isAssignableFrom(inputType)?NodeSetData.class.getName():OctetStreamData.class.getName());		
		String key = filterType+":"+cn;
		return (String)filterMapping_.get(key);		
	}
	
	
	/**
	 * Registers a filter for the given filter type and data type.
	 * 
	 * @param filterType	The type of the filter.
	 * @param inputType		The class of the input. (e.g. "javax.xml.crypto.OctetStreamData")
	 * @param className    The filter classes name.
	 */
	public void registerFilter(String filterType, Class inputType, String className)
	{
		// Registering the same type and input class again replaces the earlier class name.
		String key = filterType+":"+inputType.getName();
		filterMapping_.put(key,className);
	}

	
	/**
	 * Filters that accept both input kinds are registered once per kind, because the lookup key
	 * includes the input kind.
	 */
	private void registerStandardIXSILFilters()
	{
		this.registerFilter("http://uri.sic.st/ixsil/filter#parse", OctetStreamData.class, "iaik.xml.filter.impl.dsig.ParseFilter");
		this.registerFilter("http://uri.sic.st/ixsil/filter#expand-tree", NodeSetData.class, "iaik.xml.filter.impl.dsig.ExpandTreeFilter");
		this.registerFilter("http://uri.sic.st/ixsil/filter#cache", NodeSetData.class, "iaik.xml.filter.impl.CacheFilter");
		this.registerFilter("http://uri.sic.st/ixsil/filter#cache", OctetStreamData.class, "iaik.xml.filter.impl.CacheFilter");
		this.registerFilter("http://uri.sic.st/ixsil/filter#replace", OctetStreamData.class,"iaik.xml.filter.impl.enc.ReplaceFilter");
		
		this.registerFilter("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", NodeSetData.class, "iaik.xml.filter.impl.dsig.InclusiveCanonicalXMLFilter");
		this.registerFilter("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", NodeSetData.class, "iaik.xml.filter.impl.dsig.InclusiveCanonicalXMLWithCommentsFilter");
		
		this.registerFilter("http://www.w3.org/2001/10/xml-exc-c14n#", NodeSetData.class, "iaik.xml.filter.impl.dsig.ExclusiveCanonicalXMLFilter");
		this.registerFilter("http://www.w3.org/2001/10/xml-exc-c14n#WithComments", NodeSetData.class, "iaik.xml.filter.impl.dsig.ExclusiveCanonicalXMLWithCommentsFilter");
		
		this.registerFilter("http://uri.sic.st/ixsil/filter#transform", OctetStreamData.class, "iaik.xml.filter.impl.TransformFilter");
		this.registerFilter("http://uri.sic.st/ixsil/filter#transform", NodeSetData.class, "iaik.xml.filter.impl.TransformFilter");
		
		this.registerFilter("http://www.w3.org/2000/09/xmldsig#base64", OctetStreamData.class, "iaik.xml.filter.impl.dsig.Base64DecodeFilter");
		this.registerFilter("http://www.w3.org/2000/09/xmldsig#base64", NodeSetData.class, "iaik.xml.filter.impl.dsig.Base64DecodeFilter");
		
		this.registerFilter("http://www.w3.org/2000/09/xmldsig#enveloped-signature", NodeSetData.class, "iaik.xml.filter.impl.dsig.EnvelopedSignatureFilter");
		
		this.registerFilter("http://www.w3.org/TR/1999/REC-xpath-19991116", NodeSetData.class, "iaik.xml.filter.impl.dsig.XPathFilter");
		this.registerFilter("http://www.w3.org/2002/06/xmldsig-filter2", NodeSetData.class, "iaik.xml.filter.impl.dsig.XPathFilter2Filter");
		
		this.registerFilter("http://www.w3.org/TR/1999/REC-xslt-19991116", OctetStreamData.class, "iaik.xml.filter.impl.dsig.XSLTFilter");
	}
	
}
