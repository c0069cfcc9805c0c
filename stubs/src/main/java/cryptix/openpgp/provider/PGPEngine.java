/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.openpgp.provider;

import cryptix.message.EncryptedMessage;
import cryptix.message.KeyBundleMessage;
import cryptix.message.LiteralMessage;
import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.message.NotEncryptedToParameterException;
import cryptix.openpgp.PGPDetachedSignatureMessage;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPPrivateKey;
import cryptix.openpgp.PGPPublicKey;
import cryptix.openpgp.PGPSignedMessage;
import cryptix.pki.KeyBundle;
import cryptix.pki.KeyID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.PGPV3SignatureGenerator;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/** The OpenPGP work behind this API, done with Bouncy Castle. */
public final class PGPEngine {
    private static final String BEGIN = "\n-----BEGIN PGP ";
    private static final String END = "\n-----END PGP ";
    private static final String CLEAR_SIGNED = "SIGNED MESSAGE-----";
    private static final String SIGNATURE = "\n-----BEGIN PGP SIGNATURE-----";

    private PGPEngine() {
    }

    public static KeyID keyID(long id) {
        return new KeyID(ByteBuffer.allocate(8).putLong(id).array());
    }

    // ---------------------------------------------------------------- reading

    /** The messages of armoured (clear-signed too) or binary input. */
    public static List<Message> readMessages(byte[] input) throws MessageException {
        try {
            if (input.length > 0 && (input[0] & 0x80) != 0) {
                return parse(input);
            }
            List<Message> messages = new ArrayList<Message>();
            String text = "\n" + new String(input, StandardCharsets.UTF_8).replace("\r\n", "\n");
            for (int begin = text.indexOf(BEGIN); begin >= 0; begin = text.indexOf(BEGIN, begin + 1)) {
                int end = text.indexOf(END, begin);
                if (end < 0) {
                    throw new MessageException("armour without end line");
                }
                int eol = text.indexOf('\n', end + 1);
                String block = text.substring(begin + 1, eol < 0 ? text.length() : eol + 1);
                if (block.startsWith(CLEAR_SIGNED, BEGIN.length() - 1)) {
                    messages.add(readClearSigned(block));
                }
                else {
                    messages.addAll(parse(dearmour(block)));
                }
                begin = end;
            }
            return messages;
        }
        catch (IOException | PGPException | RuntimeException e) {
            throw new MessageException("cannot read OpenPGP data: " + e);
        }
    }

    private static byte[] dearmour(String block) throws IOException {
        try (InputStream in = new ArmoredInputStream(new ByteArrayInputStream(block.getBytes(StandardCharsets.US_ASCII)))) {
            return in.readAllBytes();
        }
    }

