/*
 * Checks FilterChain output against the JSR 105 "DOM" provider's inclusive canonicalization of the
 * same XML, which serves as the reference string. Two chains are compared with it: one reads raw
 * octets, parses them and canonicalizes them, and the other starts from a node-set of the document
 * element, expands it, canonicalizes it and caches the result. The cache filter's copy must match
 * as well. A last chain only expands the node-set and checks that its iterator stays exhausted.
 */
package iaik.xml.crypto.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import iaik.xml.crypto.TestSupport;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.FilterConstants;
import iaik.xml.filter.impl.CacheFilter;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

public class FilterChainTest {

  static {
    // Runs when the class is first used, so the TestSupport.install setup is in place before any
    // test method.
    TestSupport.install();
  }

  /**
   * Inclusive canonicalization without comments drops the comment and sorts the attributes from z,
   * a to a, z, as the expected string below shows.
   */
  private static final String XML = "<a:doc xmlns:a='urn:a' xmlns:b='urn:b'><!-- note --><b:e z='1' a='2'>x</b:e></a:doc>";

  /**
   * Each output passed here must be octets; a node-set would fail the cast with
   * ClassCastException.
   */
  private static String read(Data data) throws Exception {
    return new String(TestSupport.readAll(((OctetStreamData) data).getOctetStream()), "UTF-8");
  }

  @Test
  public void filtersGiveTheCanonicalFormOfTheTransforms() throws Exception {
    Document doc = TestSupport.parse(XML);
    // DOMValidateContext needs a non-null key and node, so a fresh RSA public key and the parsed
    // document fill them.
    String expected = read(XMLSignatureFactory.getInstance("DOM")
        .newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (DOMStructure) null)
        .transform(new OctetStreamData(new ByteArrayInputStream(XML.getBytes("UTF-8"))), new DOMValidateContext(
            TestSupport.keyPair("RSA", 1024).getPublic(), doc)));
    assertEquals("<a:doc xmlns:a=\"urn:a\" xmlns:b=\"urn:b\"><b:e a=\"2\" z=\"1\">x</b:e></a:doc>", expected);

    // octets: parsed, then canonicalized
    FilterChain octets = new FilterChain(new OctetStreamData(new ByteArrayInputStream(XML.getBytes("UTF-8"))));
    // The input is octets, so the parse filter must come before the canonicalizer.
    octets.appendFilter(FilterConstants.FILTER_PARSE, null, null, false);
    octets.appendFilter(CanonicalizationMethod.INCLUSIVE, null, null, false);
    assertEquals(expected, read(octets.getOutput()));

    // a node-set: expanded, canonicalized and cached
    FilterChain nodes = new FilterChain(new DOMNodeSetData(Collections.singletonList(doc.getDocumentElement()).iterator()));
    DOMUtils.distributeNSDeclarations(doc.getDocumentElement());
    nodes.appendFilter(FilterConstants.FILTER_EXPAND_TREE, null, null, false);
    nodes.appendFilter(CanonicalizationMethod.INCLUSIVE, null, null, false);
    // appendFilter returns the filter it added; the cast keeps it so its cached data can be read
    // after the chain has run.
    CacheFilter cache = (CacheFilter) nodes.appendFilter(FilterConstants.FILTER_CACHE, null, null, false);
    assertEquals(expected, read(nodes.getOutput()));
    assertEquals(expected, read(cache.getCachedData()));
    nodes.doFinal();

    // the expanded node-set stays at its end when asked again
    FilterChain expanded = new FilterChain(new DOMNodeSetData(Collections.singletonList(doc.getDocumentElement()).iterator()));
    expanded.appendFilter(FilterConstants.FILTER_EXPAND_TREE, null, null, false);
    Iterator it = ((NodeSetData) expanded.getOutput()).iterator();
    while (it.hasNext())
      it.next();
    // Once drained, the iterator must not start again or yield more nodes.
    assertFalse(it.hasNext());
  }
}
