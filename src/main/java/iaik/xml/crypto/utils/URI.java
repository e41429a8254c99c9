/*
 * Parses URI strings into scheme, authority, path, query and fragment parts and keeps each part in
 * its percent-escaped form. It also builds URIs from unescaped parts by escaping them. The string
 * constructor walks the input left to right with parseComponent, taking a part only while its
 * characters are in that part's allowed set and the right delimiter is present. toString and
 * getURIWithoutReference put the parts back together. absolutizeURI resolves a relative URI
 * against a base, using absolutizePath to merge paths and collapse '.' and '..' segments, and the
 * *Unescaped getters decode the stored escapes through unescape.
 */
package iaik.xml.crypto.utils;

import java.io.File;

public class URI {
	
	/**
	 * Allowed-character sets per part; parseComponent also accepts '%' for every part, so
	 * already-escaped input passes through unchanged.
	 */
	protected static final String UNRESERVED_ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'()";
	protected static final String RESERVED_ = ";/?:@&=+$,";
	protected static final String SCHEME_CHARS_ = UNRESERVED_ + "+-."; 
	protected static final String AUTHORITY_CHARS_ = UNRESERVED_ + ";:@&=+$,";  
	protected static final String PATH_CHARS_ = UNRESERVED_ + ";/:@&=+$,";
	protected static final String QUERY_CHARS_ = UNRESERVED_ + RESERVED_;
	protected static final String REFERENCE_CHARS_ = UNRESERVED_ + RESERVED_;
	/**
	 * Null means the part is absent; the string constructor always sets path_, possibly to "",
	 * which isEmpty and isReference depend on.
	 */
	protected String scheme_ = null, authority_ = null, path_ = null, query_ = null, reference_ = null;
	
	public URI(String uri) throws URIException {
		
		if (uri == null) {
			throw new NullPointerException("Argument 'uri' can not be null");
		}
		
		int next = 0;
		scheme_ = parseComponent(uri, next, SCHEME_CHARS_);
		next += scheme_.length();
		if (scheme_.length() == 0) {
			// An input such as ":x" has a ':' with no scheme before it and is rejected.
			if (next < uri.length() && uri.charAt(next) == ':') {
				throw new URIException("URI '" + uri + "' can not be parsed successfully.");
			} else {
				scheme_ = null;
			}
		} else {
			// A scheme-like run that is not followed by ':' is really the start of a path, e.g.
			// "a/b", so parsing restarts at index 0 with no scheme.
			if (next == uri.length() || uri.charAt(next) != ':') {
				scheme_ = null;
				next = 0;
			} else {
				next++;
			}
		}
			
		// An authority is parsed only after "//"; it stops at the first '/', '?' or '#' because
		// these are not in AUTHORITY_CHARS_.
		if (next <= uri.length() - 2 && uri.substring(next, next + 2).equals("//")) {
			next += 2;
			authority_ = parseComponent(uri, next, AUTHORITY_CHARS_);
			next += authority_.length();
		}
		path_ = parseComponent(uri, next, PATH_CHARS_);
		next += path_.length();
		
		// QUERY_CHARS_ includes '/' and '?' but not '#', so the query runs up to the fragment
		// marker.
		if (next <= uri.length() - 1 && uri.substring(next, next + 1).equals("?")) {
			next++;
			query_ = parseComponent(uri, next, QUERY_CHARS_);
			next += query_.length();
		}
		if (next <= uri.length() - 1 && uri.substring(next, next + 1).equals("#")) {
			next++;
			reference_ = parseComponent(uri, next, REFERENCE_CHARS_);
			next += reference_.length();
		}
		// Any leftover character is outside every allowed set; for "a b" the path is "a" and " b"
		// remains, so the input is rejected.
		if (next < uri.length()) {
			throw new URIException("URI '" + uri + "' can not be parsed successfully.");
		}
	}
	
