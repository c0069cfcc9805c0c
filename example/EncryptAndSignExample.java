/*
 * Runs an encrypt-and-sign round trip from the command line and holds every intermediate result in
 * memory. A sender context encrypts the input file to the recipient and signs it into a buffer. A
 * second context, holding the recipient's secret key, then decrypts and verifies that buffer. Both
 * contexts read the same public key ring, and the recipient's alias, taken from its key file,
 * links the two sides. At the end it prints the decoded status and whether the recovered bytes
 * match the input.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import net.brirodor.openpgp.OpenPGPContext;
import net.brirodor.openpgp.OpenPGPKey;
import net.brirodor.openpgp.OpenPGPTool;
import net.brirodor.util.Password;

/**
 * Encrypts and signs a file as the sender, then decrypts and verifies it as the recipient.
 *
 * <p>Arguments: senderSecretKey senderPassphrase recipientSecretKey recipientPassphrase
 * publicKeyRing inputFile</p>
 */
public final class EncryptAndSignExample {
    public static void main(String[] args) throws Exception {
        // Arguments 1 and 3, the passphrases, are read only where each context is given its
        // password.
        String senderKey = args[0];
        String recipientKey = args[2];
        String publicKeyRing = args[4];
        // The whole input file is kept so it can be compared byte for byte with the decrypted
        // result at the end.
        byte[] input = Files.readAllBytes(Paths.get(args[5]));

        // The recipient key is loaded here only to print it and to learn its alias; the receiver
        // context reads the same file again below.
        OpenPGPKey recipient = OpenPGPTool.loadKey(new FileInputStream(recipientKey), recipientKey);
        recipient.dump();

        // as the sender: encrypt to the recipient's alias and sign
        OpenPGPContext sender = new OpenPGPContext();
        sender.setKey(new FileInputStream(senderKey), senderKey);
        sender.setPublicKeyRing(new FileInputStream(publicKeyRing), publicKeyRing);
        // Recipients are named by alias, so this one must match an entry in the public key ring.
        sender.setRecipients(new String[] { recipient.getAlias() });
        sender.setPerformEncryption(true);
        sender.setPerformSign(true);
        sender.setPassword(new Password(args[1].toCharArray()));
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        sender.encryptAndOrSign(new ByteArrayInputStream(input), message);

        // as the recipient: decrypt and verify
        OpenPGPContext receiver = new OpenPGPContext();
        receiver.setKey(new FileInputStream(recipientKey), recipientKey);
        receiver.setPublicKeyRing(new FileInputStream(publicKeyRing), publicKeyRing);
        receiver.setPerformDecryption(true);
        receiver.setPerformVerification(true);
        receiver.setPassword(new Password(args[3].toCharArray()));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The two nulls pass no detached signature stream and no name for it.
        int status = receiver.decryptAndOrVerify(new ByteArrayInputStream(message.toByteArray()), output, null, null);

        System.out.println("Status: " + OpenPGPContext.getStatusDebugMessage(status));
        System.out.println("Data equal: " + Arrays.equals(input, output.toByteArray()));
    }
}
