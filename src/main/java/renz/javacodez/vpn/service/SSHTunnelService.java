/*
 * Runs a VPN that carries device traffic over an SSH session. onStart reads TunnelSettings, takes
 * a wake lock and starts SshConnectTask on its own thread; connectSsh opens the SSH connection
 * through an HTTP proxy, authenticates and opens a SOCKS forwarder on local port 1080; startVpn
 * builds the tun interface and starts TunnelThread and DnsServer on it. Log lines and status
 * changes are posted as Messages to a Handler created in onCreate, and handleMessage keeps the
 * bounded log queue and the foreground notification. When the link drops, connectionLost either
 * shuts down or runs reconnectLoop, and the shared flags stopRequested, tunnelActive and
 * reconnecting decide whether work on other threads continues.
 */
package renz.javacodez.vpn.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import dev.rlb.vpn.bdnetpro.R;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import renz.javacodez.vpn.activities.IZPHVPNMain;

import unnamed.CidrAddress;
import unnamed.CleanupTask;
import unnamed.DnsServer;
import unnamed.EncodedStrings;
import unnamed.LogEntry;
import unnamed.NetworkSpace;
import unnamed.PortUtils;
import unnamed.SocketProtector;
import unnamed.SshConnectTask;
import unnamed.TunAddress;
import unnamed.TunnelSettings;
import unnamed.TunnelStateListener;
import unnamed.TunnelThread;

// ============================
// SSH Tunnel Service
// ============================
public class SSHTunnelService extends VpnService implements ServerHostKeyVerifier, InteractiveCallback,ConnectionMonitor, Handler.Callback {
    /**
     * Receives each status string resource id after handleMessage has processed it; it must be set
     * before the first status message, because handleMessage calls it without a null check.
     */
    public interface StatusListener {
        void onStatus(int type);
    }

    /**
     * Payload of what=1 handler messages; resId is the string resource shown as the notification
     * text and passed to StatusListener.
     */
    public class StatusMessage {
        public int resId;
    }

    /**
     * Replaced on every connectSsh call and closed by reconnectLoop and stopTunnel before any new
     * attempt.
     */
    public Connection connection;
    /**
     * Listens on local port 1080, the same port startVpn hands to TunnelThread as its SOCKS
     * server.
     */
    public DynamicPortForwarder socksForwarder = null;
    /**
     * Filled in onStart from TunnelSettings; connectSsh may overwrite host with the host prefix
     * form.
     */
    public String username, host, password;
    public int port;
    public TunnelSettings settings;
    /**
     * Touched only by handleMessage on the handler thread, so it needs no locking.
     */
    public ArrayDeque<LogEntry> logEntries = new ArrayDeque<>();
    public StatusListener statusListener;
    public NotificationManager notificationManager;
    public Notification.Builder notificationBuilder;
    public PowerManager.WakeLock wakeLock;
    public Handler handler;
    /**
     * Starts as R.string.lp, the same id that makes handleMessage drop the foreground
     * notification.
     */
    public int statusResId = R.string.lp;
    /**
     * Static and volatile because stopTunnel's helper thread writes it while reconnectLoop reads
     * it on another thread; connectSsh clears it so a previous stop does not block new attempts.
     */
    public static volatile boolean stopRequested = false;

    public Thread sshThread;
    /**
     * Set once connect returns; the authentication loop in connectSsh runs only while it is true.
     */
    public boolean tunnelActive = false;

    public ParcelFileDescriptor vpnInterface;
    public TunnelThread tunnelThread;
    public DnsServer dnsServer;

    static {
        EncodedStrings.get(7027282283826369972L);
        EncodedStrings.get(7027282378315650484L);
        EncodedStrings.get(7027282477099898292L);
        EncodedStrings.get(7027282537229440436L);
        EncodedStrings.get(7027282498574734772L);
        EncodedStrings.get(7027282588769047988L);
        EncodedStrings.get(7027282687553295796L);
        EncodedStrings.get(7027282648898590132L);
        stopRequested = false;
    }