	/**
	 * Each given part is escaped here and never parsed, so a part passed as null stays null,
	 * including path_.
	 */
	public URI(String scheme, String authority, String path, String query, String reference) {
		if (scheme != null)
			scheme_ = escape(scheme, SCHEME_CHARS_);
		if (authority != null) 
			authority_ = escape(authority, AUTHORITY_CHARS_);
		if (path != null) 
			path_ = escape(path, PATH_CHARS_);
		if (query != null) 
			query_ = escape(query, QUERY_CHARS_);
		if (reference != null) 
			reference_ = escape(reference, REFERENCE_CHARS_);
	}

	public static String absolutizePath(String basePath, String candidatePath,
		char pathSeparator) throws URIException {
		
		if (basePath == null) {
			throw new NullPointerException("Argument 'basePath' can not be null");
		}
		if (candidatePath == null) {
			throw new NullPointerException("Argument 'candidatePath' can not be null");
		}
		
		// File.isAbsolute follows the host file system's rules, not pathSeparator.
		if (new File(candidatePath).isAbsolute()) {
			return candidatePath;
		} else {
			StringBuffer resultBuffer = new StringBuffer();
			// The base is cut just after its last separator, so base "/a/b" with candidate "c"
			// becomes "/a/c".
			int lastSlash = basePath.lastIndexOf(pathSeparator) + 1;
			if (lastSlash != -1) {
				resultBuffer.append(basePath.substring(0, lastSlash));
			}
			resultBuffer.append(candidatePath);
			String resultPath = resultBuffer.toString();
			String dotSlash = "." + new Character(pathSeparator).toString(); 
			int start = 0;
			// Removes "./" segments, e.g. "/a/./d" becomes "/a/d"; the buffer and resultPath are
			// kept equal so indices found in one apply to the other.
			for (int pos; (pos = resultPath.indexOf(dotSlash, start)) != -1;) {
				// A dot before the match means it is part of "../", which the next loop handles.
				if (pos != 0 && resultPath.charAt(pos-1) == '.') {
					start = pos + dotSlash.length();
					continue;
				}
				if (pos == 0 || resultPath.charAt(pos - 1) == pathSeparator) {
					resultBuffer.delete(pos, pos + dotSlash.length());
					resultPath = resultBuffer.toString();
					// Searching again from pos catches runs such as "././".
					start = pos; 
					continue;
				}
				// A "./" that follows a non-separator, such as "x./", cannot be collapsed.
				throw new URIException("Further canonicalization of path '" + resultPath + "' failed.");
			}
			String parentDirDotSlash = "." + dotSlash;
			start = 0;
			for (int pos; (pos = resultPath.indexOf(parentDirDotSlash, start)) != -1; ) {
				int end = pos + parentDirDotSlash.length();
				// For "/a/b/../d", "../" is at 5 and the separator at 4; the previous separator is
				// at 2, so characters 3 to 8 are deleted, giving "/a/d". A "../" with no parent
				// segment before it is rejected.
				if (pos >= 2 && resultPath.charAt(pos-1) == pathSeparator) { 
					pos--;
					int startParentDir = resultPath.substring(0, pos).lastIndexOf(pathSeparator) + 1;
					if (startParentDir == -1) {
						startParentDir = 0;
					}
					resultBuffer.delete(startParentDir, end);
					resultPath = resultBuffer.toString();
				} else {
					throw new URIException("Further canonicalization of path '" + resultPath + "' failed.");
				}
			}
			String parentDirSuffix = new Character(pathSeparator).toString() + "..";
			// A trailing "/.." drops its parent segment and separator: "/a/b/.." becomes "/a",
			// because the previous separator at 2 starts the deletion.
			if (resultPath.endsWith(parentDirSuffix)) {
				int length = resultPath.length(); 
				int end = length - parentDirSuffix.length();
				// The path "/.." alone has no parent to remove.
				if (end == 0) {
					throw new URIException("Further canonicalization of path '" + resultPath + "' failed.");
				}
				int startParentDir = resultPath.substring(0, end).lastIndexOf(pathSeparator);
				if (startParentDir == -1) {
					startParentDir = 0;
				}
				resultBuffer.delete(startParentDir, length);
				resultPath = resultBuffer.toString();
			}
			return resultPath;
		}
	}
	
