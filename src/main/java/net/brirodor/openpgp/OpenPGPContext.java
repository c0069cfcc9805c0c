/*
 * Encrypts and/or signs, or decrypts and/or verifies, data with the Cryptix OpenPGP library, using
 * the flags, key file and key rings held in the instance. Setters that change a value reset a
 * validation flag. encryptAndOrSign and decryptAndOrVerify first call validateConfiguration, which
 * picks the signing or decrypting bundle and the recipient bundles and rejects contradictory
 * setups. The passphrase is cached, fetched from a provider when missing, and cleared by a daemon
 * timer, after a failure, or at once when the timeout is zero. During decoding the instance is its
 * own key callback: it hands out candidate keys by retry index and records the last key tried in
 * fields that the decoder reads to build a status bit sum.
 */
package net.brirodor.openpgp;

import cryptix.message.EncryptedMessage;
import cryptix.message.EncryptedMessageBuilder;
import cryptix.message.LiteralMessage;
import cryptix.message.LiteralMessageBuilder;
import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.message.MessageFactory;
import cryptix.message.NotEncryptedToParameterException;
import cryptix.message.SignedMessage;
import cryptix.message.SignedMessageBuilder;
import cryptix.message.stream.DecodedMessageInputStream;
import cryptix.message.stream.DecryptionKeyCallback;
import cryptix.message.stream.DecryptionKeyRequest;
import cryptix.message.stream.DecryptionKeyReturnValue;
import cryptix.message.stream.EncryptedMessageOutputStream;
import cryptix.message.stream.LiteralMessageOutputStream;
import cryptix.message.stream.MessageStreamException;
import cryptix.message.stream.SignedMessageOutputStream;
import cryptix.message.stream.VerificationKeyCallback;
import cryptix.message.stream.VerificationKeyRequest;
import cryptix.message.stream.VerificationKeyReturnValue;
import cryptix.openpgp.PGPArmouredMessage;
import cryptix.openpgp.PGPDetachedSignatureMessage;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPSignedMessage;
import cryptix.pki.ExtendedKeyStore;
import cryptix.pki.KeyBundle;
import cryptix.pki.KeyID;
import cryptix.pki.KeyIDFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import net.brirodor.util.DuplicateTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.HexTool;
import net.brirodor.util.Logger;
import net.brirodor.util.Password;
import net.brirodor.util.PasswordProvider;
import net.brirodor.util.StreamTool;

public final class OpenPGPContext implements DecryptionKeyCallback, VerificationKeyCallback
{
	// signature verification results (sum of these)
	public final static int SIGNATURE_UNVERIFIED = 0x00;
	/**
	 * Signature flags use the low nibble, integrity flags the next nibble and the encryption flag
	 * 0x100, so one value from each group can be ORed without collision; for example GOOD,
	 * INTEGRITY_GOOD and DECRYPTED give 0x111.
	 */
	public final static int SIGNATURE_GOOD = 0x01;
	public final static int SIGNATURE_BAD = 0x02;
	public final static int SIGNATURE_UNKNOWN = 0x04;
	public final static int SIGNATURE_UNSIGNED = 0x08;
	/**
	 * The UNVERIFIED values are zero, so they are recognised by a masked part equal to zero and
	 * never by a bit test.
	 */
	public final static int SIGNATURE_MASK = SIGNATURE_GOOD | SIGNATURE_BAD | SIGNATURE_UNKNOWN | SIGNATURE_UNSIGNED;

	public final static int INTEGRITY_UNVERIFIED = 0x00;
	public final static int INTEGRITY_GOOD = 0x10;
	public final static int INTEGRITY_BAD = 0x20;
	public final static int INTEGRITY_UNKNOWN = 0x40;
	public final static int INTEGRITY_UNPROTECTED = 0x80;
	public final static int INTEGRITY_MASK = INTEGRITY_GOOD | INTEGRITY_BAD | INTEGRITY_UNKNOWN | INTEGRITY_UNPROTECTED;

	public final static int ENCRYPTION_UNENCRYPTED = 0x00;
	public final static int ENCRYPTION_DECRYPTED = 0x0100;
	public final static int ENCRYPTION_MASK = ENCRYPTION_DECRYPTED;

	// logging class
	static final Logger logger = Logger.getLogger(OpenPGPContext.class);

	// status information
	private ArrayList<OpenPGPContextListener> listeners;
	/**
	 * Set to true only at the end of a successful checkConfiguration. Every setter that really
	 * changes a value resets it, which forces a new check and clears the cached password on the
	 * next validateConfiguration.
	 */
	private boolean configurationValidated;

	// configuration information
	private String keyFileName;
	/**
	 * Either read from the key file by setKey or chosen from the private ring by
	 * checkConfiguration. No other method assigns it.
	 */
	private KeyBundle secretKeyBundle;
	private String publicKeyRingFileName;
	private ExtendedKeyStore publicKeyRing;
	private String privateKeyRingFileName;
	private ExtendedKeyStore privateKeyRing;

	// operation configuration
	private boolean performDecryption;
	private boolean performVerification;
	private boolean performEncryption;
	private String[] recipients;
	/**
	 * Resolved from recipients (or set to the main key) by checkConfiguration. setRecipients and
	 * the three key setters reset it to null.
	 */
	private KeyBundle[] recipientKeyBundles;
	private boolean performSign;
	// (sub-)options to signing/encryption
	private boolean optionDetached;
	private boolean optionClearSign;
	private String sender;
	// general options
	private boolean optionAsciiOutput;
	private boolean optionCompress = true;
	private boolean optionOldFormat;

	// password information
	private PasswordProvider passwordProvider;
	private Password cachedPassword;
	/**
	 * The setter keeps this between 0 and 300.
	 */
	private int passwordCacheTimeout;	// in seconds, 0 means no caching
	/**
	 * Wall-clock millis of the last scheduled clearing timer. Each timer task compares its own
	 * copy with this to tell whether it has been superseded.
	 */
	long passwordTimestamp;

	private SecureRandom random;
	/**
	 * Set to true by getVerificationKey when a candidate matched a key id hint, and to false when
	 * it hands out a candidate by index because no hints exist.
	 */
	private boolean keyMatched;
	/**
	 * The key id of the last hint-matched candidate, read when a decoding failure is reported.
	 */
	private KeyID lastKeyId;
	/**
	 * The bundle most recently handed out for verification, whether or not it verified.
	 */
	private KeyBundle lastVerificationBundle;
	/**
	 * Set by getDecryptionKey whenever it is asked, including when it has nothing left to offer.
	 */
	private boolean decryptionKeyUsed;

	// status is a sum of the above constants
	public static String getStatusDebugMessage(int status)
	{
		// Each group adds one fixed-width label per set bit, or UNVERIFIED/UNENCRYPTED when its
		// masked part is zero. For example, 0x0106 yields the labels BAD and UNKNOWN for the
		// signature, UNVERIFIED for integrity and DECRYPTED for encryption.
		StringBuilder sb = new StringBuilder("Signature:");
		int st;

		if ((st = (status & SIGNATURE_MASK)) == SIGNATURE_UNVERIFIED)
			sb.append(" UNVERIFIED");
		if ((st & SIGNATURE_GOOD) == SIGNATURE_GOOD)
			sb.append(" GOOD      ");
		if ((st & SIGNATURE_BAD) == SIGNATURE_BAD)
			sb.append(" BAD       ");
		if ((st & SIGNATURE_UNKNOWN) == SIGNATURE_UNKNOWN)
			sb.append(" UNKNOWN   ");
		if ((st & SIGNATURE_UNSIGNED) == SIGNATURE_UNSIGNED)
			sb.append(" UNSIGNED  ");

		sb.append(" / Integrity:");
		if ((st = (status & INTEGRITY_MASK)) == INTEGRITY_UNVERIFIED)
			sb.append(" UNVERIFIED ");
		if ((st & INTEGRITY_GOOD) == INTEGRITY_GOOD)
			sb.append(" GOOD       ");
		if ((st & INTEGRITY_BAD) == INTEGRITY_BAD)
			sb.append(" BAD        ");
		if ((st & INTEGRITY_UNKNOWN) == INTEGRITY_UNKNOWN)
			sb.append(" UNKNOWN    ");
		if ((st & INTEGRITY_UNPROTECTED) == INTEGRITY_UNPROTECTED)
			sb.append(" UNPROTECTED");

		sb.append(" / Encryption:");
		if ((st = (status & ENCRYPTION_MASK)) == ENCRYPTION_UNENCRYPTED)
			sb.append(" UNENCRYPTED");
		if ((st & ENCRYPTION_DECRYPTED) == ENCRYPTION_DECRYPTED)
			sb.append(" DECRYPTED  ");

		return sb.toString();
	}

