/*
 * Each test creates a transform or canonicalization method from the DOM XMLSignatureFactory, runs
 * it on the shared sample document and compares the resulting text with exact expected octets.
 * Most expectations derive from C14N by String.replace. A fresh document is parsed before each
 * test, and nodes() and ctx() build the node-set input and the context over it. The last group
 * marshals parameters into a ds:Transform element, unmarshals that element again and checks that
 * the parameters and the behaviour survive.
 */
package iaik.xml.crypto.alg.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The transforms and canonicalization methods of XSecProvider, created through the factory.
 */
class TransformServicesTest {

  /**
   * The sample covers a comment outside and one inside the root, a default namespace, an unused
   * prefix u, attributes out of order, a prefixed attribute and an element that undeclares the
   * default namespace.
   */
  static final String XML = "<!-- c0 --><r:doc xmlns:r='urn:r' xmlns:u='urn:u' xmlns='urn:d'"
      + " z='1' a='2' r:m='3'><!-- c1 --><e b='x'><r:s>t</r:s></e><f/><g xmlns=''/></r:doc>";

  /** Inclusive c14n of XML without comments. */
  static final String C14N = "<r:doc xmlns=\"urn:d\" xmlns:r=\"urn:r\" xmlns:u=\"urn:u\""
      + " a=\"2\" z=\"1\" r:m=\"3\"><e b=\"x\"><r:s>t</r:s></e><f></f><g xmlns=\"\"></g></r:doc>";

  /**
   * Binds p to the URI of r, so the XPath expressions match through a prefix the document itself
   * never uses.
   */
  static final Map NS = Collections.singletonMap("p", "urn:r");

  /**
   * Set once in installProvider and shared by every test.
   */
  static XMLSignatureFactory fac;

  /**
   * Replaced before each test, so changes made by one test never reach the next.
   */
  Document doc;

  @BeforeAll
  static void installProvider() {
    // Runs before getInstance, so the installed providers are in place when the DOM factory is
    // looked up.
    TestSupport.install();
    fac = XMLSignatureFactory.getInstance("DOM");
  }

  @BeforeEach
  void parse() throws Exception {
    doc = TestSupport.parse(XML);
  }

  /**
   * The whole document with comments, as a node-set. Like a dereferenced same-document URI, every
   * element carries its namespace nodes as declarations.
   */
  Data nodes() {
    // Changes doc itself by copying the in-scope namespace declarations onto every element.
    DOMUtils.distributeNSDeclarations(doc.getDocumentElement());
    return new DOMNodeSetData(new Traverser(doc, true, true));
  }

  XMLCryptoContext ctx() {
    // The context is rooted at doc; its one-byte HMAC key is there only because the constructor
    // needs a key.
    return new DOMValidateContext(new SecretKeySpec(new byte[1], "HMAC"), doc);
  }

  /** Applies the transform and returns its output as text. */
  String apply(Transform t, Data in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Uses the transform method that writes its result to the stream, so node-set results arrive
    // as text.
    t.transform(in, ctx(), out);
    return out.toString("UTF-8");
  }

  static String read(Data data) throws Exception {
    // Works only when the transform returned octets; a node-set result makes the cast fail.
    return new String(TestSupport.readAll(((OctetStreamData) data).getOctetStream()), "UTF-8");
  }

  /** Marshals the transform into a ds:Transform element of doc, which is not inserted. */
  Element marshal(Transform t) throws Exception {
    // The owner document of the marshal context is doc, so the element can later be appended into
    // doc.
    return (Element) ((DOMStructure) t).marshal(new DOMMarshalContext(new DOMCryptoContext(), doc));
  }

  /** Unmarshals a ds:Transform element. */
  static Transform unmarshal(Element e) throws Exception {
    // No owner document is given, since unmarshalling only reads the element.
    return (Transform) DOMStructure.getInstance(e, new DOMMarshalContext(new DOMCryptoContext()));
  }

  // ---- output of each algorithm ----

