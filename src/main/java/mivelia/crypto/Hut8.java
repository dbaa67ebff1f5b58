package mivelia.crypto;

import mivelia.Log;
import mivelia.util.Pass;
import mivelia.util.task.JobManager;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;

/**
 * The process-wide crypto set-up: the Java runtime's providers with BouncyCastle added after
 * them, one shared generator of secure random numbers, digests, ready-made ciphers (see
 * {@link #getCiphers}) and the key utilities of {@link Hut4}.
 */
public final class Hut8 implements SecureRandomSource, MessageDigestSource {
	private static final Logger LOGGER = Log.getFor(Hut8.class);

	/** Cipher of the encrypted file body; the provider serving it names this set-up. */
	private static final String BODY_CIPHER = "AES/CBC/PKCS5Padding";

	private static volatile Hut8 active;

	private final Provider primary;
	private final SecureRandom rng = new SecureRandom();
	private final Hut4 keyUtils = new Hut4();
	/** Provider for private-key operations (a smart card's), or null to use the installed ones. */
	private volatile Provider pki;

	private Hut8(Provider primary) {
		this.primary = primary;
	}

	/** Installs BouncyCastle as a second provider if absent and makes a new set-up the active one. */
	public static synchronized Hut8 createCryptoProvider(String debugVal) {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
		try {
			active = new Hut8(Cipher.getInstance(BODY_CIPHER).getProvider());
		} catch (GeneralSecurityException gsx) {
			throw new IllegalStateException("This Java runtime offers no " + BODY_CIPHER, gsx);
		}
		if (debugVal != null)
			for (Provider p : Security.getProviders())
				LOGGER.info("crypto provider {} {}: {}", p.getName(), p.getVersionStr(), p.getInfo());
		return active;
	}

	/** The set-up made by {@link #createCryptoProvider}, made on first use if there is none yet. */
	public static Hut8 getActive() {
		Hut8 h = active;
		return h != null ? h : createCryptoProvider(null);
	}

	/** True when AES keys longer than 128 bits are allowed. */
	public static boolean unlimitedKeys() {
		try {
			return Cipher.getMaxAllowedKeyLength("AES") >= 256;
		} catch (NoSuchAlgorithmException nsax) {
			return false;
		}
	}

	/** Pairs of (upper-cased algorithm name, provider name) for every installed service of the given type. */
	public static List<String> getSupported(Class<?> service) {
		final String type = service.getSimpleName();
		List<String> rv = new ArrayList<>();
		for (Provider p : Security.getProviders())
			for (Provider.Service s : p.getServices())
				if (s.getType().equals(type)) {
					rv.add(s.getAlgorithm().toUpperCase(Locale.ENGLISH));
					rv.add(p.getName());
				}
		return rv;
	}

	public String getName() {
		return primary.getName();
	}

	@SuppressWarnings("deprecation")
	public double getProviderVersion() {
		return primary.getVersion();
	}

	/** True when a FIPS provider is installed in this runtime. */
	public boolean isFIPSLoaded() {
		return Arrays.stream(Security.getProviders())
			.anyMatch(p -> p.getName().toUpperCase(Locale.ENGLISH).contains("FIPS"));
	}

	public Hut4 keyUtils() {
		return keyUtils;
	}

	/** Sets the provider used for private-key unwrapping (a smart card's); null clears it. */
	public void setPKIProvider(Provider p) {
		pki = p;
	}

	/** Makes {@code count} random salts of {@code bytes} bytes each. */
	public SaltMine prepareSalts(int bytes, int count) {
		return new SaltMine(rng, bytes, count);
	}

	@Override
	public SecureRandom getSecureRandom() throws GeneralSecurityException {
		return rng;
	}

	@Override
	public MessageDigest getMessageDigest(String algorithm) throws GeneralSecurityException {
		return MessageDigest.getInstance(algorithm);
	}