	public OpenPGPContext() throws OpenPGPConfigException
	{
		// Construction fails when the library configuration reports it is not available, so every
		// instance has a usable provider.
		if (!OpenPGPConfig.getInstance().isAvailable())
			throw new ConfigCryptixSetupException();
	}

	// context listeners

	public final synchronized void addContextListener(OpenPGPContextListener listener)
	{
		// Null listeners are ignored. The list is created lazily and accepts the same listener
		// twice.
		if (listener != null)
		{
			if (listeners == null)
				listeners = new ArrayList<OpenPGPContextListener>();
			listeners.add(listener);
		}
	}

	public final synchronized void removeContextListener(OpenPGPContextListener listener)
	{
		if (listener != null && listeners != null)
		{
			listeners.remove(listener);
			// The list is dropped when it becomes empty, so fireEvent's null check skips building
			// an event.
			if (listeners.size() == 0)
				listeners = null;
		}
	}

	protected final synchronized void fireEvent(int type)
	{
		if (listeners != null && listeners.size() > 0)
		{
			// One event object is shared by all listeners. The callbacks run while this object's
			// lock is held.
			OpenPGPContextEvent event = new OpenPGPContextEvent(this, type);
			for (OpenPGPContextListener listener : listeners)
				listener.contextModified(event);
		}
	}

	private void fireStateChanged()
	{
		// Only the password paths call this, so every event sent here is of the password-changed
		// kind.
		fireEvent(OpenPGPContextEvent.EVENT_KIND_PASSWORD_CHANGED);
	}

	// overall context setup

	public final void setupFrom(OpenPGPContextSetup setup) throws OpenPGPConfigException, IOException
	{
		// A null setup changes nothing. The password timeout is applied last, so a timeout of 0
		// clears any password cached while the other values were applied.
		if (setup != null)
		{
			// boolean options
			setOptionAsciiOutput(setup.isOptionAsciiOutput());
			setOptionClearSign(setup.isOptionClearSign());
			setOptionCompress(setup.isOptionCompress());
			setOptionOldFormat(setup.isOptionOldFormat());

			// keys and options
			setSender(setup.getSenderKeyId());
			setRecipients(setup.getRecipientKeyIds());

			// key files and rings
			String s;
			// A file is reread only when its name differs from the stored one. If the new name
			// cannot be opened, openKeyFile returns null and setKey then drops the key and stores
			// no file name.
			if (!EqualTool.equals(keyFileName, s = setup.getKeyFileName()))
				setKey(openKeyFile(s), s);
			if (!EqualTool.equals(publicKeyRingFileName, s = setup.getPublicKeyRingFileName()))
				setPublicKeyRing(openKeyFile(s), s);
			if (!EqualTool.equals(privateKeyRingFileName, s = setup.getPrivateKeyRingFileName()))
				setPrivateKeyRing(openKeyFile(s), s);

			// password timeout
			setPasswordCacheTimeout(setup.getPasswordCacheTimeout());
		}
	}

	/**
	 * Returns null for a null or empty name, a path that is not a regular file, or an unreadable
	 * file; the last two cases are logged as warnings.
	 */
	private InputStream openKeyFile(String fileName) throws IOException
	{
		FileInputStream fis = null;

		if (fileName != null && fileName.length() > 0)
		{
			File f = new File(fileName);

			if (f.isFile())
			{
				if (f.canRead())
					fis = new FileInputStream(f);
				else
					logger.warn("file cannot be read: " + fileName);
			}
			else
				logger.warn("file cannot be found: " + fileName);
		}

		return fis;
	}

	// general context/operation configuration

	public final boolean isPerformDecryption()
	{
		return performDecryption;
	}

	public final void setPerformDecryption(boolean performDecryption)
	{
		// Only an actual change resets validation, so setting the same value again keeps the
		// validated state and the cached password. The other boolean setters follow the same rule.
		if (this.performDecryption != performDecryption)
		{
			configurationValidated = false;
			this.performDecryption = performDecryption;
		}
	}

	public final boolean isPerformVerification()
	{
		return performVerification;
	}

	public final void setPerformVerification(boolean performVerification)
	{
		if (this.performVerification != performVerification)
		{
			configurationValidated = false;
			this.performVerification = performVerification;
		}
	}

	public final boolean isPerformEncryption()
	{
		return performEncryption;
	}

	public final void setPerformEncryption(boolean performEncryption)
	{
		if (this.performEncryption != performEncryption)
		{
			configurationValidated = false;
			this.performEncryption = performEncryption;
		}
	}

	public final boolean isPerformSign()
	{
		return performSign;
	}

	public final void setPerformSign(boolean performSign)
	{
		if (this.performSign != performSign)
		{
			configurationValidated = false;
			this.performSign = performSign;
		}
	}

	// boolean/general user option methods

	public final boolean isOptionDetached()
	{
		return optionDetached;
	}

	public final void setOptionDetached(boolean optionDetached)
	{
		if (this.optionDetached != optionDetached)
		{
			configurationValidated = false;
			this.optionDetached = optionDetached;
		}
	}

	public final boolean isOptionAsciiOutput()
	{
		return optionAsciiOutput;
	}

	public final void setOptionAsciiOutput(boolean optionAsciiOutput)
	{
		if (this.optionAsciiOutput != optionAsciiOutput)
		{
			configurationValidated = false;
			this.optionAsciiOutput = optionAsciiOutput;
		}
	}

	public final boolean isOptionClearSign()
	{
		return optionClearSign;
	}

	public final void setOptionClearSign(boolean optionClearSign)
	{
		if (this.optionClearSign != optionClearSign)
		{
			configurationValidated = false;
			this.optionClearSign = optionClearSign;
		}
	}

	public final boolean isOptionCompress()
	{
		return optionCompress;
	}

	public final void setOptionCompress(boolean optionCompress)
	{
		if (this.optionCompress != optionCompress)
		{
			configurationValidated = false;
			this.optionCompress = optionCompress;
		}
	}

	public final boolean isOptionOldFormat()
	{
		return optionOldFormat;
	}

	public final void setOptionOldFormat(boolean optionOldFormat)
	{
		if (this.optionOldFormat != optionOldFormat)
		{
			configurationValidated = false;
			this.optionOldFormat = optionOldFormat;
		}
	}

	// Sender key id accessor methods

	public final String getSender()
	{
		// Returns an empty string rather than null when no sender is set.
		return sender == null ? "" : sender;
	}

	public void setSender(String newSender)
	{
		if (!EqualTool.equals(sender, newSender))
		{
			configurationValidated = false;
			// The new value is trimmed, and a blank value becomes null, meaning no sender. The
			// comparison above uses the untrimmed argument, so " A" after "A" still counts as a
			// change and resets validation.
			sender = newSender == null ? null : newSender.trim();
			if (sender != null && sender.length() == 0)
				sender = null;
		}
	}

	// Recipient key id(s) accessor methods

	public final String getRecipients()
	{
		// Joins the ids with ", "; with no recipients the result is empty.
		StringBuilder sb = new StringBuilder();
		if (recipients != null)
			for (int i = 0; i < recipients.length; i++)
			{
				if (i > 0)
					sb.append(", ");
				sb.append(recipients[i]);
			}
		return sb.toString();
	}

