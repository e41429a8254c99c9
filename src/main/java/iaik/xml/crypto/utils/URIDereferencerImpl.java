/*
 * Resolves a signature URI reference to data. A URI with anything besides a fragment is made
 * absolute against the context's base URI if needed and fetched through java.net.URL as an octet
 * stream. An empty URI yields the whole owning document as a node set. A fragment-only URI is
 * handled in one of two ways: xpointer()/xmlns() parts are parsed by parseXmlNSDeclarations and
 * parseXPointers, which both use findClosingBrace, and then evaluated with XPathEvaluator; any
 * other fragment is looked up as an element ID.
 */
package iaik.xml.crypto.utils;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.dsig.Traverser;
import iaik.xml.filter.impl.dsig.XPathEvaluator;
import iaik.xml.filter.impl.dsig.XPathException;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class URIDereferencerImpl implements URIDereferencer {
	
	/**
	 * A fragment starting with either of these prefixes is treated as a full XPointer instead of a
	 * shorthand ID.
	 */
	private static final String XPOINTER_OPENER_ = "xpointer(";
	
	private static final String XMLNS_OPENER_ = "xmlns(";
	
    /**
     * Create a new {@link javax.xml.crypto.Data Data} object that
     * represents the result of dereferencing the supplied {@link javax.xml.crypto.URIReference URIReference}
     * object.
     *
     * @param uriReference the <code>URIReference</code>
     *           that specifies the URI to dereference
     * @param context the <code>XMLCryptoContext</code> that contains
     *           additional context
     * @return the resulting <code>Data</code> object after dereferencing
     *           the specified URIReference
     * @throws NullPointerException if <code>uriReference</code> or
     *           <code>context</code> is <code>null</code>
     * @throws URIReferenceException if an exception occurs while dereferencing the
     *           specified <code>uriReference</code>
     * @throws IllegalArgumentException if the reference or context is not a DOM one
     */
    public Data dereference(URIReference uriReference, 
    	XMLCryptoContext context) throws URIReferenceException {
    	
    	if (uriReference == null) {
    		throw new NullPointerException(
    			"Argument 'uriReference' can not be null.");
    	}
    	if (context == null) {
    		throw new NullPointerException("Argument 'context' can not be null.");
    	}
    	
    	// Both the reference and the context must be the DOM variants; anything else goes to the
    	// IllegalArgumentException at the end.
    	if (uriReference instanceof DOMURIReference && 
    		context instanceof DOMCryptoContext) {
    		
    		String rawURI = uriReference.getURI();
            if (rawURI == null) {
                throw new URIReferenceException(
                    "Cannot resolve a URI of value 'null'.");
            }
            
            URI uri = null;
            try {
            	// Parsing rejects characters outside URI's allowed sets, for example an unescaped
            	// space.
            	uri = new URI(rawURI);
            } catch(URIException e) {
            	throw new URIReferenceException("URI '" + uriReference.getURI() + 
            		"' is not RFC 2396 compliant.", e);
            }
            
            // uri is not empty or reference only
            if (!(uri.isEmpty() || uri.isReference())) {
            	// if uri is relative, absolutize it against the base URI first
            	if (!uri.isAbsolute()) {
            		
            		// check that base uri is given in context
            		if (context.getBaseURI() == null) {
            			throw new URIReferenceException(
                    		"Failed to absolutize URI '" + uri.toString() +
                    		"', base URI given in context is null.");
            		}
            	
            		// parse base uri and make sure it is absolute, then absolutize
            		URI base = null;
            		try {
            			base = new URI(context.getBaseURI());
            		} catch (URIException e) {
            			throw new URIReferenceException(
            				"Failed to absolutize URI '" + uri.toString() + 
            				"', base URI '" + context.getBaseURI() +
            				"' given in context is not RFC 2396 compliant.", e);
            		}
            		// Resolution needs a base with a scheme; a base like "/dir/doc.xml" parses but
            		// is refused here.
            		if (!base.isAbsolute()) {
            			throw new URIReferenceException(
            				"Failed to absolutize URI '" + uri.toString() + 
                    		"', base URI '" + context.getBaseURI() + 
                    		"' given in context is not absolute according to RFC 2396.");
            		}
            		try {
                		uri = URI.absolutizeURI(base, uri);
                	} catch (URIException e) {
                		throw new URIReferenceException(
                    		"Failed to absolutize URI '" + uri.toString() + 
                    		"' with base URI '" + context.getBaseURI() + 
                    		"' given in context.", e);
                	}
            	}
            	
            	try {
            		// Only schemes the Java runtime has a URL handler for can be fetched. The
            		// opened stream is given directly to the returned OctetStreamData, with the
            		// absolute URI and the server's content type.
            		URLConnection uriCon = new URL(uri.toString()).openConnection();
            		return new OctetStreamData(uriCon.getInputStream(), uri.toString(), 
            			uriCon.getContentType());
            	} catch (MalformedURLException e) {
            		throw new URIReferenceException("URI '" + uri.toString() + "' cannot be resolved.", e);
            	} catch (IOException e) {
            		throw new URIReferenceException("URI '" + uri.toString() + "' cannot be resolved.", e);
            	}
            	
            } else {
            	
            	Node here = ((DOMURIReference) uriReference).getHere();
    		    // The document is the owner of the reference's here node, or else the one taken
    		    // from the crypto context; the fragment cases need it as the search scope.
    		    Document document = here != null ? 
    		    	DOMUtils.getOwnerDocument(here) : 
    		    		DOMUtils.getDocFromDOMCryptoContext((DOMCryptoContext) context);
            	
            	if (document == null) {
            		throw new URIReferenceException(
            			"URI '" + uriReference.getURI() + "' is reference only, but " +
            			"neither the uriReference nor the context contain a node to " +
            			"get the corresponding document from.");
            	}
            	
            	// URI is reference or empty 
            	if (uri.isEmpty()) {
            		// The empty URI selects the entire document that contains the reference.
            		Traverser traverser = new Traverser(document, false, false);
                    return new DOMNodeSetData(traverser);
            	} else { // reference only 
            		
            		// The fragment is decoded first, so escapes such as "%20" become literal
            		// characters before XPointer parsing or ID lookup.
            		String refString = uri.getReferenceUnescaped();
            		if (refString.startsWith(XPOINTER_OPENER_) || 
                		refString.startsWith(XMLNS_OPENER_)) { // full XPointer
            			
                		// All xmlns(prefix=namespace) parts are collected into one map that is
                		// used for every xpointer() expression.
                		Hashtable nSContext = parseXmlNSDeclarations(refString);
                		Vector xPointers = parseXPointers(refString);
                		Iterator nodeIterator = Nodes.EMPTY_ITERATOR;
                		// Expressions are tried in their order in the fragment, and the loop ends
                		// at the first one whose result has a node. If none has a node, the last
                		// result is used; with no xpointer() parts the initial iterator is kept.
                		for (Enumeration e = xPointers.elements(); !nodeIterator.hasNext() && e.hasMoreElements();) {
                    		String xPointer = (String) e.nextElement();
                    		try {
                    			// The here node and the namespace map are passed along so that the
                    			// expression can resolve prefixes declared in the xmlns parts.
                    			nodeIterator = new XPathEvaluator(xPointer, here, nSContext, 
                    				(DOMCryptoContext) context).evaluate(document);
                    		} catch (XPathException xE) {
                    			throw new URIReferenceException("Cannot evaluate URI reference XPointer '" + 
                    				xPointer + "'." + xE.getMessage(), xE);
                    		}
                		}
                		SequenceTraverser traverser = new SequenceTraverser(nodeIterator, true, false);
                		return new DOMNodeSetData(traverser);
                		
                	} else { // shorthand XPointer
                		
                		// IDs registered on the context are checked before the document's own ID
                		// attributes.
                		Element el = ((DOMCryptoContext) context).getElementById(refString);
                		if (el == null) {
                			el = document.getElementById(refString);
                			if (el == null) {
                				throw new URIReferenceException(
                						"Sub-resource error resolving shorthand xpointer, " +
                						"id '" + refString + "' is not registered.");
                			}
                		}
                		// The node set is rooted at the matched element.
                		Traverser traverser = new Traverser(el, false, false);
                		return new DOMNodeSetData(traverser);
                	}
            		
            	}
            	
            }
			
    	} else {
        	throw new IllegalArgumentException("This " + javax.xml.crypto.URIDereferencer.class.getName() + 
        		" implementation supports the DOM XML mechanism only.");
        }
		
    }
    
	/**
     * Finds the closing brace matching an opening brace that precedes startPos.
     * Braces escaped with '^' are not counted.
     */
	private static int findClosingBrace(String uriReference, int startPos) 
		throws URIReferenceException {
		
	    // Counting starts at 1 because the opening brace is just before startPos. Each unescaped
	    // '(' adds one and each unescaped ')' subtracts one.
	    int pos = 0, braceCount = 1;
	    char[] chars = uriReference.substring(startPos).toCharArray();
	    for (; pos < chars.length && braceCount > 0; pos++) {
	    	switch (chars[pos]) {
	    		case '(':
	    			int carets = 0;
	    			// A brace is escaped when an odd number of '^' come straight before it, so
	    			// "^)" is skipped and "^^)" counts. The opener at startPos - 1 stops this
	    			// backward scan.
	    			while (uriReference.charAt(startPos + pos - carets - 1) == '^') {
	    				carets++;
	    			}
	    			if (carets % 2 == 0) {
	    				braceCount++;
	    			}
	    			break;
	    		case ')':
	    			carets = 0;
	    			while (uriReference.charAt(startPos + pos - carets - 1) == '^') {
	    				carets++;
	    			}
	    			if (carets % 2 == 0) {
	    				braceCount--;
	    			}
	    			break;
	    	}
	    }
	    
	    if (braceCount == 0) {
	    	// pos has already passed the closing brace. For "xpointer(id('a'))" with startPos 9,
	    	// the loop ends at pos 8, so 16 is returned, the index of the final ')'.
	    	return (pos - 1) + startPos;
	    } else {
	    	throw new URIReferenceException(
	    		"Cannot find closing brace in URI reference XPointer '" + uriReference + "'.");
	    }
	}
	
	private String makePrefixString(Hashtable prefixMap) {
		
		Iterator keyIterator = prefixMap.keySet().iterator();
		StringWriter writer = new StringWriter();
		
		while(keyIterator.hasNext()) {
			String key = (String) keyIterator.next();
			if(!key.equals("xmlns")) {
				writer.write(key.substring(6));
				writer.write(" " + (String) prefixMap.get(key) + " ");
			}
		}
		return writer.toString();
	}
	
	/**
     * Parses the given URI reference for XPointer expressions.
     */
	private static Vector parseXPointers(String uriReference) 
		throws URIReferenceException {
		
		// Collects the body of each xpointer(...) in order; for "xmlns(a=urn:x)xpointer(/a:b)" the
		// result is ["/a:b"].
		Vector result = new Vector();
		
	    int pos = 0, oldPos = 0, end = 0;
	    while ((pos = uriReference.indexOf(XPOINTER_OPENER_, oldPos)) >= 0) {
	    	int start = pos + XPOINTER_OPENER_.length();
	    	end = findClosingBrace(uriReference, start) + 1;
	    	result.add(uriReference.substring(start, end - 1));
	    	// The search resumes after the closing brace, so text inside one expression is not
	    	// collected again.
	    	oldPos = end;
	    }
	    
	    return result;
	}
	

	/**
	 * Parses the given URI reference for xmlns(prefix=namespace) parts.
	 */
    private static Hashtable parseXmlNSDeclarations(String uriReference) 
    	throws URIReferenceException {
    		
    	// Maps each prefix to the text after its first '='; for "xmlns(a=urn:x)" the map is a to
    	// urn:x, and a repeated prefix keeps its last value.
    	Hashtable result = new Hashtable(4);
    	int pos = 0, oldPos = 0, end = 0;
    	while ((pos = uriReference.indexOf(XMLNS_OPENER_, oldPos)) >= 0) {
    		int start = pos + XMLNS_OPENER_.length();
    		end = findClosingBrace(uriReference, start) + 1;
    		String part = uriReference.substring(start, end - 1);
    		pos = part.indexOf('=');
    		if (pos == -1) {
    			throw new URIReferenceException(
    				"Cannot find equals sign '=' in xmlns XPointer part '" +
    				part + "'.");
    		}
    		result.put(part.substring(0, pos), part.substring(pos + 1, part.length()));
    		oldPos = end;
    	}
    	return result;
    }
	
}
