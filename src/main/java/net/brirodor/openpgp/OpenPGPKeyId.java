package net.brirodor.openpgp;

import cryptix.pki.KeyID;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.HashTool;
import net.brirodor.util.HexTool;

/**
 * The id of a PGP key, offering its alias, key id and
 * fingerprint in hexadecimal form.
 *
 * @see net.brirodor.openpgp.OpenPGPKey
 * @see net.brirodor.openpgp.OpenPGPKeyRing
 */
public final class OpenPGPKeyId
{

private final KeyID keyIdValue;
/**
 * These strings are computed lazily from the final key id and cached. Two threads racing here can
 * only store equal values.
 */
private transient String fingerprint;
private transient String fingerprintForDisplay;
private transient String alias;
private transient String hexKeyId;


OpenPGPKeyId(
			final KeyID pKeyId
	)
{
	super();
	keyIdValue = (KeyID) ArgumentTool.nonNullArgument(pKeyId,"pKeyId");
}


//================================================== public ===
	
public String getAlias() {
	if (alias == null) {
		// Four bytes give eight uppercase hex digits, so an alias always has the form 0x followed
		// by eight digits, e.g. 0x1A2B3C4D.
		alias = "0x" + HexTool.encode(keyIdValue.getBytes(4)).toUpperCase();
	}
	
	return alias;
}


public String getKeyId() {
	if (hexKeyId == null) {
		hexKeyId = "0x" + HexTool.encode(keyIdValue.getBytes(8)).toUpperCase();
	}
	
	return hexKeyId;
}

public String getFingerprint() {
	if (fingerprint == null) {
		fingerprint =
					HexTool.encode(keyIdValue.getBytes()).toUpperCase();
	}
	
	return fingerprint;
}

public String getFingerprintForDisplay() {
	// Groups of four digits are separated by one space, with none at the end. For example,
	// ABCDEF0123 becomes ABCD EF01 23, and ABCDEF01 becomes ABCD EF01.
	if (fingerprintForDisplay == null) {
		final StringBuilder builder = new StringBuilder();
		{
			final String fp = getFingerprint();
			final int fpLength = fp.length();
			final int fpLengthM1 = fpLength -1;
			for (int i = 0; i < fpLength; i++) {
				builder.append(fp.charAt(i));
				
				// space after every group of four digits, but not at the end
				if ((i % 4 == 3) && (i < fpLengthM1)) {
					builder.append(" ");
				}
			}
		}
		fingerprintForDisplay = builder.toString();
	}
	
	return fingerprintForDisplay;
}


//================================================== equality ===
	
@Override
public final boolean equals(
			final Object pOther
	)
{
	if (pOther == this) return true;
	// Comparing getClass() keeps equals symmetric and lets isEqual cast without a check.
	if (pOther == null || getClass() != pOther.getClass()) return false;
	
	return isEqual(pOther);
}

/**
 * Determines whether two objects of the same class are equal,
 * by comparing their underlying key ids.
 *
 * @param pOther The other object supposed to be equal;
 *				it is of the same class, as checked by {@link #equals(Object)}.
 *
 * @return TRUE if this and the other object are equal,
 *				FALSE otherwise.
 *
 * @see #computeHashCode
 * @see #equals
 */

protected boolean isEqual(final Object pOther) {
	final OpenPGPKeyId other = (OpenPGPKeyId) pOther;
	return (keyIdValue.equals(other.keyIdValue));
}
	
@Override
public final int hashCode() {
	// Built only from the class and keyIdValue, which matches isEqual, so equal ids always have
	// equal hash codes.
	return HashTool.combine(getClass().hashCode(),computeHashCode());
}

/**
 * Computes the own hashcode value from the underlying key id.
 *
 * @return	The value combined into the hashcode value in {@link #hashCode()}.
 *
 * @see #equals
 * @see #isEqual
 */

protected int computeHashCode() {
	return this.keyIdValue.hashCode();
}


}
