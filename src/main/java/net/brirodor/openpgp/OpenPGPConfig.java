package net.brirodor.openpgp;

import net.brirodor.util.Logger;

/**
 * Initialization mechanism for the OpenPgp infrastructure.
 */
public final class OpenPGPConfig {
    /**
     * Static logger for this OpenPGPConfig class.
     */
    private static final Logger LOG = Logger.getLogger(OpenPGPConfig.class);

    /**
     * Stays null until the first isAvailable() call fetches the manager.
     */
    private OpenPgpManager installer; // lazy init

    /**
     * Obtains the current OpenPGPConfig instance
     *
     * @return the OpenPGPConfig
     */
    public static OpenPGPConfig getInstance() {
        // The holder class is initialised on the first call, so the instance is built then and
        // only once.
        return InstanceHolder.INSTANCE;
    }

    /**
     * Indicates whether OpenPGP support is available on this system, i.e. has been properly installed.
     *
     * @return true if the OpenPGP services are available, else false.
     */
    public synchronized boolean isAvailable() {
        // Only the first call fetches the manager and registers providers. Later calls just ask
        // the manager.
        if (installer == null) {
            synchronized (this) {
                installer = OpenPgpManager.getInstance();
            }
            try {
                // Providers are registered only if they are not already registered, so an earlier
                // registration is not repeated.
                if (!installer.areProvidersRegistered()) {
                    installer.registerProviders();
                }
            }
            catch (Throwable ex) {
                LOG.fatal("could not install OpenPGP security providers", ex);
            }
        }
        // The result comes from the manager, not from whether registration succeeded here.
        return installer.isAvailable();
    }

    /**
     * Private constructor.
     */
    private OpenPGPConfig() {
        // Private so that getInstance() is the only way to obtain an instance.
        super();
    }

    /*
     * Lazy-instantiated singleton.
     */
    private static final class InstanceHolder {
        public static final OpenPGPConfig INSTANCE = new OpenPGPConfig();
    }
}