    /** The text between the header's blank line and the signature, dash-escapes and trailing blanks removed. */
    private static Message readClearSigned(String block) throws IOException, PGPException, MessageException {
        int start = block.indexOf("\n\n") + 2;
        int signature = block.indexOf(SIGNATURE, start - 1);
        if (start < 2 || signature < 0) {
            throw new MessageException("clear-signed text without signature");
        }
        String[] lines = block.substring(start, Math.max(start, signature)).split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (lines[i].startsWith("- ") ? lines[i].substring(2) : lines[i]).replaceAll("[ \t]+$", "");
        }
        String text = String.join("\n", lines);
        Object signatures = new BcPGPObjectFactory(dearmour(block.substring(signature + 1))).nextObject();
        if (!(signatures instanceof PGPSignatureList)) {
            throw new MessageException("clear-signed text without signature");
        }
        LiteralMessage literal = new LiteralMessage(text.getBytes(StandardCharsets.UTF_8), true);
        List<PGPSignature> list = new ArrayList<PGPSignature>();
        ((PGPSignatureList) signatures).forEach(list::add);
        return new PGPSignedMessage(literal, list, encodeSigned(null, literal, list));
    }

    private static List<Message> parse(byte[] data) throws IOException, PGPException, MessageException {
        List<Message> messages = new ArrayList<Message>();
        PGPObjectFactory factory = new BcPGPObjectFactory(data);
        List<PGPOnePassSignature> onePass = null;
        List<PGPSignature> signatures = null;
        LiteralMessage literal = null;
        for (Object o = factory.nextObject(); o != null; o = factory.nextObject()) {
            if (o instanceof PGPPublicKeyRing) {
                messages.add(new KeyBundleMessage(new PGPKeyBundle((PGPPublicKeyRing) o, null)));
            }
            else if (o instanceof PGPSecretKeyRing) {
                PGPSecretKeyRing secret = (PGPSecretKeyRing) o;
                List<org.bouncycastle.openpgp.PGPPublicKey> keys = new ArrayList<org.bouncycastle.openpgp.PGPPublicKey>();
                secret.getPublicKeys().forEachRemaining(keys::add);
                messages.add(new KeyBundleMessage(new PGPKeyBundle(new PGPPublicKeyRing(keys), secret)));
            }
            else if (o instanceof PGPEncryptedDataList) {
                messages.add(new EncryptedMessage(data));
                break;
            }
            else if (o instanceof PGPCompressedData) {
                messages.addAll(parse(((PGPCompressedData) o).getDataStream().readAllBytes()));
            }
            else if (o instanceof PGPOnePassSignatureList) {
                onePass = new ArrayList<PGPOnePassSignature>();
                for (PGPOnePassSignature ops : (PGPOnePassSignatureList) o) {
                    onePass.add(ops);
                }
            }
            else if (o instanceof PGPLiteralData) {
                PGPLiteralData ld = (PGPLiteralData) o;
                boolean text = ld.getFormat() != PGPLiteralData.BINARY;
                byte[] content = ld.getDataStream().readAllBytes();
                if (text) {
                    content = new String(content, StandardCharsets.UTF_8).replace("\r\n", "\n").getBytes(StandardCharsets.UTF_8);
                }
                literal = new LiteralMessage(content, text);
                if (signatures != null) {
                    messages.add(new PGPSignedMessage(literal, signatures, encodeSigned(null, literal, signatures)));
                    signatures = null;
                    literal = null;
                }
                else if (onePass == null) {
                    messages.add(literal);
                    literal = null;
                }
            }
            else if (o instanceof PGPSignatureList) {
                List<PGPSignature> list = new ArrayList<PGPSignature>();
                for (PGPSignature sig : (PGPSignatureList) o) {
                    list.add(sig);
                }
                if (literal != null) {
                    messages.add(new PGPSignedMessage(literal, list, encodeSigned(onePass, literal, list)));
                    literal = null;
                    onePass = null;
                }
                else {
                    signatures = list;
                }
            }
        }
        if (signatures != null) {
            messages.add(new PGPDetachedSignatureMessage(signatures));
        }
        return messages;
    }

    // ---------------------------------------------------------------- writing

    public static byte[] armour(byte[] data) throws MessageException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (OutputStream armour = new ArmoredOutputStream(out)) {
                armour.write(data);
            }
            return out.toByteArray();
        }
        catch (IOException e) {
            throw new MessageException(e.toString());
        }
    }

    /** Clear-signed text: the text with dash-escapes, then the armoured signatures. */
    public static byte[] clearSigned(LiteralMessage literal, List<PGPSignature> signatures) throws MessageException {
        StringBuilder text = new StringBuilder("-----BEGIN PGP SIGNED MESSAGE-----\nHash: ");
        text.append(hashName(signatures)).append("\n\n");
        String data = new String(read(literal), StandardCharsets.UTF_8).replace("\r\n", "\n");
        for (String line : data.split("\n", -1)) {
            text.append(line.startsWith("-") ? "- " : "").append(line).append('\n');
        }
        byte[] head = text.toString().getBytes(StandardCharsets.UTF_8);
        byte[] tail = armour(encodeSigned(null, null, signatures));
        byte[] all = new byte[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    private static String hashName(List<PGPSignature> signatures) throws MessageException {
        try {
            return PGPUtil.getDigestName(signatures.get(0).getHashAlgorithm());
        }
        catch (PGPException e) {
            throw new MessageException(e.toString());
        }
    }

    public static byte[] encodeLiteral(byte[] data, boolean text) throws MessageException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] stored = text ? canonical(data) : data;
            try (OutputStream literal = new PGPLiteralDataGenerator().open(out, text ? PGPLiteralData.UTF8 : PGPLiteralData.BINARY,
                    "", stored.length, new Date())) {
                literal.write(stored);
            }
            return out.toByteArray();
        }
        catch (IOException e) {
            throw new MessageException(e.toString());
        }
    }

    /** One-pass signatures, literal, signatures; without one-pass packets: signatures, then the literal. */
    public static byte[] encodeSigned(List<PGPOnePassSignature> onePass, LiteralMessage literal, List<PGPSignature> signatures)
            throws MessageException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (onePass != null) {
                for (PGPOnePassSignature ops : onePass) {
                    ops.encode(out);
                }
                out.write(literal.getEncoded());
            }
            for (PGPSignature sig : signatures) {
                sig.encode(out);
            }
            if (onePass == null && literal != null) {
                out.write(literal.getEncoded());
            }
            return out.toByteArray();
        }
        catch (IOException e) {
            throw new MessageException(e.toString());
        }
    }

    // ---------------------------------------------------------------- signing

    /** The bundle's primary private key, for signing. */
    public static PGPPrivateKey signer(KeyBundle bundle, char[] passphrase) throws UnrecoverableKeyException {
        PrivateKey key = bundle.getPrivateKey(bundle.getPublicKeys().next(), passphrase);
        if (key == null) {
            throw new IllegalArgumentException("the signer's bundle holds no private key");
        }
        return (PGPPrivateKey) key;
    }

    public static PGPSignedMessage sign(LiteralMessage literal, PGPPrivateKey signer, boolean v3) throws MessageException {
        org.bouncycastle.openpgp.PGPPublicKey key = signer.getPublicKey().toBouncyCastle();
        BcPGPContentSignerBuilder builder = new BcPGPContentSignerBuilder(key.getAlgorithm(), HashAlgorithmTags.SHA256);
        int type = literal.isText() ? PGPSignature.CANONICAL_TEXT_DOCUMENT : PGPSignature.BINARY_DOCUMENT;
        byte[] data = literal.isText() ? canonical(read(literal)) : read(literal);
        try {
            PGPOnePassSignature onePass;
            PGPSignature signature;
            if (v3) {
                PGPV3SignatureGenerator generator = new PGPV3SignatureGenerator(builder);
                generator.init(type, signer.toBouncyCastle());
                onePass = generator.generateOnePassVersion(false);
                generator.update(data);
                signature = generator.generate();
            }
            else {
                PGPSignatureGenerator generator = new PGPSignatureGenerator(builder, key);
                generator.init(type, signer.toBouncyCastle());
                onePass = generator.generateOnePassVersion(false);
                generator.update(data);
                signature = generator.generate();
            }
            List<PGPSignature> signatures = Collections.singletonList(signature);
            return new PGPSignedMessage(literal, signatures, encodeSigned(Collections.singletonList(onePass), literal, signatures));
        }
        catch (PGPException e) {
            throw new MessageException(e.toString());
        }
    }

    public static KeyID[] signers(List<PGPSignature> signatures) {
        KeyID[] ids = new KeyID[signatures.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = keyID(signatures.get(i).getKeyID());
        }
        return ids;
    }

    /** True when a signature made by a key of the bundle is good; false when bad or none is the bundle's. */
    public static boolean verify(List<PGPSignature> signatures, LiteralMessage literal, KeyBundle bundle) throws MessageException {
        if (!(bundle instanceof PGPKeyBundle)) {
            return false;
        }
        try {
            for (PGPSignature signature : signatures) {
                org.bouncycastle.openpgp.PGPPublicKey key = ((PGPKeyBundle) bundle).getPublicKeyRing().getPublicKey(signature.getKeyID());
                if (key != null) {
                    signature.init(new BcPGPContentVerifierBuilderProvider(), key);
                    signature.update(read(literal));
                    return signature.verify();
                }
            }
            return false;
        }
        catch (PGPException e) {
            throw new MessageException(e.toString());
        }
    }

    // ---------------------------------------------------------------- encryption

    /** Encrypts to each bundle's encryption sub key, else its primary key, with integrity protection. */
    public static byte[] encrypt(byte[] plain, List<KeyBundle> recipients, boolean compress, SecureRandom random) throws MessageException {
        try {
            PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                .setWithIntegrityPacket(true).setSecureRandom(random));
            for (KeyBundle bundle : recipients) {
                generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encryptionKey((PGPKeyBundle) bundle)).setSecureRandom(random));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (OutputStream encrypted = generator.open(out, new byte[1 << 16])) {
                if (compress) {
                    PGPCompressedDataGenerator compressor = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
                    try (OutputStream compressed = compressor.open(encrypted)) {
                        compressed.write(plain);
                    }
                }
                else {
                    encrypted.write(plain);
                }
            }
            return out.toByteArray();
        }
        catch (IOException | PGPException e) {
            throw new MessageException(e.toString());
        }
    }

    private static org.bouncycastle.openpgp.PGPPublicKey encryptionKey(PGPKeyBundle bundle) {
        for (org.bouncycastle.openpgp.PGPPublicKey key : bundle.getPublicKeyRing()) {
            if (!key.isMasterKey() && key.isEncryptionKey()) {
                return key;
            }
        }
        return bundle.getPublicKeyRing().getPublicKey();
    }

    public static KeyID[] recipients(byte[] encrypted) throws MessageException {
        List<KeyID> ids = new ArrayList<KeyID>();
        for (PGPEncryptedData data : encryptedData(encrypted)) {
            if (data instanceof PGPPublicKeyEncryptedData) {
                ids.add(keyID(((PGPPublicKeyEncryptedData) data).getKeyID()));
            }
        }
        return ids.toArray(new KeyID[0]);
    }

    private static PGPEncryptedDataList encryptedData(byte[] encrypted) throws MessageException {
        try {
            PGPObjectFactory factory = new BcPGPObjectFactory(encrypted);
            for (Object o = factory.nextObject(); o != null; o = factory.nextObject()) {
                if (o instanceof PGPEncryptedDataList) {
                    return (PGPEncryptedDataList) o;
                }
            }
        }
        catch (IOException e) {
            throw new MessageException(e.toString());
        }
        throw new MessageException("no encrypted data");
    }

    /**
     * Decrypts with the bundle's key that the message is encrypted to, unlocked with the
     * passphrase, or with the private key.
     */
    public static Decrypted decrypt(byte[] encrypted, KeyBundle bundle, char[] passphrase, PrivateKey privateKey)
            throws MessageException, UnrecoverableKeyException {
        PGPSecretKeyRing secret = bundle instanceof PGPKeyBundle ? ((PGPKeyBundle) bundle).getSecretKeyRing() : null;
        for (PGPEncryptedData data : encryptedData(encrypted)) {
            if (!(data instanceof PGPPublicKeyEncryptedData)) {
                continue;
            }
            PGPPublicKeyEncryptedData session = (PGPPublicKeyEncryptedData) data;
            org.bouncycastle.openpgp.PGPPrivateKey key = null;
            if (privateKey instanceof PGPPrivateKey && ((PGPPrivateKey) privateKey).toBouncyCastle().getKeyID() == session.getKeyID()) {
                key = ((PGPPrivateKey) privateKey).toBouncyCastle();
            }
            else if (secret != null && secret.getSecretKey(session.getKeyID()) != null) {
                key = unlock(secret.getSecretKey(session.getKeyID()), passphrase);
            }
            if (key != null) {
                try (InputStream in = session.getDataStream(new BcPublicKeyDataDecryptorFactory(key))) {
                    byte[] plain = in.readAllBytes();
                    return new Decrypted(plain, !session.isIntegrityProtected() ? 1 : session.verify() ? 2 : 3);
                }
                catch (IOException | PGPException e) {
                    throw new MessageException("cannot decrypt: " + e);
                }
            }
        }
        throw new NotEncryptedToParameterException("the message is not encrypted to this key");
    }

    /** The private key of a secret key, unlocked with the passphrase. */
    public static org.bouncycastle.openpgp.PGPPrivateKey unlock(PGPSecretKey secret, char[] passphrase) throws UnrecoverableKeyException {
        try {
            return secret.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase));
        }
        catch (PGPException e) {
            throw new UnrecoverableKeyException("cannot unlock the private key: " + e.getMessage());
        }
    }

    /**
     * Text as it is signed and stored: trailing blanks of each line dropped, as a clear signature
     * needs, and CRLF line ends (RFC 4880 sections 5.9 and 7.1).
     */
    private static byte[] canonical(byte[] text) {
        String lines = new String(text, StandardCharsets.UTF_8).replace("\r\n", "\n").replaceAll("(?m)[ \t]+$", "");
        return lines.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] read(LiteralMessage literal) {
        try (InputStream in = literal.getBinaryDataInputStream()) {
            return in.readAllBytes();
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decrypted data and its integrity: 1 unprotected, 2 good, 3 bad. */
    public static final class Decrypted {
        private final byte[] plain;
        private final int integrity;

        Decrypted(byte[] plain, int integrity) {
            this.plain = plain;
            this.integrity = integrity;
        }

        public int getIntegrity() {
            return integrity;
        }

        /** The inner message, whatever the integrity. */
        public Message getContents() throws MessageException {
            List<Message> messages = readMessages(plain);
            if (messages.isEmpty()) {
                throw new MessageException("no message inside the encryption");
            }
            return messages.get(0);
        }

        /** The inner message, refused when its integrity check failed. */
        public Message getMessage() throws MessageException {
            if (integrity == 3) {
                throw new MessageException("integrity check failed");
            }
            return getContents();
        }
    }
}
