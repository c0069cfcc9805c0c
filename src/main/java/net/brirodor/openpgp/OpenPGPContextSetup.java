package net.brirodor.openpgp;

import net.brirodor.util.Assignable;
import net.brirodor.util.Duplicatable;
import net.brirodor.util.DuplicateTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.HashTool;
import net.brirodor.util.Logger;
import net.brirodor.util.ReplacementMapper;
import net.brirodor.util.ReplacementMapperConfig;
import net.brirodor.util.ReplacementMapperVariable;

/**
 * Helper class that provides configuration data for an OpenPGP based security context.
 */
public final class OpenPGPContextSetup implements Assignable<OpenPGPContextSetup>, Duplicatable<OpenPGPContextSetup> {
    /**
     * Variable name prefix for external options.
     */
    public static final String VAR_NAME_PREFIX = "OpenPGP.";

    /**
     * variable for ascii output option
     */
    public static final String VAR_ASCII_OUTPUT = VAR_NAME_PREFIX + "ascii-output";

    /**
     * variable for clear sign option
     */
    public static final String VAR_CLEAR_SIGN = VAR_NAME_PREFIX + "clear-sign";

    /**
     * variable for compression option
     */
    public static final String VAR_COMPRESS = VAR_NAME_PREFIX + "compress";

    /**
     * variable for old packet format option
     */
    public static final String VAR_OLD_FORMAT = VAR_NAME_PREFIX + "old-format";

    /**
     * variable for sender key id
     */
    public static final String VAR_SIGN_WITH = VAR_NAME_PREFIX + "sign-with";

    /**
     * variable for token list of recipient key ids
     */
    public static final String VAR_ENCRYPT_TO = VAR_NAME_PREFIX + "encrypt-to";

    /**
     * variable for key file name/path
     */
    public static final String VAR_PRIVATE_KEY = VAR_NAME_PREFIX + "private-key";

    /**
     * variable for public key ring file name/path
     */
    public static final String VAR_PUBLIC_KEYRING = VAR_NAME_PREFIX + "public-keyring";

    /**
     * variable for private key ring file name/path
     */
    public static final String VAR_PRIVATE_KEYRING = VAR_NAME_PREFIX + "private-keyring";

    /**
     * variable for password cache timeout
     */
    public static final String VAR_PWD_TIMEOUT = VAR_NAME_PREFIX + "password-timeout";

    /**
     * Static logger for this class.
     */
    private static final Logger LOG = Logger.getLogger(OpenPGPContextSetup.class);

    /**
     * create output in ASCII format true, else false (binary).
     */
    private boolean optionAsciiOutput;

    /**
     * create clear signatures.
     */
    private boolean optionClearSign;

    /**
     * create compressed output.
     */
    private boolean optionCompress = true;

    /**
     * create output in old packet format.
     */
    private boolean optionOldFormat;

    /**
     * id of the key to determine the signing identity
     */
    private String senderKeyId;

    /**
     * all recipients, separated by comma
     */
    private String recipients;

    /**
     * the file name of the public key ring file.
     */
    private String publicKeyRingFileName;

    /**
     * Normalised by its setter: blank or whitespace-only names are stored as null.
     */
    private String privateKeyRingFileName;

    /**
     * Normalised by its setter: blank or whitespace-only names are stored as null.
     */
    private String keyFileName;

    /**
     * timeout for the password cache.
     */
    private int passwordCacheTimeout;

    /**
     * Defaults are compression on, every other option off, all names and ids null, and a timeout
     * of 0.
     */
    public OpenPGPContextSetup() {
        super();
    }

    /**
     * Copies every field from source. A null source throws NullPointerException.
     */
    public OpenPGPContextSetup(OpenPGPContextSetup source) {
        super();
        copyFrom(source);
    }

    @Override
    public OpenPGPContextSetup duplicate() {
        return DuplicateTool.checkDuplicated(this, new OpenPGPContextSetup(this));
    }

    @Override
    public final void assign(OpenPGPContextSetup other) {
        // A null argument throws NullPointerException here.
        if (getClass() != other.getClass()) {
            throw new ClassCastException("cannot assign " + other.getClass() + " to " + getClass());
        }
        // Assigning an object to itself is skipped.
        if (other != this) {
            doAssign(other);
        }
    }

