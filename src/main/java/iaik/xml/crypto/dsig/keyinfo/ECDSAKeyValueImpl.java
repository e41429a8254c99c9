/*
 * Converts an ECDSA public key to and from the ECDSAKeyValue element of the xmldsig-more
 * namespace. marshal writes DomainParameters, either a NamedCurve URN or ExplicitParams with
 * field, curve and base point values, followed by a PublicKey element holding the affine X and Y
 * of the public point. unmarshalStructures reads the same layout back into an ECCParameterSpec and
 * rebuilds the point and an ECPublicKey from it. Prime-field values are written in base 10 and
 * binary-field values as even-length hex, and both directions pick the encoding from the field id.
 * The small static helpers do DOM lookups and hex-to-array packing for the reading side.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.Coordinate;
import iaik.security.ecc.math.ecgroup.ECGroupFactory;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.PrimeField;
import iaik.security.ecc.parameter.ECCParameterFactory;
import iaik.security.ecc.spec.ECCParameterSpec;
import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * KeyValue for ECDSA keys, built either from an ECDSAPublicKey for writing or from an existing DOM
 * element for reading.
 */
public class ECDSAKeyValueImpl extends KeyValueType
{

  /**
   * Compared with Field.getFieldId(); marshal throws for any other id, while unmarshalStructures
   * treats every non-prime id as binary.
   */
  public final static int PRIMEFIELD_TYPE = 1;
  public final static int BINARYFIELD_TYPE = 2;