	public static URI absolutizeURI(URI base, URI candidate) throws URIException {
		
		if (base == null) {
			throw new NullPointerException("Argument 'base' can not be null");
		}
		if (candidate == null) {
			throw new NullPointerException("Argument 'candidate' can not be null");
		}
		
		// The candidate is reparsed from its string into a new object, so base parts can be copied
		// in without touching the candidate.
		URI result = new URI(candidate.toString());
		// A candidate with nothing before its fragment is returned as is.
		if (candidate.scheme_ == null && candidate.authority_ == null && 
			(candidate.path_ == null || candidate.path_.length() == 0) && candidate.query_ == null) {
			return result;
		} else if (candidate.scheme_ == null) {
			result.scheme_ = base.scheme_;
			if (candidate.authority_ == null) {
				result.authority_ = base.authority_;
			} else {
				// A candidate with its own authority keeps its own path as given and takes only
				// the base scheme.
				return result;
			}
			// A relative path is merged with the base path, which must be non-null. For base
			// "/a/b" and candidate "?q", the empty path yields "/a/".
			if (candidate.path_ != null && !candidate.path_.startsWith("/")) {
				result.path_ = absolutizePath(base.path_, candidate.path_, '/');
			}
			return result;
		} else {
			return result;
		}
	}
	
