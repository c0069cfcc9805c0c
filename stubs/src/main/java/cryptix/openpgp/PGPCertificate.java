/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.openpgp;

import cryptix.openpgp.provider.PGPEngine;
import cryptix.pki.KeyID;

import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.bcpg.SignatureSubpacket;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.bcpg.sig.NotationData;
import org.bouncycastle.bcpg.sig.PolicyURI;
import org.bouncycastle.bcpg.sig.RegularExpression;
import org.bouncycastle.bcpg.sig.TrustSignature;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.util.encoders.Hex;

/** One certification of a user id of a key, read from its signature packet. */
public final class PGPCertificate {
    private final org.bouncycastle.openpgp.PGPPublicKey key;
    private final String userID;
    private final PGPSignature signature;

    PGPCertificate(org.bouncycastle.openpgp.PGPPublicKey key, String userID, PGPSignature signature) {
        this.key = key;
        this.userID = userID;
        this.signature = signature;
    }

    /** The certified key. */
    public PublicKey getPublicKey() {
        return new PGPPublicKey(key);
    }

    /** The certified user id. */
    public Principal getSubject() {
        return new PGPKeyBundle.UserID(userID);
    }

    public KeyID getIssuerKeyID() throws CertificateException {
        return PGPEngine.keyID(signature.getKeyID());
    }

    /** null when absent. */
    public String getIssuerUserID() throws CertificateException {
        return hashed().getSignerUserID();
    }

    public boolean isSelfSigned() {
        return signature.getKeyID() == key.getKeyID();
    }

    public Date getCreationDate() {
        return signature.getCreationTime();
    }

    /** The validity period as a Date of that many milliseconds, null for none. */
    public Date getExpirationDate() throws CertificateException {
        long seconds = hashed().getSignatureExpirationTime();
        return seconds == 0 ? null : new Date(seconds * 1000);
    }

    public boolean isExportable() throws CertificateException {
        return hashed().isExportable();
    }

    public boolean isRevocable() throws CertificateException {
        return hashed().isRevocable();
    }

    public String getPolicyURL() throws CertificateException {
        PolicyURI policy = hashed().getPolicyURI();
        return policy == null ? null : policy.getURI();
    }

    public boolean getKeyFlagsSpecified() throws CertificateException {
        return hashed().hasSubpacket(SignatureSubpacketTags.KEY_FLAGS);
    }

    public boolean getKeyFlagCertification() throws CertificateException {
        return (hashed().getKeyFlags() & KeyFlags.CERTIFY_OTHER) != 0;
    }

    public boolean getKeyFlagEncryptCommunication() throws CertificateException {
        return (hashed().getKeyFlags() & KeyFlags.ENCRYPT_COMMS) != 0;
    }

    public boolean getKeyFlagEncryptStorage() throws CertificateException {
        return (hashed().getKeyFlags() & KeyFlags.ENCRYPT_STORAGE) != 0;
    }

    public boolean getKeyFlagSignData() throws CertificateException {
        return (hashed().getKeyFlags() & KeyFlags.SIGN_DATA) != 0;
    }

    public int getTrustLevel() throws CertificateException {
        TrustSignature trust = hashed().getTrust();
        return trust == null ? 0 : trust.getDepth();
    }

    public int getTrustAmount() throws CertificateException {
        TrustSignature trust = hashed().getTrust();
        return trust == null ? 0 : trust.getTrustAmount();
    }

    public String getTrustRegularExpression() throws CertificateException {
        RegularExpression expression = hashed().getRegularExpression();
        return expression == null ? null : expression.getRegex();
    }

    public Properties getHumanReadableNotationData() throws CertificateException {
        return notations(true);
    }

    /** Values in hex. */
    public Properties getMachineReadableNotationData() throws CertificateException {
        return notations(false);
    }

    private Properties notations(boolean humanReadable) throws CertificateException {
        Properties properties = new Properties();
        for (NotationData notation : hashed().getNotationDataOccurrences()) {
            if (notation.isHumanReadable() == humanReadable) {
                properties.setProperty(notation.getNotationName(),
                    humanReadable ? notation.getNotationValue() : Hex.toHexString(notation.getNotationValueBytes()));
            }
        }
        return properties;
    }

    /** The hashed subpackets; a version 3 signature has none. */
    private PGPSignatureSubpacketVector hashed() throws CertificateException {
        PGPSignatureSubpacketVector hashed = signature.getHashedSubPackets();
        return hashed != null ? hashed : PGPSignatureSubpacketVector.fromSubpackets(new SignatureSubpacket[0]);
    }
}
