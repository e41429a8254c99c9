package iaik.xml.crypto.alg.keyfactory;

import iaik.xml.crypto.XSecProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * This class is a proxy for <code>KeyFactory</code> implementations and 
 * provides support for key factories based on the <code>KeyFactorySpi</code> interface.
 *  
 */
public abstract class ProxyKeyFactory extends KeyFactorySpi {
  
  /**
   * The key factory instance used.
   */
  protected KeyFactory keyfac_;
  
  /**
   * Creates an new <code>ProxyKeyFactory</code>. 
   * 
   * @throws NoSuchAlgorithmException
   *  If no Provider supports a KeyFactorySpi implementation for the algorithm
   * @throws NoSuchProviderException
   *  If the specified provider is not registered in the security provider list 
   */
  public ProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    // select appropriate Provider according to the XSecProvider settings
    String algName = getKeyFactoryName();
    // The lookup key is the bare algorithm name, unlike ProxyMac and ProxySignature, which prefix
    // the service type.
    String providerName = XSecProvider.getDelegationProvider(algName);
    // NoSuchProviderException can come only from this branch, when the named provider is not
    // registered.
    if (providerName != null) {
      keyfac_ = KeyFactory.getInstance(algName, providerName);
    }
    else {
      // Without a provider name, the first provider in preference order that supports the
      // algorithm is taken.
      keyfac_ = KeyFactory.getInstance(algName);
    }
  }
  
  /**
   * Gets the name of the <code>KeyFactory</code>.
   * 
   * @return
   *  The name of the key factory
   */
  protected abstract String getKeyFactoryName();
  
  /**
   * @see java.security.KeyFactorySpi#engineGeneratePrivate(KeySpec)
   */
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    // Generation, spec extraction and translation are all done by keyfac_, so the returned keys
    // come from the delegate's provider.
    return keyfac_.generatePrivate(keySpec);
  }

  /**
   * @see java.security.KeyFactorySpi#engineGeneratePublic(KeySpec)
   */
  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    return keyfac_.generatePublic(keySpec);
  }

  /**
   * @see java.security.KeyFactorySpi#engineGetKeySpec(Key, Class)
   */
  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    return keyfac_.getKeySpec(key, keySpec);
  }

  /**
   * @see java.security.KeyFactorySpi#engineTranslateKey(Key)
   */
  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    return keyfac_.translateKey(key);
  }

}
