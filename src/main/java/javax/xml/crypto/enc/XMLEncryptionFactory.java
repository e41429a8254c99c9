/*
 * Abstract factory for XML Encryption objects such as encrypted data and keys, encryption methods,
 * references and properties. Concrete subclasses are found at run time through the installed
 * security providers. The provider-aware getInstance variants delegate to findInstance, which
 * scans the provider properties, loads the named class reflectively and records the mechanism type
 * and provider on the new instance. The no-argument getInstance skips the provider scan and
 * instantiates one fixed class name directly.
 */
package javax.xml.crypto.enc;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

public abstract class XMLEncryptionFactory {
	
	/**
	 * Forms the prefix of the provider property keys, both "XMLEncryptionFactory.<mechanism>" and
	 * "Alg.Alias.XMLEncryptionFactory.<mechanism>".
	 */
	private static final String TYPE = "XMLEncryptionFactory";
	
	/**
	 * Set only by findInstance, right after construction. Factories built by the no-argument
	 * getInstance keep both fields null.
	 */
	private String mechanismType;
	private Provider provider;
	
	protected XMLEncryptionFactory() {
	}

	/**
	 * Scans providers in order and uses the first one that names an implementation class for the
	 * mechanism. For example, a request for mechanism "DOM" first checks
	 * "Alg.Alias.XMLEncryptionFactory.DOM". If that property is absent, it reads
	 * "XMLEncryptionFactory.DOM" as the class name.
	 */
	private static XMLEncryptionFactory findInstance(String mechanismType, Provider provider) throws XMLEncryptionException
	{
		String className = null;
		// A given provider restricts the search to it alone. Otherwise all installed providers are
		// scanned in their preference order.
		Provider providers[] = provider != null ? new Provider[] {
	        provider
	    } : Security.getProviders();
		
		for(int i = 0; i < providers.length; i++)
		{
			Provider prov = providers[i];
		    String alias = prov.getProperty("Alg.Alias." + TYPE + '.' + mechanismType);
		    // Without an alias, the requested name is used directly as the key suffix.
		    if(alias == null)
		        alias = mechanismType;
		    String cn = prov.getProperty(TYPE + '.' + alias);
		    if(cn == null)
		        continue;
		    // The provider parameter is reused to remember which provider matched. Its class
		    // loader and name are needed below.
		    provider = prov;
		    className = cn;
		    break;
		}
		
		if(className==null)
			throw new NoSuchMechanismException("Cannot find " + mechanismType + " mechanism type.");
		
		try
		{
			ClassLoader clazzLoader = provider.getClass().getClassLoader();
		    Class clazz;
		    // Providers loaded by the bootstrap loader report a null class loader, so
		    // Class.forName serves as the fallback.
		    if(clazzLoader != null)
		        clazz = clazzLoader.loadClass(className);
		    else
		        clazz = Class.forName(className);
			
		    // The class must have an accessible no-argument constructor. A class that is not a
		    // factory subclass fails at the cast.
		    XMLEncryptionFactory factory = (XMLEncryptionFactory)clazz.newInstance();
		    // The requested name is stored, not the alias it may have resolved to.
		    factory.mechanismType = mechanismType;
		    factory.provider = provider;
		    
		    return factory;
		}
		catch (ClassCastException e) {
      // Every failure below is reported with the class name and provider name. Public callers then
      // rewrap it as NoSuchMechanismException.
      throw new XMLEncryptionException("Class '" + className + "' configured for " + TYPE + " (provider: " + provider.getName() + ") is not a " + TYPE + ".", e);
		} catch (ClassNotFoundException e) {
			throw new XMLEncryptionException("Class '" + className + "' configured for " + TYPE + " (provider: " + provider.getName() + ") cannot be found.", e);
		} catch (InstantiationException e) {
      throw new XMLEncryptionException("Class '" + className + "' configured for " + TYPE + " (provider: " + provider.getName() + ") cannot be instantiated.", e);
		} catch (IllegalAccessException e) {
      throw new XMLEncryptionException("Class '" + className + "' configured for " + TYPE + " (provider: " + provider.getName() + ") cannot be accessed.", e);
		} catch (SecurityException e) {
      throw new XMLEncryptionException("Class '" + className + "' configured for " + TYPE + " (provider: " + provider.getName() + ") cannot be accessed.", e);
		}
	}
	
