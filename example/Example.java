import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Signs an XML file enveloped with a new RSA key, writes the signed document next to it, reads
 * that file back and validates the signature with the key in its KeyInfo.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    Security.insertProviderAt(new XSecProvider(), 1);
    Security.addProvider(new iaik.security.provider.IAIK());
    File input = new File(args[0]);

    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair rsa = kpg.generateKeyPair();

    // sign
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");
    Document doc = parse(input);
    SignedInfo signedInfo = fac.newSignedInfo(
        fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
        Collections.singletonList(fac.newReference("", fac.newDigestMethod(DigestMethod.SHA1, null),
            Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null)));
    KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(rsa.getPublic())));
    fac.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(rsa.getPrivate(), doc.getDocumentElement()));
    File signedFile = new File(input.getParentFile(), "signed-" + input.getName());
    write(doc, signedFile);

    // validate what was written
    Document signed = parse(signedFile);
    DOMValidateContext vc = new DOMValidateContext(new KeySelectorImpl(),
        signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
    System.out.println("Signature in " + signedFile + " valid: " + fac.unmarshalXMLSignature(vc).validate(vc));
  }

  static Document parse(File file) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(file);
  }

  static void write(Node node, File file) throws Exception {
    OutputStream out = new FileOutputStream(file);
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
    out.close();
  }
}
