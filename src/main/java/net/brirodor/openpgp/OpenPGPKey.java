package net.brirodor.openpgp;

import cryptix.openpgp.PGPCertificate;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPPublicKey;
import cryptix.pki.KeyBundleException;
import cryptix.pki.KeyID;
import cryptix.pki.KeyIDFactory;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.DateTool;
import net.brirodor.util.Logger;
import net.brirodor.util.Pair;
import net.brirodor.util.ShieldableArrayList;

/**
 * A PGP key.
 *
 * <p>Objects are obtained by reading a key from an input stream via
 * {@link net.brirodor.openpgp.OpenPGPTool#loadKey(java.io.InputStream, String) OpenPGPTool.loadKey},
 * or by reading it from an OpenPGP
 * {@link net.brirodor.openpgp.OpenPGPKeyRing keyring} via its
 * {@link net.brirodor.openpgp.OpenPGPKeyRing#getKey(String) alias}.</p>
 *
 * @see net.brirodor.openpgp.OpenPGPKeyId
 * @see net.brirodor.openpgp.OpenPGPKeyRing
 */
public final class OpenPGPKey
{

private static final Logger log =
				Logger.getLogger(OpenPGPKey.class);

/**
 * The bundle stays the source for the private-key check and the dump output. Principal, public
 * key, key id and expiration date are derived from it once, in the constructor.
 */
private final PGPKeyBundle bundle;
private final Principal principal;
private final PGPPublicKey publicKey;
private final OpenPGPKeyId keyId;
/**
 * null means the key never expires. This also covers bundles whose expiration date could not be
 * read.
 */
private final Date expirationDate;


    /** Framework-internal Package-private constructor. */

OpenPGPKey(
			final PGPKeyBundle pBundle
	)
		throws OpenPGPException
{
	super();
	
	// representation
	if (pBundle == null) throw new NullPointerException();
	bundle = pBundle;
	
	// principal
	Principal tmpPrincipal = null;
	// Only the first principal is kept here. Any further principals show up only in the dump
	// output.
	final Iterator iterBundlePrincipals = bundle.getPrincipals();
	if (iterBundlePrincipals.hasNext()) {
		tmpPrincipal =
				(Principal) iterBundlePrincipals.next();
	}
	if (tmpPrincipal == null) {
		throw new IllegalArgumentException("PGPKeyBundle has no Principal!");
	}
	
	// public key
	PublicKey tmpPublicKey = null;
	KeyID tmpKeyID = null;
	// The bundle must hold exactly one primary public key. Having none, or more than one, is
	// rejected with IllegalArgumentException.
	final Iterator iterBundlePublicKeys =
				bundle.getPublicKeys();
	if (iterBundlePublicKeys.hasNext()) {
		tmpPublicKey =
				(PublicKey) iterBundlePublicKeys.next();
		try {
			// A missing "OpenPGP" KeyIDFactory is a provider setup problem rather than a bad key,
			// so it is reported as ConfigCryptixSetupException.
			final KeyIDFactory f =
					KeyIDFactory.getInstance("OpenPGP");
			tmpKeyID = f.generateKeyID(tmpPublicKey);
		}
		catch (NoSuchAlgorithmException saex) {
			throw new ConfigCryptixSetupException(saex);
		}
		catch (InvalidKeyException ikex) {
			throw new IllegalArgumentException("PGPKeyBundle has an invalid PublicKey: " +ikex);
		}
		
		if (iterBundlePublicKeys.hasNext()) {
			throw new IllegalArgumentException("PGPKeyBundle has more than one PublicKey");
		}
	}
	if (tmpPublicKey == null || tmpKeyID == null) {
		throw new IllegalArgumentException("PGPKeyBundle has no PublicKey!");
	}
	// The cast to PGPPublicKey when the field is assigned below relies on this check.
	if (! (tmpPublicKey instanceof PGPPublicKey)) {
		throw new IllegalArgumentException("PGPKeyBundle has PublicKey which is not an instance of PGPPublicKey: " +tmpPublicKey.getClass().getName());
	}
	
	
	// expiration date
	Date tmpExpirationDate = null;
	// A failure to read the expiration date is only logged, not thrown. The key is then treated as
	// never expiring.
	try {
		tmpExpirationDate =
				bundle.getExpirationDate();
	}
	catch (KeyBundleException kbex) {
		log.warn("cannot retrieve expiration date of key "+ (new OpenPGPKeyId(tmpKeyID)).getAlias()+" -> treating as not expiring",kbex);
	}
	expirationDate = tmpExpirationDate;
	
	// commit everything
	principal = tmpPrincipal;
	publicKey = (PGPPublicKey) tmpPublicKey;
	keyId = new OpenPGPKeyId(tmpKeyID);
}

	
	
//================================================== self ===
    /**
     * Determines whether the PGP key is a private or a public key.
     *
     * @return TRUE if the PGP key is a private key;
     *				FALSE if the PGP key is a public key.
     */

public boolean isPrivateKey() {
	return bundle.containsPrivateKey();
}


	
//================================================== public key (alias, keyId, fingerprint) ===
	