  @Override
  public Node marshal(DOMMarshalContext context) throws MarshalException
  {
    // All children built below are appended to the node returned by the superclass.
    Node keyValue = super.marshal(context);

    Document document = context.getDocument();
    String namespace = getNamespace();
    // The same prefix qualifies every element name created below.
    String prefix = context.getNamespacePrefix(namespace);

    ECDSAPublicKey ecdsaKey = (ECDSAPublicKey) publicKey_;
    ECDSAParams parameter = ecdsaKey.getParameter();

    // The curve is taken from the public point, because the parameters may be absent.
    EllipticCurve curve = ecdsaKey.getW().getCurve();
    Field field = curve.getField();

    // Decides decimal versus hex encoding for every coordinate written below, including the
    // PublicKey element, which is written even when there are no parameters.
    int fieldType = field.getFieldId();

    // Without parameters no DomainParameters element is written, and unmarshalStructures rejects
    // an element lacking DomainParameters.
    if (parameter != null) {
      // build Domain Parameters element
      Node domainParameters = document.createElementNS(namespace, DOMStructure.getQualifiedName(prefix, "DomainParameters"));

      // An OID takes precedence: only the curve name is written and no explicit values.
      if (parameter.getOID() != null) {
        Element namedCurve = document.createElementNS(namespace, DOMStructure.getQualifiedName(prefix, "NamedCurve"));
        Attr urnAttr = document.createAttributeNS("", "URN");
        // unmarshalStructures strips the "oid:" part of this URN's path to get the OID back.
        urnAttr.setValue("urn:oid:" + parameter.getOID());
        namedCurve.setAttributeNodeNS(urnAttr);

        domainParameters.appendChild(namedCurve);
        keyValue.appendChild(domainParameters);
      }
      else {
        Node explicitParams = document.createElementNS(namespace, DOMStructure.getQualifiedName(prefix, "ExplicitParams"));
        Node fieldParameters = document.createElementNS(namespace, DOMStructure.getQualifiedName(prefix, "FieldParams"));
        switch (fieldType) {
          case PRIMEFIELD_TYPE:
            Element element = document.createElementNS(namespace, DOMStructure.getQualifiedName(prefix, "P"));
            // unmarshalStructures parses the P text back as a base-10 integer.
            DOMUtils.addBigIntegerToElement(element, field.getSize());
            fieldParameters.appendChild(element);
            break;
          case BINARYFIELD_TYPE:
            BinaryField binField = (BinaryField) field;
            int m = binField.getOrder();
            // Wrapping the polynomial as a field element lets testBit read its coefficients one by
            // one.
            FieldElement irreduciblePolynom = binField.newElement(binField.getIrreduciblePolynomial());
            // find the exponents of the middle terms of the irreducible polynomial
            int maxNumberOfComponents = 5;
            int[] idxsOfNonZeros = new int[3];
            int i, count;
            // Only exponents from 1 up to m-2 are scanned, in ascending order, so the
            // idxsOfNonZeros values come out sorted.
            for (i = 1, count = 2; i < m - 1 && count < maxNumberOfComponents;
                    i++) {
              if (irreduciblePolynom.testBit(i)) {
                idxsOfNonZeros[count - 2] = i;
                count++;
              }
            }
            // E.g. x^163+x^7+x^6+x^3+1 sets bits 3, 6 and 7, count ends at 5 and K1=3, K2=6, K3=7;
            // x^233+x^74+1 ends at count 3 with K=74.
            switch (count) {
              case 3: {
                Element element1 = document.createElementNS(namespace, DOMStructure.
                        getQualifiedName(prefix, "M"));
                DOMUtils.addTextToElement(element1, Integer.toString(binField.
                        getOrder(), 10));
                fieldParameters.appendChild(element1);
                Element element2 = document.createElementNS(namespace, DOMStructure.
                        getQualifiedName(prefix, "K"));
                DOMUtils.addTextToElement(element2, Integer.toString(idxsOfNonZeros[0], 10));
                fieldParameters.appendChild(element2);
                break;
              }
              case 5: {
                Element element1 = document.createElementNS(namespace, DOMStructure.
                        getQualifiedName(prefix, "M"));
                DOMUtils.addTextToElement(element1, Integer.toString(binField.
                        getOrder(), 10));
                fieldParameters.appendChild(element1);
                Element element2 = document.createElementNS(namespace, DOMStructure.
                        getQualifiedName(prefix, "K1"));
                DOMUtils.addTextToElement(element2, Integer.toString(idxsOfNonZeros[0], 10));
                fieldParameters.appendChild(element2);
                Element element3 = document.createElementNS(namespace, DOMStructure.
                        getQualifiedName(prefix, "K2"));
                DOMUtils.addTextToElement(element3, Integer.toString(idxsOfNonZeros[1], 10));
                fieldParameters.appendChild(element3);
                Element element4 = document.createElementNS(namespace, DOMStructure.
                        getQualifiedName(prefix, "K3"));
                DOMUtils.addTextToElement(element4, Integer.toString(idxsOfNonZeros[2], 10));
                fieldParameters.appendChild(element4);
                break;
              }
            }
            break;
          default:
            throw new MarshalException("Field type not supported!");
        }

        explicitParams.appendChild(fieldParameters);
        Node curveElement = document.createElementNS(namespace, DOMStructure
                .getQualifiedName(prefix, "CurveParams"));
        Element aElement = document.createElementNS(namespace, DOMStructure
                .getQualifiedName(prefix, "A"));
        // Prime fields write A in decimal; binary fields write hex padded to even length, e.g. a
        // value of 10 becomes "0a".
        aElement.setAttributeNS(null, "Value", fieldType == PRIMEFIELD_TYPE ? curve
                .getA().toBigInt().toString(10) : evenStringLength(curve.getA()
                .toBigInt().toString(16)));
        curveElement.appendChild(aElement);
        Element bElement = document.createElementNS(namespace, DOMStructure
                .getQualifiedName(prefix, "B"));
        bElement.setAttributeNS(null, "Value", fieldType == PRIMEFIELD_TYPE ? curve
                .getB().toBigInt().toString(10) : evenStringLength(curve.getB()
                .toBigInt().toString(16)));
        curveElement.appendChild(bElement);
        // The seed is optional and, when present, is written as even-length hex, matching the
        // base-16 parse in unmarshalStructures.
        if (parameter.getS() != null) {
          Node seedElement = document.createElementNS(namespace, DOMStructure
                  .getQualifiedName(prefix, "Seed"));
          seedElement.appendChild(document.createTextNode(evenStringLength(
                  parameter.getS().toString(16))));
          curveElement.appendChild(seedElement);
        }
        explicitParams.appendChild(curveElement);
        Node basePointParams = document.createElementNS(namespace, DOMStructure
                .getQualifiedName(prefix, "BasePointParams"));
        ECPoint point = parameter.getG();
        Coordinate coordinate = point.getCoordinates();
        // Coordinates are converted to affine form because X and Y are written as plain affine
        // values.
        AffineCoordinate affCoord = (AffineCoordinate) coordinate.toAffine();
        // build base point element
        Node basePointElement = document.createElementNS(namespace, DOMStructure
                .getQualifiedName(prefix, "BasePoint"));
        basePointParams.appendChild(basePointElement);
        // For the point at infinity the BasePoint element is left empty.
        if (!point.isInfinity()) {
          Element xElement = document.createElementNS(namespace, DOMStructure
                  .getQualifiedName(prefix, "X"));
          Element yElement = document.createElementNS(namespace, DOMStructure
                  .getQualifiedName(prefix, "Y"));
          basePointElement.appendChild(xElement);
          basePointElement.appendChild(yElement);
          xElement.setAttributeNS(null, "Value", fieldType == PRIMEFIELD_TYPE ?
                  affCoord.getX().toBigInt().toString(10) : evenStringLength(affCoord.getX().toBigInt().toString(16)));
          yElement.setAttributeNS(null, "Value", fieldType == PRIMEFIELD_TYPE ?
                  affCoord.getY().toBigInt().toString(10) : evenStringLength(affCoord.getY().toBigInt().toString(16)));
        }
        Element orderElement = document.createElementNS(namespace, DOMStructure
                .getQualifiedName(prefix, "Order"));
        basePointParams.appendChild(orderElement);
        // unmarshalStructures parses Order as base 10.
        DOMUtils.addBigIntegerToElement(orderElement, parameter.getR());
        // The cofactor is optional; unmarshalStructures passes null when it is absent.
        if (parameter.getK() != null) {
          Element coFactorElement = document.createElementNS(namespace, DOMStructure
                  .getQualifiedName(prefix, "Cofactor"));
          basePointParams.appendChild(coFactorElement);
          DOMUtils.addBigIntegerToElement(coFactorElement, parameter.getK());
        }
        explicitParams.appendChild(basePointParams);
        domainParameters.appendChild(explicitParams);
        keyValue.appendChild(domainParameters);
      }
    }
    // The public point W is written whether or not domain parameters exist.
    ECPoint point = ecdsaKey.getW();
    Coordinate coordinate = point.getCoordinates();
    AffineCoordinate affCoord = (AffineCoordinate) coordinate.toAffine();
    // build public key element
    Node pubKeyElement = document.createElementNS(namespace, DOMStructure
            .getQualifiedName(prefix, "PublicKey"));
    // As with the base point, a point at infinity yields an empty PublicKey element.
    if (!point.isInfinity()) {
      Element xElement = document.createElementNS(namespace, DOMStructure
              .getQualifiedName(prefix, "X"));
      Element yElement = document.createElementNS(namespace, DOMStructure
              .getQualifiedName(prefix, "Y"));
      xElement.setAttributeNS(null, "Value", fieldType == PRIMEFIELD_TYPE ?
              affCoord.getX().toBigInt().toString(10) : evenStringLength(
                      affCoord.getX().toBigInt().toString(16)));
      yElement.setAttributeNS(null, "Value", fieldType == PRIMEFIELD_TYPE ?
              affCoord.getY().toBigInt().toString(10) : evenStringLength(
                      affCoord.getY().toBigInt().toString(16)));
      pubKeyElement.appendChild(xElement);
      pubKeyElement.appendChild(yElement);
    }
    keyValue.appendChild(pubKeyElement);

    return keyValue;
  }