	/**
	 * Encodes to UTF-8 and keeps only ASCII bytes in allowedChars; every other byte becomes a
	 * lowercase %hh escape, so a space gives "%20" and 'é' gives "%c3%a9".
	 */
	protected String escape(String original, String allowedChars) {
		
		if (original == null) {
			throw new NullPointerException("Argument 'original' can not be null");
		}
		if (allowedChars == null) {
			throw new NullPointerException("Argument 'allowedChars' can not be null");
		}
		
		StringBuffer buffer = new StringBuffer();
		
		byte[] bytes;
		try {
			bytes = original.getBytes("UTF8");
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage());
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if (b < 128 && allowedChars.indexOf((char) b) != -1) {
				buffer.append((char) b);
			} else {
				buffer.append('%');
				// always emit two hex digits per escaped byte
				if (b < 16) {
					buffer.append('0');
				}
				buffer.append(Integer.toHexString(b));
			}
		}
		return buffer.toString();
	}
	
	public String getAuthority() {
		return authority_;
	}

	public String getAuthorityUnescaped() {
		return authority_ == null ? null : unescape(authority_);
	}

	public String getPath() {
		return path_;
	}

	public String getPathUnescaped() {
		return path_ == null ? null : unescape(path_);
	}

	public String getQuery() {
		return query_;
	}

	public String getQueryUnescaped() {
		return query_ == null ? null : unescape(query_);
	}
	
	public String getReference() {
		return reference_;
	}

	public String getReferenceUnescaped() {
		return reference_ == null ? null : unescape(reference_);
	}
	
	public String getScheme() {
		return scheme_;
	}
	
	public String getSchemeUnescaped() {
		return scheme_ == null ? null : unescape(scheme_);
	}

	public String getURIWithoutReference() {
		// Same assembly as toString, without the "#" fragment.
		StringBuffer resultBuffer =  new StringBuffer();
		if (scheme_ != null) {
			resultBuffer.append(scheme_ + ":");
		}
		if (authority_ != null) {
			resultBuffer.append("//" + authority_);
		}
		if (path_ != null) {
			resultBuffer.append(path_);
		}
		if (query_ != null) {
			resultBuffer.append("?" + query_);
		}
		return resultBuffer.toString();		
	}
	
	public boolean isAbsolute() {
		return scheme_ != null;
	}
	
	public boolean isEmpty() {
		// path_ must equal "", so a URI built with a null path is never empty.
		return scheme_ == null && authority_ == null && "".equals(path_) &&
			   query_ == null && reference_ == null;  
	}
	
	public boolean isReference() {
		// True for a fragment-only URI such as "#id", which parses to an empty path and reference
		// "id".
		return scheme_ == null && authority_ == null && "".equals(path_) &&
			   query_ == null && reference_ != null;
	}
	
	/**
	 * Returns the longest run of allowed characters starting at fromIndex; the result is "" when
	 * fromIndex equals the length or the first character is not allowed.
	 */
	protected String parseComponent(String uri, int fromIndex, String allowedChars) {
		
		if (uri == null) {
			throw new NullPointerException("Argument 'uri' can not be null");
		}
		if (fromIndex < 0 || fromIndex > uri.length()) {
			throw new IllegalArgumentException("Argument 'fromIndex' must me be in [0, uri.legnth()]");
		}
		if (allowedChars == null) {
			throw new NullPointerException("Argument 'allowedChars' can not be null");
		}
		
		String allowed = allowedChars + "%";
		int i = fromIndex;
		for (; i < uri.length() && allowed.indexOf(uri.charAt(i)) != -1; i++); 
		return uri.substring(fromIndex, i);
	}
	
	public String toString() {
		StringBuffer resultBuffer =  new StringBuffer();
		if (scheme_ != null) {
			resultBuffer.append(scheme_ + ":");
		}
		if (authority_ != null) {
			resultBuffer.append("//" + authority_);
		}
		if (path_ != null) {
			resultBuffer.append(path_);
		}
		if (query_ != null) {
			resultBuffer.append("?" + query_);
		}
		if (reference_ != null) {
			resultBuffer.append("#" + reference_);
		}
		return resultBuffer.toString();
	}
	
	public String toUnescapedString() {
		return unescape(this.toString());
	}
	
	/**
	 * Decodes each %hh escape as a UTF-8 lead byte and reads the following continuation bytes as
	 * further %hh escapes at fixed offsets; all other characters are copied.
	 */
	protected String unescape(String escaped) {
		
		if (escaped == null) {
			throw new NullPointerException("Argument 'escpaed' can not be null");
		}
		
		StringBuffer buffer = new StringBuffer(escaped.length());
		for (int i = 0; i < escaped.length(); i++) {
			char c = escaped.charAt(i);
			if (c != '%') {
				buffer.append(c);
			} else {
				int[] codes = new int[4];
				codes[0] = Integer.parseInt(escaped.substring(i+1, i+3), 16);
				// The 0xf0 test must come before 0xe0 and 0xc0, because a four-byte lead also
				// matches those shorter masks.
				if ((codes[0] & 0xf0) == 0xf0) {
					codes[1] = Integer.parseInt(escaped.substring(i+4, i+6), 16);
					codes[2] = Integer.parseInt(escaped.substring(i+7, i+9), 16);
					codes[3] = Integer.parseInt(escaped.substring(i+10, i+12), 16);
					buffer.appendCodePoint(((codes[0] & 0x7) << 18) + ((codes[1] & 0x3f) << 12) + ((codes[2] & 0x3f) << 6) + (codes[3] & 0x3f));
					// Together with the loop's increment, this skips all 12 characters of four
					// escapes.
					i += 11;
				} else if ((codes[0] & 0xe0) == 0xe0) {
					codes[1] = Integer.parseInt(escaped.substring(i+4, i+6), 16);
					codes[2] = Integer.parseInt(escaped.substring(i+7, i+9), 16);
					buffer.append((char) (((codes[0] & 0xf) << 12) + ((codes[1] & 0x3f) << 6) + (codes[2] & 0x3f)));
					i += 8;
				} else if ((codes[0] & 0xc0) == 0xc0) {
					// For "%c3%a9", 0xc3 & 0x1f = 3 and 0xa9 & 0x3f = 0x29, giving (3 << 6) + 0x29
					// = 0xe9, 'é'.
					codes[1] = Integer.parseInt(escaped.substring(i+4, i+6), 16);
					buffer.append((char) (((codes[0] & 0x1f) << 6) + (codes[1] & 0x3f)));
					i += 5;
				} else if ((codes[0] & 0x80) == 0) {
					buffer.append((char) codes[0]);
					i += 2;
				} else {
					// A lead value from 0x80 to 0xbf is a continuation byte with no lead byte
					// before it.
					throw new RuntimeException();
				}
			}
		}
		return buffer.toString();
	}

}