	/**
	 * Returns the hexadecimal form of the fingerprint of the
	 * public key of this key.
	 *
	 * @return the hexadecimal format of the fingerprint.
	 */
	
public String getFingerprint() {
	return keyId.getFingerprint();
}

	
	/**
	 * Returns the hexadecimal form of the fingerprint of the
	 * public key of this key, in a format where the digits
	 * are grouped by four, the groups being separated by single spaces.
	 *
	 * @return the grouped hexadecimal format of the fingerprint.
	 */
	
public String getFingerprintForDisplay() {
	return keyId.getFingerprintForDisplay();
}
	
	
	/**
	 * Returns the alias of the public key stored in this object.
	 * This is the short id of the key in uppercase hex digits, with '0x' prefix.
	 *
	 * @return the alias of the public key stored in this object.
	 *
	 * @see #getKeyId()
	 */
	
public String getAlias() {
	return keyId.getAlias();
}


	/**
	 * Returns the keyId of this public key.
	 * This is the eight-byte key id, the last 16 hex digits of the fingerprint.
	 *
	 * @return the String representing the keyId, including 0x-prefix,
	 *				containing uppercase hex digits.
	 */
	
public String getKeyId() {
	return keyId.getKeyId();
}
	
	
//================================================== principal ===
	
	/**
	 * Returns the first Principal of this key.
	 *
	 * @return the Principal of the key.
	 */
	
public Principal getPrincipal() {
	return principal;
}
	
	
//================================================== expiration date ===
	