  // hex strings are padded to an even number of digits
  private static String evenStringLength(String s) {
    // Prepends a single zero to odd-length strings, e.g. "abc" becomes "0abc"; even-length strings
    // are returned unchanged.
    return s.length() % 2 != 0 ? "0" + s : s;
  }
  
  // helper method extracting element of NodeList by an index
  private static Element getChildElement(Element elem, String namespace, 
          String localName, int idx) {
    // getElementsByTagNameNS searches all descendants in document order, not only direct children;
    // idx is 1-based.
    NodeList list = elem.getElementsByTagNameNS(namespace, localName); 
    // With no match and idx 1 the length is 0, so null is returned instead of an element.
    if (list.getLength() < idx) return null;
    return (Element) list.item(idx - 1);
  }

  // helper method extracting text of element by an index
  private static String getChildElementText(Element elem, String namespace, 
          String localName, int idx) {
    Node child = getChildElement(elem, namespace, localName, idx);
    if (child == null) return null;

    NodeList children = child.getChildNodes();
    Node n;
    // Only the first text child is returned; later text nodes of the same element are not joined
    // to it.
    for (int i = 0; i < children.getLength(); i++) {
      n = children.item(i);
      if (n.getNodeType() == Node.TEXT_NODE)
        return n.getNodeValue();
    }
    return null;
  }
  
