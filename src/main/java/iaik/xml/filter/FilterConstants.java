/*
 * Collects the identifier strings that filters are selected by. These are URIs for this library's
 * own filters, the standard canonicalization and transform URIs taken from the
 * javax.xml.crypto.dsig API, the decryption transform URIs, and the property key that names a JCE
 * provider.
 */
package iaik.xml.filter;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;

/**
 * This class contains the identifiers of the filters.
 */
public class FilterConstants {
    
  /* parse filter constants */
  public static final String FILTER_PARSE = "http://uri.sic.st/ixsil/filter#parse";
  
  /* filter: expand tree */
  public static final String FILTER_EXPAND_TREE = "http://uri.sic.st/ixsil/filter#expand-tree";

  /* cache filter constants */
  public static final String FILTER_CACHE = "http://uri.sic.st/ixsil/filter#cache";
  
  /* transform filter */
  public static final String FILTER_TRANSFORM = "http://uri.sic.st/ixsil/filter#transform";

  /* encryption filter constants */
  public static final String FILTER_ENCRYPTION_REPLACE = "http://uri.sic.st/ixsil/filter#replace";
  
  /* canonicalization filter constants */
  public static final String FILTER_CANONICALIZATION_EXCLUSIVE =
    CanonicalizationMethod.EXCLUSIVE;
  /**
   * Each canonicalization constant aliases the matching CanonicalizationMethod field, so it equals
   * the algorithm URI the XML signature API uses and can be compared directly with it.
   */
  public static final String FILTER_CANONICALIZATION_EXCLUSIVE_WITH_COMMENTS =
    CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS;
  public static final String FILTER_CANONICALIZATION_INCLUSIVE =
    CanonicalizationMethod.INCLUSIVE;
  public static final String FILTER_CANONICALIZATION_INCLUSIVE_WITH_COMMENTS =
    CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS;
  
  /* transform constants */
  public static final String FILTER_TRANSFORM_BASE64 = Transform.BASE64;
  /**
   * These transform constants alias the Transform fields in the same way as the canonicalization
   * constants above.
   */
  public static final String FILTER_TRANSFORM_ENVELOPED = Transform.ENVELOPED;
  public static final String FILTER_TRANSFORM_XPATH = Transform.XPATH;
  public static final String FILTER_TRANSFORM_XPATH2 = Transform.XPATH2;
  public static final String FILTER_TRANSFORM_XSLT = Transform.XSLT;  

  
  /**
   * The Transform interface defines no decryption identifiers, so they are written out here; the
   * XML and Binary forms are separate identifiers and must not be interchanged.
   */
  public static final String FILTER_TRANSFORM_DECRYPT_XML =  
    "http://www.w3.org/2002/07/decrypt#XML";
  
  public static final String FILTER_TRANSFORM_DECRYPT_BINARY =  
    "http://www.w3.org/2002/07/decrypt#Binary";
  
  public static final String FILTER_REFERENCED_DATA = 
      "http://uri.sic.st/ixsil/filter#referenced-data";
  
  /** 
   * The property key naming the JCE provider to be used.
   */
  public static final String JCE_PROVIDER_PROPERTY =
      "iaik.xml.crypto.jceprovider";
}