	/**
	 * Returns the date when the OpenPGP key expires, if applicable.
	 * If the keys does not expire, <code>null</code> is returned instead.
	 *
	 * @return the date when the OpenPGP key will expire;
	 *				<code>null</code> - the key does not expire.
	 */
	
public Date getExpirationDate() {
	// Returns a copy, because Date is mutable and the stored value must not change through a
	// caller.
	return (expirationDate == null) ?
					null :
					(new Date(expirationDate.getTime()));
}
	
	
//================================================== dump ===
	
public void dump() {
	dump(false);
}

public void dump(
			final boolean sort
	)
{
	dump(System.out,sort);
}

public void dump(
			final OutputStream stream
	)
{
	dump(stream,false);
}

/**
 * The writer uses the platform default charset. dump flushes it but never closes it, so the
 * caller's stream stays open.
 */
public void dump(
			final OutputStream stream,
			final boolean sort
	)
{
	dump(new OutputStreamWriter(stream),sort);
}

public String dumpToString() {
	return dumpToString(false);
}

public String dumpToString(
			final boolean sort
	)
{
	final StringWriter writer = new StringWriter();
	dump(writer,sort);
	return writer.toString();
}

public void dump(
			final Writer writer
	)
{
	dump(writer,false);
}

public void dump(
			final Writer writer,
			final boolean sort
	)
{
	// An existing PrintWriter is reused rather than wrapped a second time.
	final PrintWriter printer =
				(writer instanceof PrintWriter) ?
					((PrintWriter) writer) :
					(new PrintWriter(writer));
	
	// A NoSuchAlgorithmException ends the dump early with one config error line. Lines already
	// printed are kept.
	try {
		// general information
		printer.println(
				"Key type:      "
						+ bundle.getType()
						+ (bundle.isLegacy() ? " legacy " : " ")
						+ ((bundle.containsPrivateKey()) ? "Private" : "Public") + " Key");
		printer.println(
				"Expiration:    "
						+ ((expirationDate == null) ?
									("never") :
									(DateTool.format("yyyy-MM-dd HH:mm:ss",expirationDate))));
		
		// principal(s)
		final ShieldableArrayList<Principal> principals =
					new ShieldableArrayList<Principal>();
		for (final Iterator<Principal> iter = bundle.getPrincipals(); iter.hasNext(); ) {
			principals.add(iter.next());
		}
		// Sorting by name makes the output order stable. Without it, the bundle's own order is
		// used.
		if (sort) { principals.sort(
				new Comparator<Principal>() {
					public int compare(final Principal op1, final Principal op2) { return op1.getName().compareTo(op2.getName()); }
				}
		);
		}
		// With a single principal, the Subject line of each certificate is left out.
		final boolean printPrincipalsLeft =
					principals.size() > 1;
		
		// Only the first principal gets the label. Later ones are indented by the same 15
		// characters so the names line up.
		boolean printPrincipalLeft = true;
		for (final Principal principal : principals) {
			final String printPrincipalLeftStr;
			
			if (printPrincipalLeft) {
				printPrincipalLeft = false;
				printPrincipalLeftStr = "Principal(s):  ";
			}
			else {
				printPrincipalLeftStr = "               ";
			}
			printer.print(printPrincipalLeftStr);
			printer.println(principal.getName());
		}
		
		// public key
		printer.println("Public Key:    " +keyId.getAlias());
		printer.println("- Fingerprint: " +keyId.getFingerprintForDisplay());
		printer.println("- Format:      "
							+ publicKey.getFormat() + " "
							+ publicKey.getBitLength() + "-bit "
							+ publicKey.getAlgorithm()
							+ (publicKey.isLegacy() ? " (legacy)" : ""));
		
		// sub keys
		final KeyIDFactory keyIDFactory =
					KeyIDFactory.getInstance("OpenPGP");
		final ShieldableArrayList<Pair<PGPPublicKey,OpenPGPKeyId>> subkeys =
					new ShieldableArrayList<Pair<PGPPublicKey,OpenPGPKeyId>>();
		for (final Iterator iter = bundle.getPublicSubKeys(); iter.hasNext(); ) {
			final PGPPublicKey pubkey =
						(PGPPublicKey) iter.next();
			// An invalid subkey prints an error line and is skipped. The other subkeys are still
			// listed.
			try {
				final KeyID keyID =
						keyIDFactory.generateKeyID(pubkey);
				subkeys.add(new Pair<PGPPublicKey,OpenPGPKeyId>(pubkey,new OpenPGPKeyId(keyID)));
			}
			catch (InvalidKeyException ikex) {
				printer.println("- ERROR:       invalid SubKey: " +ikex);
				ikex.printStackTrace(printer);
			}
		}
		if (subkeys.size() > 0) {
			// Subkeys are sorted by alias, for example 0x1A2B3C4D before 0x9F000000.
			if (sort) { subkeys.sort(
					new Comparator<Pair<PGPPublicKey,OpenPGPKeyId>>() {
						public int compare(final Pair<PGPPublicKey,OpenPGPKeyId> op1, final Pair<PGPPublicKey,OpenPGPKeyId> op2) {
							return (op1.getSecond().getAlias()).compareTo(op2.getSecond().getAlias());
						}
					}
			);
			}
			
			printer.println("Sub Keys:");
			for (final Pair<PGPPublicKey,OpenPGPKeyId> subkey : subkeys) {
				final PGPPublicKey pubkey = subkey.getFirst();
				final OpenPGPKeyId keyID = subkey.getSecond();
				
				printer.println("- Alias:       " +keyID.getAlias());
				printer.println("  Fingerprint: " +keyID.getFingerprintForDisplay());
				printer.println("  Format:      "
									+ pubkey.getFormat() + " "
									+ pubkey.getBitLength() + "-bit "
									+ pubkey.getAlgorithm()
									+ (pubkey.isLegacy() ? " (legacy)" : ""));
			}
		}
		
		// certificates
		final ShieldableArrayList<Pair<PGPCertificate,OpenPGPKeyId>> certificates =
					new ShieldableArrayList<Pair<PGPCertificate,OpenPGPKeyId>>();
		for (final Iterator iter = bundle.getCertificates(); iter.hasNext(); ) {
			final PGPCertificate certificate =
						(PGPCertificate) iter.next();
			// A certificate whose issuer key id cannot be read prints an error line and is left
			// out of the list below.
			try {
				certificates.add(new Pair<PGPCertificate,OpenPGPKeyId>(certificate,new OpenPGPKeyId(certificate.getIssuerKeyID())));
			}
			catch (CertificateException cex) {
				printer.println("- ERROR:       PGPKey contains invalid Certificate: " +cex);
				cex.printStackTrace(printer);
			}
		}
		
		if (certificates.size() > 0) {
			// Certificates are ordered by subject name first, then by issuer alias when the names
			// are equal.
			if (sort) { certificates.sort(
					new Comparator<Pair<PGPCertificate, OpenPGPKeyId>>() {
						public int compare(final Pair<PGPCertificate,OpenPGPKeyId> op1, final Pair<PGPCertificate,OpenPGPKeyId> op2) {
							int cmp = (op1.getFirst().getSubject().getName()).compareTo(op2.getFirst().getSubject().getName());
							if (cmp != 0) return cmp;
							
							return (op1.getSecond().getAlias()).compareTo(op2.getSecond().getAlias());
						}
					}
			);
			}
			
			printer.println("Certificates:");
			for (final Pair<PGPCertificate,OpenPGPKeyId> _cert : certificates) {
				final PGPCertificate cert = _cert.getFirst();
				final PublicKey pubKey = cert.getPublicKey();
				
				final OpenPGPKeyId issuerKeyID = _cert.getSecond();
				
				try {
					// The subject key is derived from the certificate's own public key, so it can
					// be compared with this key's id.
					final OpenPGPKeyId subjectKeyId = new OpenPGPKeyId(keyIDFactory.generateKeyID(pubKey));
					
					printer.println("- Issuer Key:  "
										+ issuerKeyID.getAlias()
										+ ((cert.getIssuerUserID() == null) ? "" : (" - " +cert.getIssuerUserID()))
										+ ((cert.isSelfSigned()) ? " - (self signed)" : " - (foreign signature)"));
					if (printPrincipalsLeft) {
						printer.println("  Subject:     " +cert.getSubject());
					}
					// Printed only when the certified key is not this key's primary key.
					if (!(keyId.equals(subjectKeyId))) printer.println("  Subject Key: " +subjectKeyId.getAlias());
					final Date expirationDate = cert.getExpirationDate();
					printer.println("  Validity:    "
										+ DateTool.format("yyyy-MM-dd HH:mm:ss",cert.getCreationDate())
										+ " ... "
										+ (expirationDate == null ? "forever" : DateTool.format("yyyy-MM-dd HH:mm:ss",new Date(cert.getCreationDate().getTime()+expirationDate.getTime()))));
					printer.println("  Cert Usage: "
										+ (cert.isExportable() ? " exportable" : "")
										+ (cert.isRevocable() ? " revocable" : ""));
					if (cert.getPolicyURL() != null) {
						printer.println("  Policy URL:  " +cert.getPolicyURL());
					}
					if (cert.getKeyFlagsSpecified()) {
						printer.println("  Key Usage:  "
											+ (cert.getKeyFlagCertification() ? " certify-keys" : "")
											+ (cert.getKeyFlagEncryptCommunication() ? " encrypt-communication" : "")
											+ (cert.getKeyFlagEncryptStorage() ? " encrypt-data" : "")
											+ (cert.getKeyFlagSignData() ? " sign-data" : ""));
					}
					
					// trust
					if (cert.getTrustLevel() > 0) {
						printer.println("  Trust:");
						
						printer.print("  - Level:     " +cert.getTrustLevel());
						switch (cert.getTrustLevel()) {
							case 0:
								printer.println(": ordinary signature");
								break;
							case 1:
								printer.println(": trusted introducer");
								break;
							default:
								printer.println(": meta introducer");
								break;
						}
						
						// Amounts 0 to 119 count as partial trust and 120 to 255 as complete;
						// anything else is invalid. For example, 60 gives partial and 120 gives
						// complete.
						final int trustAmount = cert.getTrustAmount();
						printer.print("  - Amount:    " +trustAmount);
						if ((0 <= trustAmount) && (trustAmount < 120)) { printer.println(": partial trust"); }
						else if ((120 <= trustAmount) && (trustAmount <= 255)) { printer.println(": complete trust"); }
						else { printer.println(": invalid"); }
						
						if (! ArgumentTool.isNullOrEmpty(cert.getTrustRegularExpression())) {
							printer.println("  - RegExp:    " +cert.getTrustRegularExpression());
						}
					}
					
					// data: human-readable
					final Properties props_human =
								cert.getHumanReadableNotationData();
					final int count_human =
								props_human.size();
					if (count_human > 0) {
						printer.println("  Notation Data (human readable):");
						
						final String propNames_human[] =
									props_human.keySet().toArray(new String[count_human]);
						// Notation names are sorted so the output does not depend on Properties
						// hash order.
						Arrays.sort(propNames_human);
						
						for (final String name : propNames_human) {
							printer.println("  - " +name+ " = " +props_human.getProperty(name));
						}
					}
					
					// data: machine-readable
					final Properties props_machine =
								cert.getMachineReadableNotationData();
					final int count_machine =
								props_machine.size();
					if (count_machine > 0) {
						printer.println("  Notation Data (machine readable):");
						
						final String propNames_machine[] =
									props_machine.keySet().toArray(new String[count_machine]);
						Arrays.sort(propNames_machine);
						
						for (final String name : propNames_machine) {
							printer.println("  - " +name+ " = " +props_machine.getProperty(name));
						}
					}
				}
				catch (CertificateException cex) {
					// A certificate failing here prints an error line. The remaining certificates
					// are still dumped.
					printer.println("- ERROR:       PGPKey contains invalid Certificate: " +cex);
					cex.printStackTrace(printer);
				}
				catch (InvalidKeyException ikex) {
					printer.println("- ERROR:       PGPCertificate contains invalid Key: " +ikex);
					ikex.printStackTrace(printer);
				}
			}
		}
	}
	catch (NoSuchAlgorithmException ex) {
		printer.println("OpenPGP config error: " +ex);
		ex.printStackTrace(printer);
	}

	// Flushing is required because the PrintWriter and the writer under it may buffer. The writer
	// is not closed, so the caller keeps ownership of it.
	printer.flush();
}


}
