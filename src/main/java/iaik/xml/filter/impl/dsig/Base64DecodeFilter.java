/*
 * Decodes base64 without reading anything up front. init stores the input and hands this object,
 * as an InputStreamProvider, to a DeferredInputStream that becomes the octet-stream output.
 * getInputStream builds the decoding stream either from the input's octet stream or from the text
 * of a node set.
 */
package iaik.xml.filter.impl.dsig;

import iaik.utils.Base64InputStream;
import iaik.utils.Util;
import iaik.xml.filter.ErrorHandler;
import iaik.xml.filter.Filter;
import iaik.xml.filter.FilterException;
import iaik.xml.filter.FilterParameters;
import iaik.xml.filter.impl.DeferredInputStream;
import iaik.xml.filter.impl.InputStreamProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

import org.w3c.dom.Node;

public class Base64DecodeFilter implements Filter, InputStreamProvider
{

	private Data input_;
	private Data output_;
	private FilterParameters parameters_;
	private ErrorHandler errorHandler_;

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
		return "http://www.w3.org/2000/09/xmldsig#base64";
	}

	public InputStream getInputStream() throws IOException
	{
		InputStream in;
		// Any input that is not OctetStreamData is taken to be NodeSetData.
		if (input_ instanceof OctetStreamData)
		{
			in = ((OctetStreamData) input_).getOctetStream();
		}
		else
		{
			// Concatenate the text nodes of the node set
			Iterator it = ((NodeSetData) input_).iterator();
			StringBuffer buffer = new StringBuffer();
			while (it.hasNext())
			{
				Node n = (Node) it.next();
				// Only text node values are appended, and they are joined with no separator, so
				// text nodes "ab" and "cd" give "abcd". Elements, attributes and comments add
				// nothing.
				if (n.getNodeType() == Node.TEXT_NODE)
					buffer.append(n.getNodeValue());
			}
			in = new ByteArrayInputStream(Util.toASCIIBytes(buffer.toString()));
		}
		// Each call builds a fresh decoding stream over input_.
		return new Base64InputStream(in, true);
	}

	public Data getOutput() throws FilterException
	{
		// output_ is assigned only in init, so calling this before init throws.
		if (output_ != null)
			return output_;
		throw new FilterException("Filter hasn't been initalized.");
	}

	public void init(Data input, FilterParameters param, ErrorHandler eh) throws FilterException
	{
		// Every non-null value passes this check, so only a null input reaches the exception.
		if (input instanceof Data)
		{
			input_ = input;
		}
		else
		{
			throw new FilterException("Input must be of type '" + Data.class.getName() + "'.");
		}
		parameters_ = param;
		errorHandler_ = eh;

		// No input is read here; the output only holds this provider.
		output_ = new OctetStreamData(new DeferredInputStream(this));

	}

}
