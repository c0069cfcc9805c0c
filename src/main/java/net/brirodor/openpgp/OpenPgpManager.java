/*
 * Keeps one shared manager that registers the Cryptix crypto and OpenPGP providers with the JCE
 * `Security` registry. It then checks whether strong encryption works by encrypting a short
 * message to a key bundle loaded from a resource. `registerProviders` must run before
 * `isAvailable` can return true, because it creates the provider objects and records the test
 * result. `unregisterProviders` removes both providers and clears the references, so a later
 * registration builds fresh instances.
 */
package net.brirodor.openpgp;

import cryptix.jce.provider.CryptixCrypto;
import cryptix.message.EncryptedMessageBuilder;
import cryptix.message.KeyBundleMessage;
import cryptix.message.LiteralMessageBuilder;
import cryptix.message.Message;
import cryptix.message.MessageFactory;
import cryptix.openpgp.provider.CryptixOpenPGP;
import cryptix.pki.KeyBundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;

import net.brirodor.util.Logger;

final class OpenPgpManager {

  public static final String openPgpName = "OpenPGP";
  public static final String openPgpV3Name = "OpenPGP/V3";
  public static final String openPgpKeyRingName = "OpenPGP/KeyRing";

  private static final Logger log = Logger.getLogger(OpenPGPConfig.class);

  /**
   * The JVM initializes the holder class once, on the first call, so the instance is created
   * lazily without explicit locking.
   */
  static OpenPgpManager getInstance() { return InstanceHolder.INSTANCE; }

  /**
   * Returns false after `unregisterProviders`, or if a provider with either name has since been
   * removed from `Security`.
   */
  public boolean areProvidersRegistered() {
    if (cryptixCryptoProvider == null
     || cryptixOpenPgpProvider == null)
      return false;
    else
      return (Security.getProvider(cryptixCryptoProvider.getName()) != null
           && Security.getProvider(cryptixOpenPgpProvider.getName()) != null);
  }

  public boolean isAvailable() {
     return (unlimitedStrength && areProvidersRegistered());
  }

  /**
   * Adds each provider only when none with its name is registered, so repeated calls do not
   * duplicate entries. The strength test runs on every call, after registration, because it looks
   * up OpenPGP engines by name.
   */
  synchronized void registerProviders() {
    if (cryptixCryptoProvider == null) {
      cryptixCryptoProvider = new CryptixCrypto();
    }
    if (cryptixOpenPgpProvider == null) {
      cryptixOpenPgpProvider = new CryptixOpenPGP();
    }
    if (Security.getProvider(cryptixCryptoProvider.getName()) == null) {
      Security.addProvider(cryptixCryptoProvider);
    }
    if (Security.getProvider(cryptixOpenPgpProvider.getName()) == null) {
      Security.addProvider(cryptixOpenPgpProvider);
    }
    unlimitedStrength = testUnlimitedStrength();
  }

  synchronized void unregisterProviders() {
    if (cryptixCryptoProvider != null) {
      Security.removeProvider(cryptixCryptoProvider.getName());
      cryptixCryptoProvider = null;
    }
    if (cryptixOpenPgpProvider != null) {
      Security.removeProvider(cryptixOpenPgpProvider.getName());
      cryptixOpenPgpProvider = null;
    }
  }

  private OpenPgpManager() { }

  private static final class InstanceHolder {
    public static final OpenPgpManager INSTANCE = new OpenPgpManager();
  }

  // Encrypts a test message to the bundled installation key to check that strong crypto is permitted.
  private static boolean testUnlimitedStrength() {
    boolean success = false;
    try {
      KeyBundle keyBundle = null;
      MessageFactory mFactory = MessageFactory.getInstance(openPgpName);
      Iterator mItr;
      // The messages are generated before the stream is closed, so iterating them afterwards does
      // not read from the stream.
      try (InputStream keyInput = OpenPGPConfig.class.getResourceAsStream(installationKeyResource)) {
        mItr = mFactory.generateMessages(keyInput).iterator();
      }
      while (mItr.hasNext()) {
        Object next = mItr.next();
        // Only the first key bundle found is used; if none is found, `keyBundle` stays null when
        // passed to `addRecipient`.
        if (next instanceof KeyBundleMessage) {
          keyBundle = ((KeyBundleMessage) next).getKeyBundle();
          break;
        }
      }
      LiteralMessageBuilder lmb = LiteralMessageBuilder.getInstance(openPgpName);
      lmb.init(testMessage);
      Message lm = lmb.build();
      EncryptedMessageBuilder emb = EncryptedMessageBuilder.getInstance(openPgpName);
      emb.init(lm);
      emb.addRecipient(keyBundle);
      // silence any output the provider writes to stderr during the test
      PrintStream oldErr = System.err;
      System.setErr(new PrintStream(new ByteArrayOutputStream()));
      // The `finally` block puts the old stream back even when `build` throws.
      try {
        emb.build();
      }
      finally {
        System.setErr(oldErr);
      }
      // Reached only if every step above completed without throwing.
      success = true;
    }
    catch(Throwable t) {
      String msg = t.getMessage();
      if (msg == null) msg = t.toString();
      // 28 is the length of the "java.lang.RuntimeException: " prefix, which is stripped.
      if (msg.startsWith("java.lang.RuntimeException: ")) msg = msg.substring(28);
      // For example, a 75-character message becomes its first 56 characters plus " ...", 60 in
      // all.
      if (msg.length() > 60) msg = msg.substring(0,56) + " ...";
      log.fatal("Could not successfully test unrestricted strength cryptography:");
      // The stack trace is logged only when debug logging is enabled.
      if (log.isDebugEnabled()) log.fatal("\"" + msg + "\"", t);
      else log.fatal("\"" + msg + "\"");
      log.fatal("You probably need to download and install the 'Unlimited Strength");
      log.fatal("Jurisdiction Policy Files' from the Sun website.");
    }
    return success;
  }

  /**
   * Set only by `registerProviders`, so it is false until that method has run.
   */
  private boolean unlimitedStrength;

  private Provider cryptixCryptoProvider;
  private Provider cryptixOpenPgpProvider;

  private static final String installationKeyResource = "OpenPGPInstallation.key";
  /**
   * Encoded with the platform default charset.
   */
  private static final byte[] testMessage = "plain text message".getBytes();

}