  protected List marshalAttributes(DOMMarshalContext context) throws MarshalException
  {
    List attributes = super.marshalAttributes(context);

    String namespace = getNamespace();
    // Declares the xmldsig-more namespace on the KeyValue, since all children created in marshal
    // use it.
    attributes.add(DOMUtils.createNSDeclAttribute(context, namespace));

    return attributes;
  }
  
  /**
   * Parses big-endian hex into bytes, e.g. "01ab" gives {0x01, 0xab}.
   */
  private static byte[] octetString2ByteArray(String os) {
    // One byte per pair of hex digits; with an odd length the leftmost digit is not read.
    byte[] byteArray = new byte[os.length() / 2];
    for (int i = 0; i < byteArray.length; i++) {
      // Pairs are taken from the right end, so byte i counted from the end comes from the i-th
      // pair counted from the end.
      int pos = os.length() - 2 * (i + 1);
      byteArray[byteArray.length - i - 1] = (byte) Integer.parseInt(os.substring(
              pos, pos + 2), 16);
    }

    return byteArray;
  }
  
  // exponent of a middle term of the reduction polynomial of degree m
  private static boolean isValidExponent(int e, int m) {
    // Middle-term exponents must lie strictly between 0 and m; 0 and m are the fixed outer terms.
    return e > 0 && e < m;
  }
  
  /**
   * Packs big-endian hex into little-endian 32-bit words, the lowest word first.
   */
  private static int[] octetString2IntArray(String os)
  {
    byte[] byteArray = new byte[os.length() / 2];
    // One word per four bytes, rounded up; five bytes give two words.
    int[] n = new int[byteArray.length / 4 + ((byteArray.length % 4 != 0 ? 1 : 0))];
    int k;
    for (int i = 0; i < byteArray.length; i++) {
      k = os.length() - 2 * (i + 1);
      // Byte i from the right is shifted by (i % 4) * 8 into word i / 4, e.g. "0102030405" yields
      // {0x02030405, 0x01}.
      n[i / 4] += (0xff & Integer.parseInt(os.substring(k, k + 2), 16)) << i % 4 * 8;
    }

    return n;
  }
  