	public final String[] getRecipientArray()
	{
		// Returns a duplicate, or an empty array when none are set, so callers never receive the
		// stored array.
		return recipients != null ? (String[]) DuplicateTool.duplicate(recipients) : new String[0];
	}

	public void setRecipients(String[] newRecipients)
	{
		if (!EqualTool.equals(recipients, newRecipients))
		{
			configurationValidated = false;
			// A duplicate is stored. Null means no recipients, in which case checkConfiguration
			// encrypts to the main key. Clearing the bundles forces them to be resolved again.
			recipients = (String[]) DuplicateTool.duplicate(newRecipients);
			recipientKeyBundles = null;
		}
	}

	// need password based on selected operation ?

	public boolean needPassword()
	{
		// Signing and decryption both need the private part of the main key, which is unlocked
		// with the passphrase.
		return performSign || performDecryption;
	}

	// cached password accessor methods

	public final PasswordProvider getPasswordProvider()
	{
		return passwordProvider;
	}

	public final void setPasswordProvider(PasswordProvider passwordProvider)
	{
		// The provider is consulted lazily, by getPassphrase, only when no non-empty password is
		// cached.
		this.passwordProvider = passwordProvider;
	}

	public final boolean hasCachedPassword()
	{
		return cachedPassword != null;
	}

	public final void clearCachedPassword()
	{
		// The password characters are wiped before the reference is dropped, and listeners are
		// told. The timer is cancelled on both branches, including when no password was cached.
		if (cachedPassword != null)
		{
			configurationValidated = false;
			cachedPassword.clear();
			cachedPassword = null;
			logger.info("cleared cached password");
			fireStateChanged();
		}
		else
		{
			logger.info("password already cleared");
		}

		cancelPasswordTimeout();
	}

	public void setPassword(Password password)
	{
		// An equal password is a no-op. Otherwise the old one is wiped first. Passing null removes
		// the password, and no timer is started for it.
		if (!EqualTool.equals(cachedPassword, password))
		{
			configurationValidated = false;
			if (cachedPassword != null)
				cachedPassword.clear();
			cachedPassword = password;
			fireStateChanged();

			// schedule password clearing timer
			schedulePasswordTimeout();
		}
	}

	private synchronized void schedulePasswordTimeout()
	{
		// Runs only when caching is enabled and a password exists. Two calls in the same
		// millisecond start only one timer.
		if (passwordCacheTimeout > 0 && cachedPassword != null)
		{
			// remember timestamp for this password
			long ts = System.currentTimeMillis();
			// if different to last time, start timer
			if (ts != passwordTimestamp)
			{
				passwordTimestamp = ts;
				// For example, a 60 s timeout set at time T fires at T+60000. With at most 300 s
				// the int product stays far below overflow.
				final long timeout = passwordTimestamp + (passwordCacheTimeout * 1000);

				TimerTask task = new TimerTask()
				{
					// The task keeps the timestamp it was created with. Each getCachedPassword
					// call schedules a newer task, so an older task finds a larger
					// passwordTimestamp and does nothing. For example, with 60 s and a use at
					// T+30s, the task due at T+60s skips and the one due at T+90s clears.
					private final long scheduledTimestamp = passwordTimestamp;

					@Override
					public void run()
					{
						long lastSet = getPasswordTimestamp();
						if (scheduledTimestamp >= lastSet)
						{
							if (logger.isInfoEnabled())
								logger.info("auto-clearing cached password through timeout");
							// Clearing also cancels the whole timer, which discards any later
							// tasks.
							clearCachedPassword();
						}
						else if (logger.isInfoEnabled())
							logger.info("not auto-clearing cached password as it has been accessed again");
					}
				};

				if (passwordTimer == null)
					passwordTimer = new Timer("BZ-OpenPGP-PwdTimeout", true);
				logger.info("starting timer");
				passwordTimer.schedule(task, new Date(timeout));
			}
			else if (logger.isDebugEnabled())
				logger.debug("not starting pwd clearing timer as last one started at same time");
		}
		else
			if (logger.isDebugEnabled())
				logger.debug("not starting pwd clearing timer as no password is set or no auto-clear");
	}

	private synchronized void cancelPasswordTimeout()
	{
		if (passwordTimer != null)
		{
			logger.info("stopping timer");
			// A cancelled Timer cannot schedule again, so the field is nulled for
			// schedulePasswordTimeout to create a new one.
			passwordTimer.cancel();
			passwordTimer = null;
		}
	}

	private Timer passwordTimer;

	final long getPasswordTimestamp()
	{
		return passwordTimestamp;
	}

	private char[] getBundlePassphrase(KeyBundle bundle) throws ConfigNeedPassphraseException
	{
		// The hint shown to the password provider is the string form of the bundle's first
		// principal, or a fixed text for a non-PGP bundle or one without principals.
		String hint = "unknown key type";

		if (bundle instanceof PGPKeyBundle)
		{
			Iterator i = ((PGPKeyBundle) bundle).getPrincipals();
			if (i != null && i.hasNext())
				hint = i.next() + "";
		}

		return getPassphrase(hint);
	}

	private char[] getPassphrase(String hint) throws ConfigNeedPassphraseException
	{
		// The provider's answer replaces the cache and is announced to listeners. Its timer starts
		// in getCachedPassword.
		if ((cachedPassword == null || cachedPassword.isEmpty()) && passwordProvider != null)
		{
			cachedPassword = passwordProvider.getPassword(hint);
			fireStateChanged();
		}

		return getCachedPassword();
	}

	private char[] getCachedPassword() throws ConfigNeedPassphraseException
	{
		// Each successful read pushes the auto-clear deadline forward. With nothing cached, an
		// empty array is returned instead of an exception.
		if (cachedPassword != null && !cachedPassword.isEmpty())
		{
			schedulePasswordTimeout();

			return cachedPassword.getPassword();
		}
		else
		{
			return new char[0];
		}
	}

	// password cache timeout accessor methods

	public final int getPasswordCacheTimeout()
	{
		return passwordCacheTimeout;
	}

	public final void setPasswordCacheTimeout(int passwordCacheTimeout)
	{
		// Values outside 0..300, negatives included, become 0. That disables caching and wipes any
		// cached password at once; for example 600 logs a warning and clears the password.
		if (0 <= passwordCacheTimeout && passwordCacheTimeout <= 300)
			this.passwordCacheTimeout = passwordCacheTimeout;
		else
		{
			logger.warn("ignoring invalid password cache timeout: " + passwordCacheTimeout);
			this.passwordCacheTimeout = 0;
		}

		if (this.passwordCacheTimeout == 0)
			clearCachedPassword();
	}

	// main key accessor methods

	public OpenPGPKey getKey() throws OpenPGPException
	{
		OpenPGPKey key = null;
		// Returns null when no main key is set or the bundle is not a PGP bundle.
		if (secretKeyBundle instanceof PGPKeyBundle)
			key = new OpenPGPKey((PGPKeyBundle) secretKeyBundle);
		return key;
	}

	public void setKey(InputStream keyInput, String fileName) throws OpenPGPConfigException, IOException
	{
		// A null stream, null name or blank name clears the key. If reading the bundle throws, the
		// assignments below are skipped and the previous key and name stay in place.
		if (keyInput != null && fileName != null)
			fileName = fileName.trim();
		else
			fileName = null;

		if (fileName != null && fileName.length() == 0)
			fileName = null;

		secretKeyBundle = fileName == null ? null : OpenPGPTool.readKeyBundle(keyInput, fileName);
		keyFileName = fileName;
		configurationValidated = false;
		// The recipient bundles may hold the main key, so they are resolved again.
		recipientKeyBundles = null;
	}

	// public key ring accessor methods

	public OpenPGPKeyRing getPublicKeyRing() throws OpenPGPException
	{
		OpenPGPKeyRing keyRing = null;
		if (publicKeyRing != null)
			keyRing = new OpenPGPKeyRing(publicKeyRing);
		return keyRing;
	}

