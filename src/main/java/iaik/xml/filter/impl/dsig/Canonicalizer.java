package iaik.xml.filter.impl.dsig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * Implements canonicalization and exclusive canonicalization of XML.
 */

public class Canonicalizer
{
  // internal container
  private Writer            writer_;
  /**
   * Each processNextNode call resets this buffer, so a returned array holds only the bytes written
   * during that call, including end tags of elements closed before the node. The writer encodes
   * into it as UTF-8.
   */
  private ByteArrayOutputStream buffer_ = new ByteArrayOutputStream();

  private Iterator          nodeIterator_;
  /**
   * Set once the iterator is exhausted and all open elements are closed; from then on
   * processNextNode returns null.
   */
  private boolean           finished_         = false;

  private boolean           exclusive_        = false;
  /**
   * Prefixes that are rendered by inclusive rules even in exclusive mode. The default namespace is
   * stored as "", the same key nsNodesInNodeSet uses.
   */
  private Set               inclusiveNSPrefixes_ = new HashSet();
  private boolean           withComments_        = false;

  /**
   * Holds every open element ancestor of the current node, whether or not it is in the node set.
   * ancestorMap_ maps the same elements to their Ancestor for membership tests.
   */
  private Stack             ancestorStack_       = new Stack();
  private Map               ancestorMap_         = new HashMap();
  /**
   * Holds only ancestors whose start tag was written; it is pushed in renderTopOfStackStart and
   * popped in renderTopOfStackEnd, both under isInNodeSet.
   */
  private Stack             outputAncestorStack_ = new Stack();

  private SortedMap         topOfStackAttrNodesInNodeSet_    = new TreeMap();
  /**
   * The start tag of the top element stays pending while its attribute nodes arrive, because they
   * follow the element in the iteration and must be collected first.
   */
  private boolean           topOfStackHasBeenRendered_       = false;

  // some character constants
  private static final char[] CR_XD    = { '&', '#', 'x', 'D' , ';' };  // Carriage return (XD)
  private static final char[] CR_AMP   = { '&', 'a', 'm', 'p', ';' };   // & ampersand
  private static final char[] CR_X9    = { '&', '#', 'x', '9', ';' };   // 0x9  (9)
  private static final char[] CR_XA    = { '&', '#', 'x', 'A', ';' };   // 0xA  (10)
  private static final char[] CR_LT    = { '&', 'l', 't', ';' };        // lt
  private static final char[] CR_GT    = { '&', 'g', 't', ';' };        // >
  private static final char[] CR_QUOT  = { '&', 'q', 'u', 'o', 't', ';' };             // "
  private static final char[] PI_START = { '<', '?' };                 // processing instruction <?
  private static final char[] PI_END   = { '?', '>' };                 // end processing instruction ?>
  private static final char[] CN_START = { '<', '!', '-', '-' };       // comment node <!--
  private static final char[] CN_END   = { '-', '-', '>' };            // end comment node -->
  /**
   * Written when an element has to undeclare an inherited default namespace.
   */
  private static final char[] DEF_NS_DECL = { ' ', 'x', 'm', 'l', 'n', 's', '=', '"', '"' };   // default ns declaration xmlns=""

