/*
 * Drives the real activity and service together in one Robolectric process, for the tests and for
 * runs by hand. startApp must come first: it builds the service, registers its binder for the
 * activity's bind, creates the activity and lets the bind callback run. After that, type and click
 * act as the user would, and click also delivers every service start the click caused. Service
 * fields stay readable afterwards, since one instance gets every call.
 */
package renz.javacodez.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import renz.javacodez.vpn.activities.IZPHVPNMain;
import renz.javacodez.vpn.service.SSHTunnelService;
import unnamed.LogEntry;

/**
 * Runs the app under Robolectric, playing Android's part only: it creates the service for the activity's bind,
 * hands each intent the app starts to it and answers the VPN consent request as the user would, and runs the main looper. Run by name:
 * mvn -B -q test -Dtest=AppLauncher -Daction=disconnect [-Dserver_host=... and the other setting keys]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static final String[] SETTINGS = {"server_host", "server_port", "alternate_port", "username", "password",
            "tunnel_type", "host_prefix_enabled", "host_prefix", "proxy_port"};

    public SSHTunnelService service;
    public IZPHVPNMain activity;
    private ShadowApplication android;
    private int startId;

    public void startApp() {
        Application application = RuntimeEnvironment.getApplication();
        android = shadowOf(application);
        // create() runs onCreate, and this same instance receives the bind and every later start.
        service = Robolectric.buildService(SSHTunnelService.class).create().get();
        android.setComponentNameAndServiceForBindService(new ComponentName(application, SSHTunnelService.class),
                service.onBind(new Intent(application, SSHTunnelService.class)));
        activity = Robolectric.buildActivity(IZPHVPNMain.class).setup().get();
        // Idling the main looper delivers onServiceConnected, so the activity is the service's
        // status listener before any click.
        shadowOf(Looper.getMainLooper()).idle();
        android.clearStartedServices(); // Robolectric records the bind as a start; Android does not start it
    }

    // types a setting into the screen as its dialog would
    public void type(String key, String value) {
        Preference item = activity.findPreference(key);
        // Only checkbox and text items are handled, and any other preference type fails the cast.
        if (item instanceof CheckBoxPreference) ((CheckBoxPreference) item).setChecked(Boolean.parseBoolean(value));
        else ((EditTextPreference) item).setText(value);
    }

    public void click(String key) {
        Preference item = activity.findPreference(key);
        item.getOnPreferenceClickListener().onPreferenceClick(item);
        // This is null when VpnService.prepare needed no consent, and for disconnect and
        // reconnect.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null); // user agrees
        // Each intent is handed on in start order with a new, rising startId.
        for (Intent intent; (intent = android.getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, ++startId);
        }
        // Idling afterwards runs whatever the service posted to the main looper, such as status
        // updates and log lines.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        startApp();
        for (String key : SETTINGS) {
            // Only keys given as system properties are typed, so the others keep their stored or
            // default values.
            if (System.getProperty(key) != null) type(key, System.getProperty(key));
        }
        String action = System.getProperty("action", "disconnect");
        try {
            // A RuntimeException from the click is printed instead of failing the run, so the
            // status and log below still show.
            click(action);
        } catch (RuntimeException e) {
            System.out.println(action + " stopped: " + e);
        }
        System.out.println("status: " + activity.getString(service.statusResId)
                + ", connect item: " + activity.findPreference("connect").getSummary());
        for (LogEntry entry : service.logEntries) System.out.println("log: " + entry.message);
    }
}