	public void setPublicKeyRing(InputStream keysInput, String fileName) throws OpenPGPConfigException, IOException
	{
		// Follows the same rules as setKey: null or blank input clears the ring, and a read
		// failure leaves the previous ring and name untouched.
		if (keysInput != null && fileName != null)
			fileName = fileName.trim();
		else
			fileName = null;

		if (fileName != null && fileName.length() == 0)
			fileName = null;

		publicKeyRing = fileName == null ? null : OpenPGPTool.readKeyRing(keysInput, fileName); // extended key store
		publicKeyRingFileName = fileName;
		configurationValidated = false;
		recipientKeyBundles = null;
	}

	// private key ring accessor methods

	public OpenPGPKeyRing getPrivateKeyRing() throws OpenPGPException
	{
		OpenPGPKeyRing keyRing = null;
		if (privateKeyRing != null)
			keyRing = new OpenPGPKeyRing(privateKeyRing);
		return keyRing;
	}

	public void setPrivateKeyRing(InputStream keysInput, String fileName) throws OpenPGPConfigException, IOException
	{
		// Follows the same rules as setPublicKeyRing. Replacing this ring does not reset a main
		// key that was earlier chosen from it.
		if (keysInput != null && fileName != null)
			fileName = fileName.trim();
		else
			fileName = null;

		if (fileName != null && fileName.length() == 0)
			fileName = null;

		privateKeyRing = fileName == null ? null : OpenPGPTool.readKeyRing(keysInput, fileName); // extended key store
		privateKeyRingFileName = fileName;
		configurationValidated = false;
		recipientKeyBundles = null;
	}

	// output decisions/handling methods

	public boolean needOutput()
	{
		// Verification alone does not count as producing output.
		return performEncryption || performSign || performDecryption;
	}

	public boolean isEncoding()
	{
		return performEncryption || performSign;
	}

	public boolean isDecoding()
	{
		return performDecryption || performVerification;
	}

	public boolean isDetachedSignature()
	{
		// The detached option is ignored when encrypting.
		return optionDetached && !performEncryption;
	}

	public boolean isCompressionPossible()
	{
		// Reports compression only for encrypted ASCII output. The streaming path used for binary
		// output never sets the compression attribute.
		return optionCompress && performEncryption && optionAsciiOutput;
	}

	// returns a summary which will be sensible and correct only if isEncoding() is true
	public String getEncodingDescription()
	{
		boolean detachedSignature = isDetachedSignature();
		boolean clearSignature = optionClearSign && performSign && !detachedSignature;

		// For example, encrypting and signing with ASCII output and compression gives "encrypting
		// & signing to ascii compressed format".
		String operation = performEncryption ? (performSign ? "encrypting & signing" : "encrypting") : "signing";
		String so = detachedSignature ? "detached " : "";
		String sc = clearSignature ? "clear " : "";
		String s3 = optionOldFormat ? "v3 " : "";
		String sa = optionAsciiOutput ? "ascii " : "binary ";
		String sz = isCompressionPossible() ? "compressed " : "";

		return operation + " to " + so + sc + s3 + sa + sz + "format";
	}

	// main encoding methods

	public void asciiArmor(InputStream data, OutputStream out) throws OpenPGPConfigException, IOException, OpenPGPException
	{
		try
		{
			// Reads the whole input into memory and wraps it as a literal message in ASCII armour.
			// It uses no keys and does not validate the configuration.
			byte[] bytes = StreamTool.readIntoBytes(data);

			LiteralMessageBuilder lmb = LiteralMessageBuilder.getInstance("OpenPGP");
			lmb.init(bytes, getSecureRandom());
			Message om = lmb.build();
			Message oa = new PGPArmouredMessage(om);
			StreamTool.copy(new ByteArrayInputStream(oa.getEncoded()), out, true, false);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ConfigCryptixSetupException();
		}
		catch (MessageException e)
		{
			logger.warn("cryptix message excepton", e);
			throw new OpenPGPException(e.toString(), e);
		}
	}

	public void encryptAndOrSign(InputStream data, OutputStream out) throws OpenPGPConfigException, IOException, OpenPGPException
	{
		// validate config as it might have been changed
		validateConfiguration();

		// keep track of whether complete success
		boolean success = false;

		try
		{
			// determine whether we shall use streaming or not
			boolean ordinaryDetachedSignature = optionDetached && !performEncryption;
			boolean clearSignature = optionClearSign && performSign && !ordinaryDetachedSignature;

			if (logger.isInfoEnabled())
				logger.info(getEncodingDescription());

			// The builder path holds the whole input in memory. Only binary, non-detached,
			// non-clear output is streamed.
			if (ordinaryDetachedSignature || optionAsciiOutput || clearSignature)
			{
				LiteralMessageBuilder lmb = LiteralMessageBuilder.getInstance("OpenPGP");
				if (clearSignature)
					lmb.init(StreamTool.readIntoString(data), getSecureRandom());
				else
					lmb.init(StreamTool.readIntoBytes(data), getSecureRandom());

				Message m = lmb.build();

				if (performSign)
				{
					SignedMessageBuilder smb = SignedMessageBuilder.getInstance(optionOldFormat ? "OpenPGP/V3" : "OpenPGP");
					smb.init(m, getSecureRandom());
					// Validation has already required a non-empty cached password. This read also
					// pushes the auto-clear deadline forward.
					smb.addSigner(secretKeyBundle, getCachedPassword());
					m = smb.build();

					// For a detached signature only the signature replaces the signed message, so
					// the data itself is not output.
					if (ordinaryDetachedSignature)
						m = ((PGPSignedMessage) m).getDetachedSignature();
				}

				// Signing happens before encryption, so the signature ends up inside the encrypted
				// message. The layers are literal, signed, encrypted, then armour.
				if (performEncryption)
				{
					EncryptedMessageBuilder emb = EncryptedMessageBuilder.getInstance("OpenPGP");
					emb.init(m);
					for (int i = 0; i < recipientKeyBundles.length; i++)
						emb.addRecipient(recipientKeyBundles[i]);
					if (optionCompress)
						emb.setAttribute("compressed", "true");
					m = emb.build();
				}

				// Clear-signed output is armoured even when ASCII output is off.
				if (optionAsciiOutput || clearSignature)
					m = new PGPArmouredMessage(m);

				StreamTool.copy(new ByteArrayInputStream(m.getEncoded()), out, true, false);
			}
			else
			// not detached, not ascii, not clear signed
			{
				// Builds a chain in which data written to the literal stream passes through the
				// signing and then the encrypting stream into out. Each stream is initialised with
				// its downstream before signers and recipients are added.
				LiteralMessageOutputStream fos = LiteralMessageOutputStream.getInstance("OpenPGP");
				try
				{
					SignedMessageOutputStream sos = performSign ? SignedMessageOutputStream.getInstance(optionOldFormat ? "OpenPGP/V3" : "OpenPGP") : null;
					EncryptedMessageOutputStream eos = performEncryption ? EncryptedMessageOutputStream.getInstance("OpenPGP") : null;

					if (sos != null && eos != null)
					{
						fos.init(sos, getSecureRandom());
						sos.init(eos, getSecureRandom());
						eos.init(out, getSecureRandom());
					}
					else if (sos != null)
					{
						fos.init(sos, getSecureRandom());
						sos.init(out, getSecureRandom());
					}
					else if (eos != null)
					{
						fos.init(eos, getSecureRandom());
						eos.init(out, getSecureRandom());
					}
					else
					{
						// Reached when the configuration is for decoding, since validation accepts
						// decryption or verification alone.
						throw new IllegalStateException("not signing and not encrypting: how do we get here?");
					}

					if (sos != null)
						sos.addSigner(secretKeyBundle, getCachedPassword());

					if (eos != null)
						for (int i = 0; i < recipientKeyBundles.length; i++)
							eos.addRecipient(recipientKeyBundles[i]);

					StreamTool.copy(data, fos, false, false);
				}
				finally
				{
					// The literal stream is closed even after a failure.
					fos.close();
				}
			}

			success = true;
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ConfigCryptixSetupException();
		}
		catch (UnrecoverableKeyException e)
		{
			throw new ConfigInvalidPassphraseException();
		}
		catch (MessageException e)
		{
			logger.warn("cryptix message excepton", e);
			throw new OpenPGPException(e.toString(), e);
		}
		finally
		{
			// clear if not schedule auto-clearing or if error occurred
			// (leave password cached if everything OK and scheduled)
			if (passwordCacheTimeout == 0 || !success)
				clearCachedPassword();
		}
	}