    /**
     * Returns true only when connect, authentication and the port 1080 forwarder all succeed;
     * every failure is logged and yields false, which reconnectLoop treats as a failed attempt.
     */
    public boolean connectSsh() {
        try {
            stopRequested = false;
            showStatus(R.string.lo);
            logMessage(EncodedStrings.get(7027272946567468468L));
            logMessage(EncodedStrings.get(7027273118366160308L));
            int tunnelType = settings.getTunnelType();
            // Tunnel type 2 with the prefix enabled, or type 5 always, sets host to the prefix
            // plus a fixed suffix; it is assigned, not appended, so repeated calls give the same
            // host.
            if ((settings.isHostPrefixEnabled() && (tunnelType == 2)) || (tunnelType == 5))
                host = settings.getHostPrefix() + EncodedStrings.get(7027273148430931380L);
            connection = new Connection(host, port);
            // All SSH traffic goes through the HTTP proxy at TunnelSettings.proxyPort rather than
            // straight to host.
            HTTPProxyData proxyData = new HTTPProxyData(EncodedStrings.get(7027273268690015668L), TunnelSettings.proxyPort);
            connection.setProxyData(proxyData);
            connection.setCompression(true);
            connection.addConnectionMonitor(this);
            // Passes this service as the host key verifier, with 60000 ms for the TCP connect and
            // 60000 ms for key exchange.
            connection.connect(this, 60000, 60000);
            tunnelActive = true;
        } catch (Exception e) {
            logMessage(EncodedStrings.get(7027273225740342708L) + e.getMessage());
            return false;
        }
        try {
            // The i < 1 bound means one authenticate call and then a 1 s pause; an interrupt
            // during that sleep, as stopTunnel sends to sshThread, returns false.
            for (int i = 0; tunnelActive && (!connection.isAuthenticationComplete()) && (i < 1); i++) {
                authenticate();
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            return false;
        }
        // Checked again here because authenticate swallows its own exceptions and reports nothing
        // back.
        if (connection.isAuthenticationComplete()) {
            try {
                // If port 1080 cannot be bound the exception is logged and the attempt counts as
                // failed.
                socksForwarder = connection.createDynamicPortForwarder(1080);
                logMessage(EncodedStrings.get(7027283967453550004L));
                return true;
            } catch (Exception e) {
                logMessage(EncodedStrings.get(7027284023288124852L) + e.getMessage());
                Log.e(EncodedStrings.get(7027283997518321076L), EncodedStrings.get(7027284092007601588L), e);
                return false;
            }
        }
        return false;
    }

    /**
     * Builds and establishes the tun interface, then starts the packet and DNS threads on it; any
     * Throwable is rethrown unchanged through sneakyThrow, so callers see the original exception
     * type.
     */
    public final void startVpn() {
        try {
            settings = TunnelSettings.getInstance(this);
            int mtu = 1450;
            // The chosen port is shared by the TunnelThread address string and DnsServer, so both
            // refer to the same local endpoint.
            int localPort = PortUtils.findFreePort(8091, 10);
            // Supplies the interface address, its prefix length and the gateway passed to
            // TunnelThread.
            TunAddress local = new TunAddress(4);
            String vpnAddress = local.address;
            int prefixLength = local.getPrefixLength();
            String gatewayAddress = local.getGatewayAddress();
            Locale.setDefault(new Locale(EncodedStrings.get(7027272259372701108L)));
            Builder builder = new Builder();
            builder.setSession(getString(R.string.app));
            builder.addAddress(vpnAddress, prefixLength);
            builder.setMtu(mtu);
            builder.setConfigureIntent(buildMainIntent());
            NetworkSpace routes = new NetworkSpace();
            // Prefix length 0, so this route covers every address of its family.
            routes.routes.add(new NetworkSpace.Route(new CidrAddress(EncodedStrings.get(7027272246487799220L), 0), true));
            try {
                // Name resolution failure is ignored; the interface is then built without the
                // server's /32 entry.
                InetAddress addr = InetAddress.getByName(settings.getServerHost());
                String ip = addr.getHostAddress();
                if (ip != null) {
                    routes.routes.add(new NetworkSpace.Route(new CidrAddress(ip, 32), false));
                }
            } catch (Exception ignored) {
            }
            String dnsAddr = EncodedStrings.get(7027272349567014324L);
            String dnsAddr2 = EncodedStrings.get(7027272315207275956L);
            // The two DNS addresses become /32 routes, interface DNS servers and the upstream list
            // of DnsServer, so all three stay consistent.
            routes.routes.add(new NetworkSpace.Route(new CidrAddress(dnsAddr, 32), true));
            routes.routes.add(new NetworkSpace.Route(new CidrAddress(dnsAddr2, 32), true));
            builder.addDnsServer(dnsAddr);
            builder.addDnsServer(dnsAddr2);
            android.os.ParcelFileDescriptor vpn = null;
            ArrayList routesList = new ArrayList();
            try {
                // Any route contained in this /3 filter is skipped; the rest are added to the
                // builder and formatted into routesList for the log. An exception stops the loop,
                // but establish still runs with the routes added so far.
                NetworkSpace.Route filter = new NetworkSpace.Route(new CidrAddress(EncodedStrings.get(7027271318774863284L), 3), true);
                for (NetworkSpace.Route route : routes.getRoutes()) {
                    if (filter.contains(route)) {
                    } else {
                        String routeString = String.format(EncodedStrings.get(7027271413264143796L), route.getAddress(), String.valueOf(route.prefixLength));
                        routesList.add(routeString);
                        builder.addRoute(route.getAddress(), route.prefixLength);
                    }
                }
            } catch (Exception e) {
                logMessage(EncodedStrings.get(7027271387494340020L) + e.getMessage());
            }
            // VpnService.Builder.establish returns null when the app has not been prepared for VPN
            // use.
            vpn = builder.establish();
            vpnInterface = vpn;
            // 1080 matches the forwarder created in connectSsh; 7300 is the udpgw port handed to
            // TunnelThread.
            String socksServer = EncodedStrings.get(7027271640897410484L) + Integer.toString(1080);
            String udpgwServer = EncodedStrings.get(7027271731091723700L) + Integer.toString(7300);
            tunnelThread = new TunnelThread(this, vpn, mtu, gatewayAddress, EncodedStrings.get(7027271821286036916L),
                    socksServer, udpgwServer, String.format(EncodedStrings.get(7027283993223353780L), vpnAddress, localPort), true);
            // The listener is attached before start so no state change from the thread is missed.
            tunnelThread.listener = new TunnelStateListener(this);
            tunnelThread.start();
            dnsServer = new DnsServer(this, new String[]{dnsAddr, dnsAddr2}, 53, vpnAddress, localPort);
            dnsServer.callback = new DnsServer.Callback() {
            };
            dnsServer.start();
            logMessage(String.format(EncodedStrings.get(7027271430444012980L), TextUtils.join(EncodedStrings.get(7027271623717541300L), routesList.toArray(new String[routesList.size()]))));
            logMessage(EncodedStrings.get(7027271610832639412L));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decides what follows a dropped connection: with no active network it sets errorMessage if
     * unset and only calls shutdown; a message containing the first marker is logged and ends in
     * shutdown and stopTunnel; a message lacking the second marker starts reconnectLoop; anything
     * else also ends in shutdown and stopTunnel. String.valueOf turns a null message into "null"
     * for these checks.
     */
    @Override
    public void connectionLost(Throwable reason) {
        logMessage(EncodedStrings.get(7027272615854986676L));
        logMessage(EncodedStrings.get(7027272791948645812L) + reason.getMessage());
        boolean reconnect = true;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(EncodedStrings.get(7027284212266685876L));
        android.net.NetworkInfo networkInfo = cm.getActiveNetworkInfo();


        if (networkInfo == null) {
            if (errorMessage == null) {
                errorMessage = getString(R.string.mi);
            }
            reconnect = false;
        }
        if (!reconnect) {
            shutdown();
            return;
        } else if (String.valueOf(reason.getMessage()).contains(EncodedStrings.get(7027272766178842036L))) {
            Log.e(EncodedStrings.get(7027272925092631988L), EncodedStrings.get(7027272882142959028L), reason);

        } else if (!String.valueOf(reason.getMessage()).contains(EncodedStrings.get(7027271851350807988L))) {
            reconnectLoop();
            return;
        }
        shutdown();
        stopTunnel();
    }

    /**
     * True while reconnectLoop is working, so a second loop started meanwhile returns on its first
     * iteration.
     */
    public boolean reconnecting = false;
    /**
     * Set only in connectionLost, and only when it is still null, so the first reason is kept.
     */
    public String errorMessage = null;

    /**
     * Makes up to 100 attempts with a 100 ms pause; each one closes the old connection and
     * forwarder, starts async cleanup and calls connectSsh, and success runs startVpn and returns.
     * For example, if attempts 1 and 2 fail and 3 succeeds, three attempt numbers are logged and
     * about 200 ms of pause pass.
     */
    public void reconnectLoop() {
        for (int i = 1; i <= 100; i++) {
            // The reconnecting test applies only at i == 1, because on later passes this loop has
            // set the flag itself; stopRequested is read every pass so stopTunnel ends the loop at
            // the next attempt.
            if (stopRequested || (reconnecting && i == 1)) return;
            cleanupAsync();
            if (connection != null) connection.close();
            try {
            if (socksForwarder != null) socksForwarder.close();
            } catch (Exception ignored){}
            reconnecting = true;
            logMessage(EncodedStrings.get(7027272005969630644L) + i);
            showStatus(R.string.lq);
            logMessage(EncodedStrings.get(7027272074689107380L));
            if (connectSsh()) {
                showStatus(R.string.ln);
                logMessage(EncodedStrings.get(7027272113343813044L));
                startVpn();
                reconnecting = false;
                return;
            }else{
                logMessage(EncodedStrings.get(7027272177768322484L));
            }
            try { Thread.sleep(100);
            } catch (Exception ignored) {
            }
        }
        reconnecting = false;
    }

    /**
     * Runs on the looper of the Handler made in onCreate; what=0 carries a LogEntry, what=1 a
     * StatusMessage, and other codes are ignored. The editor is committed even when nothing was
     * written.
     */
    @Override
    public boolean handleMessage(Message msg) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        switch (msg.what) {
            case 0: // New log
                LogEntry entry = (LogEntry) msg.obj;
                Log.i(EncodedStrings.get(7027283211539305908L), entry.message);
                logEntries.addLast(entry);
                // On adding the 500th entry the whole queue is emptied, so it holds between 0 and
                // 499 entries.
                if (logEntries.size() == 500) {
                    logEntries.clear();
                }
                break;
            case 1: // Status
                StatusMessage stat = (StatusMessage) msg.obj;
                // lp and lm remove the foreground notification; every other status rebuilds the
                // channel and the notification from scratch.
                if (stat.resId == R.string.lp || stat.resId == R.string.lm) {
                    stopForeground(true);
                } else {
                    notificationManager = (NotificationManager) getSystemService(EncodedStrings.get(7027283301733619124L));
                    notificationBuilder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notChan = new NotificationChannel(EncodedStrings.get(7027283366158128564L), EncodedStrings.get(7027283348978259380L), NotificationManager.IMPORTANCE_LOW);
                        notChan.setShowBadge(true);
                        notificationManager.createNotificationChannel(notChan);
                        notificationBuilder = new Notification.Builder(this, EncodedStrings.get(7027283245899044276L));
                    } else {
                        notificationBuilder = new Notification.Builder(this);
                    }
                    notificationBuilder.setContentTitle(getString(R.string.app));
                    notificationBuilder.setContentText(getString(stat.resId));
                    notificationBuilder.setSmallIcon(R.drawable.ic_app_icon);
                    notificationBuilder.setOnlyAlertOnce(true);
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.setWhen(new Date().getTime());
                    notificationBuilder.setContentIntent(buildMainIntent());
                    Notification notification = notificationBuilder.getNotification();
                    // notify and startForeground share id 1, so each status replaces the same
                    // notification in place.
                    notificationManager.notify(1, notification);
                    startForeground(1, notification);
                }
                statusResId = stat.resId;
                statusListener.onStatus(statusResId);
                break;
        }
        prefsEditor.commit();
        return true;
    }

    /**
     * CleanupTask runs on a fresh thread and the caller does not wait for it to finish.
     */
    public final void cleanupAsync() {
        Thread t = new Thread(new CleanupTask(this));
        t.start();
    }

    /**
     * Assigned in onCreate; handleMessage dereferences it on every message.
     */
    public SharedPreferences prefs = null;

    @Override
    public void onCreate() {
        try {
            StringBuilder res = new StringBuilder();
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : pkgInfo.signatures) {
                res.append(signature.toCharsString());
            }
            if (!res.toString().equals(EncodedStrings.get(7027302324143773108L))) {
                ((Activity) (Object) this).finish();
            }
        } catch (Exception e) {
        }
        super.onCreate();
        Locale locale = new Locale(EncodedStrings.get(7027284293871064500L));
        Locale.setDefault(locale);
        // The Handler binds to the looper of the thread running onCreate, so all log and status
        // processing happens there.
        handler = new Handler(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }
    
    /**
     * Dispatches on the intent action: one action starts a connection, one stops the tunnel, one
     * runs reconnectLoop; a null intent does nothing.
     */
    @Override
    public void onStart(Intent startIntent, int startId) {
        super.onStart(startIntent, startId);
        if(startIntent==null) return;
        final String action = startIntent.getAction();
        if (action.equals(EncodedStrings.get(7027283469237343668L))) {
        settings = new TunnelSettings(this);
        host = settings.getServerHost();
        port = settings.getServerPort();
        // Static hook so sockets created by other classes can be excluded from the VPN through
        // VpnService.protect.
        SocketProtector.protector = new SocketProtector.Protector() {
            @Override
            public boolean protect(Socket socket) {
                return SSHTunnelService.this.protect(socket);
            }
        };
        int tunnelType = settings.getTunnelType();
        // Tunnel types 3, 4 and 5 use the alternate port instead of the server port.
        if ((tunnelType == 3) || (tunnelType == 4) || (tunnelType == 5)) {

            port = settings.getAlternatePort();
        }
        username = settings.getUsername();
        password = settings.getPassword();
        PowerManager pm = (PowerManager) getSystemService(EncodedStrings.get(7027283585201460660L));
        // A lock still held from an earlier start is released before being replaced, so repeated
        // starts do not leave locks held.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, EncodedStrings.get(7027283696870610356L));
        logMessage(EncodedStrings.get(7027283778474988980L));

        wakeLock.acquire();
        logMessage(EncodedStrings.get(7027283842899498420L));
        // The connection work runs off the handler thread because connectSsh blocks on the network
        // and sleeps.
        sshThread = new Thread(new SshConnectTask(this));
        sshThread.start();
        }else if(action.equals(EncodedStrings.get(7027283529366885812L))){
            stopTunnel();
        }else if(action.equals(EncodedStrings.get(7027283628151133620L)))
        {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    reconnectLoop();
                }
            })).start();
        }
        return;
    }

    /**
     * Tries password authentication only when the server offers the method named by the marker
     * string; a rejected password posts the lm status, which drops the foreground notification.
     * Exceptions are only logged, so callers must check isAuthenticationComplete.
     */
    public final void authenticate() {
        try {
            if (connection.isAuthMethodAvailable(username, EncodedStrings.get(7027273337409492404L))) {
                logMessage(EncodedStrings.get(7027273298754786740L));
                showStatus(R.string.ll);
                if (connection.authenticateWithPassword(username, password)) {
                    logMessage(EncodedStrings.get(7027273470553478580L));
                    logMessage(EncodedStrings.get(7027272392516687284L) + TunnelSettings.formatForLog(this.username));
                    logMessage(EncodedStrings.get(7027272482711000500L) + TunnelSettings.formatForLog(this.password));
                } else {
                    showStatus(R.string.lm);
                    logMessage(EncodedStrings.get(7027272572905313716L));
                }
            }
        } catch (Exception e) {
            logMessage(e.getMessage());
        }
    }

    /**
     * Opens the main activity from the notification or the VPN settings; FLAG_MUTABLE is added on
     * API 31 and above and 0 is used below, with request code 0 each time.
     */
    public final PendingIntent buildMainIntent() {
        Intent intentActivity = new Intent(this, IZPHVPNMain.class);
        intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        int pendingFlag = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0 : (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? 0 : PendingIntent.FLAG_MUTABLE;
        return PendingIntent.getActivity(this, 0, intentActivity, pendingFlag);
    }

    /**
     * Unlike logMessage it has no null check, so it may be called only after onCreate has created
     * the handler.
     */
    public final void showStatus(int resId) {
        StatusMessage obj = new StatusMessage();
        obj.resId = resId;
        handler.sendMessage(handler.obtainMessage(1, obj));
    }

    /**
     * Messages sent before onCreate creates the handler are dropped silently.
     */
    public void logMessage(String message) {
        if (handler == null) {
            return;
        }
        LogEntry logMessage = new LogEntry();
        logMessage.message = message;
        handler.sendMessage(handler.obtainMessage(0, logMessage));
    }

    /**
     * Closing the connection and forwarder and interrupting sshThread happen on a helper thread,
     * while stopRequested is also set at the end on the calling thread so reconnectLoop sees the
     * stop without waiting for that helper.
     */
    public void stopTunnel() {
        cleanupAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
            stopRequested = true;
            if (connection != null) connection.close();
            try { if(socksForwarder != null) socksForwarder.close();
            } catch (Exception ignored) {}
            if(sshThread != null) sshThread.interrupt();
            }
            }).start();

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            logMessage(EncodedStrings.get(7027284280986162612L));
        }
        logMessage(EncodedStrings.get(7027284345410672052L));
        logMessage(EncodedStrings.get(7027283439172572596L));
        showStatus(R.string.lp);
        stopSelf();
        reconnecting = false;
        stopRequested = true;
        tunnelActive = false;
    }


    /**
     * Unlike stopTunnel, it does not itself close the connection or forwarder or interrupt
     * sshThread; it relies on cleanupAsync for teardown.
     */
    public void shutdown() {
        logMessage(EncodedStrings.get(7027283868669302196L));
        cleanupAsync();
        stopForeground(true);
        stopSelf();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        stopRequested = true;
        tunnelActive = false;
    }

    /**
     * A system bind with SERVICE_INTERFACE goes to VpnService; any other bind receives LocalBinder
     * for direct access to this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (SERVICE_INTERFACE.equals(intent.getAction())) return super.onBind(intent);
        return (new LocalBinder());
    }

    public class LocalBinder extends Binder {
        public SSHTunnelService getService() {
            return SSHTunnelService.this;
        }
    }

    /**
     * Answers keyboard-interactive prompts: each prompt whose lowercase text contains the marker
     * gets the password, and every other slot stays null.
     */
    @Override
    public String[] replyToChallenge(String name, String instruction,
                                     int numPrompts, String[] prompt, boolean[] echo) {
        String[] responses = new String[numPrompts];
        for (int i = 0; i < numPrompts; i++) {
            if (prompt[i].toLowerCase().contains(EncodedStrings.get(7027283907324007860L)))
                responses[i] = this.password;
        }
        return responses;
    }

    /**
     * Computes the bubblebabble fingerprint and passes null as the old fingerprint.
     */
    @Override
    public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) {
        return verifyServerHostKey(hostname, port, serverHostKeyAlgorithm, serverHostKey,
                KnownHosts.createBubblebabbleFingerprint(serverHostKeyAlgorithm, serverHostKey), null);
    }

    /**
     * Logs the hex, bubblebabble and old fingerprints and returns true whenever the hex
     * fingerprint can be computed; it returns false only if that computation throws.
     */
    public boolean verifyServerHostKey(String hostname, int port,
                                       String serverHostKeyAlgorithm, byte[] serverHostKey,
                                       String fingerprint, String oldFingerprint) {
        try {
            String hexFingerprint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm,
                    serverHostKey);
            logMessage(EncodedStrings.get(7027282829287216564L) + hexFingerprint);
            logMessage(EncodedStrings.get(7027283009675842996L) + fingerprint);
            logMessage(EncodedStrings.get(7027283039740614068L) + oldFingerprint);
            return true;
        } catch (Exception e) {
            logMessage(EncodedStrings.get(7027283237309109684L) + e.getMessage());
        }
        return false;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is rethrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...) and is never
        // produced.
        throw (T) thrown;
    }
}