  /**
   * Creates a Canonicalizer instance.
   *
   * @param nodeIterator
   *   provides each node of the document sequentially in document order.
   * @param withComments
   *   whether or not to take comment nodes into account during c14n.
   * @param exclusive
   *   create an exclusive canonicalizer (xml-exc-c14n)
   * @param inclusiveNSPrefixes
   *   prefixes to be rendered inclusively in exclusive mode ("#default" denotes the default namespace);
   *   must be null if exclusive is false.
   */
  public Canonicalizer (Iterator nodeIterator, boolean withComments, boolean exclusive, List inclusiveNSPrefixes)
  {
    if (nodeIterator == null) {
      throw new NullPointerException("Argument 'nodeIterator' can not be null");
    }

    nodeIterator_ = nodeIterator;
    withComments_ = withComments;

    // enable or disable exclusive mode
    exclusive_    = exclusive;

    // in inclusive mode the inclusiveNSPrefixes parameter must be null
    if (!exclusive && inclusiveNSPrefixes != null) {
      throw new IllegalArgumentException("If argument 'exclusive' is false, argument 'inclusiveNSPrefixes' must be null");
    }

    // register inclusiveNSPrefixes, if any
    if (exclusive && inclusiveNSPrefixes != null) {
      Iterator iter = inclusiveNSPrefixes.iterator();
      while (iter.hasNext()) {
        String s = (String) iter.next();
        // "#default" becomes "", the key used for the default namespace throughout.
        if ("#default".equals(s)) {
          inclusiveNSPrefixes_.add("");
        } else {
          inclusiveNSPrefixes_.add(s);
        }
      }
    }

    try {
      // UTF-8 is a charset every Java platform must support. The checked exception is rethrown
      // unchecked.
      writer_ = new OutputStreamWriter(buffer_, "UTF8");
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex.getMessage());
    }
  }

  /**
   * Returns the nearest ancestor on the output stack that visibly utilizes the given prefix.
   *
   * @param prefix
   * @return  Ancestor, or null if none found
   */
  private Ancestor getNearestOutputAncestorVisiblyUtilizing (String prefix)
  {
    // Walks from the innermost output ancestor outwards, so the nearest match wins.
    for (ListIterator iter = outputAncestorStack_.listIterator(outputAncestorStack_.size());
        iter.hasPrevious(); ) {

      Ancestor ancestor = (Ancestor) iter.previous();
      if (ancestor.visiblyUtilizedNSPrefixes.contains(prefix)) {
        return ancestor;
      }
    }
    return null;
  }

  /**
   * Returns the parent element of the node; for attributes, the owner element.
   *
   * @param node
   * @return the parent element, or null if the parent is not an element
   */
  private Element getParent (Node node)
  {
    // the parent of an Attr is its owner element
    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
      // DOM gives an Attr no parent node, so the owner element stands in for it.
      return ((Attr) node).getOwnerElement();
    }

    Node p = node.getParentNode();
    if (p == null) {
      return null;
    }
    // Children of the Document get null here and are treated as top-level nodes.
    return (p.getNodeType() == Node.ELEMENT_NODE) ? (Element) p : null;
  }

  /**
   * NOTE: It is assumed that text nodes have already been joined together, so that document order traversal of
   * document nodes will yield each text node separately, whereas an XPath node-set may only include the logical
   * text node, which may be part of one or several document text nodes.
   *
   * @param node
   * @return -1 if node is before the document element, 1 if after, 0 if document element.
   */
  private int getPosition (Node node)
  {
    // check only document nodes
    if (getParent(node) == null) {
      // Only top-level nodes are positioned against the document element; nodes inside an element
      // always return 0.
      Document doc = node.getOwnerDocument();
      NodeList nl = doc.getChildNodes();

      int positionDocElem = -1;
      int positionNode    = -1;
      for (int i = 0; i<nl.getLength(); i++) {
        Node current = nl.item(i);
        if (current == doc.getDocumentElement()) {
          positionDocElem = i;
        } else if (current == node) {
          positionNode = i;
        }
      }
      // For Document children [comment, root, pi], the comment gives -1 and the pi gives 1.
      if (positionDocElem > positionNode) {
        return -1;
      } else if (positionDocElem < positionNode) {
        return 1;
      } else {
        return 0;
      }
    }
    return 0;
  }

  /**
   * Checks whether the node is an attribute of the current top of stack element.
   *
   * @param node
   * @return true, if node is an attribute of the top of stack element
   */
  private boolean isInAxis (Node node)
  {
    // With no open element, no attribute can belong to one.
    if (ancestorStack_.isEmpty()) {
      return false;
    }

    // check only attribute nodes for XPath set
    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {

      Ancestor topOfStack = (Ancestor) ancestorStack_.peek();
      // Decides whether the pending start tag may still wait: attributes, including namespace
      // declarations, of the top element must all be collected first.
      return getParent(node) == topOfStack.element;
    }
    return false;
  }

  /**
   * Returns the next available node byte array. Returns null, if document is done.
   *
   * @return the rendered bytes of the next node, or null if done
   */
  public byte[] processNextNode ()
  {
    if (finished_ == true) {
      return null;
    }

    buffer_.reset();

    try {
      // get next node
      if (nodeIterator_.hasNext()) {
        Node node = (Node) nodeIterator_.next();

        // update parent/child relationship between visited nodes
        // this method closes parents in the buffer with the closing tag
        // we need this method to be called before we "render" the current node
        update(node);

        // render current node
        switch (node.getNodeType()) {

          case Node.ELEMENT_NODE: {
            // update has already pushed this element, so the top of the stack is its own Ancestor.
            Ancestor ancestor = (Ancestor) ancestorStack_.peek();
            // mark top of stack element as a element of the node set
            ancestor.isInNodeSet = true;

            // add prefix bound for this element to the utilized list (part of default implementation).
            // explicit ns check not needed since this is impossible, if the element prefix was legally bound.
            String prefix = node.getPrefix();
            // A null prefix counts as "", the default namespace.
            ancestor.visiblyUtilizedNSPrefixes.add(prefix != null ? prefix : "");
          }
          break;

          case Node.ATTRIBUTE_NODE: {
            // For an attribute, update leaves the owner element on top of the stack.
            Ancestor ancestor = (Ancestor) ancestorStack_.peek();
            Attr attr = (Attr) node;

            // An unprefixed xmlns attribute has local name "xmlns". An empty xmlns="" is not
            // stored; undeclarations are produced later via DEF_NS_DECL.
            if("xmlns".equals(attr.getLocalName())) {
              // only add this ns attr if its value is not empty
              if ((attr.getNodeValue() != null) && (attr.getNodeValue().length() > 0)) {
                // add default namespace declaration to list
                ancestor.nsNodesInNodeSet.put("", attr);
              }
            }
            else if("xmlns".equals(attr.getPrefix())) {
              // we know this namespace decl is explicit, no need to check "for legal binding".
              // for explicit "xml" prefix bindings, normalization is impossible, theyre preserved unaffected.

              // add prefixed namespace declaration to list
              ancestor.nsNodesInNodeSet.put(attr.getLocalName(), attr);
            } else {
              // attribute values are mapped to <namespace, localname> key - duplicates cannot be done by
              // smart prefix mapping.
              String ns          = attr.getNamespaceURI();
              String nonNormPref = attr.getPrefix();

              // The key ignores the prefix. Namespace "urn:a" with local name "x" gives "urn:a:x";
              // a repeated key replaces the earlier entry.
              topOfStackAttrNodesInNodeSet_.put((ns != null ? ns : "") + ":" + attr.getLocalName(), attr);

              // add non-default prefix, if this existed in original
              if (nonNormPref != null && nonNormPref.length() > 0) {
                // A prefixed attribute makes its prefix visibly utilized for exclusive rendering.
                ancestor.visiblyUtilizedNSPrefixes.add(nonNormPref);
              }
            }
          }
          break;

          // render escaped text node
          case Node.CDATA_SECTION_NODE:
          case Node.TEXT_NODE: {
            // CDATA content is emitted as escaped text without CDATA markers.
            renderText((CharacterData) node);
          }
          break;

          case Node.PROCESSING_INSTRUCTION_NODE: {
            renderProcessingInstruction((ProcessingInstruction) node);
          }
          break;

          case Node.COMMENT_NODE: {
            // Comment nodes produce no bytes unless comments were enabled.
            if (withComments_) {
              renderComment((Comment) node);
            }
          }
          break;

          // ignore all other node types
        }
      }
      else {
        // no more nodes - update ancestor stack = pop all remaining ancestors from the stack
        update(null);
        // update(null) closes every open element, so this last non-null array holds the remaining
        // end tags.
        finished_ = true;
      }
      // flush writer
      writer_.flush();
    } catch (IOException ex) {
      // should not occur on the internal ByteArrayOutputStream
      throw new RuntimeException("Canonicalization ERROR. Writing to the internal buffer failed. " + ex.getMessage());
    }

    // return "rendered node byte stream"
    return buffer_.toByteArray();
  }

  /**
   * Renders an attribute with escaped value.
   *
   * @param attr
   * @throws IOException
   */
  private void renderAttr (Attr attr) throws IOException
  {
    writer_.write(' ');
    writer_.write(attr.getNodeName());
    writer_.write('=');
    writer_.write('"');
    // escaped attribute node value
    String value = attr.getNodeValue();
    if (value != null && value.length() > 0)
    {
      // performance: we split string by control characters and only write a batch at a time.
      int start = 0;
      // start is the first unwritten index and length the pending run of plain characters. For
      // "a&b": "a" is flushed at i=1, start becomes 2, "&amp;" is written, then "b" is flushed
      // after the loop.
      int length = 0;
      for (int i = 0; i<value.length(); i++) {
        // rendering control character escapes
        switch (value.charAt(i)) {

          // render character reference to carriage return
          case '\r' :
            writer_.write(value, start, length);
            start += length+1; length = 0;
            writer_.write(CR_XD);
            break;

           // render character reference to newline
          case '\n' :
            writer_.write(value, start, length);
            start += length+1; length = 0;
            writer_.write(CR_XA);
            break;

           // render character reference to tab
          case '\t':
            writer_.write(value, start, length);
            start += length+1; length = 0;
            writer_.write(CR_X9);
            break;

            // render escapes
          case '&':
            writer_.write(value, start, length);
            start += length+1; length = 0;
            writer_.write(CR_AMP);
            break;

            // render escapes
          case '<':
            writer_.write(value, start, length);
            start += length+1; length = 0;
            writer_.write(CR_LT);
            break;

            // render escapes
          case '"':
            writer_.write(value, start, length);
            start += length+1; length = 0;
            writer_.write(CR_QUOT);
            break;

          default:
            length++;
        }
      }
      // Writes the run after the last escaped character, or the whole value if nothing was
      // escaped.
      if (length > 0) {
        writer_.write(value, start, length);
      }
    }
    writer_.write('"');
  }

  /**
   * Renders a comment node.
   *
   * @param comment
   * @throws IOException
   */
  private void renderComment (Comment comment) throws IOException
  {
    // we need to take care of the document ordering.
    // check for the document case. (= parent = null)
    int position = getPosition(comment);
    // Only top-level comments get a line break: after the comment if it is before the document
    // element, before it if after. Comments inside elements get none.
    if (position > 0) {
      writer_.write('\n');
    }
    writer_.write(CN_START);
    String value = comment.getNodeValue();
    writer_.write(value);
    writer_.write(CN_END);

    if (position < 0) {
      writer_.write('\n');
    }
  }

  /**
   * Renders a processing instruction node.
   *
   * @param pi
   * @throws IOException
   */
  private void renderProcessingInstruction (ProcessingInstruction pi) throws IOException
  {
    // we need to take care of the document ordering.
    // check for the document case. (= parent = null)
    int position = getPosition(pi);
    if (position > 0) {
      writer_.write('\n');
    }
    writer_.write(PI_START);
    writer_.write(pi.getTarget());

    String value = pi.getData();
    // The separating space is written only for non-empty data; an empty target renders as "<?t?>".
    if (value != null && value.length() > 0) {
      writer_.write(' ');

      // we split this text up in order to translate \r into &#xD; (carriage return)
      for (int i = 0; i<value.length(); i++) {
        // Only carriage returns are escaped in PI data; every other character is written verbatim.
        if (value.charAt(i) == '\r') {
          writer_.write(CR_XD);
        } else {
          writer_.write(value.charAt(i));
        }
      }
    }
    writer_.write(PI_END);

    if (position < 0) {
      writer_.write('\n');
    }
  }

  /**
   * Renders an escaped text or CDATA node.
   *
   * @param data
   * @throws IOException
   */
  private void renderText (CharacterData data) throws IOException
  {
    String value = data.getNodeValue();
    if (value != null && value.length() > 0) {
      // we split this text up in order to translate special characters into references
      int start = 0;
      int length = 0;
      for (int i = 0; i<value.length(); i++) {

        // Only CR, '&', '<' and '>' are escaped in text; quotes, tabs and line feeds pass through.
        switch (value.charAt(i)) {

          case '\r':
            writer_.write(value, start, length);
            start += length+1; length = 0;
            writer_.write(CR_XD);
            break;

          case '&':
            writer_.write(value, start, length);
            start += length+1; length = 0;
            writer_.write(CR_AMP);
            break;

          case '<':
            writer_.write(value, start, length);
            start += length+1; length = 0;
            writer_.write(CR_LT);
            break;

          case '>':
            writer_.write(value, start, length);
            start += length+1; length = 0;
            writer_.write(CR_GT);
            break;

          default:
            length++;
        }
      }
      if (length > 0) {
        writer_.write(value, start, length);
      }
    }
  }

  /**
   * Write end tag for current top of stack.
   * pops output stack
   *
   * @throws IOException
   */
  private void renderTopOfStackEnd () throws IOException
  {
    Ancestor ancestor = (Ancestor) ancestorStack_.peek();
    Element element   = ancestor.element;

    // The end tag and the output-stack pop happen only for elements whose start tag was written,
    // matching the push in renderTopOfStackStart.
    if (ancestor.isInNodeSet) {
      writer_.write('<');
      writer_.write('/');
      writer_.write(element.getNodeName());
      writer_.write('>');

      outputAncestorStack_.pop();
    }
  }

  /**
   * Write start tag for current top of stack plus attribute nodes.
   *
   * @throws IOException
   */
  private void renderTopOfStackStart () throws IOException
  {
    Ancestor ancestor = (Ancestor) ancestorStack_.peek();

    // current top of ouput stack is parent of what we render
    Ancestor parent   = outputAncestorStack_.isEmpty() ? null : (Ancestor) outputAncestorStack_.peek();
    Element element   = ancestor.element;

    // write tag - only if top of stack node is in node set
    if (ancestor.isInNodeSet) {
      writer_.write('<');
      writer_.write(element.getNodeName());
    }

    // inherit rendered ns
    if (parent != null) {
      // Copying the parent's rendered bindings lets the checks below see declarations already in
      // effect on the output path.
      ancestor.renderedNSPrefixes.putAll(parent.renderedNSPrefixes);
    }

    // namespace nodes of element go first
    // default namespace
    // we add the namespace attributes to the rendered buffer, if no ns attr for the default ns (="")
    // already exists in the rendered buffer.

    if (ancestor.isInNodeSet && !ancestor.nsNodesInNodeSet.containsKey("")) {

      // inclusive mode.
      if (!exclusive_ || inclusiveNSPrefixes_.contains("")) {
        // Inclusive: emit xmlns="" only if the output parent kept a default declaration, which is
        // always non-empty because empty ones are never stored.
        if (parent != null && parent.nsNodesInNodeSet.containsKey("")) {
          writer_.write(DEF_NS_DECL);
          ancestor.renderedNSPrefixes.put("", "");
        }
      } else {
        // exclusive mode.
        if (ancestor.visiblyUtilizedNSPrefixes.contains("")) {
          // Exclusive: undeclare only when the element visibly uses the default namespace and
          // the nearest output ancestor that uses it declared it.
          Ancestor a = getNearestOutputAncestorVisiblyUtilizing("");
          if (a != null && a.nsNodesInNodeSet.containsKey("")) {
            writer_.write(DEF_NS_DECL);
            ancestor.renderedNSPrefixes.put("", "");
          }
        }
      }
    }

    // render namespace attributes that are not already in the rendering buffer
    Iterator iter = ancestor.nsNodesInNodeSet.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry    = (Map.Entry) iter.next();
      String    nodePref = (String)    entry.getKey();
      Attr      nodeAttr = (Attr)      entry.getValue();
      String    nodeUri  = nodeAttr.getNodeValue();

      boolean needsRender = false;

      // check for implicit "xml" - prefix binding. skip, if found.
      if ("xml".equals(nodePref) && "http://www.w3.org/XML/1998/namespace".equals(nodeUri))
      {
        // The built-in xml binding is never rendered.
        continue;
      }

      if (!exclusive_ || inclusiveNSPrefixes_.contains(nodePref)) {

        // inclusive mode: render, if the output parent does not declare the same binding.
        if (parent != null) {
          // check, if in rendered set by prefix and value
          Attr matchingParentNode = (Attr) parent.nsNodesInNodeSet.get(nodePref);
          // The output parent is the nearest rendered ancestor, not necessarily the DOM parent.
          // The same prefix bound to the same URI suppresses the declaration.
          if (matchingParentNode == null || !nodeUri.equals(matchingParentNode.getNodeValue())) {
            needsRender = true;
          }
        } else {
          // Without an output ancestor, every declaration in the node set is rendered.
          needsRender = true;
        }
      } else {

        // exclusive mode: if the binding is visibly utilized by the element then render it, if not already in
        // the list of rendered nodes or if the nearest output ancestor visibly utilizing the prefix binds
        // it to a different value.
        if (!ancestor.isInNodeSet || !ancestor.visiblyUtilizedNSPrefixes.contains(nodePref)) {
          // Exclusive mode renders only prefixes visibly used by an element that is itself in the
          // node set.
          needsRender = false;
        } else {
          // The prefix has not yet been rendered on this output path.
          if (!ancestor.renderedNSPrefixes.containsKey(nodePref)) {
            needsRender = true;
          } else {

            Ancestor parentWithValue = getNearestOutputAncestorVisiblyUtilizing(nodePref);
            Attr ns = (Attr) parentWithValue.nsNodesInNodeSet.get(nodePref);
            if (ns == null || !nodeUri.equals(ns.getNodeValue())) {
              needsRender = true;
            }
          }
        }
      }

      // render or not
      if (needsRender) {
        renderAttr(nodeAttr);
        // Recorded so descendants inherit it through the copy above.
        ancestor.renderedNSPrefixes.put(nodePref, nodeUri);
      }
    }

    // update top of stack xml attributes
    // note: attribs can only be declared in a single namespace - no conflict here.
    // note: attributes are not rendered here but later
    if (!exclusive_ && ancestor.isInNodeSet && (parent == null || parent.element != getParent(element))) {
      // Inclusive only: when the element's DOM parent was not output, inherited xml: attributes
      // are added. The element's own xml: keys (same key format as the attribute nodes) are
      // removed so an ancestor's value never overwrites them.
      Map map = new HashMap();
      map.putAll(ancestor.inscopeXMLAttribs);

      NamedNodeMap nnm = element.getAttributes();
      for (int i = 0; i<nnm.getLength(); i++) {
        Attr attr = (Attr) nnm.item(i);

        // we can omit a namespace check - if a prefix is not explicitly bound, we will set the values based
        // on the localname which is also unique when taking prefix into account.
        if ("xml".equals(attr.getPrefix())) {
          String key = attr.getNamespaceURI()+":"+attr.getLocalName();
          map.remove(key);
        }
      }
      // sideeffect: xml attributes from ancestors that were updated now have the current value for this element
      topOfStackAttrNodesInNodeSet_.putAll(map);
    }

    // apply attributes
    iter = topOfStackAttrNodesInNodeSet_.entrySet().iterator();
    // Attributes are written in sorted key order.
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      renderAttr((Attr) entry.getValue()) ;
    }

    // end start tag
    if (ancestor.isInNodeSet) {
      writer_.write('>');
      // Becomes the output parent of the next rendered descendant.
      outputAncestorStack_.push(ancestor);
    }
  }

  /**
   * Updates the ancestorStack and ancestorMap. Starts rendering of the topmost node,
   * if rendering is necessary, closes all parents to the new added node newNode.
   *
   * @param newNode
   * @throws IOException
   */
  private void update (Node newNode) throws IOException
  {
    // newNode (if it is an element) is pushed first, then its unopened ancestors outwards, so
    // popping yields the outermost element first.
    Stack newAncestors = new Stack();

    // collect newAncestors that are not in the ancestorMap_. newAncestors is a stack of
    // elements, in which the parent is at top of the stack. Exception: if newNode is a
    // element, then the element is also at the top of the stack.
    Element commonParent;
    if (newNode == null) {
      commonParent = null;

      // last update: render start to top of stack
      if (!topOfStackHasBeenRendered_ && !ancestorStack_.isEmpty()) {
        renderTopOfStackStart();
        topOfStackHasBeenRendered_ = true;
      }

    } else {

      // add element to stack, if element
      if (newNode.getNodeType() == Node.ELEMENT_NODE) {
        newAncestors.push(newNode);
      }
      // get all parents, that have not been collected yet.
      Element parent = getParent(newNode);
      // Stops at the first ancestor that is already open (the common parent) or at the top level
      // (null).
      while (parent != null && !ancestorMap_.containsKey(parent)) {
        newAncestors.push(parent);
        parent = getParent(parent);
      }
      commonParent = parent;

      // if the top of stack has not been rendered yet and the new node is not one of its attributes,
      // render it now
      // note: new ancestors have not been pushed to stack yet - consider this
      if (!topOfStackHasBeenRendered_ && !ancestorStack_.isEmpty()) {

        // An attribute of the pending element keeps its start tag pending.
        if (!isInAxis(newNode)) {
          renderTopOfStackStart();
          topOfStackHasBeenRendered_ = true;
        }
      }
    }

    // fast-forward to common parent and close all non-common parents
    while (!ancestorStack_.isEmpty() && ((Ancestor)ancestorStack_.peek()).element != commonParent) {
      // render end of top of stack
      renderTopOfStackEnd();
      // pop closed elements from ancestor stacks
      Ancestor topOfStack = (Ancestor) ancestorStack_.pop();
      // mark as closed
      ancestorMap_.remove(topOfStack.element);

      // clear node data structure - we have closed the cached parent
      topOfStackAttrNodesInNodeSet_.clear();
    }

    // now we reached commonParent - all the newAncestors are unique and can be added.
    // the common parent may have multiple children, but it should be always on top of the stack at this point.
    Map inscopeXMLAttribs = null;
    // Per-element state is reset only when a new element is opened; otherwise the common parent
    // stays on top.
    if (!newAncestors.isEmpty()) {

      if (!exclusive_) {
        if (ancestorStack_.isEmpty()) {
          inscopeXMLAttribs = new HashMap();
        } else {
          // Inclusive mode starts from the nearest open ancestor's xml: attributes; exclusive mode
          // leaves them null.
          inscopeXMLAttribs = ((Ancestor)ancestorStack_.peek()).inscopeXMLAttribs;
        }
      }
      // reset top of stack attribute data structure for the new top of stack
      topOfStackAttrNodesInNodeSet_.clear();
      // mark it as uninit (only set to true after processing this node completely)
      topOfStackHasBeenRendered_ = false;
    }

    // put elements in stack from bottom to top
    while(!newAncestors.isEmpty()) {
      Element newElement = (Element) newAncestors.pop();

      // add newly visited element node to ancestorTable
      Ancestor table = new Ancestor(newElement);

      if (!exclusive_) {
        // creates an element-based HashMap for inscope XML attributes by merging HashMaps - children will always have
        // its parents declared values, possibly overloaded, at this point.
        // note: includes definitions like xml:lang"en"
        Map map    = new HashMap();
        map.putAll(inscopeXMLAttribs);

        // add xml: attributes to table for top of stack & merge
        NamedNodeMap nnm = newElement.getAttributes();
        for (int i = 0; i<nnm.getLength(); i++) {
          Attr attr = (Attr) nnm.item(i);

          // we can omit a namespace check - if a prefix is not explicitly bound, we will set the values based
          // on the localname which is also unique when taking prefix into account.
          if ("xml".equals(attr.getPrefix())) {

            // note: the new values overload previous values with same ns & ln
            String key = attr.getNamespaceURI()+":"+attr.getLocalName();
            map.put(key, attr);
          }
        }

        inscopeXMLAttribs = map;
      }
      // Stays null in exclusive mode.
      table.inscopeXMLAttribs = inscopeXMLAttribs;
      // add table to stack & ancestorTable
      ancestorStack_.push(table);
      ancestorMap_.put(newElement, table);
    }
  }

  /**
   * Represents an element and the rendering state of its namespace nodes.
   * Collects namespace declaration attributes for each namespace.
   *
   */
  private static class Ancestor
  {
    /**
     * The DOM element this entry tracks; it is also the key in ancestorMap_.
     */
    Element element;

    /** this map contains all rendered ancestors namespace declaration values. */
    Map renderedNSPrefixes = new HashMap();

    /** inscope attributes ("xml:" prefixed). */
    Map inscopeXMLAttribs = new HashMap();

    /** a TreeMap of namespace nodes of that element (defaultNS is with key "") that are in the node-set. */
    Map nsNodesInNodeSet = new TreeMap();

    /** the namespace prefixes that are visibly utilized by the element and its attributes.
     * populated during the node visiting step */
    Set visiblyUtilizedNSPrefixes = new HashSet();

    /** true, if this element is in the node set */
    boolean isInNodeSet = false;

    Ancestor (Element node)
    {
      element = node;
    }
  }

}