	// main decoding methods

	public int decryptAndOrVerify(InputStream data, OutputStream out, InputStream detachedSignature, String detachedSignatureName) throws OpenPGPConfigException, IOException, OpenPGPException
	{
		// The result is an OR of the status constants.
		int status = 0;

		// initialise last results
		lastVerificationBundle = null;
		// Reset before validation so stale results from an earlier call never leak into this one.
		decryptionKeyUsed = false;

		// validate config as it might have been changed
		validateConfiguration();

		boolean success = false;

		try
		{
			// Detached mode applies only when not decrypting and a signature stream is given;
			// decryption with a signature stream uses the normal path.
			if (!performDecryption && detachedSignature != null)
			{
				logger.info("verifying detached signature: " + detachedSignatureName);

				// use factory to read in detached signature
				Collection signatures = MessageFactory.getInstance("OpenPGP").generateMessages(detachedSignature);
				PGPDetachedSignatureMessage detSig = null;

				// Of the messages read from the signature stream, the first detached signature is
				// used and the rest are ignored.
				for (Object obj : signatures)
					// assume first found is the one
					if (obj instanceof PGPDetachedSignatureMessage)
					{
						detSig = (PGPDetachedSignatureMessage) obj;
						break;
					}

				if (detSig == null)
					throw new ConfigInvalidSignatureContentException(detachedSignatureName);

				// get key id hints
				KeyID[] kids = detSig.getKeyIDHints();

				// create verification message
				byte[] bytes = StreamTool.readIntoBytes(data);
				LiteralMessageBuilder lmb = LiteralMessageBuilder.getInstance("OpenPGP");
				lmb.init(bytes, getSecureRandom());
				Message m = lmb.build();

				// start working through possible keys, verifying
				boolean verified = false;

				int retry = 0;
				// The retry index asks the callback for the next candidate key. The loop ends at
				// the first key that verifies, or when the callback returns a non-zero error.
				VerificationKeyReturnValue vkrv = getVerificationKey(new VerificationKeyRequest(kids, retry, null));

				while (!verified && vkrv != null && vkrv.getError() == 0)
				{
					if (logger.isDebugEnabled())
						logger.debug("sig: testing key: " + vkrv);

					verified = false;

					try
					{
						// Library exceptions during verification count as a mismatch, so the next
						// candidate is tried.
						verified = detSig.verify(m, vkrv.getBundle());
					}
					catch (MessageException e)
					{
						// try next key
					}
					catch (IllegalStateException e)
					{
						// try next key
					}

					if (!verified)
					{
						retry++;
						vkrv = getVerificationKey(new VerificationKeyRequest(kids, retry, vkrv));
					}
				}

				// Here no difference is made between a matching key that failed and no key at all:
				// failure always gives BAD and UNKNOWN (0x06). The zero-valued constants add
				// nothing.
				if (verified)
					status |= SIGNATURE_GOOD | INTEGRITY_UNVERIFIED | ENCRYPTION_UNENCRYPTED;
				else
					status |= SIGNATURE_BAD | SIGNATURE_UNKNOWN | INTEGRITY_UNVERIFIED | ENCRYPTION_UNENCRYPTED;
			}
			else // not detached signature mode
			{
				// Buffered so the first byte can be peeked and pushed back before parsing.
				BufferedInputStream bis = new BufferedInputStream(data);

				// check first byte to see whether -----BEGIN PGP MESS... or 0x83 0x0c etc
				bis.mark(1);
				int firstByte = bis.read();
				bis.reset();

				// Binary OpenPGP packets start with a tag byte whose top bit is set, so a smaller
				// first byte is treated as armoured text.
				if (firstByte < 0x80)
				{
					logger.info("decoding ascii message");

					// Only the first message is used. Empty input makes next() throw, and that
					// exception is rethrown by the RuntimeException handler below.
					Message msg = MessageFactory.getInstance("OpenPGP").generateMessages(bis).iterator().next();

					// work out what kind of message
					if (msg instanceof EncryptedMessage)
					{
						logger.debug("decrypting message");

						EncryptedMessage emsg = (EncryptedMessage) msg;
						Message dmsg = null;

						int retry = 0;

						lastKeyId = null;

						KeyID[] kids = emsg.getKeyIDHints();
						DecryptionKeyReturnValue dkrv = getDecryptionKey(new DecryptionKeyRequest(kids, retry, null));

						// retry counts attempts and is raised before each decrypt. A key the
						// message was not encrypted to moves on to the next candidate, while other
						// exceptions leave the method.
						while (dmsg == null && dkrv != null && dkrv.getError() == 0)
						{
							retry++;
							try
							{
								KeyBundle bundle = dkrv.getBundle();
								if (bundle != null)
									dmsg = emsg.decrypt(bundle, getBundlePassphrase(bundle));
								else
									dmsg = emsg.decrypt(dkrv.getPrivateKey());
							}
							catch (NotEncryptedToParameterException e)
							{
								// Thrown by
								// EncryptedMessage.decrypt()
								dkrv = getDecryptionKey(new DecryptionKeyRequest(kids, retry, dkrv));
								continue;
							}
						}

						if (dmsg == null)
						{
							// If any candidate was tried and none decrypted, the failure is
							// reported as a wrong passphrase. Only when no candidate existed at
							// all is an unknown key id reported.
							if (retry > 0)
								throw new ConfigInvalidPassphraseException();

							String keyID = "<no-key-id-hints>";
							if (kids != null && kids.length > 0)
							{
								// Shows the first hint as "0x" followed by the hex of 4 bytes in
								// upper case.
								keyID = "0x" + HexTool.encode(kids[0].getBytes(4)).toUpperCase();
							}

							if (logger.isDebugEnabled())
							{
								logger.debug("could not decrypt message to key id: " + keyID);
							}

							throw new ConfigUnknownKeyIdException(keyID);
						}

						msg = dmsg;
						status |= ENCRYPTION_DECRYPTED;
					}

					if (msg instanceof SignedMessage)
					{
						logger.debug("checking signature");

						SignedMessage smsg = (SignedMessage) msg;

						// The signature is checked only when verifying, but the contents are
						// unwrapped in any case, so decryption alone still outputs the literal
						// data.
						if (performVerification)
						{
							boolean verified = false;

							int retry = 0;

							lastVerificationBundle = null;
							keyMatched = false;
							lastKeyId = null;

							KeyID[] kids = smsg.getKeyIDHints();
							VerificationKeyReturnValue vkrv = getVerificationKey(new VerificationKeyRequest(kids, retry, null));

							while (!verified && vkrv != null && vkrv.getError() == 0)
							{
								if (logger.isDebugEnabled())
									logger.debug("emb: testing key: " + vkrv);

								verified = smsg.verify(vkrv.getBundle());

								// Once a key that matches a hint fails to verify, no other keys
								// are tried. Without hints, keyMatched stays false and every
								// bundle is tried in turn.
								if (!verified && !keyMatched)
								{
									retry++;
									vkrv = getVerificationKey(new VerificationKeyRequest(kids, retry, vkrv));
								}
								else if (!verified && keyMatched)
								{
									break;
								}
							}

							// For example, a matching key that fails gives 0x02, while no matching
							// key gives 0x06.
							if (verified)
								status |= SIGNATURE_GOOD;
							else if (keyMatched)
								status |= SIGNATURE_BAD;
							else
								status |= SIGNATURE_BAD | SIGNATURE_UNKNOWN;
						}

						msg = smsg.getContents();
					}
					else if (performVerification)
					{
						// An unsigned message is flagged only when verification was requested.
						status |= SIGNATURE_UNSIGNED;
					}

					if (logger.isDebugEnabled())
						logger.debug("message is now: " + msg.getClass().getName());

					// A null out means only the status is wanted. Literal data is written as its
					// contents; any other remaining message is written as its encoded bytes.
					if (out != null)
					{
						// for literal messages, output the contents
						if (msg instanceof LiteralMessage)
							StreamTool.copy(((LiteralMessage) msg).getBinaryDataInputStream(), out, true, false);
						// other cases, output the bytes
						else
							out.write(msg.getEncoded());
					}
				}
				else
				// bis reading
				{
					logger.info("decoding binary message");

					DecodedMessageInputStream dmis = DecodedMessageInputStream.getInstance("OpenPGP");
					boolean ok = true;
					try
					{
						lastKeyId = null;

						// This object is passed as both key callbacks, so the decoder obtains its
						// keys through getDecryptionKey and getVerificationKey. lastKeyId is reset
						// first so it reflects only this message.
						dmis.init(bis, this, this);
					}
					catch (MessageStreamException e)
					{
						// failed to decode, check whether writing
						if (out != null)
						{
							// With output requested, a failure is reported as an unknown key,
							// using the last hint-matched key id if there is one. Without output,
							// only the status records it.
							if (lastKeyId != null)
								throw new ConfigUnknownKeyIdException("0x" + HexTool.encode(lastKeyId.getBytes(4)).toUpperCase());
							throw new ConfigUnknownKeyIdException("<no-key-id-hints>");
						}
						// not writing so do nothing
						// (final done message will be summary)
						if (performVerification)
							status |= SIGNATURE_BAD | SIGNATURE_UNKNOWN | INTEGRITY_UNVERIFIED | ENCRYPTION_UNENCRYPTED;

						ok = false;
					}

					if (ok)
					{
						// we got the decryption key
						if (decryptionKeyUsed && lastKeyId != null)
							status |= ENCRYPTION_DECRYPTED;

						// unpack the contents
						byte[] buff = new byte[4096];
						// The stream is read to its end in 4096-byte chunks and closed before the
						// results are queried; without output the data is just discarded.
						int siz = dmis.read(buff);
						while (siz > 0)
						{
							if (out != null)
								out.write(buff, 0, siz);
							siz = dmis.read(buff);
						}
						dmis.close();

						int st;

						if (performVerification)
						{
							// check the verification results
							switch ((st = dmis.getVerificationResult()))
							{
								case 1:
									status |= SIGNATURE_UNSIGNED;
									break;

								case 2:
									status |= SIGNATURE_GOOD;
									break;

								case 3:
									status |= SIGNATURE_BAD | SIGNATURE_UNKNOWN;
									break;

								default:
									throw new IllegalStateException("unknown verification result: " + st);
							}

							// check integrity protection results
							switch ((st = dmis.getIntegrityResult()))
							{
								// Integrity codes map to UNPROTECTED, GOOD and BAD in the same
								// way.
								case 1:
									status |= INTEGRITY_UNPROTECTED;
									break;

								case 2:
									status |= INTEGRITY_GOOD;
									break;

								case 3:
									status |= INTEGRITY_BAD;
									break;

								default:
									throw new IllegalStateException("unknown integrity result: " + st);
							}
						}
					}
				}
			}

			logger.debug("decoding done");
			success = true;
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ConfigCryptixSetupException();
		}
		catch (UnrecoverableKeyException e)
		{
			throw new ConfigInvalidPassphraseException();
		}
		catch (MessageException e)
		{
			logger.warn("cryptix message excepton", e);
			throw new OpenPGPException(e.toString(), e);
		}
		catch (RuntimeException e)
		{
			// The key callbacks cannot throw checked exceptions and wrap them in RuntimeException.
			// This handler maps their causes back to the matching configuration exceptions and
			// rethrows anything it does not recognise unchanged.
			Throwable c = e.getCause();

			if (c != null)
			{
				if (c instanceof NoSuchAlgorithmException)
				{
					throw new ConfigCryptixSetupException();
				}
				else if (c instanceof InvalidKeyException)
				{
					throw new ConfigKeyInvalidException(keyFileName != null ? keyFileName : privateKeyRingFileName, e.toString());
				}
				else if (c instanceof KeyStoreException)
				{
					throw new ConfigKeyRingInvalidException(publicKeyRingFileName, e.toString());
				}
				else if (c instanceof UnrecoverableKeyException)
				{
					throw new ConfigInvalidPassphraseException();
				}
				else if (c instanceof OpenPGPException)
				{
					throw (OpenPGPException) c;
				}
			}

			throw e;
		}
		finally
		{
			// clear if not schedule auto-clearing or if error occurred
			// (leave password cached if everything OK and scheduled)
			if (passwordCacheTimeout == 0 || !success)
				clearCachedPassword();
		}

		return status;
	}

