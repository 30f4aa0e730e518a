/*
 * Tests pieces of SSHTunnelService one at a time against a service created by Robolectric: the log
 * queue on the main looper, the SSH callbacks, teardown by CleanupTask, the reconnect loop, wake
 * lock release and which binder a bind gets. Most tests read or set service fields directly and
 * idle the main looper to run what the service posted.
 */
package renz.javacodez.vpn.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.CleanupTask;
import unnamed.DnsServer;
import unnamed.TunnelStateListener;
import unnamed.TunnelThread;

@RunWith(RobolectricTestRunner.class)
public class SSHTunnelServiceTest {
    private final SSHTunnelService service = Robolectric.buildService(SSHTunnelService.class).create().get();

    @Test
    public void logMessagesLandOnTheMainLooperAndTheLogIsClearedAt500() {
        service.logMessage("first");
        // logMessage only posts, so the entry appears after the looper runs.
        assertTrue(service.logEntries.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first", service.logEntries.getFirst().message);
        // With the first line this makes 499 entries, one short of the point where the log is
        // cleared.
        for (int i = 1; i < 499; i++) service.logMessage("line " + i);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(499, service.logEntries.size());
        service.logMessage("500th");
        shadowOf(Looper.getMainLooper()).idle();
        // The 500th message leaves the list empty, so that line itself is not kept either.
        assertTrue(service.logEntries.isEmpty());
    }

    @Test
    public void sshCallbacks() {
        service.password = "secret";
        // The answer to the "One-time code:" prompt is a single null, not the stored password.
        assertArrayEquals(new String[1], service.replyToChallenge("", "", 1, new String[]{"One-time code:"}, new boolean[1]));
        // The host key is accepted.
        assertTrue(service.verifyServerHostKey("host", 22, "ssh-rsa", new byte[]{1, 2, 3}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, service.logEntries.size()); // hex, bubblebabble and old fingerprints
    }

    @Test
    public void cleanupEndsTun2socksAndClearsTheVpnParts() throws Exception {
        // /dev/null gives a real descriptor for TunnelThread to pass to start.
        service.vpnInterface = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY);
        TunnelThread tunnel = new TunnelThread(service, service.vpnInterface, 1450, "10.0.4.2", "255.255.255.0",
                "127.0.0.1:1080", "127.0.0.1:7300", "10.0.4.1:8091", true);
        tunnel.listener = new TunnelStateListener(service);
        service.tunnelThread = tunnel;
        tunnel.start();
        // No servers and port 0 give a bound socket that forwards nothing, which is enough to
        // check that stop ends its loop.
        service.dnsServer = new DnsServer(service, new String[0], 53, "127.0.0.1", 0);
        service.dnsServer.start();
        new CleanupTask(service).run();
        // The join is bounded, so a tun2socks that never returns fails the assert instead of
        // hanging the test.
        tunnel.join(10000);
        assertFalse(tunnel.isAlive());
        assertNull(service.tunnelThread);
        assertNull(service.dnsServer);
        assertNull(service.vpnInterface);
        // The DNS loop ending writes no log line, because its socket is already closed when
        // receive throws, so exactly one entry is expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.logEntries.size()); // the listener logged tun2socks' end
    }

    @Test
    public void reconnectTriesAgainAfterAFailedAttempt() {
        // A one-element array lets the anonymous handler keep a count.
        int[] statuses = {0};
        // Overriding sendMessageAtTime catches every message the service sends through this
        // handler, and none is delivered.
        service.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // each attempt sends two statuses, the second after connectSsh clears stopRequested
                if (msg.what == 1 && ++statuses[0] == 4) SSHTunnelService.stopRequested = true;
                // Returning true reports the message as queued, though it never is.
                return true;
            }
        };
        // stopRequested is static, so it is reset here in case another test left it set.
        SSHTunnelService.stopRequested = false;
        service.reconnectLoop(); // with no settings each attempt fails
        // Four means the loop stopped after its second attempt and sent no fifth status.
        assertEquals(4, statuses[0]);
    }

    @Test
    public void shutdownReleasesTheWakeLock() {
        PowerManager power = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        service.wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
        service.wakeLock.acquire();
        // shutdown must release a lock that is held.
        service.shutdown();
        assertFalse(service.wakeLock.isHeld());
    }

    @Test
    public void theSystemBindGetsTheVpnServiceBinder() {
        // A bind with VpnService.SERVICE_INTERFACE must not get the LocalBinder that IZPHVPNMain
        // casts to.
        assertFalse(service.onBind(new Intent(VpnService.SERVICE_INTERFACE)) instanceof SSHTunnelService.LocalBinder);
    }
}
