// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * JCA provider "IAIK". It offers only the key store type "IAIKKeyStore" (see IAIKKeyStore) and an RSA
 * key pair generator that hands the work to Bouncy Castle; it registers nothing else so that, inserted at
 * position 2, it shadows no other service.
 */
public class IAIK extends Provider {

	private static final long serialVersionUID = 1L;

	public IAIK() {
		super("IAIK", "1.0", "Stand-in provider: IAIKKeyStore and RSA key pairs, backed by Bouncy Castle");
		bc();
		putService(new SpiService(this, "KeyStore", "IAIKKeyStore"));
		putService(new SpiService(this, "KeyPairGenerator", "RSA"));
	}

	/** Makes sure Bouncy Castle, which does the real work, is registered. */
	public static void addAsProvider(boolean b) {
		bc();
	}

	/** The registered Bouncy Castle provider (registered here when missing). */
	static Provider bc() {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		Provider p = Security.getProvider("BC");
		return p != null ? p : new BouncyCastleProvider();
	}

	/** Service that builds its (package-private) implementation itself instead of by reflection. */
	private static final class SpiService extends Provider.Service {

		SpiService(Provider provider, String type, String algorithm) {
			super(provider, type, algorithm, SpiService.class.getName(), null, null);
		}

		@Override
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
			if (getType().equals("KeyStore")) {
				return new IAIKKeyStore();
			}
			return new RSAKeyPairGenerator();
		}
	}

	/** RSA key pair generator delegating to Bouncy Castle's. */
	private static final class RSAKeyPairGenerator extends KeyPairGeneratorSpi {

		private final KeyPairGenerator generator;

		RSAKeyPairGenerator() throws NoSuchAlgorithmException {
			generator = KeyPairGenerator.getInstance("RSA", bc());
		}

		@Override
		public void initialize(int keysize, SecureRandom random) {
			if (random == null) {
				generator.initialize(keysize);
			} else {
				generator.initialize(keysize, random);
			}
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (random == null) {
				generator.initialize(params);
			} else {
				generator.initialize(params, random);
			}
		}

		@Override
		public KeyPair generateKeyPair() {
			return generator.generateKeyPair();
		}
	}
}