	public OpenPGPKey getLastVerificationKey()
	{
		// Returns the key of the bundle last handed out by getVerificationKey, even if it failed
		// to verify. It is null when there is none or it is not a PGP bundle.
		OpenPGPKey key = null;

		try
		{
			if (lastVerificationBundle instanceof PGPKeyBundle)
				key = new OpenPGPKey((PGPKeyBundle) lastVerificationBundle);
		}
		catch (OpenPGPException e)
		{
			logger.warn("cannot interpret last verification key", e);
		}

		return key;
	}

	// validates current mutual congruency of main parameters

	public void validateConfiguration() throws OpenPGPConfigException
	{
		try
		{
			// The finally block also runs when the check throws, so any failed validation, such as
			// a missing passphrase, wipes the cached password.
			checkConfiguration();
		}
		finally
		{
			if (!configurationValidated)
			{
				// if configuration now not valid, need to clear the cached password
				clearCachedPassword();
			}
		}
	}

	private void checkConfiguration() throws OpenPGPConfigException
	{
		// Once validated, nothing is resolved again until a setter resets the flag.
		if (configurationValidated)
			return;

		/*
		 * step 1: for signing and/or decryption, determine the main key if required.
		 */
		if (performSign || performDecryption)
		{
			// Every branch below calls hasPrivateKey, which fetches the passphrase and may ask the
			// password provider.
			if (secretKeyBundle == null)
			{
				// no main key
				if (privateKeyRing == null)
				{
					throw new ConfigNeedKeyException();
				}

				// trying to determine which in the private keys
				try
				{
					// check for alias matching sender key id hex string
					if (sender != null)
					{
						// The sender string is used as an alias in the private ring; an unknown
						// alias or a bundle without a private part is rejected.
						if (!privateKeyRing.isKeyBundleEntry(sender))
							throw new ConfigUnknownKeyIdException(sender);
						secretKeyBundle = privateKeyRing.getKeyBundle(sender);
						if (hasPrivateKey(secretKeyBundle) == false)
							throw new ConfigNeedPrivateKeyException();
					}

					// check whether there's just one private key
					else
					{
						// loop over all aliases checking bundles having private keys
						Enumeration e = privateKeyRing.aliases();
						// Scans every alias for bundles with a private part. One such bundle is
						// chosen. With several, signing is refused, while decryption alone keeps
						// the first one found.
						while (e.hasMoreElements())
						{
							String alias = (String) e.nextElement();
							if (privateKeyRing.isKeyBundleEntry(alias))
							{
								KeyBundle bundle = privateKeyRing.getKeyBundle(alias);
								if (hasPrivateKey(bundle))
								{
									if (secretKeyBundle == null)
									{
										secretKeyBundle = bundle;
									}
									else
									// more than one with a private key
									{
										// if user wants to sign then he needs to choose one;
										// the first key found is not kept as the choice
										if (performSign)
										{
											secretKeyBundle = null;
											throw new ConfigNeedSenderIdException();
										}
									}
								}
							}
						}

						// no main key found therein
						if (secretKeyBundle == null)
							throw new ConfigNeedKeyException();
					}
				}
				catch (KeyStoreException e)
				{
					throw new ConfigKeyRingInvalidException(privateKeyRingFileName, e.toString());
				}
			}

			// check the main key has a private part
			else if (hasPrivateKey(secretKeyBundle) == false)
			{
				throw new ConfigNeedPrivateKeyException();
			}
		}

		/*
		 * step 2: for encryption, determine recipient(s) key if specified or use main key.
		 */
		if (performEncryption)
		{
			if (recipients != null)
			// one or more recipients
			{
				try
				{
					// Each recipient is looked up first as an alias in the public ring, then
					// compared with the main key's id. For example, "0xabcd1234" matches a main
					// key whose 4-byte id is ABCD1234, since case is ignored. Any unresolved
					// recipient aborts validation.
					recipientKeyBundles = new KeyBundle[recipients.length];

					for (int i = 0; i < recipients.length; i++)
					{
						String recipientKeyId = recipients[i];

						boolean recipientFound = false;

						if (publicKeyRing != null)
						{
							recipientFound = publicKeyRing.isKeyBundleEntry(recipientKeyId);
							if (recipientFound)
								recipientKeyBundles[i] = publicKeyRing.getKeyBundle(recipientKeyId);
						}

						if (!recipientFound && secretKeyBundle != null)
						{
							KeyID kid = KeyIDFactory.getInstance("OpenPGP").generateKeyID((PublicKey) secretKeyBundle.getPublicKeys().next());
							recipientFound = recipientKeyId.equalsIgnoreCase("0x" + HexTool.encode(kid.getBytes(4)));
							if (recipientFound)
								recipientKeyBundles[i] = secretKeyBundle;
						}

						if (!recipientFound)
							throw new ConfigUnknownKeyIdException(recipientKeyId);
					}
				}
				catch (KeyStoreException e)
				{
					throw new ConfigKeyRingInvalidException(publicKeyRingFileName, e.toString());
				}
				catch (InvalidKeyException e)
				{
					throw new ConfigKeyInvalidException(keyFileName != null ? keyFileName : privateKeyRingFileName, e.toString());
				}
				catch (NoSuchAlgorithmException e)
				{
					throw new ConfigCryptixSetupException();
				}
			}
			else if (secretKeyBundle != null)
			// no recipients, use the main key
			{
				// With no recipients the message is encrypted to the main key. With no main key
				// either, the array stays null and the check below reports missing recipients.
				recipientKeyBundles = new KeyBundle[1];
				recipientKeyBundles[0] = secretKeyBundle;
			}
		}

		/*
		 * step 3: check for sane operation setup.
		 */

		// check an operation switched on
		if (performDecryption || performVerification || performEncryption || performSign)
		{
			// and those are not in bad combinations: encoding mixed with decoding
			if ((performSign || performEncryption) && (performVerification || performDecryption))
			{
				// Encoding operations cannot be mixed with decoding operations in one
				// configuration.
				throw new ConfigInvalidOperationCombinationException();
			}

			// and keys are available for signing or decrypting
			if ((performSign || performDecryption) && secretKeyBundle == null)
			{
				throw new ConfigNeedKeyException();
			}

			// and passwords are available for signing or decrypting the main key
			if ((performSign || performDecryption) && (cachedPassword == null || cachedPassword.isEmpty()))
			{
				// A non-empty passphrase must be cached by now; the provider has already had its
				// chance through hasPrivateKey.
				throw new ConfigNeedPassphraseException();
			}

			// and recipients are available when encrypting
			if (performEncryption && (recipientKeyBundles == null || recipientKeyBundles.length == 0))
			{
				throw new ConfigNeedRecipientsException();
			}
		}
		else
		// no operation at all chosen
		{
			throw new ConfigNoOperationGivenException();
		}

		// means the configuration is now validated
		configurationValidated = true;
	}

