package com.garmeren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest {

    @Test
    public void theSignedInStateOutlivesARestartButTheBackendComesFromTheSettings() {
        AppConfiguration config = AppConfiguration.get();
        assertEquals("localhost:8080", config.getApiDomain());
        // A backend chosen at run time; the restart below must not keep it.
        config.useBackend("localhost:5555");
        config.ACCOUNT_ID = 7L;
        config.PROFILE_ID = 70L;
        config.GID = 3;
        // Set and saved, but it has to come back null after init.
        config.pvk = "private";
        AppConfiguration.save();
        // Taken after save, to check that the same UDID survives the restart.
        String udid = config.UDID;

        // the next start of the app reads the settings and the saved state again
        AppConfiguration.init(RuntimeEnvironment.getApplication());
        AppConfiguration again = AppConfiguration.get();
        assertEquals(Long.valueOf(7), again.ACCOUNT_ID);
        assertEquals(Long.valueOf(70), again.PROFILE_ID);
        assertEquals(Integer.valueOf(3), again.GID);
        assertEquals(udid, again.UDID);
        assertNull(again.pvk);
        assertEquals("localhost:8080", again.getApiDomain());
        // The s3 endpoint follows the settings' domain, not the one given to useBackend.
        assertEquals("http://localhost:8080/s3", again.s3Endpoint);
    }
}
