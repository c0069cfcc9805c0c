/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message.stream;

import cryptix.message.EncryptedMessage;
import cryptix.message.LiteralMessage;
import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.message.NotEncryptedToParameterException;
import cryptix.message.SignedMessage;
import cryptix.openpgp.provider.CryptixOpenPGP;
import cryptix.openpgp.provider.PGPEngine;
import cryptix.pki.KeyID;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

/**
 * Decodes a message: decrypts it with the keys the decryption callback hands out, checks its
 * signature with the keys the verification callback hands out, and reads the literal data.
 */
public final class DecodedMessageInputStream extends InputStream {
    private InputStream data;
    private int verificationResult = 1;
    private int integrityResult = 1;

    private DecodedMessageInputStream() {
    }

    public static DecodedMessageInputStream getInstance(String algorithm) throws NoSuchAlgorithmException {
        CryptixOpenPGP.check(algorithm, "OpenPGP");
        return new DecodedMessageInputStream();
    }

    /**
     * @throws MessageStreamException when no key decrypts the message or it holds no literal data
     */
    public void init(InputStream in, DecryptionKeyCallback decryption, VerificationKeyCallback verification)
            throws MessageStreamException, IOException {
        try {
            List<Message> messages = PGPEngine.readMessages(in.readAllBytes());
            Message message = messages.isEmpty() ? null : messages.get(0);
            if (message instanceof EncryptedMessage) {
                message = decrypt((EncryptedMessage) message, decryption);
            }
            if (message instanceof SignedMessage) {
                verificationResult = verify((SignedMessage) message, verification);
                message = ((SignedMessage) message).getContents();
            }
            if (!(message instanceof LiteralMessage)) {
                throw new MessageStreamException("no literal data in the message");
            }
            data = ((LiteralMessage) message).getBinaryDataInputStream();
        }
        catch (MessageException e) {
            throw new MessageStreamException(e.toString());
        }
    }

    private Message decrypt(EncryptedMessage message, DecryptionKeyCallback callback) throws MessageException, MessageStreamException {
        KeyID[] hints = message.getKeyIDHints();
        DecryptionKeyReturnValue key = null;
        for (int retry = 0;; retry++) {
            key = callback.getDecryptionKey(new DecryptionKeyRequest(hints, retry, key));
            if (key == null || key.getError() != 0) {
                throw new MessageStreamException("no key decrypts the message");
            }
            try {
                PGPEngine.Decrypted decrypted = PGPEngine.decrypt(message.getEncoded(), key.getBundle(), key.passphrase, key.getPrivateKey());
                integrityResult = decrypted.getIntegrity();
                return decrypted.getContents();
            }
            catch (NotEncryptedToParameterException | UnrecoverableKeyException e) {
                // the next key
            }
        }
    }

    private static int verify(SignedMessage message, VerificationKeyCallback callback) throws MessageException {
        KeyID[] hints = message.getKeyIDHints();
        VerificationKeyReturnValue key = null;
        for (int retry = 0;; retry++) {
            key = callback.getVerificationKey(new VerificationKeyRequest(hints, retry, key));
            if (key == null || key.getError() != 0) {
                return 3;
            }
            if (message.verify(key.getBundle())) {
                return 2;
            }
        }
    }

    @Override
    public int read() throws IOException {
        return data.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return data.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        data.close();
    }

    /** 1 not signed, 2 good, 3 bad or no key. */
    public int getVerificationResult() {
        return verificationResult;
    }

    /** 1 unprotected, 2 good, 3 bad. */
    public int getIntegrityResult() {
        return integrityResult;
    }
}