    protected void doAssign(Object other) {
        copyFrom((OpenPGPContextSetup)other);
    }

    /**
     * @return the optionAsciiOutput
     */
    public final boolean isOptionAsciiOutput() {
        return optionAsciiOutput;
    }

    /**
     * @param optionAsciiOutput the optionAsciiOutput to set
     */
    public final void setOptionAsciiOutput(boolean optionAsciiOutput) {
        this.optionAsciiOutput = optionAsciiOutput;
    }

    /**
     * @return the optionClearSign
     */
    public final boolean isOptionClearSign() {
        return optionClearSign;
    }

    /**
     * @param optionClearSign the optionClearSign to set
     */
    public final void setOptionClearSign(boolean optionClearSign) {
        this.optionClearSign = optionClearSign;
    }

    /**
     * @return the optionCompress
     */
    public final boolean isOptionCompress() {
        return optionCompress;
    }

    /**
     * @param optionCompress the optionCompress to set
     */
    public final void setOptionCompress(boolean optionCompress) {
        this.optionCompress = optionCompress;
    }

    /**
     * @return the optionOldFormat
     */
    public final boolean isOptionOldFormat() {
        return optionOldFormat;
    }

    /**
     * @param optionOldFormat the optionOldFormat to set
     */
    public final void setOptionOldFormat(boolean optionOldFormat) {
        this.optionOldFormat = optionOldFormat;
    }

    /**
     * @return the senderKeyId
     */
    public final String getSenderKeyId() {
        return senderKeyId;
    }

    /**
     * @param keyId the senderKeyId to set
     */
    public void setSenderKeyId(String keyId) {
        // Leading and trailing whitespace is trimmed. A blank id is stored as null.
        senderKeyId = normalize(keyId);
    }

    /**
     * @return the recipientKeyIds
     */
    public final String getRecipients() {
        return recipients;
    }

    /**
     * sets all recipients, separated by comma
     *
     * @param recipients the recipientKeyIds to set
     */
    public final void setRecipients(String recipients) {
        // Stores the list in a standard form. For example, " a ,, b " becomes "a, b". A null or
        // blank list gives an empty string, not null.
        this.recipients = joinKeyIds(splitKeyIds(recipients));
    }

    /**
     * Trims each id, skips null and blank ones, and joins the rest with ", ". A null array gives
     * an empty string.
     */
    private static String joinKeyIds(String[] recipientKeyIds) {
        StringBuilder result = new StringBuilder();
        if (recipientKeyIds != null) {
            for (int k = 0; k < recipientKeyIds.length; k++) {
                String keyId = normalize(recipientKeyIds[k]);
                if (keyId != null) {
                    if (result.length() > 0) {
                        result.append(", ");
                    }
                    result.append(keyId);
                }
            }
        }
        return result.toString();
    }

    /**
     * Splits on commas, trims each part and drops empty parts. For example, " a, ,b" becomes ["a",
     * "b"]. Returns null, not an empty array, for a null input or when no id is left.
     */
    private static String[] splitKeyIds(String list) {
        if (list == null) {
            return null;
        }
        // String.split drops trailing empty parts. Leading and inner empty parts are removed later
        // by normalize().
        String[] flattened = list.split(",");
        int countKeys = 0;

        // The first pass only counts usable ids so that the result array can be sized exactly.
        for (int f = 0; f < flattened.length; f++) {
            flattened[f] = normalize(flattened[f]);
            if (flattened[f] != null) {
                countKeys++;
            }
        }

        String[] keyId = null;
        if (countKeys > 0) {
            keyId = new String[countKeys];
            int copied = 0;
            for (int s = 0; s < flattened.length; s++) {
                if (flattened[s] != null) {
                    keyId[copied++] = flattened[s];
                }
            }
        }

        return keyId;
    }

    /**
     * Returns a new array on every call, or null when there are no recipients.
     */
    public final String[] getRecipientKeyIds() {
        return splitKeyIds(this.recipients);
    }

    /**
     * Any null or blank entries in the array are dropped.
     */
    public void setRecipientKeyIds(String[] recipientKeyIds) {
        recipients = joinKeyIds(recipientKeyIds);
    }

