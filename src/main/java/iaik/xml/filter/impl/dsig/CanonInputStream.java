/*
 * Adapts a Canonicalizer that yields byte chunks node by node into an InputStream. Both read
 * methods share bytes_ and pos_, calling processNextNode whenever the current chunk is used up. A
 * null chunk marks the end of the stream.
 */
package iaik.xml.filter.impl.dsig;

import java.io.IOException;
import java.io.InputStream;

public class CanonInputStream extends InputStream
{

	private Canonicalizer	canon_;
	/**
	 * The empty array makes the first read fetch a chunk at once.
	 */
	private byte [] 		bytes_ = new byte[0];
	private int 			pos_ = 0;

	public CanonInputStream(Canonicalizer canon)
	{
		if (canon == null)
			throw new NullPointerException("Argument 'canonicalizer' can not be null");
		canon_ = canon;
	}

	public int read() throws IOException
	{
		// The loop skips empty chunks. Once bytes_ is null it stays null, so later reads return
		// -1.
		while (bytes_!=null && pos_>=bytes_.length)
		{
			bytes_ = canon_.processNextNode();
			pos_ = 0;
		}

		if (bytes_ == null)
			return -1;
		else
			return bytes_[pos_++] & 0xFF;
	}

	public int read(byte [] readBuffer, int off, int len) throws IOException
	{
		if (readBuffer == null)
			throw new NullPointerException();
		if (off<0 || off>readBuffer.length || len<0 || off+len>readBuffer.length || off+len<0)
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return 0;

		// Try to get a new portion of bytes, if there is no more data available
		while (bytes_!=null && pos_>=bytes_.length)
		{
			bytes_ = canon_.processNextNode();
			pos_ = 0;
		}

		if (bytes_ == null)
			return -1;
		else
		{
			int i = 0;
			// At most the rest of the current chunk is copied: len 10 with 4 bytes left returns 4.
			while ((i < len) && (pos_ < bytes_.length))
				readBuffer[off + (i++)] = bytes_[pos_++];
			return i;
		}
	}

}
