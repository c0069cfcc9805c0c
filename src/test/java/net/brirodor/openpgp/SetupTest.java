/*
 * Checks that VersionInfo prints its constants, and that OpenPGPContext can only be built while
 * OpenPgpManager has its security providers registered.
 */
package net.brirodor.openpgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SetupTest {
    @Test
    void versionInfoPrintsItsConstants() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is redirected into a buffer and put back in finally, so later tests still
        // print normally even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            VersionInfo.main(new String[0]);
        }
        finally {
            System.setOut(stdout);
        }
        String printed = out.toString();
        for (String value : new String[] { VersionInfo.COMPANY, "0.16.645", "alpha", VersionInfo.CREATED }) {
            assertTrue(printed.contains(value), printed);
        }
    }

    @Test
    void availableOnlyWithTheProvidersRegistered() throws Exception {
        assertTrue(OpenPGPConfig.getInstance().isAvailable());
        OpenPgpManager manager = OpenPgpManager.getInstance();
        manager.unregisterProviders();
        try {
            assertThrows(ConfigCryptixSetupException.class, OpenPGPContext::new);
        }
        finally {
            manager.registerProviders();
        }
        assertTrue(OpenPGPConfig.getInstance().isAvailable());
    }
}