    /**
     * Obtains the name of the key file.
     */
    public String getKeyFileName() {
        return keyFileName;
    }

    /**
     * Sets the name of the key file.
     */
    public void setKeyFileName(String filename) {
        keyFileName = normalize(filename);
    }

    /**
     * Obtains the name of the public key ring file.
     */
    public String getPublicKeyRingFileName() {
        return publicKeyRingFileName;
    }

    /**
     * Sets the name of the public key ring file.
     */
    public void setPublicKeyRingFileName(String filename) {
        publicKeyRingFileName = normalize(filename);
    }

    /**
     * @return the privateKeyRingFileName
     */
    public String getPrivateKeyRingFileName() {
        return privateKeyRingFileName;
    }

    /**
     * @param privateKeyRingFileName the privateKeyRingFileName to set
     */
    public void setPrivateKeyRingFileName(String privateKeyRingFileName) {
        this.privateKeyRingFileName = normalize(privateKeyRingFileName);
    }

    /**
     * Trims whitespace and maps an empty result to null. All string setters rely on this, so blank
     * input never gets stored.
     */
    private static String normalize(String text) {
        text = (text == null ? null : text.trim());
        return ((text != null) && (text.length() > 0)) ? text : null;
    }

    /**
     * Obtains the password cache timeout.
     *
     * @return the timeout.
     */
    public final int getPasswordCacheTimeout() {
        return passwordCacheTimeout;
    }

    /**
     * Sets the password cache timeout.
     *
     * @param timeout the timeout.
     */
    public final void setPasswordCacheTimeout(int timeout) {
        // No range check is made. Zero and negative values are stored as given.
        if (this.passwordCacheTimeout != timeout) {
            this.passwordCacheTimeout = timeout;
        }
    }

    /**
     * Loads option settings from corresponding variables.
     *
     * @param replacementMapper the replacementMapper that should be used for retrieving values
     */
    public final void loadFromVariables(ReplacementMapper replacementMapper) {
        // Does nothing if the mapper is null. Only variables that are present overwrite fields;
        // missing ones keep their current values.
        if (replacementMapper != null) {
            if (replacementMapper.containsVariable(VAR_ASCII_OUTPUT)) {
                // Only the exact, case-sensitive string "true" turns an option on. "TRUE", "yes",
                // null and anything else turn it off.
                setOptionAsciiOutput("true".equals(replacementMapper.getVariable(VAR_ASCII_OUTPUT)));
            }
            if (replacementMapper.containsVariable(VAR_CLEAR_SIGN)) {
                setOptionClearSign("true".equals(replacementMapper.getVariable(VAR_CLEAR_SIGN)));
            }
            if (replacementMapper.containsVariable(VAR_COMPRESS)) {
                setOptionCompress("true".equals(replacementMapper.getVariable(VAR_COMPRESS)));
            }
            if (replacementMapper.containsVariable(VAR_OLD_FORMAT)) {
                setOptionOldFormat("true".equals(replacementMapper.getVariable(VAR_OLD_FORMAT)));
            }
            if (replacementMapper.containsVariable(VAR_SIGN_WITH)) {
                setSenderKeyId(replacementMapper.getVariable(VAR_SIGN_WITH));
            }
            if (replacementMapper.containsVariable(VAR_ENCRYPT_TO)) {
                setRecipients(replacementMapper.getVariable(VAR_ENCRYPT_TO));
            }
            if (replacementMapper.containsVariable(VAR_PRIVATE_KEY)) {
                setKeyFileName(replacementMapper.getVariable(VAR_PRIVATE_KEY));
            }
            if (replacementMapper.containsVariable(VAR_PUBLIC_KEYRING)) {
                setPublicKeyRingFileName(replacementMapper.getVariable(VAR_PUBLIC_KEYRING));
            }
            if (replacementMapper.containsVariable(VAR_PRIVATE_KEYRING)) {
                setPrivateKeyRingFileName(replacementMapper.getVariable(VAR_PRIVATE_KEYRING));
            }
            if (replacementMapper.containsVariable(VAR_PWD_TIMEOUT)) {
                try {
                    // Integer.parseInt throws NumberFormatException for null or non-numeric text.
                    // That is logged, and the old timeout is kept.
                    setPasswordCacheTimeout(Integer.parseInt(replacementMapper.getVariable(VAR_PWD_TIMEOUT)));
                }
                catch (NumberFormatException ex) {
                    LOG.warn("ignoring invalid password timeout variable", ex);
                }
            }
        }
    }

