/* Stand-in for the outside crypto library, written from the project's callers; see README. */
package iaik.security.dh;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * The "ESDH" key factory: builds {@link ESDHPublicKey}s from {@link ESDHPublicKeySpec}s.
 */
public class ESDHKeyFactory extends KeyFactorySpi
{
  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    if (!(keySpec instanceof ESDHPublicKeySpec)) {
      throw new InvalidKeySpecException("Only ESDHPublicKeySpec is supported.");
    }
    ESDHPublicKeySpec spec = (ESDHPublicKeySpec) keySpec;
    return new ESDHPublicKey(spec.getY(), new ESDHParameterSpec(spec.getP(), spec.getG(),
        spec.getQ(), spec.getSeed(), spec.getPGenCounter()));
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    // This stub rejects every private key spec; the IAIK provider's ESDH factory also builds
    // private keys.
    throw new InvalidKeySpecException("Only public keys are supported.");
  }

  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    if (!(key instanceof ESDHPublicKey) || !keySpec.isAssignableFrom(ESDHPublicKeySpec.class)) {
      throw new InvalidKeySpecException("Only ESDHPublicKey to ESDHPublicKeySpec is supported.");
    }
    ESDHPublicKey esdhKey = (ESDHPublicKey) key;
    ESDHParameterSpec params = (ESDHParameterSpec) esdhKey.getParams();
    return new ESDHPublicKeySpec(esdhKey.getY(), params.getP(), params.getQ(), params.getG(),
        params.getSeed(), params.getPGenCounter());
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (!(key instanceof ESDHPublicKey)) {
      throw new InvalidKeyException("Only ESDHPublicKey is supported.");
    }
    return key;
  }
}