  protected void unmarshalStructures(NodeList list, DOMMarshalContext context)
          throws MarshalException
  {
    // A null list leaves the key unset and throws nothing.
    if (list == null)
      return;

    BigInteger primeOrder = null;
    String ga = null, gb = null, x = null, y = null;
    BigInteger q = null, h = null;
    BigInteger s = null;

    // field params
    int mod = 0;
    // mod records the last field element seen: P or M must come first, K or K1 only after M, and
    // K2 or K3 only while mod is still in the K1 state.
    final int ENCOUNTERED_P = 1;
    final int ENCOUNTERED_M = 2;
    final int ENCOUNTERED_K = 3;
    final int ENCOUNTERED_K1 = 4;
    int m = -1, k = -1, k1 = -1, k2 = -1, k3 = -1;

    String namespace = getNamespace();

    // domain parameters element
    Element domainParams = getChildElement(((Element) this.node_), namespace, 
            "DomainParameters", 1);
    // Keys without domain parameters cannot be rebuilt here, so this is an error rather than a
    // default.
    if (domainParams == null)
      throw new MarshalException("Domain parameters must not be implicit.");

    // named curve ?
    Element namedCurve = getChildElement(domainParams, namespace, "NamedCurve", 1);

    ECCParameterSpec eccpspec = null;
    // No NamedCurve means the parameters must be given explicitly.
    if (namedCurve == null) {
      // explicit parameters
      Element explicitParams = getChildElement(domainParams, namespace, 
              "ExplicitParams", 1);
      Element fieldParams = getChildElement(explicitParams, namespace, 
              "FieldParams", 1);
      Element curveParams = getChildElement(explicitParams, namespace, 
              "CurveParams", 1);
      Element basePointParams = getChildElement(explicitParams, namespace, 
              "BasePointParams", 1);

      NodeList fieldParamsNL = fieldParams.getChildNodes();
      for (int i = 0; i < fieldParamsNL.getLength(); i++) {
        Node n = fieldParamsNL.item(i);
        if (n.getNodeType() != Node.ELEMENT_NODE)
          continue;

        // The value is read from the first P descendant of FieldParams, not necessarily from node
        // n itself.
        if (n.getLocalName().equals("P")) {
          if (mod != 0)
            throw new MarshalException("Illegal FieldParameters supplied");
          mod = ENCOUNTERED_P;
          primeOrder = new BigInteger(getChildElementText(fieldParams, namespace, "P", 1), 
                  10);
        }
        else if (n.getLocalName().equals("M")) {
          if (mod != 0)
            throw new MarshalException("Illegal FieldParameters supplied");
          mod = ENCOUNTERED_M;
          m = Integer.parseInt(getChildElementText(fieldParams, namespace, "M", 1));
        }
        else if (n.getLocalName().equals("K")) {
          // K follows M directly; a second M, or K after P, throws.
          if (mod != ENCOUNTERED_M)
            throw new MarshalException("Illegal FieldParameters supplied");
          mod = ENCOUNTERED_K;
          k = Integer.parseInt(getChildElementText(fieldParams, namespace, "K", 1));
        }
        else if (n.getLocalName().equals("K1")) {
          if (mod != ENCOUNTERED_M)
            throw new MarshalException("Illegal FieldParameters supplied");
          mod = ENCOUNTERED_K1;
          k1 = Integer.parseInt(getChildElementText(fieldParams, namespace, "K1", 1));
        }
        else if (n.getLocalName().equals("K2")) {
          // K2 keeps mod in the K1 state so that K3 may follow; any exponent left unread stays -1
          // and fails the range check later.
          if (mod != ENCOUNTERED_K1)
            throw new MarshalException("Illegal FieldParameters supplied");
          mod = ENCOUNTERED_K1;
          k2 = Integer.parseInt(getChildElementText(fieldParams, namespace, "K2", 1));
        }
        else if (n.getLocalName().equals("K3")) {
          if (mod != ENCOUNTERED_K1)
            throw new MarshalException("Illegal FieldParameters supplied");
          mod = ENCOUNTERED_K1;
          k3 = Integer.parseInt(getChildElementText(fieldParams, namespace, "K3", 1));
        }
      }
      // An empty FieldParams element, or one without P or M, is rejected here.
      if (mod == 0)
        throw new MarshalException("No valid FieldParams found!");

      // get CurveParams
      ga = getChildElement(curveParams, namespace, "A", 1).getAttributeNS(null, 
              "Value");
      gb = getChildElement(curveParams, namespace, "B", 1).getAttributeNS(null, 
              "Value");
      String seedVal = getChildElementText(curveParams, namespace, "Seed", 1);
      // seed is optional and hex encoded
      if (seedVal != null)
        s = new BigInteger(seedVal, 16);
      Element basePoint = getChildElement(basePointParams, namespace, "BasePoint", 1);
      x = getChildElement(basePoint, namespace, "X", 1).getAttributeNS(null, "Value");
      y = getChildElement(basePoint, namespace, "Y", 1).getAttributeNS(null, "Value");
      q = new BigInteger(getChildElementText(basePointParams, namespace, "Order", 1), 
              10);
      String cofactor = getChildElementText(basePointParams, namespace, "Cofactor", 1);
      // cofactor is optional
      if (cofactor != null)
        h = new BigInteger(cofactor, 10);
      // Prime curve values are decimal, matching marshal's base-10 output.
      if (mod == ENCOUNTERED_P) {
        BigInteger a = new BigInteger(ga, 10);
        BigInteger b = new BigInteger(gb, 10);
        BigInteger gx = new BigInteger(x, 10);
        BigInteger gy = new BigInteger(y, 10);
        eccpspec = new ECCParameterSpec(primeOrder, h, q, s, null, a, b, gx, gy, null);
      }
      else {
        // Guards the array size and the shifts below against a zero or negative degree.
        if (m <= 0)
          throw new MarshalException("Illegal FieldParameters supplied");
        if (mod == ENCOUNTERED_K) {
          if (!isValidExponent(k, m))
            throw new MarshalException("Illegal FieldParameters supplied");
        }
        else if (!isValidExponent(k1, m) || !isValidExponent(k2, m)
                || !isValidExponent(k3, m)) {
          throw new MarshalException("Illegal FieldParameters supplied");
        }
        // Builds the reduction polynomial as a bit array of m / 32 + 1 words; for m=233, k=74 that
        // is 8 words with bit 9 of word 7, bit 10 of word 2 and bit 0 of word 0 set.
        int[] integers = new int[m / 32 + 1];
        if (mod == ENCOUNTERED_K) {
          integers[m / 32] = (1 << m % 32);
          integers[k / 32] += (1 << k % 32);
          // Bit 0 is the constant term, always present in the reduction polynomial.
          integers[0]++;
        }
        else {
          // For m=163, K1=3, K2=6, K3=7 this gives word 5 = 1<<3 and word 0 = 0xC9.
          integers[m / 32] = (1 << m % 32);
          integers[k3 / 32] += (1 << k3 % 32);
          integers[k2 / 32] += (1 << k2 % 32);
          integers[k1 / 32] += (1 << k1 % 32);
          integers[0]++;
        }
        // Binary coordinates come from hex, so they are packed into int words instead of being
        // parsed as decimal.
        eccpspec = new ECCParameterSpec(integers, h, q, octetString2IntArray(ga), 
                octetString2IntArray(gb), octetString2IntArray(x), 
                octetString2IntArray(y), null);
      }
    }
    else {
      // start handling named curve
      try {
        URI uri = new URI(namedCurve.getAttributeNS(null, "URN"));
        // The path after "urn:" is expected to start with "oid:", as marshal writes it; those four
        // characters are dropped to get the OID.
        eccpspec = ECCParameterFactory.getInstance().getParameterByOID(uri.getPath().substring(
                4)); // strip the "oid:" part of the URN path
      } catch (URIException ue) {
        throw new MarshalException(
                "Error when producing a URI from OID: ",
                ue);
      }
    }

    // now obtain public key values
    Element pubKey = getChildElement(((Element) this.node_), namespace, 
            "PublicKey", 1);
    // The public point is read the same way for named and explicit parameters.
    x = getChildElement(pubKey, namespace, "X", 1).getAttributeNS(null, "Value");
    y = getChildElement(pubKey, namespace, "Y", 1).getAttributeNS(null, "Value");

    try {
      // now build spec to generate ecdsa key
      ECDSAParameter keyParams = new ECDSAParameter(eccpspec);
      // obtain point from specific Coords
      ECGroupFactory factory = ECGroupFactory.getInstance();
      // The curve is rebuilt from the spec so that the point's coordinates become elements of the
      // right field.
      EllipticCurve curve = factory.getCurve(eccpspec.getA(), eccpspec.getB(), 
              eccpspec.getR(), 1);
      Field field = curve.getField();
  
      // The encoding is chosen from the field of the base point's X; any non-prime id is read as
      // hex.
      int supportedFieldType = eccpspec.getGx().getField().getFieldId();
      int fieldType = BINARYFIELD_TYPE;
      if (supportedFieldType == PRIMEFIELD_TYPE)
        fieldType = PRIMEFIELD_TYPE;
  
      // convert affine coordinates to field elements
      FieldElement x_ = null, y_ = null;
      if (fieldType == PRIMEFIELD_TYPE) {
        PrimeField pfield = (PrimeField) field;
        x_ = pfield.newElement(new BigInteger(x, 10));
        y_ = pfield.newElement(new BigInteger(y, 10));
      }
      else {
        // Binary coordinates are even-length hex, converted to bytes before becoming field
        // elements.
        x_ = field.newElement(octetString2ByteArray(x));
        y_ = field.newElement(octetString2ByteArray(y));
      }
      // The point is built from affine coordinates, mirroring the affine values marshal writes.
      ECPoint w = curve.newPoint(new AffineCoordinate(x_, y_));
      // we have to create ECDSA public key afterwards
      this.publicKey_ = new ECPublicKey(keyParams, w);
    } catch (ECCException ecce) {
      // Any ECCException while building the parameters or the point is reported as a
      // MarshalException.
      throw new MarshalException("An error occured during Marshaling the ECDSAKeyValue");
    }

  }
  
