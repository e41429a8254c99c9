/*
 * Abstract base for canonicalization filters. init wraps canonicalizer_ in a CanonInputStream and
 * exposes it as the octet-stream output, so canonicalizer_ must be set before init; otherwise the
 * CanonInputStream constructor throws a NullPointerException.
 */
package iaik.xml.filter.impl.dsig;

import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.Filter;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterParameters;

import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;

public abstract class CanonicalXMLFilter implements Filter
{
	Canonicalizer canonicalizer_;
	OctetStreamData output_;
	boolean isInitialized_ = false;
	String filterType_;
	FilterParameters parameters_;
	ErrorHandler errorHandler_;

	public List getFeatures()
	{
		return null;
	}

	public FilterParameters getFilterParameters()
	{
		return parameters_;
	}

	public String getFilterType()
	{
		return filterType_;
	}

	public Data getOutput() throws FilterException
	{
		// isInitialized_ is set only at the end of a completed init.
		if (isInitialized_)
			return output_;
		else
			throw new FilterException("Filter hasn't been initialized!");
	}

	public void init(Data input, FilterParameters param, ErrorHandler eh)
			throws FilterException
	{
		output_ = new OctetStreamData(new CanonInputStream(canonicalizer_));
		parameters_ = param;
		errorHandler_ = eh;
		// This flag is set last, so if building the stream throws, the filter stays uninitialized.
		isInitialized_ = true;
	}
}
