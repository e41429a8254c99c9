/*
 * Holds an XPath filter expression and a read-only namespace map. The map is validated before use,
 * so every entry maps a String prefix to a String URI.
 */
package javax.xml.crypto.dsig.spec;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class XPathFilterParameterSpec implements TransformParameterSpec {

	private String xPath;
	private Map nsMap;
	
	public XPathFilterParameterSpec(String xpath)
	{
		if(xpath==null)
			throw new NullPointerException();
		
		xPath = xpath;
		nsMap = new HashMap();
	}
	
	public XPathFilterParameterSpec(String xpath, Map ns) {
		
		// Both arguments are required. A null map is rejected here rather than treated as empty.
		if(xpath==null || ns==null)
			throw new NullPointerException();
		
		xPath = xpath;
		// Copying means later changes to the caller's map do not reach this spec.
		nsMap = new HashMap(ns);
		Iterator it = nsMap.entrySet().iterator();
		
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			// A null key or value also fails here, because null is never an instance of String.
			if(!(entry.getKey() instanceof String) || !(entry.getValue() instanceof String))
				throw new ClassCastException("not a String");
		}
		
		nsMap = Collections.unmodifiableMap(nsMap);
	}
	
	public Map getNamespaceMap()
	{
		return nsMap;
	}
	
	public String getXPath()
	{
		return xPath;
	}

}
