package net.brirodor.openpgp;

/**
 * Listener for modifications of OpenPGP context information.
 */
public interface OpenPGPContextListener {
    /**
     * Indicates that the OpenPGP context has been modified.
     *
     * @param event the modification event
     */
    public void contextModified(OpenPGPContextEvent event);
}
