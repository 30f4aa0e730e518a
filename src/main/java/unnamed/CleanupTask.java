/*
 * Takes down the tunnel parts held on SSHTunnelService in a fixed order: tun2socks first, then the
 * DNS forwarder, then the VPN interface. Each field is read, set to null on the service and only
 * then stopped, so a second run finds nulls and does nothing.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import renz.javacodez.vpn.service.SSHTunnelService;

// Takes the VPN down: tun2socks, the DNS forwarder and the interface
public class CleanupTask implements Runnable {
    private final SSHTunnelService service;

    public CleanupTask(SSHTunnelService service) {
        this.service = service;
    }

    @Override
    public void run() {
        TunnelThread tunnelThread = service.tunnelThread;
        service.tunnelThread = null;
        if (tunnelThread != null) tunnelThread.stopTunnel();
        DnsServer dnsServer = service.dnsServer;
        service.dnsServer = null;
        if (dnsServer != null) dnsServer.stop();
        ParcelFileDescriptor vpnInterface = service.vpnInterface;
        service.vpnInterface = null;
        try {
            // A failed close is dropped, and the field is null either way.
            if (vpnInterface != null) vpnInterface.close();
        } catch (IOException ignored) {
        }
    }
}
