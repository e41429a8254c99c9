package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.CachedData;
import iaik.xml.crypto.utils.Utils;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * Base class for Transforms elements.
 */
public abstract class TransformsType extends iaik.xml.crypto.dom.DOMStructure {

    /**
     * The list of (not already applied) transforms.
     * @see #getTransforms()
     */
    protected java.util.List transforms_;

    /**
     * The already applied transforms of the referenced data.
     */
    protected java.util.List appliedTransforms_;

    /**
     * Unmarshals a new instance from a DOM node.
     *
     * @param parentNode The DOM node containing the Transforms element
     */
    protected TransformsType(Node parentNode) {
	super(parentNode);
    }

    /**
     * Constructs a <code>TransformsType</code>.
     *
     * @param transforms The transforms.
     */
    protected TransformsType(java.util.List transforms) {

	transforms_ = Utils.copyList(
	    transforms, 
	    TransformImpl.class,
	    "transforms", false, false);
    }

    /**
     * Constructs a <code>TransformsType</code>
     * containing already applied transforms (as in XML Encryption).
     * 
     * @param transforms The transforms.
     * @param appliedTransforms The already applied transforms.
     */
    protected TransformsType(java.util.List transforms,
			     java.util.List appliedTransforms) {

	// Only this constructor sets appliedTransforms_; in every other case it stays null, which the
	// readers below check for.
	appliedTransforms_ = Utils.copyList(
	    appliedTransforms, 
	    TransformImpl.class,
	    "appliedTransforms", false, false);

	transforms_ = Utils.copyList(
	    transforms, 
	    TransformImpl.class,
	    "transforms", true, true);
    }

    /**
     * Runs the transform chain specified by this Transforms on the data
     * in <code>data</code>. The transforms are applied in order of the
     * list mentioned in this <code>Transforms</code> element.
     * <p>
     * If the property "iaik.xml.crypto.debug.OutputStream" is set to an
     * <code>java.io.OutputStream</code>, debug output is written to it.
     *
     * @param context The context in which the transforms are executed.
     *
     * @param data The input data.
     *
     * @return The data after transforming.
     *
     * @exception TransformException The transform failed.
     */
    public Data applyTransforms(XMLCryptoContext context, Data data)
        throws TransformException {

	// A value that is not an OutputStream, including null, silently disables debug output.
	Object debugOut =
	    context.getProperty("iaik.xml.crypto.debug.OutputStream");
	OutputStream debugOutputStream = (debugOut instanceof java.io.
						OutputStream)?
					(java.io.OutputStream)debugOut:
					null;

	OutputStreamWriter streamWriter;
	if (debugOutputStream != null) {
	    try {
		// Debug text is written as UTF-8; if the encoding cannot be obtained, debug output is
		// switched off instead of failing the transforms.
		streamWriter = new OutputStreamWriter(
		    debugOutputStream, "UTF-8");
	    } catch (java.io.UnsupportedEncodingException uee) {
		streamWriter = null;
		debugOutputStream = null;
	    }
	} else {
	    streamWriter = null;
	}

	// The counter only numbers transforms in the debug output, starting at 1.
	int transCount = 0;
	Data tData = data;
	// Only transforms_ are run; the applied transforms are skipped. Each result feeds the next
	// transform, so an empty list returns the input unchanged.
	for (java.util.Iterator i = transforms_.iterator(); i.hasNext();) {
	    TransformImpl nextTransform = (TransformImpl)i.next();

	    if (streamWriter != null) {
		transCount++;
		try {
		    streamWriter.write(
  "--------------------------------------------------------------------------------\n");
		    streamWriter.write(
			new StringBuffer("Transform ").
				append(transCount).
				append("\n").toString());

		    streamWriter.write(
			nextTransform.toString()+"\n");

		    streamWriter.flush();
		} catch (java.io.IOException ioe) {
		    // A debug write failure is only reported on stderr and never stops the chain.
		    System.err.println(
			"Failed to write to debug output stream. "+
			ioe.getMessage());
		}
	    }

	    tData = nextTransform.transform(tData, context);
	    if (streamWriter != null) {
		// we have to output the data
		tData = CachedData.debugOutput(tData, debugOutputStream);
		try {
		    streamWriter.write(
  "--------------------------------------------------------------------------------\n");
		    streamWriter.write(
			String.valueOf(nextTransform.getTransformService())+"\n");
		    streamWriter.write(
  "--------------------------------------------------------------------------------\n");
		} catch (java.io.IOException ioe) {
		    System.err.println(
			"Failed to write to debug output stream. "+
			ioe.getMessage());
		}
	    }

	}

	// The writer is flushed but never closed, so the caller's stream stays open.
	if (streamWriter != null) {
	    try {
		// we are already at the end of this Transforms
		streamWriter.write(
  "--------------------------------------------------------------------------------\n");
		streamWriter.flush();
	    } catch (java.io.IOException ioe) {
		System.err.println(
		    "Failed to write to debug output stream. "+
		    ioe.getMessage());
	    }
	}

	return tData;
    }

    /**
     * Overwritten to return all direct child <code>XMLStructure</code>s of
     * this structure.
     */
    protected java.util.List getChildStructures() {
	// Applied transforms come first, matching the order of getTransforms.
	java.util.List result = super.getChildStructures();

	if (appliedTransforms_ != null)
	    result.addAll(appliedTransforms_);

	result.addAll(transforms_);

	return result;
    }

    // javadoc comment is inherited
    public String getLocalName() {
	return "Transforms";
    }

    // javadoc comment is inherited
    public java.util.List getTransforms() {
	// applied transforms must be listed first
	java.util.List result = new java.util.ArrayList();
	// A fresh list is built on each call and wrapped read-only, so callers cannot alter either
	// internal list.
	if (appliedTransforms_ != null)
	    result.addAll(appliedTransforms_);

	result.addAll(transforms_);
	return java.util.Collections.unmodifiableList(result);
    }

    /**
     * Adds the supplied <code>childStructure</code> to the corresponding
     * list of unmarshalled DOM parts.
     */
    protected void putChildStructure(DOMStructure childStructure) {
	// Only TransformImpl children are collected; any other child is ignored.
	if (childStructure instanceof TransformImpl) {
	    transforms_.add(childStructure);
	    return;
	}
    }

}
