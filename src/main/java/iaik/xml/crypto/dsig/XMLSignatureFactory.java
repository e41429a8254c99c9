/*
 * Provides the DOM-based XML signature factory: each method builds one of this package's
 * implementation classes from the caller's arguments, and the unmarshal methods rebuild a whole
 * signature from an existing Signature element. Several methods cast their arguments to this
 * package's own types (DOMStructure, DigestMethodImpl, CanonicalizationMethodImpl,
 * SignatureMethodImpl, SignedInfoImpl), so objects from another factory fail with
 * ClassCastException. The short overloads fill missing arguments with null and delegate to the
 * full ones. URI dereferencing is taken from the provider this factory is registered under, so an
 * instance must be obtained through that provider.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMMarshalContext;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

/**
 * A factory for creating {@link javax.xml.crypto.dsig.XMLSignature} objects from scratch (to
 * generate a new XML signature) or for creating an {@link XMLSignature} from
 * existing XML content.
 * 
 * <p>
 * Each instance of this class is associated with a specific provider. This
 * provider supplies the implementation of the abstract classes returned by the
 * <code>newInstance</code> method of this factory.
 */
public class XMLSignatureFactory extends javax.xml.crypto.dsig.XMLSignatureFactory {

  /**
   * Public no-argument constructor so the provider framework can create the factory reflectively.
   */
  public XMLSignatureFactory() {
    super();
  }

  @Override
  public URIDereferencer getURIDereferencer() {
    // The cast requires the factory to be registered by an XSecProvider; any other provider type
    // causes a ClassCastException.
    return ((XSecProvider) getProvider()).getURIDereferencer();
  }

  @Override
  public boolean isFeatureSupported(String feature) {
    // No optional features are reported for any feature name.
    return false;
  }

  @Override
  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    // Only DOM parameter structures are accepted; another XMLStructure type fails on the cast.
    return new CanonicalizationMethodImpl(algorithm, (DOMStructure) params);
  }

  @Override
  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    return new CanonicalizationMethodImpl(algorithm, params);
  }

  @Override
  public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    return new DigestMethodImpl(algorithm, params);
  }

  @Override
  public Manifest newManifest(List references) {
    // A manifest with no Id attribute.
    return newManifest(references, null);
  }

  @Override
  public Manifest newManifest(List references, String id) {
    return new ManifestImpl(references, id);
  }

  @Override
  public Reference newReference(String uri, DigestMethod dm) {
    // No transforms, type or Id; the digest is computed later at signing time.
    return newReference(uri, dm, null, null, null);
  }

  @Override
  public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id) {
    // The digest method must come from this factory because ReferenceImpl takes the concrete
    // DigestMethodImpl.
    return new ReferenceImpl(uri, (DigestMethodImpl) dm, transforms, type, id);
  }

  @Override
  public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id, byte[] digestValue) {
    // Carries a precomputed digest value instead of leaving the digest to be calculated.
    return new ReferenceImpl(uri, (DigestMethodImpl) dm, transforms, type, id, digestValue);
  }

  @Override
  public Reference newReference(String uri, DigestMethod dm, List appTransforms, Data result, List transforms, String type, String id) {
    // appTransforms and result are passed through unchanged, followed by the ordinary transforms.
    return new ReferenceImpl(uri, (DigestMethodImpl) dm, appTransforms, result, transforms, type, id);
  }

  @Override
  public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    return new SignatureMethodImpl(algorithm, params);
  }

  @Override
  public SignatureProperties newSignatureProperties(List properties, String id) {
    return new SignaturePropertiesImpl(properties, id);
  }

  @Override
  public SignatureProperty newSignatureProperty(List info, String target, String id) {
    // The id argument is passed before target, the reverse of this method's parameter order.
    return new SignaturePropertyImpl(info, id, target);
  }

  @Override
  public SignedInfo newSignedInfo(CanonicalizationMethod c14nMethod, SignatureMethod sm, List references) {
    // A SignedInfo with no Id attribute.
    return newSignedInfo(c14nMethod, sm, references, null);
  }

  @Override
  public SignedInfo newSignedInfo(CanonicalizationMethod c14nMethod, SignatureMethod sm, List references, String id) {
    // Both method objects must be this package's implementations, as the casts show.
    return new SignedInfoImpl((CanonicalizationMethodImpl) c14nMethod, (SignatureMethodImpl) sm, references, id);
  }

  @Override
  public Transform newTransform(String algorithm, XMLStructure params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return new TransformImpl(algorithm, (DOMStructure) params);
  }

  @Override
  public Transform newTransform(String algorithm, TransformParameterSpec params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    return new TransformImpl(algorithm, params);
  }

  @Override
  public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
    return new XMLObjectImpl(content, id, mimeType, encoding);
  }

  @Override
  public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
    // No Objects, no Signature Id and no SignatureValue Id.
    return newXMLSignature(si, ki, null, null, null);
  }

  @Override
  public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id, String signatureValueId) {
    // The SignedInfo must come from this factory; the KeyInfo is accepted as any KeyInfo.
    return new XMLSignatureImpl((SignedInfoImpl) si, ki, objects, id, signatureValueId);
  }

  @Override
  public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
    // Only a DOMStructure carries the Node needed to rebuild the signature, so anything else is
    // rejected early.
    if (xmlStructure instanceof DOMStructure == false) {
      throw new MarshalException("This XMLSignatureFactory supports the DOM mechanism only.");
    }
    Node signatureNode = ((DOMStructure) xmlStructure).getNode();
    try {
      // A fresh crypto context is used because no validate context was given. getInstance picks
      // the structure class for the node, and the cast fails if that structure is not a Signature.
      return (XMLSignatureImpl) iaik.xml.crypto.dom.DOMStructure.getInstance(signatureNode, new DOMMarshalContext(new DOMCryptoContext()));
    } catch (ClassCastException e) {
      // A ClassCastException means the node mapped to some other structure, so it is reported as a
      // marshalling error.
      throw new MarshalException("Node specified in context is not a valid Signature element.");
    }
  }

  @Override
  public XMLSignature unmarshalXMLSignature(XMLValidateContext vc) throws MarshalException {
    if (vc instanceof DOMValidateContext == false) {
      throw new MarshalException("This XMLSignatureFactory supports the DOM mechanism only.");
    }
    Node signatureNode = ((DOMValidateContext) vc).getNode();
    try {
      // The caller's validate context is wrapped so that its properties and key selector are used
      // during unmarshalling.
      return (XMLSignatureImpl) iaik.xml.crypto.dom.DOMStructure.getInstance(signatureNode, new DOMMarshalContext((DOMValidateContext) vc));
    } catch (ClassCastException e) {
      throw new MarshalException("Node specified in context is not a valid Signature element.");
    }
  }
}