	/**
	 * Returns true at the first public key whose private key can be recovered with the passphrase.
	 * A wrong passphrase throws, and non-PublicKey entries are skipped.
	 */
	private boolean hasPrivateKey(KeyBundle bundle) throws ConfigNeedPassphraseException, ConfigInvalidPassphraseException
	{
		Iterator pubKeys = bundle.getPublicKeys();

		while (pubKeys.hasNext())
		{
			Object k = pubKeys.next();

			if (k instanceof PublicKey)
			{
				try
				{
					if (bundle.getPrivateKey((PublicKey) k, getBundlePassphrase(bundle)) != null)
						return true;
				}
				catch (UnrecoverableKeyException e)
				{
					throw new ConfigInvalidPassphraseException();
				}
			}
		}

		return false;
	}

	/**
	 * The retry count selects which candidate to return. The candidate list is rebuilt on every
	 * call in this order: main key, public ring, private ring. A key present in several of them
	 * appears several times.
	 */
	public VerificationKeyReturnValue getVerificationKey(VerificationKeyRequest request)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("----------------------------------------------------------");
			logger.debug("verification-key-request:");
			logger.debug("- key-id-hints:");
			KeyID[] kids = request.getKeyIDHints();
			if (kids != null)
				for (int i = 0; i < kids.length; i++)
					logger.debug("  - 0x" + HexTool.encode(kids[i].getBytes()).toUpperCase());
			logger.debug("- retry-count:  " + request.getRetryCount());

