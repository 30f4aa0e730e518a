/*
 * Shows the settings screen and turns its connect, disconnect and reconnect items into intents on
 * SSHTunnelService, each with an action string taken from EncodedStrings. The screen also binds to
 * the same service, only to register itself as the service's status listener, so the service can
 * put its current status text on the connect item's summary. Connect first goes through the
 * system's VPN consent, and only an OK result sends the connect action.
 */
package renz.javacodez.vpn.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import dev.rlb.vpn.bdnetpro.R;

import renz.javacodez.vpn.service.SSHTunnelService;

import unnamed.EncodedStrings;

// The settings screen, with connect / disconnect / reconnect items that drive SSHTunnelService
public class IZPHVPNMain extends PreferenceActivity implements SSHTunnelService.StatusListener, ServiceConnection,
        Preference.OnPreferenceClickListener {
    private Preference connectItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys looked up below must exist in R.xml.settings, or findPreference returns null
        // and setting its listener throws.
        addPreferencesFromResource(R.xml.settings);
        connectItem = findPreference("connect");
        connectItem.setOnPreferenceClickListener(this);
        findPreference("disconnect").setOnPreferenceClickListener(this);
        findPreference("reconnect").setOnPreferenceClickListener(this);
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then hands it
        // this activity as listener.
        bindService(new Intent(this, SSHTunnelService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ((SSHTunnelService.LocalBinder) binder).getService().statusListener = this;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public boolean onPreferenceClick(Preference item) {
        if (item == connectItem) {
            Intent consent = VpnService.prepare(this);
            // prepare gives null when consent is already held, so the result path runs at once
            // with RESULT_OK and no dialog is shown.
            if (consent == null) onActivityResult(0, RESULT_OK, null);
            else startActivityForResult(consent, 0);
        } else if (item.getKey().equals("disconnect")) {
            sendAction(EncodedStrings.get(7027283529366885812L));
        } else {
            // Only connect, disconnect and reconnect have this listener, so this branch is
            // reconnect.
            sendAction(EncodedStrings.get(7027283628151133620L));
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, and a refused or cancelled consent sends no action and
        // changes no status.
        if (resultCode == RESULT_OK) sendAction(EncodedStrings.get(7027283469237343668L));
    }

    private void sendAction(String action) {
        startService(new Intent(this, SSHTunnelService.class).setAction(action));
    }

    @Override
    public void onStatus(int type) {
        // type is used as a string resource id.
        connectItem.setSummary(getString(type));
    }
}
