/*
 * Runs one SSH attempt through the service. On success it shows status R.string.ln and then starts
 * the VPN; on failure it calls stopTunnel instead. The status is set before startVpn is called.
 */
package unnamed;

import dev.rlb.vpn.bdnetpro.R;
import renz.javacodez.vpn.service.SSHTunnelService;

// Connects SSH off the main thread, then brings the VPN up or stops the tunnel
public class SshConnectTask implements Runnable {
    private final SSHTunnelService service;

    public SshConnectTask(SSHTunnelService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.connectSsh()) {
            service.showStatus(R.string.ln);
            service.startVpn();
        } else {
            service.stopTunnel();
        }
    }
}
