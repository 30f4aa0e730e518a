/*
 * Runs the screen and the service together through AppLauncher and checks what a click leaves
 * behind. After disconnect it checks the service's status id and the connect item's summary. After
 * connect it checks the settings the service read.
 */
package renz.javacodez.vpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dev.rlb.vpn.bdnetpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renz.javacodez.vpn.AppLauncher;
import unnamed.TunnelSettings;

@RunWith(RobolectricTestRunner.class)
public class IZPHVPNMainTest {
    private final AppLauncher app = new AppLauncher();

    @Test
    public void disconnectStopsTheServiceAndShowsItsStatus() {
        app.startApp();
        app.click("disconnect");
        // The same text reaching the summary shows that the status went through the listener
        // registered on bind.
        assertEquals(R.string.lp, app.service.statusResId);
        assertEquals(app.activity.getString(R.string.lp), app.activity.findPreference("connect").getSummary());
    }

    @Test
    public void typedSettingsReachTheServiceOnConnect() {
        app.startApp();
        // These match AppLauncher.SETTINGS index by index, from server_host through proxy_port.
        String[] values = {"ssh.example.org", "22", "443", "user", "secret", "3", "true", "cdn", "3128"};
        for (int i = 0; i < values.length; i++) app.type(AppLauncher.SETTINGS[i], values[i]);
        // connect stops at the hidden wake lock service name, after the settings are read
        assertThrows(NullPointerException.class, () -> app.click("connect"));
        assertEquals("ssh.example.org", app.service.host);
        assertEquals(443, app.service.port); // tunnel type 3 takes the alternate port
        assertEquals("user", app.service.username);
        assertEquals("secret", app.service.password);
        TunnelSettings settings = app.service.settings;
        // The stored server port is unchanged; only the port the service chose differs.
        assertEquals(22, settings.getServerPort());
        assertEquals(3, settings.getTunnelType());
        assertTrue(settings.isHostPrefixEnabled());
        assertEquals("cdn", settings.getHostPrefix());
        // proxyPort is assigned in the TunnelSettings constructor, so this holds only if that
        // instance was built after the values were typed.
        assertEquals(3128, TunnelSettings.proxyPort);
    }
}