			VerificationKeyReturnValue lkrv = request.getLastResult();
			if (lkrv != null)
			{
				logger.debug("last-result:");
				logger.debug("- error:      " + lkrv.getError());
				logger.debug("- key-bundle: " + lkrv.getBundle());
				logger.debug("- pub-key:    " + lkrv.getPublicKey());
			}
		}

		try
		{
			// collect possible verification bundles
			ArrayList<KeyBundle> allBundles = new ArrayList<KeyBundle>();

			if (secretKeyBundle != null)
				allBundles.add(secretKeyBundle);

			if (publicKeyRing != null)
			{
				Enumeration e = publicKeyRing.aliases();
				while (e.hasMoreElements())
				{
					String alias = (String) e.nextElement();
					if (publicKeyRing.isKeyBundleEntry(alias))
						allBundles.add(publicKeyRing.getKeyBundle(alias));
				}
			}

			if (privateKeyRing != null)
			{
				Enumeration e = privateKeyRing.aliases();
				while (e.hasMoreElements())
				{
					String alias = (String) e.nextElement();
					if (privateKeyRing.isKeyBundleEntry(alias))
						allBundles.add(privateKeyRing.getKeyBundle(alias));
				}
			}

			if (logger.isDebugEnabled())
			{
				logger.debug("available keys:");
				KeyIDFactory kidFactory = KeyIDFactory.getInstance("OpenPGP");
				for (KeyBundle kb : allBundles)
				{
					PGPKeyBundle b = (PGPKeyBundle) kb;
					StringBuilder sb = new StringBuilder("- 0x");
					Iterator it;
					KeyID kid;

					// collect main public key hex string
					boolean first = true;
					it = b.getPublicKeys();
					while (it.hasNext())
					{
						kid = kidFactory.generateKeyID((PublicKey) it.next());
						if (first)
							first = false;
						else
							sb.append(", ");
						sb.append(HexTool.encode(kid.getBytes(4)).toUpperCase());
					}

					// collect subkey public key hex strings
					first = true;
					it = b.getPublicSubKeys();
					while (it.hasNext())
					{
						kid = kidFactory.generateKeyID((PublicKey) it.next());
						if (first)
						{
							first = false;
							sb.append(": ");
						}
						else
							sb.append(", ");
						sb.append(HexTool.encode(kid.getBytes(4)).toUpperCase());
					}

					logger.debug(sb.toString());
				}
			}

			KeyID[] kids = request.getKeyIDHints();
			if (kids != null && kids.length > 0)
			{
				// collect all matching key id hints
				KeyIDFactory kidFactory = KeyIDFactory.getInstance("OpenPGP");
				int matching = 0;
				for (KeyBundle b : allBundles)
				{
					// Only each bundle's first public key is compared with the hints. For example,
					// with hint A and bundles X(A), Y(B), Z(A), retry 0 gives X, retry 1 gives Z
					// and retry 2 gives the error value.
					KeyID kid = kidFactory.generateKeyID((PublicKey) b.getPublicKeys().next());
					for (int i = 0; i < kids.length; i++)
					{
						if (kids[i].match(kid))
						{
							if (++matching > request.getRetryCount())
							{
								if (logger.isDebugEnabled())
									logger.debug("testing matching key: " + b.getPrincipals().next() + ": 0x" + HexTool.encode(kid.getBytes(4)).toUpperCase());
								lastVerificationBundle = b;
								lastKeyId = kid;
								keyMatched = true;
								return new VerificationKeyReturnValue(b);
							}
						}
						else if (logger.isDebugEnabled())
							logger.debug("skipping non-matching key: " + b.getPrincipals().next() + ": 0x" + HexTool.encode(kid.getBytes(4)).toUpperCase());
					}
				}
			}
			else
			// no hints
			{
				// Without hints the retry count indexes the list directly, so retry 0 returns the
				// first bundle.
				if (request.getRetryCount() < allBundles.size())
				{
					KeyBundle bnd = allBundles.get(request.getRetryCount());

					if (logger.isDebugEnabled())
						logger.debug("testing key: " + bnd.getPrincipals().next());

					lastVerificationBundle = bnd;
					keyMatched = false;
					return new VerificationKeyReturnValue(bnd);
				}
			}

			// nothing left to try
			return new VerificationKeyReturnValue(1);
		}
		catch (NoSuchAlgorithmException e)
		{
			// The callback interface cannot declare checked exceptions, so they are wrapped;
			// decryptAndOrVerify unwraps them by cause.
			throw new RuntimeException(e);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(e);
		}
		catch (KeyStoreException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Candidates are the main key and then the private ring; the public ring is not searched.
	 */
	public DecryptionKeyReturnValue getDecryptionKey(DecryptionKeyRequest request)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("----------------------------------------------------------");
			logger.debug("decryption-key-request:");
			logger.debug("- key-id-hints:");
			KeyID[] kids = request.getKeyIDHints();
			if (kids != null)
				for (int i = 0; i < kids.length; i++)
					logger.debug("  - 0x" + HexTool.encode(kids[i].getBytes()).toUpperCase());
			logger.debug("- retry-count:  " + request.getRetryCount());

			DecryptionKeyReturnValue lkrv = request.getLastResult();
			if (lkrv != null)
			{
				logger.debug("last-result:");
				logger.debug("- error:      " + lkrv.getError());
				logger.debug("- key-bundle: " + lkrv.getBundle());
				logger.debug("- priv-key:   " + lkrv.getPrivateKey());
				logger.debug("- secret-key: " + lkrv.getSecretKey());
			}
		}

		try
		{
			// collect possible decryption bundles
			ArrayList<KeyBundle> allBundles = new ArrayList<KeyBundle>();

			if (secretKeyBundle != null)
				allBundles.add(secretKeyBundle);

			if (privateKeyRing != null)
			{
				Enumeration e = privateKeyRing.aliases();
				while (e.hasMoreElements())
				{
					String alias = (String) e.nextElement();
					if (privateKeyRing.isKeyBundleEntry(alias))
						allBundles.add(privateKeyRing.getKeyBundle(alias));
				}
			}

			if (logger.isDebugEnabled())
			{
				logger.debug("available keys:");
				KeyIDFactory kidFactory = KeyIDFactory.getInstance("OpenPGP");
				for (KeyBundle kb : allBundles)
				{
					PGPKeyBundle b = (PGPKeyBundle) kb;
					StringBuilder sb = new StringBuilder("- 0x");
					Iterator it;
					KeyID kid;

					// collect main public key hex string
					boolean first = true;
					it = b.getPublicKeys();
					while (it.hasNext())
					{
						kid = kidFactory.generateKeyID((PublicKey) it.next());
						if (first)
							first = false;
						else
							sb.append(", ");
						sb.append(HexTool.encode(kid.getBytes(4)).toUpperCase());
					}

					// collect subkey public key hex strings
					first = true;
					it = b.getPublicSubKeys();
					while (it.hasNext())
					{
						kid = kidFactory.generateKeyID((PublicKey) it.next());
						if (first)
						{
							first = false;
							sb.append(": ");
						}
						else
							sb.append(", ");
						sb.append(HexTool.encode(kid.getBytes(4)).toUpperCase());
					}

					logger.debug(sb.toString());
				}
			}

			KeyID[] kids = request.getKeyIDHints();
			if (kids != null && kids.length > 0)
			{
				// collect all matching key id hints
				KeyIDFactory kidFactory = KeyIDFactory.getInstance("OpenPGP");
				int matching = 0;
				for (KeyBundle kb : allBundles)
				{
					PGPKeyBundle b = (PGPKeyBundle) kb;
					KeyID kid = kidFactory.generateKeyID((PublicKey) b.getPublicKeys().next());

					for (int i = 0; i < kids.length; i++)
					{
						// try to be able to get full private key or sub-keys otherwise
						try
						{
							// try main key first
							if (kids[i].match(kid))
							{
								// A match on a bundle's main key returns the bundle with its
								// passphrase. A match on a subkey returns only that private
								// subkey. The match counter covers both kinds across all hints, so
								// retry n skips the first n matches.
								if (++matching > request.getRetryCount())
								{
									if (logger.isDebugEnabled())
										logger.debug("trying matching key: " + b.getPrincipals().next() + ": 0x" + HexTool.encode(kid.getBytes(4)).toUpperCase());
									lastKeyId = kid;
									decryptionKeyUsed = true;
									return new DecryptionKeyReturnValue(b, getBundlePassphrase(b));
								}
							}
							// now try sub keys
							else
								for (Iterator s = b.getPublicSubKeys(); s.hasNext();)
								{
									PublicKey sub = (PublicKey) s.next();
									KeyID skid = kidFactory.generateKeyID(sub);

									if (kids[i].match(skid))
									{
										if (++matching > request.getRetryCount())
										{
											PrivateKey pk = b.getPrivateSubKey(sub, getBundlePassphrase(b));
											if (logger.isDebugEnabled())
												logger.debug("trying matching sub key: " + b.getPrincipals().next() + ": 0x" + HexTool.encode(skid.getBytes(4)).toUpperCase());
											lastKeyId = skid;
											decryptionKeyUsed = true;
											return new DecryptionKeyReturnValue(pk);
										}
									}
								}
						}
						catch (UnrecoverableKeyException e)
						{
							// A subkey that cannot be recovered with the passphrase still counts
							// as a match. The search continues with the next hint and no key id is
							// recorded.
							lastKeyId = null;
						}
					}
				}
			}
			else
			// no hints
			{
				if (request.getRetryCount() < allBundles.size())
				{
					PGPKeyBundle bnd = (PGPKeyBundle) allBundles.get(request.getRetryCount());

					if (logger.isDebugEnabled())
						logger.debug("trying key: " + bnd.getPrincipals().next());

					// Without hints, bundles are offered in list order together with the
					// passphrase.
					decryptionKeyUsed = true;
					return new DecryptionKeyReturnValue(bnd, getBundlePassphrase(bnd));
				}
			}

			// nothing left to try
			decryptionKeyUsed = true;
			return new DecryptionKeyReturnValue(1);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(e);
		}
		catch (KeyStoreException e)
		{
			throw new RuntimeException(e);
		}
		catch (ConfigNeedPassphraseException e)
		{
			// A missing passphrase is wrapped too, so it leaves the callback as a runtime
			// exception.
			throw new RuntimeException(e);
		}
	}

	// internal utility methods

	private SecureRandom getSecureRandom()
	{
		// created once and forced to seed itself by drawing a few bytes
		if (random == null)
		{
			// Created once and shared by all operations; drawing four bytes forces it to seed
			// itself at first use.
			random = new SecureRandom();

			byte[] tmp = new byte[4];
			random.nextBytes(tmp);
		}

		return random;
	}
}