    /**
     * Loads option settings from corresponding variables.
     *
     * @param replacementMapper the replacementMapper that should be used for retrieving values
     * @param expand the eventual variable references should be resolved
     */
    public final void loadFromVariables(ReplacementMapper replacementMapper, boolean expand) {
        // Values are loaded before expansion, so expansion works on the values just loaded.
        this.loadFromVariables(replacementMapper);
        if (expand) {
            expandVariables(replacementMapper);
        }
    }

    /**
     * Resolves variable references in the option settings.
     *
     * @param replacementMapper the replacementMapper that should be used for resolving values
     */
    public final void expandVariables(ReplacementMapper replacementMapper) {
        // Does nothing if the mapper is null. Each field is passed in as its current value and
        // re-set from the result. String fields are normalised again by their setters.
        if (replacementMapper != null) {
            // The boolean is rebuilt from the returned text, so any result other than exactly
            // "true" turns the option off.
            setOptionAsciiOutput("true".equals(replacementMapper.expandVariable(VAR_ASCII_OUTPUT,
                "" + optionAsciiOutput)));
            setOptionClearSign("true".equals(replacementMapper.expandVariable(VAR_CLEAR_SIGN,
                "" + optionClearSign)));
            setOptionCompress("true"
                .equals(replacementMapper.expandVariable(VAR_COMPRESS, "" + optionCompress)));
            setOptionOldFormat("true"
                .equals(replacementMapper.expandVariable(VAR_OLD_FORMAT, "" + optionOldFormat)));

            setSenderKeyId(replacementMapper.expandVariable(VAR_SIGN_WITH, senderKeyId));
            setRecipients(replacementMapper.expandVariable(VAR_ENCRYPT_TO, recipients));
            setKeyFileName(replacementMapper.expandVariable(VAR_PRIVATE_KEY, keyFileName));
            setPublicKeyRingFileName(replacementMapper.expandVariable(VAR_PUBLIC_KEYRING,
                publicKeyRingFileName));
            setPrivateKeyRingFileName(replacementMapper.expandVariable(VAR_PRIVATE_KEYRING,
                privateKeyRingFileName));

            // The timeout is only expanded when its variable exists; otherwise the current value
            // stays.
            if (replacementMapper.containsVariable(VAR_PWD_TIMEOUT)) {
                try {
                    setPasswordCacheTimeout(Integer.parseInt(replacementMapper.expandVariable(
                        VAR_PWD_TIMEOUT, "" + passwordCacheTimeout)));
                }
                catch (NumberFormatException ex) {
                    LOG.warn("ignoring invalid password timeout variable", ex);
                }
            }
        }
    }

    /**
     * Stores option settings into corresponding variables.
     *
     * @param replacementMapper the replacementMapper that receives the values
     */
    public final void saveToVariables(ReplacementMapper replacementMapper) {
        // Same as calling with no config, so no variable definitions are added.
        saveToVariables(replacementMapper, null);
    }

    /**
     * Stores option settings into corresponding variables.
     *
     * @param replacementMapper the replacementMapper that receives the values
     * @param config optional configuration that receives missing variable definitions
     */
    public final void saveToVariables(ReplacementMapper replacementMapper, ReplacementMapperConfig config) {
        // Writes all ten variables. Booleans are written as "true" or "false", the timeout in
        // decimal, and null strings as empty strings. Loading them back gives the same values,
        // because an empty id or name normalises to null again.
        if (replacementMapper != null) {
            saveVariable(replacementMapper, config, VAR_ASCII_OUTPUT, "" + isOptionAsciiOutput());
            saveVariable(replacementMapper, config, VAR_CLEAR_SIGN, "" + isOptionClearSign());
            saveVariable(replacementMapper, config, VAR_COMPRESS, "" + isOptionCompress());
            saveVariable(replacementMapper, config, VAR_OLD_FORMAT, "" + isOptionOldFormat());

            saveVariable(replacementMapper, config, VAR_SIGN_WITH, getSenderKeyId());
            saveVariable(replacementMapper, config, VAR_ENCRYPT_TO, getRecipients());
            saveVariable(replacementMapper, config, VAR_PRIVATE_KEY, getKeyFileName());
            saveVariable(replacementMapper, config, VAR_PUBLIC_KEYRING, getPublicKeyRingFileName());
            saveVariable(replacementMapper, config, VAR_PRIVATE_KEYRING, getPrivateKeyRingFileName());
            saveVariable(replacementMapper, config, VAR_PWD_TIMEOUT, "" + getPasswordCacheTimeout());

            // Sorting runs once, after all additions.
            if (config != null) {
                config.sort();
            }
        }
    }