	/**
	 * Bypasses provider lookup and loads a single hard-coded class name. Load failures surface as
	 * RuntimeException, and the returned factory has null mechanism type and provider.
	 */
	public static XMLEncryptionFactory getInstance() throws NoSuchMechanismException
	{
		try {
			return (XMLEncryptionFactory)Class.forName("iaik.xml.crypto.enc.XMLEncryptionFactory").newInstance();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("could not find implementation of XMLEncryptionFactory");
		} catch(InstantiationException e) {
			throw new RuntimeException("Error when instantiating XMLEncryptionFactory");
		} catch(IllegalAccessException e) {
			throw new RuntimeException("Error when instantiating XMLEncryptionFactory");
		}
	}
	
	/**
	 * Searches all installed providers. Returns the first match, so provider order decides which
	 * implementation wins.
	 */
	public static XMLEncryptionFactory getInstance(String mechanismType) throws NoSuchMechanismException
	{
		if(mechanismType == null)
			throw new NullPointerException("mechanismType cannot be null");
		
		try
		{
			return findInstance(mechanismType, null);
		}
		catch(XMLEncryptionException e)
		{
			throw new NoSuchMechanismException("Cannot find " + mechanismType + " mechanism type.", e);
		}
	}
	
	public static XMLEncryptionFactory getInstance(String mechanismType, String provider) throws NoSuchMechanismException, NoSuchProviderException
	{
		if(mechanismType == null)
		    throw new NullPointerException("mechanismType cannot be null");
		if(provider == null)
			throw new NullPointerException("provider cannot be null");
		// The provider is resolved by its registered name. An unknown name fails with
		// NoSuchProviderException before any mechanism lookup takes place.
		Provider prov = Security.getProvider(provider);
		if(prov == null)
		    throw new NoSuchProviderException("cannot find provider named " + provider);
		try {
			return findInstance(mechanismType, prov);
		} catch (XMLEncryptionException e) {
		    throw new NoSuchMechanismException("Cannot find " + mechanismType + " mechanism type.", e);
		}
	}
	
	/**
	 * Searches only the given Provider object. It does not need to be registered with Security.
	 */
	public static XMLEncryptionFactory getInstance(String mechanismType, Provider provider) throws NoSuchMechanismException
	{
		if(mechanismType == null)
			throw new NullPointerException("mechanismType cannot be null");
		if(provider == null)
			throw new NullPointerException("provider cannot be null");
		try
		{
			return findInstance(mechanismType, provider);
		}
		catch(XMLEncryptionException e)
		{
			throw new NoSuchMechanismException("Cannot find " + mechanismType + " mechanism type.", e);
		}
	}
	
	/**
	 * Returns null for instances created by the no-argument getInstance.
	 */
	public final String getMechanismType()
	{
		return this.mechanismType;
	}
	
	public final Provider getProvider()
	{
		return this.provider;
	}
	
	public abstract boolean isFeatureSupported(String feature);
	
	/**
	 * The abstract builders below are supplied by the concrete implementation that findInstance or
	 * the no-argument getInstance instantiates.
	 */
	public abstract AgreementMethod newAgreementMethod(String algorithm, byte[] nonce, XMLStructure originatorKeyInfo, XMLStructure recipientKeyInfo, AgreementMethodParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;
	public abstract CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;
	public abstract CipherReference newCipherReference(String uri, List transforms);
	public abstract DataReference newDataReference(String uri, List transforms);
	public abstract EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted, EncryptionMethod encMethod, KeyInfo keyInfo, EncryptionProperties props, String id);
	public abstract EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted, EncryptionMethod encMethod, KeyInfo keyInfo, EncryptionProperties props, String id, CipherReference cipherRef);
	/**
	 * Key encryption takes a ToBeEncryptedKey specifically, whereas data encryption accepts any
	 * ToBeEncrypted.
	 */
	public abstract EncryptedKey newEncryptedKey(ToBeEncryptedKey toBeEncrypted, EncryptionMethod encMethod, KeyInfo keyInfo, EncryptionProperties props, List referenceList, String carriedKeyName, String recipient, String id);
	public abstract EncryptedKey newEncryptedKey(ToBeEncryptedKey toBeEncrypted, EncryptionMethod encMethod, KeyInfo keyInfo, EncryptionProperties props, List referenceList, String carriedKeyName, String recipient, String id, CipherReference cipherRef);
	public abstract EncryptionMethod newEncryptionMethod(String algorithm, Integer keySize, EncryptionMethodParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;
	public abstract EncryptionProperties newEncryptionProperties(List properties, String id);
	public abstract EncryptionProperty newEncryptionProperty(List content, String target, String id, Map attributes);
	public abstract KeyReference newKeyReference(String uri, List transforms);
	/**
	 * Reads an existing encrypted element from the context, the counterpart to building one with
	 * the methods above.
	 */
	public abstract EncryptedType unmarshalEncryptedType(XMLDecryptContext decContext) throws MarshalException;
	
}