  /**
   * Creates a new instance of ECDSAKeyValueImpl from the specified XML
   * Signature structure.
   * 
   * @param context
   *            DOM Marshal context.
   * @param xmlElement
   *            from that the
   *            <code>javax.xml.crypto.dsig.keyinfo.KeyValue</code> should be
   *            created.
   * @throws MarshalException
   *             if a marshaling error occurs.
   */
  public ECDSAKeyValueImpl(DOMMarshalContext context, Node xmlElement)
          throws MarshalException
  {
    super(xmlElement);
    // A null context is rejected before unmarshal runs.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // Reads the element passed to the superclass; errors surface as MarshalException from this
    // constructor.
    unmarshal(context);
  }
  
  /**
   * Creates a new instance of ECDSAKeyValueImpl from an ECDSA public key.
   * 
   * @param ecdsaKey
   *            a ECDSA public key.
   * @throws IllegalArgumentException
   *             if the key is not an ECDSA public key.
   */
  public ECDSAKeyValueImpl(PublicKey ecdsaKey)
  {
    super(ecdsaKey);
    // Java requires the superclass call first, so the type check follows it; it ensures the key is
    // an ECDSAPublicKey, the type marshal casts the stored key to.
    if (!(ecdsaKey instanceof ECDSAPublicKey)) {
      throw new IllegalArgumentException("Argument 'ecdsaPublicKey' must be of type '" +
          ECDSAPublicKey.class.getName() + "'.");
    }
  }
  
  /**
   * javadoc - method inherited
   * 
   * @see javax.xml.crypto.dsig.keyinfo.KeyValue#getLocalName()
   * @see java.lang.String
   */
  public String getLocalName()
  {
    // Local name of the outer element.
    return "ECDSAKeyValue";
  }
  
  /**
   * javadoc - method inherited
   * 
   * @see javax.xml.crypto.dsig.keyinfo.KeyValue#getNamespace()
   * @see java.lang.String
   */
  public String getNamespace()
  {
    // Namespace used for every child element, for the namespace declaration, and for every lookup
    // in unmarshalStructures.
    return "http://www.w3.org/2001/04/xmldsig-more#";
  }

}