    private void saveVariable(ReplacementMapper replacementMapper, ReplacementMapperConfig config, String name,
        String value) {
        if (replacementMapper != null) {
            // Null becomes an empty string, so the mapper never receives null.
            value = (value == null ? "" : value);

            // Checked before setVariable() below. Once the variable is set, the mapper would
            // always contain it and the config would never get a definition. The config gets only
            // variables that neither the mapper nor the config already defines.
            if ((config != null) && !replacementMapper.containsVariable(name)
                && (config.getVariable(name) == null)) {
                config.addVariable(new ReplacementMapperVariable(name, value));
            }
            replacementMapper.setVariable(name, value);
        }
    }

    @Override
    public final boolean equals(Object other) {
        // Equal only to an object of exactly the same class whose ten fields are all equal.
        return (other == this)
            || ((other != null) && (getClass() == other.getClass()) && isEqual(other));
    }

    protected boolean isEqual(Object other) {
        OpenPGPContextSetup setup = (OpenPGPContextSetup)other;
        return (EqualTool.equals(optionAsciiOutput, setup.optionAsciiOutput) //
            && EqualTool.equals(optionClearSign, setup.optionClearSign) //
            && EqualTool.equals(optionCompress, setup.optionCompress) //
            && EqualTool.equals(optionOldFormat, setup.optionOldFormat) //
            && EqualTool.equals(senderKeyId, setup.senderKeyId) //
            && EqualTool.equals(recipients, setup.recipients) //
            && EqualTool.equals(keyFileName, setup.keyFileName) //
            && EqualTool.equals(publicKeyRingFileName, setup.publicKeyRingFileName) //
            && EqualTool.equals(privateKeyRingFileName, setup.privateKeyRingFileName) //
        && EqualTool.equals(passwordCacheTimeout, setup.passwordCacheTimeout));
    }

    @Override
    public final int hashCode() {
        // The hash mixes in the class and the same ten fields that equals() compares, so equal
        // objects get equal hashes.
        return HashTool.combine(getClass().hashCode(), computeHashCode());
    }

    protected int computeHashCode() {
        return HashTool.combine(new int[] { //
            HashTool.compute(optionAsciiOutput), //
            HashTool.compute(optionClearSign), //
            HashTool.compute(optionCompress), //
            HashTool.compute(optionOldFormat), //
            HashTool.compute(senderKeyId), //
            HashTool.compute(recipients), //
            HashTool.compute(keyFileName), //
            HashTool.compute(publicKeyRingFileName), //
            HashTool.compute(privateKeyRingFileName), //
            HashTool.compute(passwordCacheTimeout) //
        });
    }

    /**
     * Copies all ten fields one by one. Strings are immutable, so sharing them between both
     * objects is enough. No listener is notified.
     */
    private void copyFrom(OpenPGPContextSetup source) {
        optionAsciiOutput = source.optionAsciiOutput;
        optionClearSign = source.optionClearSign;
        optionCompress = source.optionCompress;
        optionOldFormat = source.optionOldFormat;
        senderKeyId = source.senderKeyId;
        // CHECKSTYLE:OFF
        recipients = source.recipients;
        keyFileName = source.keyFileName;
        publicKeyRingFileName = source.publicKeyRingFileName;
        privateKeyRingFileName = source.privateKeyRingFileName;
        passwordCacheTimeout = source.passwordCacheTimeout;
        // CHECKSTYLE:ON
    }
}