	/**
	 * Ciphers ready for one operation each; a GeneralSecurityException comes back wrapped in an
	 * {@code err}, which must have a (String, Throwable) constructor.
	 */
	public <E extends Throwable> CipherSource<E> getCiphers(final Class<E> err) {
		return new CipherSource<E>() {
			@Override public Cipher ENCRYPT(String a, Key k, AlgorithmParameterSpec s) throws E { return make(err, a, null, Cipher.ENCRYPT_MODE, k, s); }
			@Override public Cipher DECRYPT(String a, Key k, AlgorithmParameterSpec s) throws E { return make(err, a, null, Cipher.DECRYPT_MODE, k, s); }
			@Override public Cipher WRAPSYM(String a, Key k) throws E { return make(err, a, null, Cipher.WRAP_MODE, k, null); }
			@Override public Cipher UNWRAPSYM(String a, Key k) throws E { return make(err, a, null, Cipher.UNWRAP_MODE, k, null); }
			@Override public Cipher WRAPKEY(String a, Key k) throws E { return make(err, a, null, Cipher.WRAP_MODE, k, null); }
			// smart-card private keys cannot leave the card, so their provider does the unwrapping
			@Override public Cipher UNWRAPKEY(String a, Key k) throws E { return make(err, a, pki, Cipher.UNWRAP_MODE, k, null); }
		};
	}

	private <E extends Throwable> Cipher make(Class<E> err, String alg, Provider p, int mode, Key key, AlgorithmParameterSpec spec) throws E {
		try {
			Cipher c = p != null ? Cipher.getInstance(alg, p) : Cipher.getInstance(alg);
			if (spec != null) c.init(mode, key, spec, rng);
			else c.init(mode, key, rng);
			return c;
		} catch (GeneralSecurityException gsx) {
			LOGGER.debug("cipher {} mode {} failed", alg, mode, gsx);
			try {
				throw err.getConstructor(String.class, Throwable.class)
					.newInstance("Cannot set up cipher " + alg + ": " + gsx.getMessage(), gsx);
			} catch (ReflectiveOperationException rox) {
				throw new IllegalStateException(err.getName() + " lacks a (String, Throwable) constructor", rox);
			}
		}
	}

	/** Random salts made up front, one per output. */
	public static final class SaltMine {
		private final byte[][] salts;
		private final RuntimeException failure;

		private SaltMine(SecureRandom rng, int bytes, int count) {
			salts = new byte[count][bytes];
			RuntimeException f = null;
			try {
				for (byte[] s : salts)
					rng.nextBytes(s);
			} catch (RuntimeException rx) {
				LOGGER.error("Salt generation failed", rx);
				f = rx;
			}
			failure = f;
		}

		/** True if the salts could not be made. */
		public boolean problems() {
			return failure != null;
		}

		/** A copy of salt {@code idx}. */
		public byte[] getSalt(int idx) throws IndexOutOfBoundsException, InterruptedException, GeneralSecurityException {
			if (failure != null)
				throw new GeneralSecurityException("Salt generation failed", failure);
			return salts[idx].clone();
		}

		int count() {
			return salts.length;
		}
	}

	/** Key sizes and passphrase stretching (PBKDF2). */
	public static final class Hut4 {
		/** Passphrase stretching written for every passphrase. */
		public static final String STRETCH_PRF = "PBKDF2WithHmacSHA256";
		public static final int STRETCH_ITERATIONS = 310_000;
		/** The weaker stretching older versions use; written as an extra slot when asked for. */
		public static final String COMPAT_PRF = "PBKDF2WithHmacSHA1";
		public static final int COMPAT_ITERATIONS = 10_000;

		private volatile int keySize = Hut8.unlimitedKeys() ? 256 : 128;
		private volatile boolean compat33 = false;

		private Hut4() {}

		/**
		 * Stretching for one transform: PBKDF2 with HMAC-{@code digest}, one {@code keyAlg} key of
		 * {@code keyBits} per salt, computed on {@code jobs}.
		 */
		public StretchBundle bundleStretchingParameters(SaltMine salts, int keyBits, JobManager jobs, String digest, String keyAlg) {
			return new StretchBundle(salts, keyBits, jobs, "PBKDF2WithHmac" + digest.replace("-", ""), keyAlg, compat33);
		}

		/** One line on what the runtime allows for {@code transformation}. */
		public String keyStrengthDescription(String transformation) throws GeneralSecurityException {
			Provider p = Cipher.getInstance(transformation).getProvider();
			int max = Cipher.getMaxAllowedKeyLength(transformation);
			return String.format("%s from %s %s: %s key lengths allowed.",
				transformation, p.getName(), p.getVersionStr(),
				max == Integer.MAX_VALUE ? "unlimited" : "up to " + max + "-bit");
		}

		/** True when the runtime puts no limit on key lengths for {@code transformation}. */
		public boolean unlimitedKeys(String transformation) throws NoSuchAlgorithmException {
			return Cipher.getMaxAllowedKeyLength(transformation) == Integer.MAX_VALUE;
		}

