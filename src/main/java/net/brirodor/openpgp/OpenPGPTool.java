/*
 * Loads a single OpenPGP key or a whole keyring from a stream and wraps the result in OpenPGPKey
 * or OpenPGPKeyRing. The public loaders first ask OpenPGPConfig whether the crypto setup is
 * available. If it is, they hand off to package-private readers that buffer the stream, parse it
 * through the Cryptix "OpenPGP" providers, log what was found at debug level and close the stream.
 * A missing provider becomes ConfigCryptixSetupException, and a parse failure becomes a key or
 * keyring invalid exception carrying the given name.
 */
package net.brirodor.openpgp;

import cryptix.message.KeyBundleMessage;
import cryptix.message.MessageException;
import cryptix.message.MessageFactory;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.pki.ExtendedKeyStore;
import cryptix.pki.KeyBundle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Iterator;

import net.brirodor.util.Logger;

/**
 * Tool with main functions regarding PGP in the framework.
 */

public final class OpenPGPTool
{

private static final Logger log =
				Logger.getLogger(OpenPGPTool.class);

	
/** Private constructor, this class offers static methods only. */

private OpenPGPTool() {
	super();
}


//================================================== self ===

public static OpenPGPKey loadKey(
			final InputStream pStream,
			final String pKeyName
	)
		throws OpenPGPException, IOException
{
	final OpenPGPKey key;
	
	final OpenPGPConfig config = OpenPGPConfig.getInstance();
	// Nothing is read from the stream unless the configuration is available; otherwise
	// ConfigCryptixSetupException is thrown at once.
	if (config.isAvailable()) {
		final KeyBundle keyBundle = readKeyBundle(pStream,pKeyName);
		// A bundle that is not a PGPKeyBundle is rejected here because the OpenPGPKey constructor
		// only accepts PGPKeyBundle.
		if (keyBundle instanceof PGPKeyBundle) {
			key = new OpenPGPKey((PGPKeyBundle) keyBundle);
		}
		else {
			throw new ConfigKeyInvalidException(pKeyName,"not a PGP key");
		}
	}
	else {
		throw new ConfigCryptixSetupException();
	}
	
	return key;
}


public static OpenPGPKeyRing loadKeyRing(
			final InputStream pStream,
			final String pKeyRingName
	)
		throws OpenPGPException, IOException
{
	final OpenPGPKeyRing keyRing;
	
	final OpenPGPConfig config = OpenPGPConfig.getInstance();
	if (config.isAvailable()) {
		final ExtendedKeyStore store = readKeyRing(pStream,pKeyRingName);
		keyRing = new OpenPGPKeyRing(store);
	}
	else {
		throw new ConfigCryptixSetupException();
	}
	
	return keyRing;
}


/**
 * filePathStr only labels log lines and exception messages; it is never opened. The bundle from
 * the first KeyBundleMessage is returned, and any later messages in the stream are ignored.
 */
static KeyBundle readKeyBundle(
			final InputStream pStream,
			final String filePathStr
	)
		throws OpenPGPConfigException, IOException
{
	if (log.isInfoEnabled()) log.info("loading key: " +filePathStr);
	
	try {
		final InputStream in = new BufferedInputStream(pStream);
		try {
			final MessageFactory msgFactory =
						MessageFactory.getInstance("OpenPGP");
			final Iterator iterMsgs =
						msgFactory.generateMessages(in).iterator();
			// Messages that are not key bundles are skipped; if the stream holds none, "no key
			// found" is thrown.
			while (iterMsgs.hasNext()) {
				final Object msg = iterMsgs.next();
				if (msg instanceof KeyBundleMessage) {
					final KeyBundle kb = ((KeyBundleMessage) msg).getKeyBundle();
					
					if (log.isDebugEnabled()) {
						final Iterator iterPrincipals = kb.getPrincipals();
						while (iterPrincipals.hasNext()) {
							log.debug("- principal: " +iterPrincipals.next());
						}
					}
					
					return kb;
				}
			}
			
			throw new ConfigKeyInvalidException(filePathStr,"no key found");
		}
			finally {
			// Runs on the early return inside the loop as well as on exceptions, so the stream is
			// closed either way.
			in.close();
		}
	}
	catch (NoSuchAlgorithmException naex) {
		throw (new ConfigCryptixSetupException());
	}
	catch (MessageException mex) {
		throw (new ConfigKeyInvalidException(filePathStr,mex.toString()));
	}
}

static ExtendedKeyStore readKeyRing(
			final InputStream pStream,
			final String filePathStr
	)
		throws OpenPGPConfigException, IOException
{
	if (log.isInfoEnabled()) log.info("loading key ring: " +filePathStr);
	
	try {
		final InputStream in = new BufferedInputStream(pStream);
		try {
			final ExtendedKeyStore store =
						ExtendedKeyStore.getInstance("OpenPGP/KeyRing");
			// The keyring is loaded with a null password.
			store.load(in,null);
			
			// A KeyStoreException raised while listing aliases for debug output is also reported
			// as ConfigKeyRingInvalidException.
			if (log.isDebugEnabled()) {
				final Enumeration enumAliases = store.aliases();
				while (enumAliases.hasMoreElements()) {
					final String alias = (String) enumAliases.nextElement();
					
					log.debug("- alias: " +alias);
					
					if (store.isKeyBundleEntry(alias)) {
						final Iterator iterPrincipals = store.getKeyBundle(alias).getPrincipals();
						while (iterPrincipals.hasNext()) {
							log.debug("  principal: " +iterPrincipals.next());
						}
					}
				}
			}
			
			return store;
		}
			finally {
			in.close();
		}
	}
	catch (NoSuchAlgorithmException naex) {
		throw (new ConfigCryptixSetupException("OpenPGP/KeyRing"));
	}
	catch (KeyStoreException ksex) {
		throw (new ConfigKeyRingInvalidException(filePathStr,ksex.toString()));
	}
	catch (CertificateException cex) {
		throw (new ConfigKeyRingInvalidException(filePathStr,cex.toString()));
	}
}


}