  @Test
  void inclusiveC14NOrdersAttributesAndDropsComments() throws Exception {
    // The cast picks the overload that takes a parameter spec, rather than an XMLStructure.
    CanonicalizationMethod cm = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
        (C14NMethodParameterSpec) null);
    // octets are parsed first
    Data in = new OctetStreamData(new ByteArrayInputStream(XML.getBytes("UTF-8")));
    // Trace: namespace declarations come first with the default one leading, then unprefixed
    // attributes by name (a before z), then r:m. Empty elements are expanded, comments drop out
    // and g keeps xmlns="" because its parent's default namespace is urn:d.
    assertEquals(C14N, read(cm.transform(in, ctx())));
  }

  /** Parsed octets keep their processing instructions; tabs and line feeds in values are escaped. */
  @Test
  void inclusiveC14NKeepsPIsAndEscapesAttributeWhitespace() throws Exception {
    CanonicalizationMethod cm = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
        (C14NMethodParameterSpec) null);
    Data in = new OctetStreamData(
        new ByteArrayInputStream("<?p d?><e a='1&#9;2&#10;3'/>".getBytes("UTF-8")));
    // The instruction before the root is followed by a line feed, and the tab and line feed in the
    // value come out as hexadecimal character references.
    assertEquals("<?p d?>\n<e a=\"1&#x9;2&#xA;3\"></e>", read(cm.transform(in, ctx())));
  }

  @Test
  void inclusiveC14NWithCommentsKeepsComments() throws Exception {
    Transform t = fac.newTransform(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
        (TransformParameterSpec) null);
    // With comments, c0 is written before the root with a line feed after it, and c1 is written
    // just before the e element.
    assertEquals("<!-- c0 -->\n" + C14N.replace("<e", "<!-- c1 --><e"),
        read(t.transform(nodes(), ctx())));
  }

  @Test
  void exclusiveC14NDropsUnusedNamespacesButKeepsPrefixList() throws Exception {
    // Exclusive output keeps r on doc because doc uses it and keeps u only because u is in the
    // prefix list. The default namespace moves down to e and f, which use it, and g gets nothing
    // because no output ancestor declared a default.
    CanonicalizationMethod cm = fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
        new ExcC14NParameterSpec(Collections.singletonList("u")));
    assertEquals("<r:doc xmlns:r=\"urn:r\" xmlns:u=\"urn:u\" a=\"2\" z=\"1\" r:m=\"3\">"
        + "<e xmlns=\"urn:d\" b=\"x\"><r:s>t</r:s></e><f xmlns=\"urn:d\"></f><g></g></r:doc>",
        read(cm.transform(nodes(), ctx())));
  }

  @Test
  void exclusiveC14NWithComments() throws Exception {
    CanonicalizationMethod cm = fac.newCanonicalizationMethod(
        CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null);
    // Without a prefix list, the unused u declaration disappears, while both comments stay.
    assertEquals("<!-- c0 -->\n<r:doc xmlns:r=\"urn:r\" a=\"2\" z=\"1\" r:m=\"3\"><!-- c1 -->"
        + "<e xmlns=\"urn:d\" b=\"x\"><r:s>t</r:s></e><f xmlns=\"urn:d\"></f><g></g></r:doc>",
        read(cm.transform(nodes(), ctx())));
  }

  @Test
  void envelopedSignatureRemovesTheSignature() throws Exception {
    // The transform element is marshalled below into ds:Signature, the subtree that the enveloped
    // transform takes out of the output.
    Transform t = fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
    Element sig = doc.createElementNS(XMLSignature.XMLNS, "ds:Signature");
    doc.getDocumentElement().appendChild(sig).appendChild(marshal(t));
    // Equal to C14N because the appended Signature element is gone and the comments are dropped.
    assertEquals(C14N, apply(t, nodes()));
    // the resulting node-set hands out its first node without a call of hasNext first
    assertEquals(doc.getFirstChild(), ((NodeSetData) t.transform(nodes(), ctx())).iterator().next());
  }

  @Test
  void xpathRemovesAnElement() throws Exception {
    // The expression is evaluated for each node, and it fails for r:s and its text, so only those
    // two nodes drop out.
    Transform t = fac.newTransform(Transform.XPATH,
        new XPathFilterParameterSpec("not(ancestor-or-self::p:s)", NS));
    // The transform is marshalled once before use, as it would be inside a signature; the element
    // is discarded.
    marshal(t);
    assertEquals(C14N.replace("<r:s>t</r:s>", ""), apply(t, nodes()));
  }

  @Test
  void xpath2IntersectSubtractUnion() throws Exception {
    // Intersect keeps the whole doc subtree, subtract then removes r:s with its text, and union
    // adds the text back, so t stays without its enclosing tags.
    Transform t = fac.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(Arrays.asList(
        new XPathType("//p:doc", XPathType.Filter.INTERSECT, NS),
        new XPathType("//p:s", XPathType.Filter.SUBTRACT, NS),
        new XPathType("//p:s/text()", XPathType.Filter.UNION, NS))));
    marshal(t);
    assertEquals(C14N.replace("<r:s>t</r:s>", "t"), apply(t, nodes()));
  }

  /** A union after an intersect adds back a subtree outside the intersected one. */
  @Test
  void xpath2UnionAfterIntersectAddsASubtree() throws Exception {
    // In this document, item holds text and a p:sub child, and keep and other are siblings of
    // item.
    doc = TestSupport.parse("<d:doc xmlns:d='urn:d' xmlns:p='urn:p'><d:item>i<p:sub>s</p:sub></d:item>"
        + "<d:keep><d:in>k</d:in></d:keep><d:other/></d:doc>");
    Map ns = new HashMap();
    ns.put("d", "urn:d");
    ns.put("p", "urn:p");
    // Intersect keeps the item subtree, subtract removes p:sub, and union adds the keep subtree,
    // so doc and other are left out.
    Transform t = fac.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(Arrays.asList(
        new XPathType("//d:item", XPathType.Filter.INTERSECT, ns),
        new XPathType("//p:sub", XPathType.Filter.SUBTRACT, ns),
        new XPathType("//d:keep", XPathType.Filter.UNION, ns))));
    marshal(t);
    String decl = " xmlns:d=\"urn:d\" xmlns:p=\"urn:p\"";
    // Each output apex has no parent in the node-set, so it carries every namespace in scope for
    // it, d and p alike.
    assertEquals("<d:item" + decl + ">i</d:item><d:keep" + decl + "><d:in>k</d:in></d:keep>",
        apply(t, nodes()));
  }

  /** The XPaths start from the root of the input document, also when it is parsed from octets. */
  @Test
  void xpath2StartsAtTheRootOfTheInputDocument() throws Exception {
    // The relative path p:doc matches only because evaluation starts at the document root rather
    // than at the root element.
    Transform t = fac.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(
        Collections.singletonList(new XPathType("p:doc", XPathType.Filter.INTERSECT, NS))));
    marshal(t);
    assertEquals(C14N, apply(t, nodes()));
    // Octet input is parsed first, and the same XPath gives the same output.
    assertEquals(C14N, apply(t, new OctetStreamData(new ByteArrayInputStream(XML.getBytes("UTF-8")))));
  }

  @Test
  void xsltTransformsTheCanonicalizedNodeSet() throws Exception {
    // The stylesheet prints the text of the element named s, a dash, and the number of elements:
    // doc, e, s, f and g make 5.
    Document xsl = TestSupport.parse("<xsl:stylesheet version='1.0'"
        + " xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
        + "<xsl:template match='/'><xsl:value-of select=\"//*[local-name()='s']\"/>-"
        + "<xsl:value-of select='count(//*)'/></xsl:template></xsl:stylesheet>");
    Transform t = fac.newTransform(Transform.XSLT, new XSLTTransformParameterSpec(
        new javax.xml.crypto.dom.DOMStructure(xsl.getDocumentElement())));
    assertEquals("t-5", read(t.transform(nodes(), ctx())));
  }

  @Test
  void base64Decodes() throws Exception {
    Transform t = fac.newTransform(Transform.BASE64, (TransformParameterSpec) null);
    // The line feed inside the Base64 text is skipped by the decoder.
    Data in = new OctetStreamData(
        new ByteArrayInputStream("aGVsbG8g\nd29ybGQ=".getBytes("US-ASCII")));
    assertEquals("hello world", read(t.transform(in, ctx())));
  }

  // ---- parameters marshalled into the Transform element and read back ----

  @Test
  void xpathIsReadBack() throws Exception {
    // The round trip goes through the ds:Transform element, so the expression and its prefix
    // binding must both be written into it.
    Transform t = unmarshal(marshal(fac.newTransform(Transform.XPATH,
        new XPathFilterParameterSpec("not(ancestor-or-self::p:s)", NS))));
    assertEquals("not(ancestor-or-self::p:s)",
        ((XPathFilterParameterSpec) t.getParameterSpec()).getXPath());
    // the prefix p is still bound when the unmarshalled transform runs
    assertEquals(C14N.replace("<r:s>t</r:s>", ""), apply(t, nodes()));
  }

  @Test
  void xpath2FilterListIsReadBack() throws Exception {
    Transform t = unmarshal(marshal(fac.newTransform(Transform.XPATH2,
        new XPathFilter2ParameterSpec(Arrays.asList(
            new XPathType("//p:s", XPathType.Filter.SUBTRACT, NS),
            new XPathType("//p:s/text()", XPathType.Filter.UNION, NS))))));
    // The two filters come back in order, each with its expression and its filter kind.
    List list = ((XPathFilter2ParameterSpec) t.getParameterSpec()).getXPathList();
    assertEquals(2, list.size());
    assertEquals("//p:s", ((XPathType) list.get(0)).getExpression());
    assertEquals(XPathType.Filter.SUBTRACT, ((XPathType) list.get(0)).getFilter());
    assertEquals("//p:s/text()", ((XPathType) list.get(1)).getExpression());
    assertEquals(XPathType.Filter.UNION, ((XPathType) list.get(1)).getFilter());
    assertEquals(C14N.replace("<r:s>t</r:s>", "t"), apply(t, nodes()));
  }

  @Test
  void exclusivePrefixListIsReadBack() throws Exception {
    // Prefix-list order is kept (u before r), and an empty spec comes back as an empty list.
    Transform t = unmarshal(marshal(fac.newTransform(CanonicalizationMethod.EXCLUSIVE,
        new ExcC14NParameterSpec(Arrays.asList(new String[] { "u", "r" })))));
    assertEquals(Arrays.asList(new String[] { "u", "r" }),
        ((ExcC14NParameterSpec) t.getParameterSpec()).getPrefixList());
    t = unmarshal(marshal(fac.newTransform(CanonicalizationMethod.EXCLUSIVE,
        new ExcC14NParameterSpec())));
    assertEquals(Collections.emptyList(),
        ((ExcC14NParameterSpec) t.getParameterSpec()).getPrefixList());
  }
}