		/** Sets the AES key size for new encryptions; IllegalStateException if not allowed here. */
		public int setCurrentKeySize(int bits) {
			if (bits != 128 && bits != 192 && bits != 256)
				throw new IllegalStateException("AES has no " + bits + "-bit keys");
			if (bits > 128 && !Hut8.unlimitedKeys())
				throw new IllegalStateException("This Java runtime does not allow " + bits + "-bit AES keys");
			keySize = bits;
			return keySize;
		}

		public int getCurrentKeySize() {
			return keySize;
		}

		/** Whether bundles made from now on also compute the compatible stretching in the background. */
		public void setCompat33Stretch(boolean c) {
			compat33 = c;
		}

		/** Derives a {@code keyAlg} key of {@code keyBits} from the passphrase with PBKDF2. */
		public SecretKey stretch(Pass pass, byte[] salt, String prf, int iterations, int keyBits, String keyAlg) throws GeneralSecurityException {
			PBEKeySpec spec = new PBEKeySpec(pass.asCharArray(), salt, iterations, keyBits);
			try {
				byte[] raw = SecretKeyFactory.getInstance(prf).generateSecret(spec).getEncoded();
				SecretKey k = new SecretKeySpec(raw, keyAlg);
				Arrays.fill(raw, (byte)0);
				return k;
			} finally {
				spec.clearPassword();
			}
		}

		/** Fixed stretching parameters of one transform; handed to {@link Pass#startStretching}. */
		public final class StretchBundle {
			private final SaltMine salts;
			private final int keyBits;
			private final JobManager jobs;
			private final String prf, keyAlg;
			private final boolean compat;

			private StretchBundle(SaltMine salts, int keyBits, JobManager jobs, String prf, String keyAlg, boolean compat) {
				this.salts = salts;
				this.keyBits = keyBits;
				this.jobs = jobs;
				this.prf = prf;
				this.keyAlg = keyAlg;
				this.compat = compat;
			}

			/** Number of salts, i.e. of keys each passphrase needs. */
			public int getSize() {
				return salts.count();
			}

			/** Starts deriving the passphrase's keys for every salt, in order, on the bundle's jobs. */
			public Derivation start(Pass pass) {
				return new Derivation(pass);
			}

			/** Background-derived keys of one passphrase. */
			public final class Derivation {
				private final List<CompletableFuture<SecretKey>> std = new ArrayList<>(), old = new ArrayList<>();
				private final Future<?> job;

				private Derivation(Pass pass) {
					for (int i = salts.count(); i > 0; --i) {
						std.add(new CompletableFuture<>());
						old.add(new CompletableFuture<>());
					}
					Future<?> j = null;
					try {
						j = jobs.work(() -> {
							try {
								for (int i = 0; i < salts.count(); ++i) {
									byte[] salt = salts.getSalt(i);
									std.get(i).complete(stretch(pass, salt, prf, STRETCH_ITERATIONS, keyBits, keyAlg));
									if (compat)
										old.get(i).complete(stretch(pass, salt, COMPAT_PRF, COMPAT_ITERATIONS, keyBits, keyAlg));
								}
							} catch (Exception x) {
								LOGGER.error("Background passphrase stretching failed", x);
							} finally {
								// whatever is missing now is derived by whoever needs it
								std.forEach(f -> f.complete(null));
								old.forEach(f -> f.complete(null));
							}
							return null;
						});
					} catch (RuntimeException rx) {
						LOGGER.error("Background passphrase stretching not started", rx);
					}
					job = j;
				}

				/**
				 * The key derived for this salt and these parameters, waiting for it if needed, or
				 * null if none was or will be derived for them.
				 */
				public SecretKey keyFor(byte[] salt, String kdf, int iterations, int bits) throws InterruptedException, GeneralSecurityException {
					final List<CompletableFuture<SecretKey>> set;
					if (bits != keyBits) return null;
					if (kdf.equals(prf) && iterations == STRETCH_ITERATIONS) set = std;
					else if (compat && kdf.equals(COMPAT_PRF) && iterations == COMPAT_ITERATIONS) set = old;
					else return null;
					for (int i = 0; i < set.size(); ++i)
						if (Arrays.equals(salts.getSalt(i), salt))
							while (true)
								try {
									return set.get(i).get(250, TimeUnit.MILLISECONDS);
								} catch (TimeoutException tx) {
									// a job cancelled before it ran completes nothing
									if (job == null || job.isDone()) return set.get(i).getNow(null);
								} catch (ExecutionException xx) {
									return null;
								}
					return null;
				}
			}
		}
	}
}
