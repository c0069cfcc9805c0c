package net.brirodor.openpgp;

import cryptix.openpgp.PGPKeyBundle;
import cryptix.pki.ExtendedKeyStore;
import cryptix.pki.KeyBundle;

import java.security.KeyStoreException;
import java.util.Iterator;

import net.brirodor.util.EmptyIterator;
import net.brirodor.util.EnumerationIterator;
import net.brirodor.util.Logger;

/**
 * A PGP key ring.
 */

public final class OpenPGPKeyRing
{

private static final Logger log =
				Logger.getLogger(OpenPGPKeyRing.class);

private ExtendedKeyStore keyStore;

	
/** package-private constructor */

OpenPGPKeyRing(
			final ExtendedKeyStore pKeyStore
	)
{
	super();
	
	if (pKeyStore == null) throw new NullPointerException();
	keyStore = pKeyStore;
}

	
	
//================================================== self ===
	

public final int getSize() {
	int size;
	// Like the other queries here, a KeyStoreException is logged and turned into a neutral result.
	// A failing store therefore looks empty: size 0, no aliases, false.
	try {
		size =
				keyStore.size();
	}
	catch (KeyStoreException ksex) {
		log.error("cannot determine key store size",ksex);
		size = 0;
	}
	
	return size;
}
	
	
public Iterator<String> getAliases() {
	Iterator<String> iter;
	try {
		iter =
				EnumerationIterator.createUnchecked(keyStore.aliases());
	}
	catch (KeyStoreException ksex) {
		log.error("cannot list aliases in key store",ksex);
		iter =
				(new EmptyIterator<String>());
	}
	
	return iter;
}
	
	
public boolean containsAlias(
			final String aliasStr
	)
{
	boolean contains;
	try {
		contains =
				keyStore.containsAlias(aliasStr);
	}
	catch (KeyStoreException ksex) {
		log.error("cannot check alias in key store",ksex);
		contains = false;
	}
	
	return contains;
}
	
	
public boolean isKeyEntry(
			final String aliasStr
	)
{
	boolean result;
	try {
		result =
				keyStore.isKeyBundleEntry(aliasStr);
	}
	catch (KeyStoreException ksex) {
		log.error("cannot check alias type in key store",ksex);
		result = false;
	}
	
	return result;
}

	
	/**
	 * Returns the {@link net.brirodor.openpgp.OpenPGPKey key} stored under this alias.
	 *
	 * @param pAlias
	 *				The alias of the key in the key store.
	 *
	 * @return the {@link net.brirodor.openpgp.OpenPGPKey key} stored under the alias.
	 *
	 * @throws OpenPGPException if the entry is not a PGP key
	 *				or cannot be retrieved from the key store.
	 */
	
public OpenPGPKey getKey(
			final String pAlias
	)
		throws OpenPGPException
{
	final OpenPGPKey key;
	
	try {
		final KeyBundle kb = keyStore.getKeyBundle(pAlias);
		// A null result for an unknown alias also fails instanceof and is reported as "not a PGP
		// key".
		if (! (kb instanceof PGPKeyBundle)) {
			throw new ConfigKeyInvalidException(pAlias,"not a PGP key");
		}
		key = new OpenPGPKey((PGPKeyBundle) kb);
	}
	catch (KeyStoreException ksex) {
		log.error("cannot retrieve key from key store",ksex);
		throw (new ConfigUnknownKeyIdException(pAlias));
	}
	
	return key;
}

	
}
